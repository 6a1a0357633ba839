/*
 * Builds the app list from every activity the package manager reports for the launcher intent,
 * turning each package into an IconRolling with a random shown flag and a random size.
 * getIconLauncherApp repeats the same query to fetch one package's icon, and generateId returns a
 * random UUID string. Nothing is kept between calls, so each call queries the package manager
 * afresh.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import java.util.UUID
import kotlin.random.Random

object Utils {

    /**
     * Returns one entry per run of adjacent activities from the same package, so a package whose
     * activities are not next to each other in the query result appears more than once. About half
     * the entries are flagged shown, capped at 21.
     */
    fun getListApp(context: Context): List<IconRolling> {

        val i = Intent(Intent.ACTION_MAIN, null)
        i.addCategory(Intent.CATEGORY_LAUNCHER)
        val packageManager = context.packageManager
        val apps = packageManager.queryIntentActivities(i, 0)

        var shown: Boolean
        val list = mutableListOf<IconRolling>()
        var lastPackageName = ""
        var count = 0
        for (ri in apps) {

            if (ri.activityInfo.applicationInfo.packageName == lastPackageName) {
                lastPackageName = ri.activityInfo.applicationInfo.packageName
                continue
            }

            // Each entry gets a fair coin flip, and iconType records the result below as 1 for
            // shown and 0 for hidden.
            shown = Random.nextBoolean()
            if (shown) {
                count++
                // the count already includes this app, so the 22nd true flip and later are hidden
                if(count > 21) shown = false
            }

            lastPackageName = ri.activityInfo.applicationInfo.packageName
            // The size index is drawn from 0 to 2 because nextInt's upper bound is exclusive, so
            // only the first three dimensions in Constants.listSize are used; the package name
            // also serves as the icon's URI.
            val iconRolling = IconRolling(
                iconId = "",
                iconName = ri.activityInfo.applicationInfo.loadLabel(context.packageManager)
                    .toString(),
                iconUri = lastPackageName,
                iconType = if (shown) 1 else 0,
                iconSize = context.resources.getDimensionPixelSize(Constants.listSize[Random.nextInt(0,3)]).toFloat(),
                iconDrawable = null
            )
            list.add(iconRolling)
        }

        Log.e("UTILS", "APP_LIST_SIZE: " + list.size.toString())

        return list
    }

    /**
     * Takes the first launcher activity whose package matches and loads the application's icon,
     * not the activity's own, returning null when no launcher activity belongs to that package.
     */
    fun getIconLauncherApp(context: Context, packageName: String): Drawable? {
        val i = Intent(Intent.ACTION_MAIN, null)
        i.addCategory(Intent.CATEGORY_LAUNCHER)
        val packageManager = context.packageManager
        val apps = packageManager.queryIntentActivities(i, 0)
        val index =
            apps.indexOfFirst { it.activityInfo.applicationInfo.packageName == packageName }
        return if (index != -1) apps[index].activityInfo.applicationInfo.loadIcon(context.packageManager) else null
    }

    fun generateId(): String {
        return UUID.randomUUID().toString()
    }
}
