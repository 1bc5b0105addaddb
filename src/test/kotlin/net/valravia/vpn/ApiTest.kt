package net.valravia.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import net.valravia.vpn.api.StubApiServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the stand-in API on the port that api_url names, for each test. */
abstract class ApiTest {
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected lateinit var api: StubApiServer

    @Before
    fun startApi() {
        api = StubApiServer(Uri.parse(context.getString(R.string.api_url)).port, context.getString(R.string.api_key)).start()
    }

    @After
    fun stopApi() = api.stop()

    protected val session: SharedPreferences get() = context.getSharedPreferences("ECCVPNSession", Context.MODE_PRIVATE)

    /** Runs the main looper until [done] holds, as the app's OkHttp callbacks post to it. */
    protected fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
            Thread.sleep(20)
        }
    }

    protected fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

    protected fun AlertDialog.title(): String = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    protected fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Waits for a dialog with [title] and returns it. */
    protected fun awaitDialog(title: String): AlertDialog {
        idleUntil { dialog()?.takeIf { it.isShowing }?.title() == title }
        return dialog()!!
    }
}
