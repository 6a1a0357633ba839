/*
 * A text view that sets its typeface in init to FontCache's Bold.ttf entry, whichever of the three
 * constructors runs, so layouts get the font without styling.
 */
package com.dorretor.funnywallpaper.rollingicon.widgets

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class TextViewBold : AppCompatTextView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        typeface = FontCache.getTypeface("Bold.ttf", context)
    }
}
