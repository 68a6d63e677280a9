/*
 * Recolours a connect button as its watched text changes: after each edit it swaps in a new
 * rounded background, brand blue when the text has non-whitespace characters and the disabled blue
 * otherwise, while the other two callbacks do nothing.
 */
package com.zalrofen.viewer

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class ConnectButtonWatcher(
    private val connectBtn: Button,
    private val activity: MainActivity
) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        // Whitespace-only text counts as empty, because isBlank is true for it.
        val hasText = editable != null && !editable.isBlank()
        val newBg = GradientDrawable()
        newBg.setColor(if (hasText) MainActivity.BRAND_BLUE else MainActivity.BRAND_BLUE_DISABLED)
        newBg.cornerRadius = activity.dp(13)
        connectBtn.background = newBg
    }
}
