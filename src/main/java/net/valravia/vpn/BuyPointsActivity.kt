package net.valravia.vpn

import androidx.appcompat.app.AppCompatActivity

/** Screen for buying points, opened from the earn screen; nothing yet says what it shows. */
class BuyPointsActivity : AppCompatActivity()
