/*
 * Holds the inflated activity_signup layout: five text fields, a currency spinner, three buttons
 * and a progress bar. Each is fetched once by id, and the binding is built only through inflate.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import net.valravia.vpn.R

/** View binding for activity_signup.xml: its root and the views with an id. */
class ActivitySignupBinding private constructor(
    val root: ScrollView,
    val nameField: EditText,
    val emailField: EditText,
    val referralEmailField: EditText,
    val passwordField: EditText,
    val confirmPasswordField: EditText,
    val currencySpinner: Spinner,
    val registerButton: Button,
    val googleSignUpButton: Button,
    val backToLoginButton: Button,
    val progressBar: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySignupBinding {
            // The top view must be a ScrollView for the cast to hold. root is returned unattached,
            // for the caller to set as content.
            val root = inflater.inflate(R.layout.activity_signup, null, false) as ScrollView
            // Arguments are positional, and five share the EditText type, so swapping two lookups
            // would compile and bind the wrong field.
            return ActivitySignupBinding(
                root,
                root.findViewById(R.id.nameField),
                root.findViewById(R.id.emailField),
                root.findViewById(R.id.referralEmailField),
                root.findViewById(R.id.passwordField),
                root.findViewById(R.id.confirmPasswordField),
                root.findViewById(R.id.currencySpinner),
                root.findViewById(R.id.registerButton),
                root.findViewById(R.id.googleSignUpButton),
                root.findViewById(R.id.backToLoginButton),
                root.findViewById(R.id.progressBar)
            )
        }
    }
}
