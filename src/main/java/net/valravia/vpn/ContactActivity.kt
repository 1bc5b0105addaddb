package net.valravia.vpn

import androidx.appcompat.app.AppCompatActivity

/** Screen for support contact, opened from the drawer; nothing yet says what it shows. */
class ContactActivity : AppCompatActivity()
