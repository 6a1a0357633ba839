/*
 * Mutable holder for one icon: id, uri, type code, size, and nullable name and drawable.
 */
package com.dorretor.funnywallpaper.rollingicon.entities

import android.graphics.drawable.Drawable

class IconRolling(
    var iconId: String,
    var iconName: String?,
    var iconUri: String,
    var iconType: Int,
    var iconSize: Float,
    var iconDrawable: Drawable?
)
