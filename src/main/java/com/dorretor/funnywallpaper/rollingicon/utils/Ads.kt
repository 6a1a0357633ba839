/*
 * Puts the banner from zah.getBannerAds into the given layout in place of its old children; it
 * does nothing when no banner comes back or the layout is null.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import android.app.Activity
import android.widget.RelativeLayout
import com.znitenda.zah

object Ads {
    fun loadBannerAds(activity: Activity, layout: RelativeLayout?) {
        // Returning here leaves the layout's current children in place.
        val banner = zah.getBannerAds(activity) ?: return
        layout?.let {
            it.removeAllViews()
            it.addView(banner)
        }
    }
}
