/*
 * A RoundedImageView with no added behavior: its three constructors pass context, attributes and
 * style straight to the parent, so layouts can name it.
 */
package com.dorretor.funnywallpaper.rollingicon.widgets

import android.content.Context
import android.util.AttributeSet
import com.makeramen.roundedimageview.RoundedImageView

class ImageViewIcon : RoundedImageView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )
}
