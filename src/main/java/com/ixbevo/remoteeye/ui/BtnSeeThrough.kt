/*
 * Renders and toggles the see-through mode button, which switches between a default and a
 * transparent mode stored in DevicePreferences. Start margins depend on the mode and on whether
 * MainActivity is streaming, and bottom margins depend on whether the device is a Moverio. There
 * are two margin sets, one for the main screen and one for an in-call layout, and callers switch
 * between them through the two public positioning methods. While streaming, each mode change also
 * shows or hides the first child of the activity's surfaceView.
 */
package com.ixbevo.remoteeye.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.DevicePreferences
import com.ixbevo.remoteeye.MainActivity
import com.ixbevo.remoteeye.R
import com.ixbevo.remoteeye.fontawesome.FontManager

/**
 * Button to control the "see through mode"; which means it should switch between "normal" and "transparent" modes.
 */
class BtnSeeThrough(private val mainActivity: MainActivity, private val devicePreferences: DevicePreferences) {

    private val btnPreference: TextView = mainActivity.findViewById(R.id.btnSeeThroughModePreference)
    private val defaultModeIcon: String = mainActivity.getString(R.string.ic_seeThroughMode_default)
    private val transparentModeIcon: String = mainActivity.getString(R.string.ic_seeThroughMode_transparent)

    /**
     * All values are dp converted to pixels and truncated. For example, at density 2 the
     * main-screen margins are start 94 or 90 and bottom 680 (Moverio) or 360 (others).
     */
    private val mainScreenMarginStartNormal = (47 * mainActivity.resources.displayMetrics.density).toInt()
    private val mainScreenMarginStartTransparent = (45 * mainActivity.resources.displayMetrics.density).toInt()
    private val mainScreenMarginBottomMoverio = (340 * mainActivity.resources.displayMetrics.density).toInt()
    private val mainScreenMarginBottomVuzixBlade = (180 * mainActivity.resources.displayMetrics.density).toInt()

    /**
     * The in-call set is narrower. At density 2 it gives start 60 or 56 and bottom 160 (Moverio)
     * or 12 (others).
     */
    private val inCallMarginStartNormal = (30 * mainActivity.resources.displayMetrics.density).toInt()
    private val inCallMarginStartTransparent = (28 * mainActivity.resources.displayMetrics.density).toInt()
    private val inCallMarginBottomMoverio = (80 * mainActivity.resources.displayMetrics.density).toInt()
    private val inCallMarginBottomVuzixBlade = (6 * mainActivity.resources.displayMetrics.density).toInt()

    init {
        if (devicePreferences.isSeeThroughModeTransparent()) {
            setTransparent()
        } else {
            setDefault()
        }
        btnPreference.setOnClickListener { changeSeeThroughModePreference() }
        btnPreference.typeface = FontManager.getTypeface(mainActivity, "FontAwesome/FontAwesome.ttf")
        btnPreference.visibility = TextView.VISIBLE

        // Runs after setTransparent/setDefault and writes the same start margin for the stored mode.
        setSeeThroughModeIconToMainScreenPosition()
    }

    /**
     * The on-screen state changes only when the preference setter returns true; on false, the
     * stored mode and the button stay as they were.
     */
    private fun changeSeeThroughModePreference() {
        if (devicePreferences.isSeeThroughModeTransparent()) {
            if (devicePreferences.setSeeThroughModeDefault()) {
                setDefault()
            }
        } else {
            if (devicePreferences.setSeeThroughModeTransparent()) {
                setTransparent()
            }
        }
    }

    private fun setTransparent() {
        Log.i("#####", "Setting See Through Mode to 'transparent'...")
        val params = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        // The start margin follows the current streaming flag, so a mode change during a call
        // keeps the in-call spacing.
        params.marginStart = if (mainActivity.isStreaming) inCallMarginStartTransparent else mainScreenMarginStartTransparent
        btnPreference.layoutParams = params
        btnPreference.text = transparentModeIcon
        // While streaming, transparent mode hides the first child of surfaceView, and setDefault
        // makes it visible again.
        if (mainActivity.isStreaming) {
            mainActivity.surfaceView.getChildAt(0).visibility = View.INVISIBLE
        }
    }

    private fun setDefault() {
        Log.i("#####", "Setting See Through Mode to 'default'...")
        val params = btnPreference.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = if (mainActivity.isStreaming) inCallMarginStartNormal else mainScreenMarginStartNormal
        btnPreference.layoutParams = params
        btnPreference.text = defaultModeIcon
        if (mainActivity.isStreaming) {
            mainActivity.surfaceView.getChildAt(0).visibility = View.VISIBLE
        }
    }

    /**
     * The cast requires the button's parent to be a RelativeLayout; any other parent type raises
     * ClassCastException.
     */
    fun setSeeThroughModeIconToMainScreenPosition() {

        val params = btnPreference.layoutParams as RelativeLayout.LayoutParams
        params.marginStart = mainScreenMarginStartNormal

        // Moverio and Moverio BT-40 get the Moverio bottom margin; every other device gets the
        // Vuzix Blade value.
        if (!DeviceInformation.isMoverio() && !DeviceInformation.isMoverioBt40()) {
            params.bottomMargin = mainScreenMarginBottomVuzixBlade
        } else {
            params.bottomMargin = mainScreenMarginBottomMoverio
        }

        btnPreference.layoutParams = params
        // A second pass rereads the params and, if the stored mode is transparent, replaces the
        // normal start margin set above with the transparent one.
        val params2 = btnPreference.layoutParams as RelativeLayout.LayoutParams
        if (devicePreferences.isSeeThroughModeTransparent()) params2.marginStart = mainScreenMarginStartTransparent

        if (!DeviceInformation.isMoverio() && !DeviceInformation.isMoverioBt40()) {
            params2.bottomMargin = mainScreenMarginBottomVuzixBlade
        } else {
            params2.bottomMargin = mainScreenMarginBottomMoverio
        }

        btnPreference.layoutParams = params2
    }

    /**
     * This mirrors setSeeThroughModeIconToMainScreenPosition but uses the in-call margin set.
     */
    fun setSeeThroughModeIconToInCallPosition() {
        val params = btnPreference.layoutParams as RelativeLayout.LayoutParams
        params.marginStart = inCallMarginStartNormal
        if (!DeviceInformation.isMoverio() && !DeviceInformation.isMoverioBt40()) {
            params.bottomMargin = inCallMarginBottomVuzixBlade
        } else {
            params.bottomMargin = inCallMarginBottomMoverio
        }
        btnPreference.layoutParams = params
        val params2 = btnPreference.layoutParams as RelativeLayout.LayoutParams
        // Only the transparent mode overrides the start margin; default mode keeps
        // inCallMarginStartNormal from the first pass.
        if (devicePreferences.isSeeThroughModeTransparent()) params2.marginStart = inCallMarginStartTransparent
        if (!DeviceInformation.isMoverio() && !DeviceInformation.isMoverioBt40()) {
            params2.bottomMargin = inCallMarginBottomVuzixBlade
        } else {
            params2.bottomMargin = inCallMarginBottomMoverio
        }
        btnPreference.layoutParams = params2
    }

}
