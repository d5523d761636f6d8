package com.ixbevo.remoteeye.fontawesome

import android.content.Context
import android.graphics.Typeface

/**
 * Typefaces read from the app's assets, each read once and then reused.
 */
object FontManager {

    private val cache = HashMap<String, Typeface>()

    @JvmStatic
    fun getTypeface(context: Context, assetPath: String): Typeface {
        return cache.getOrPut(assetPath) { Typeface.createFromAsset(context.assets, assetPath) }
    }
}
