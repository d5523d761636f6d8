/*
 * Sizes and shows the "expert will contact you" text from the device type and UI language when
 * constructed. It also offers helpers that show or hide the linked-experts tip and restyle labels
 * white and bold.
 */
package com.ixbevo.remoteeye.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixbevo.remoteeye.DeviceInformation
import com.ixbevo.remoteeye.R

class TextViewsUI (private val mainActivity: Activity) {
    init {
        //CONFIG TEXT SIZE
        val context = mainActivity
        val locale = context.resources.configuration.locale
        val lang = locale.language
        // Only the language code is used, so regional variants share one size.
        fixTextExpertContact(lang)
    }

    /**
     * Priority runs RealWear first, then Moverio, then language. For example, German on a Moverio
     * gets 24 sp, German on RealWear gets 20 sp, and German elsewhere gets 16 sp. Any language not
     * listed gets 19 sp.
     */
    private fun fixTextExpertContact(language: String) {
        val textSizeLocale: Float
        when (language) {
            "de" -> textSizeLocale = 16f
            "zh" -> textSizeLocale = 20f
            "ja" -> textSizeLocale = 18f
            "it" -> textSizeLocale = 20f
            else -> textSizeLocale = 19f
        }
        val textSizeDevice =
            if (DeviceInformation.isMoverio() || DeviceInformation.isMoverioBt40())
                24f
            else
                textSizeLocale

        val textSizeFinal =
            if (DeviceInformation.isRealWear())
                20f
            else
                textSizeDevice


        val txtExpertWillContactYou = mainActivity.findViewById<TextView>(R.id.expert_will_contact_you)
        txtExpertWillContactYou.setTextSize(TypedValue.COMPLEX_UNIT_SP,
            textSizeFinal)

        // Hidden but still taking up space on Vuzix Blade, and visible everywhere else.
        txtExpertWillContactYou.visibility = if (DeviceInformation.isVuzixBlade()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Only changes anything on RealWear or Tellatec. Elsewhere the label and tip keep their
     * current visibility. showTip can only make the tip visible, never hide it.
     */
    fun configureTextShowLinkedExperts(showTip: Boolean, showLinkedExpert: TextView)
    {
        if (DeviceInformation.isRealWear() || DeviceInformation.isTellatec())
        {
            showLinkedExpert.visibility = View.VISIBLE

            if (showTip)
            {
                val tip = mainActivity.findViewById<TextView>(R.id.tipExpertsList)
                tip.visibility = View.VISIBLE
            }
        }
    }

    fun showLinkedExpertsTellatecTip()
    {
        val tip = mainActivity.findViewById<TextView>(R.id.tipExpertsList)
        tip.visibility = View.VISIBLE
    }

    fun hideLinkedExpertsTellatecTip()
    {
        val tip = mainActivity.findViewById<TextView>(R.id.tipExpertsList)
        tip.visibility = View.INVISIBLE
    }

    fun setTellatecWhiteText(textView: TextView)
    {
        // Below API 23 the color is read through Resources.getColor. From 23 on it goes through
        // ContextCompat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            textView.setTextColor(mainActivity.resources.getColor(R.color.WHITE))
        else
            textView.setTextColor(ContextCompat.getColor(mainActivity, R.color.WHITE))
        // Passing the current typeface keeps the font family and only adds bold.
        textView.setTypeface(textView.typeface, Typeface.BOLD)
    }
}
