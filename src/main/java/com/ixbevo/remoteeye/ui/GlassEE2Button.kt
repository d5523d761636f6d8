/*
 * Gives a focused view a white-alpha background and an unfocused one black, for use as an
 * OnFocusChangeListener.
 */
package com.ixbevo.remoteeye.ui

import android.view.View
import com.ixbevo.remoteeye.R

class GlassEE2Button {
    companion object {
        fun focusChangeListener(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                v.setBackgroundResource(R.color.WHITE_A050)
            } else {
                v.setBackgroundResource(R.color.BLACK)
            }
        }
    }


}
