/*
 * Serves as the home screen: its four buttons either apply the live wallpaper or open the icon and
 * settings screens. onCreate asks for storage read and write permissions. Only once they are
 * granted, there or in onRequestPermissionsResult, does it initialize ZAndroidSDK and load the
 * banner. onResume broadcasts ACTION_PAUSE_SCREEN and, when RollingLiveWallpaperService is the
 * running wallpaper, calls A.f at most once per onCreate, gated by the showAd flag.
 */
package com.dorretor.funnywallpaper.rollingicon.activities

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.services.RollingLiveWallpaperService
import com.dorretor.funnywallpaper.rollingicon.utils.Ads
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.Permission
import com.znitenda.A
import com.znitenda.ZAndroidSDK
import com.znitenda.zah
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : Activity() {

    // Requested as one batch; checkPermission is given the whole array and its result is compared
    // with a single grant value.
    private var mPermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.layout_apply -> {
                val wallpaperManager = this@MainActivity.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager
                // If this service is already the live wallpaper, only a toast is shown; otherwise
                // the system live wallpaper preview opens with RollingLiveWallpaperService
                // preselected as the component.
                if (Permission.checkServiceRunning(RollingLiveWallpaperService::class.java, this@MainActivity, wallpaperManager)) {
                    Toast.makeText(this@MainActivity, R.string.livewallpaper_applied, Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            ComponentName(this@MainActivity.applicationContext, RollingLiveWallpaperService::class.java))

                    this@MainActivity.startActivity(intent)
                }
            }

            R.id.layout_icon_from_app -> {
                this.startActivity(Intent(this.applicationContext, IconAppActivity::class.java))
            }

            R.id.layout_icon_from_image -> {
                this.startActivity(Intent(this.applicationContext, IconImageActivity::class.java))
            }

            R.id.layout_settings -> {
                this.startActivity(Intent(this.applicationContext, SettingsActivity::class.java))
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView or Android throws, which fixes the
        // order of these three calls.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.setContentView(R.layout.activity_main)

        layout_apply.setOnClickListener(onClickListener)
        layout_icon_from_app.setOnClickListener(onClickListener)
        layout_icon_from_image.setOnClickListener(onClickListener)
        layout_settings.setOnClickListener(onClickListener)

        // Storage permissions are asked for together under CODE_REQUEST_PERMISSION, which
        // onRequestPermissionsResult matches. On M and above, ad setup is skipped here while the
        // request is pending.
        if (Permission.checkPermission(mPermissions, this) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(mPermissions, Constants.Code.CODE_REQUEST_PERMISSION)
            }
        } else {
            Log.e("ADS_ERROR", "Main: show Ads")
            ZAndroidSDK.onPermissionGranted(this)
            ZAndroidSDK.init(this)

            Log.e("ADS_ERROR", "Main: ${zah.getBannerAds(this)}")
            val layoutAds = findViewById<RelativeLayout>(R.id.layout_ads)
            Ads.loadBannerAds(this, layoutAds)
        }

        // Set whether or not permissions were granted, so a later onResume with the wallpaper
        // running can make the A.f call.
        showAd = true
    }

    // Holds true from the end of onCreate until that first A.f call, and becomes true again only
    // when the activity is created anew.
    private var showAd = false

    override fun onResume() {
        super.onResume()
        // Sent on every resume; BackgroundActivity and CropImageActivity send the same action from
        // their onResume.
        val iPause = Intent("ACTION_PAUSE_SCREEN")
        sendBroadcast(iPause)

        val wallpaperManager = getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager
        if (Permission.checkServiceRunning(RollingLiveWallpaperService::class.java, this, wallpaperManager)) {
            Log.e("MainActivity", "onResume")
            // Both conditions are needed: a first resume with the wallpaper not yet set skips the
            // call, the resume after applying it in the picker makes it, and later resumes do not.
            if (showAd) {
                A.f(this)
                showAd = false
            }
        }
    }

    // Only CODE_REQUEST_PERMISSION is handled. If the permissions are still not granted on M and
    // above, the same request is made again, unless the user chose not to be asked again: Android
    // would deny it at once. Once granted, the ads start as in onCreate.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Constants.Code.CODE_REQUEST_PERMISSION) {
            if (Permission.checkPermission(permissions, this) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.any { shouldShowRequestPermissionRationale(it) }) {
                    this.requestPermissions(mPermissions, Constants.Code.CODE_REQUEST_PERMISSION)
                }
            } else {
                // Same start-up as the granted branch of onCreate, but without its log lines.
                ZAndroidSDK.onPermissionGranted(this)
                ZAndroidSDK.init(this)

                val layoutAds = findViewById<RelativeLayout>(R.id.layout_ads)
                Ads.loadBannerAds(this, layoutAds)
            }
        }

        // Passed on to the superclass for every request code, handled or not.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
