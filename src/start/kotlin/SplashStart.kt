// The start: runs the stand-in API, launches SplashActivity under Robolectric, does the host's
// part (runs the main looper until the settings have loaded) and prints what the screen shows.
// Run it with: mvn -B -q test -Pstart
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.valravia.vpn.R
import net.valravia.vpn.SplashActivity
import net.valravia.vpn.api.StubApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val api = StubApiServer(Uri.parse(app.getString(R.string.api_url)).port, app.getString(R.string.api_key)).start()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val proceed = splash.findViewById<View>(R.id.proceedButton)
            val end = System.currentTimeMillis() + 10_000
            while (proceed.visibility != View.VISIBLE && ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("== ${splash.javaClass.simpleName} ==")
            show(splash.window.decorView, "")
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let {
                println("== dialog ==")
                show(it.window!!.decorView, "")
            }
        } finally {
            api.stop()
        }
    }

    /** Prints each visible view that has an id or a text, indented by depth. */
    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        if (id != null || text != null || view is WebView) {
            println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { ": \"$it\"" } ?: ""}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
