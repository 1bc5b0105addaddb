package net.valravia.vpn

import androidx.appcompat.app.AppCompatActivity

/** Screen for the user's account, opened from the drawer; nothing yet says what it shows. */
class MyAccountActivity : AppCompatActivity()
