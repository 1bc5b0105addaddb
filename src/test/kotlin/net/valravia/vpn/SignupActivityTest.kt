/*
 * Tests SignupActivity: a currency spinner built from the allowed_currencies setting with the
 * stored paystack_currency preselected, a successful registration, client and server errors, a
 * register sent before currencies load, both password eye toggles, Google sign-up and the way back
 * to login. launch() waits until the spinner has an adapter before a test touches the form; one
 * test skips that wait on purpose. fill() sets all four fields and clicks register, so each call
 * is one full submit. Settings changed between launches apply to the next new activity.
 */
package net.valravia.vpn

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SignupActivityTest : ApiTest() {

    private fun launch(): SignupActivity {
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        // registerBeforeTheCurrenciesArriveSendsUsd builds the activity without this wait.
        idleUntil { signup.findViewById<Spinner>(R.id.currencySpinner).adapter != null }
        return signup
    }

    private fun SignupActivity.currencies(): List<String> {
        val adapter = findViewById<Spinner>(R.id.currencySpinner).adapter
        // The cast assumes the adapter holds currency codes as Strings.
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    private fun SignupActivity.fill(name: String, email: String, password: String, confirm: String) {
        findViewById<EditText>(R.id.nameField).setText(name)
        findViewById<EditText>(R.id.emailField).setText(email)
        findViewById<EditText>(R.id.passwordField).setText(password)
        findViewById<EditText>(R.id.confirmPasswordField).setText(confirm)
        findViewById<TextView>(R.id.registerButton).performClick()
    }

    @Test
    fun currenciesComeFromTheSettings() {
        // A stored GHS must be selected among the loaded codes.
        session.edit().putString("paystack_currency", "GHS").commit()
        val signup = launch()
        assertEquals(listOf("USD", "NGN", "GHS"), signup.currencies())
        assertEquals("GHS", signup.findViewById<Spinner>(R.id.currencySpinner).selectedItem)

        // An empty JSON array, and a comma list that is not JSON, must both leave only USD.
        api.settings["allowed_currencies"] = "[]"
        assertEquals(listOf("USD"), launch().currencies())
        api.settings["allowed_currencies"] = "USD, NGN"
        assertEquals(listOf("USD"), launch().currencies())
    }

    @Test
    fun newUserIsSignedInAndOpensMain() {
        val signup = launch()
        signup.fill("Grace", "grace@example.com", "secret1", "secret1")
        assertEquals(MainActivity::class.java.name, started(signup).component!!.className)
        assertTrue(session.getBoolean("isLoggedIn", false))
        assertEquals("Grace", session.getString("user_name", null))
    }

    @Test
    fun registerBeforeTheCurrenciesArriveSendsUsd() {
        val settingsHeld = CountDownLatch(1)
        var form = ""
        // Settings requests are held on the latch. Any other request has its form body captured,
        // and every request gets the same sign-in body.
        serveInstead().dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.endsWith("/admin/settings")) settingsHeld.await(5, TimeUnit.SECONDS)
                else form = request.body.readUtf8()
                return json("{\"token\":\"t1\",\"user\":{\"name\":\"Grace\"},\"settings\":{}}")
            }
        }
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        signup.fill("Grace", "grace@example.com", "secret1", "secret1")
        assertEquals(MainActivity::class.java.name, started(signup).component!!.className)
        // The latch is released only after MainActivity has started, so the register request went
        // out while the settings were still held.
        settingsHeld.countDown()
        // With no currencies loaded, the url-encoded form must still carry USD.
        assertTrue(form.contains("preferred_currency=USD"))
    }

    @Test
    fun registrationErrorsAreShown() {
        val signup = launch()
        // A blank email must be caught on the client with the generic required-fields message.
        signup.fill("Grace", "", "secret1", "secret1")
        assertEquals("Please fill in all required fields.", awaitDialog("Error").message())
        dialog()!!.dismiss()
        // Mismatched passwords must be caught on the client before any request.
        signup.fill("Grace", "grace@example.com", "secret1", "secret2")
        assertEquals("Passwords do not match.", awaitDialog("Error").message())
        dialog()!!.dismiss()

        // Registering the same email again gets a 422 reply; the dialog shows the top message and
        // the field error on separate lines.
        api.addUser("Grace", "grace@example.com", "other1")
        signup.fill("Grace", "grace@example.com", "secret1", "secret1")
        assertEquals("The given data was invalid.\nThe email has already been taken.", awaitDialog("Error").message())
        assertTrue(!session.getBoolean("isLoggedIn", false))
    }

    @Test
    fun eyeIconsFlipBothPasswordFields() {
        val signup = launch()
        for (id in listOf(R.id.passwordField, R.id.confirmPasswordField)) {
            val field = signup.findViewById<EditText>(id)
            // The tap at x = 1 misses the icon, so both fields must start hidden with the eye-off
            // icon.
            tapAt(field, 1f)
            assertEquals(R.drawable.ic_eye_off, endIcon(field))
            tapAt(field, field.right - 1f)
            assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.inputType and InputType.TYPE_MASK_VARIATION)
            assertEquals(R.drawable.ic_eye, endIcon(field))
            tapAt(field, field.right - 1f)
            assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.inputType and InputType.TYPE_MASK_VARIATION)
        }
    }

    @Test
    fun googleSignUpOpensTheRedirect() {
        val signup = launch()
        signup.findViewById<TextView>(R.id.googleSignUpButton).performClick()
        val open = started(signup)
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse("${api.baseUrl}/auth/google/redirect"), open.data)

        // A 503 reply from the Google endpoint must give the sign-up error instead of opening a
        // browser.
        serveInstead(json("{\"message\":\"unavailable\"}", 503))
        signup.findViewById<TextView>(R.id.googleSignUpButton).performClick()
        assertEquals("Could not start Google signup.", awaitDialog("Error").message())
    }

    @Test
    fun backToLoginOpensLogin() {
        val signup = launch()
        signup.findViewById<TextView>(R.id.backToLoginButton).performClick()
        assertEquals(LoginActivity::class.java.name, started(signup).component!!.className)
        // The screen must finish so that it does not stay under the login screen.
        assertTrue(signup.isFinishing)
    }
}
