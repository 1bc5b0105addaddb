/*
 * Holds the inflated activity_login layout: two fields, three buttons, a text link and two
 * progress views, each fetched once by id. The private constructor makes inflate the only way in.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import net.valravia.vpn.R

/** View binding for activity_login.xml: its root and the views with an id. */
class ActivityLoginBinding private constructor(
    val root: LinearLayout,
    val usernameField: EditText,
    val passwordField: EditText,
    val loginButton: Button,
    val registerButton: Button,
    val googleSignInButton: Button,
    val forgotPasswordText: TextView,
    val loginProgressAnimation: LottieAnimationView,
    val progressBar: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding {
            // The cast requires the layout's top view to be a LinearLayout, or inflate throws.
            // Nothing is attached, so the caller sets root as the content.
            val root = inflater.inflate(R.layout.activity_login, null, false) as LinearLayout
            // Arguments follow the constructor's order, so swapping two views of the same type,
            // such as the two EditTexts, would compile and bind the wrong one.
            return ActivityLoginBinding(
                root,
                root.findViewById(R.id.usernameField),
                root.findViewById(R.id.passwordField),
                root.findViewById(R.id.loginButton),
                root.findViewById(R.id.registerButton),
                root.findViewById(R.id.googleSignInButton),
                root.findViewById(R.id.forgotPasswordText),
                root.findViewById(R.id.loginProgressAnimation),
                root.findViewById(R.id.progressBar)
            )
        }
    }
}
