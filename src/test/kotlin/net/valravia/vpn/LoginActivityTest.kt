/*
 * Tests LoginActivity against the shared API test base. The tests cover a successful sign-in
 * storing the session, client, server and network errors shown in "Error" dialogs, a reply that
 * arrives after the screen is destroyed, the password eye toggle, Google sign-in, and the signup
 * and forgot-password links. signIn fills both fields and clicks the button. Replies come back
 * asynchronously, so outcomes are read through awaitDialog, started and idleUntil. Because the
 * activity is created lazily, a test can swap the server's answers before the screen exists.
 */
package net.valravia.vpn

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : ApiTest() {

    /**
     * Built on the first use of login, so changes made earlier in a test, such as a new
     * dispatcher, are in place before onCreate runs.
     */
    private val screen by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup() }
    private val login get() = screen.get()

    private fun signIn(email: String, password: String) {
        login.findViewById<EditText>(R.id.usernameField).setText(email)
        login.findViewById<EditText>(R.id.passwordField).setText(password)
        login.findViewById<TextView>(R.id.loginButton).performClick()
    }

    @Test
    fun goodCredentialsStoreTheSessionAndOpenMain() {
        api.addUser("Ada", "ada@example.com", "secret1")
        signIn("ada@example.com", "secret1")
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        assertTrue(session.getBoolean("isLoggedIn", false))
        assertEquals("Ada", session.getString("user_name", null))
        assertEquals("ada@example.com", session.getString("user_email", null))
        // The token is issued by the server, so only its presence is checked.
        assertTrue(session.getString("auth_token", "")!!.isNotBlank())
        assertTrue(login.isFinishing)
    }

    @Test
    fun loginErrorsAreShown() {
        // A whitespace-only email must be rejected on the client before any request is sent.
        signIn("  ", "secret1")
        assertEquals("Please enter both email and password.", awaitDialog("Error").message())
        dialog()!!.dismiss()

        api.addUser("Ada", "ada@example.com", "secret1")
        signIn("ada@example.com", "wrong")
        assertEquals("Invalid credentials.", awaitDialog("Error").message())
        dialog()!!.dismiss()

        // With the server stopped, the request fails to connect, and the dialog text starts with
        // "Network error: ".
        api.stop()
        signIn("ada@example.com", "secret1")
        assertTrue(awaitDialog("Error").message().startsWith("Network error: "))
        assertTrue(!session.getBoolean("isLoggedIn", false))
    }

    @Test
    fun answerAfterTheScreenIsGoneShowsNoDialog() {
        val answerHeld = CountDownLatch(1)
        // Holds the 401 reply until the latch is released, or for at most 5 s, so the activity can
        // be destroyed while the request is still in flight.
        serveInstead().dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                json("{\"message\":\"Invalid credentials.\"}", 401).also { answerHeld.await(5, TimeUnit.SECONDS) }
        }
        signIn("ada@example.com", "secret1")
        screen.pause().stop().destroy()
        answerHeld.countDown()
        // The button being enabled again shows that the late reply was handled; only after that
        // does the missing dialog prove anything.
        idleUntil { login.findViewById<View>(R.id.loginButton).isEnabled }
        assertNull(dialog())
    }

    @Test
    fun eyeIconFlipsPasswordVisibility() {
        val field = login.findViewById<EditText>(R.id.passwordField)
        assertEquals(R.drawable.ic_eye_off, endIcon(field))
        // A tap at x = 1 misses the end icon and leaves the field hidden; a tap at right - 1 lands
        // on the icon and toggles it.
        tapAt(field, 1f)
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.inputType and InputType.TYPE_MASK_VARIATION)
        tapAt(field, field.right - 1f)
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.inputType and InputType.TYPE_MASK_VARIATION)
        assertEquals(R.drawable.ic_eye, endIcon(field))
        tapAt(field, field.right - 1f)
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.inputType and InputType.TYPE_MASK_VARIATION)
        assertEquals(R.drawable.ic_eye_off, endIcon(field))
    }

    @Test
    fun googleSignInOpensTheRedirect() {
        login.findViewById<TextView>(R.id.googleSignInButton).performClick()
        val open = started(login)
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse("${api.baseUrl}/auth/google/redirect"), open.data)
    }

    @Test
    fun googleSignInWithoutRedirectShowsError() {
        // An empty JSON object carries no redirect URL, which must give the error dialog.
        serveInstead(json("{}"))
        login.findViewById<TextView>(R.id.googleSignInButton).performClick()
        assertEquals("Could not retrieve Google redirect URL.", awaitDialog("Error").message())
    }

    @Test
    fun linksOpenSignupAndForgotPassword() {
        login.findViewById<TextView>(R.id.registerButton).performClick()
        assertEquals(SignupActivity::class.java.name, started(login).component!!.className)
        login.findViewById<TextView>(R.id.forgotPasswordText).performClick()
        assertEquals(Uri.parse(login.getString(R.string.forgot_password_url)), started(login).data)
    }
}
