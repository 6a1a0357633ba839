/*
 * Loads typefaces from the assets fonts folder once per name and keeps them for the life of the
 * process.
 */
package com.dorretor.funnywallpaper.rollingicon.widgets

import android.content.Context
import android.graphics.Typeface

object FontCache {
    private val fontCache: HashMap<String, Typeface?> = HashMap<String, Typeface?>()

    fun getTypeface(fontName: String, context: Context): Typeface? {
        var typeface: Typeface? = fontCache.get(fontName)
        if (typeface == null) {
            typeface = try {
                Typeface.createFromAsset(context.assets, "fonts/" + fontName)
            } catch (e: Exception) {
                // A failed load returns before anything is cached, so the same name is tried again
                // on the next call.
                return null
            }
            fontCache.put(fontName, typeface)
        }
        return typeface
    }
}
