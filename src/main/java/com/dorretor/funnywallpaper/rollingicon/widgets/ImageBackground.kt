/*
 * A RoundedImageView that takes its height from its width at a 16:9 portrait ratio, ignoring the
 * height its parent offers.
 */
package com.dorretor.funnywallpaper.rollingicon.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.makeramen.roundedimageview.RoundedImageView

class ImageBackground : RoundedImageView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Double = View.MeasureSpec.getSize(widthMeasureSpec).toDouble()
        // A width of 900 px gives 1600; toInt drops the fraction, so a width of 100 gives 177.
        val height = width * 16 / 9


        // The height spec reuses the width's mode, so an EXACTLY width yields an exact height.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(height.toInt(), View.MeasureSpec.getMode(widthMeasureSpec))
        )

    }


}
