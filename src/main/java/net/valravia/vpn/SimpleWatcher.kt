/*
 * Adapts TextWatcher to one callback that receives the full current text on each change, passing
 * null text as an empty string.
 */
package net.valravia.vpn

import android.text.Editable
import android.text.TextWatcher

private class SimpleWatcher(val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onChange(s?.toString() ?: "")
    }
    override fun afterTextChanged(s: Editable?) {}
}
