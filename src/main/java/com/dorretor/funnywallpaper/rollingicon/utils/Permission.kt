/*
 * Answers status checks for the app: whether permissions are granted, and whether a service is
 * running, optionally also requiring this app's package to supply the active live wallpaper. No
 * state is kept between calls.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import android.app.ActivityManager
import android.app.WallpaperManager
import android.content.Context
import android.support.v4.content.ContextCompat

object Permission {

    // Sum of the check results; 0 only when every permission is granted.
    fun checkPermission(permissions: Array<out String>, mContext: Context): Int{
        var permission = 0
        // Granted adds 0 and denied adds -1, so three permissions with one denied return -1, and
        // an empty array returns 0.
        permissions.forEach {
            permission += ContextCompat.checkSelfPermission(mContext, it)
        }
        return permission
    }

    fun checkServiceRunning(serviceClass: Class<*>, context: Context):Boolean{
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var exist = false
        // Matches by fully qualified class name and scans the whole list without stopping at the
        // first hit.
        manager.getRunningServices(Integer.MAX_VALUE).forEach {
            if(serviceClass.name == it.service.className){
                exist = true
            }
        }

        return exist
    }

    fun checkServiceRunning(serviceClass: Class<*>, context: Context, wallpaperManager: WallpaperManager):Boolean{
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var exist = false
        manager.getRunningServices(Integer.MAX_VALUE).forEach {
            if(serviceClass.name == it.service.className){
                exist = true
            }
        }

        var activeWallpaper = ""
        // wallpaperInfo is null when a static image wallpaper is set, so no package is read in
        // that case.
        if(wallpaperManager.wallpaperInfo != null){
            val info = wallpaperManager.wallpaperInfo
            activeWallpaper = info.packageName
        }

        return activeWallpaper == context.applicationInfo.packageName && exist
    }
}
