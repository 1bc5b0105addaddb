package net.valravia.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.valravia.vpn.api.StubApiServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress

/** Runs the stand-in API on the port that api_url names, for each test. */
abstract class ApiTest {
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected lateinit var api: StubApiServer
    private var mock: MockWebServer? = null
    private val port get() = Uri.parse(context.getString(R.string.api_url)).port

    @Before
    fun startApi() {
        api = StubApiServer(port, context.getString(R.string.api_key)).start()
    }

    @After
    fun stopApi() {
        api.stop()
        mock?.shutdown()
    }

    /** Puts a MockWebServer answering [responses] where the stand-in API was, for answers it has no rule for. */
    protected fun serveInstead(vararg responses: MockResponse): MockWebServer {
        api.stop()
        val apiPort = port
        return MockWebServer().apply {
            responses.forEach { enqueue(it) }
            start(InetAddress.getByName("127.0.0.1"), apiPort)
            mock = this
        }
    }

    protected fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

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

    /** Waits for the next activity that [activity] starts and returns its intent. */
    protected fun started(activity: Activity): Intent {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** A finger lifted at [x] on [field], as a tap ends. */
    protected fun tapAt(field: EditText, x: Float) {
        val now = SystemClock.uptimeMillis()
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, field.height / 2f, 0))
    }

    /** The drawable resource shown at the end of [field]. */
    protected fun endIcon(field: EditText) = shadowOf(field.compoundDrawables[2]).createdFromResId

    /** Presses a dialog's button; its handler runs from the main looper. */
    protected fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for a dialog with [title] and returns it. */
    protected fun awaitDialog(title: String): AlertDialog {
        idleUntil { dialog()?.takeIf { it.isShowing }?.title() == title }
        return dialog()!!
    }
}
