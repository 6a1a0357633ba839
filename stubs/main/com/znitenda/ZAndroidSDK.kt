// Stand-in for the com.znitenda ad SDK (not served by any registry here): only what this app calls.
// Ad services are not rebuilt: every call is accepted and no ad is shown.
package com.znitenda

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View

object ZAndroidSDK {
    fun initApplication(app: Application, packageName: String) {}

    fun onPermissionGranted(activity: Activity) {}

    fun init(activity: Activity) {}
}

/** The interstitial: nothing to show. */
object A {
    fun f(context: Context) {}
}

@Suppress("ClassName")
object zah {
    /** No banner: null. */
    fun getBannerAds(context: Context): View? = null
}
