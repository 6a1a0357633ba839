/*
 * Keeps the icon table in step with package changes. An install inserts a row whose URI is the
 * package name, and an uninstall broadcasts each id stored under that name before deleting the
 * rows. Replacements are only logged.
 */
package com.dorretor.funnywallpaper.rollingicon.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.Utils
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.stringParser

class PackageModifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent!!.action) {
            Intent.ACTION_PACKAGE_ADDED -> {
                // An update sends removed and added with EXTRA_REPLACING; the row stays as it is.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                // The intent data is a package URI, so its scheme-specific part is the bare
                // package name.
                val packageName = intent.data!!.schemeSpecificPart
                val packageManager = context!!.packageManager
                val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                Log.e("SERVICE", "package add: $packageName")
                val iconId = Utils.generateId()
                val iconName = packageManager.getApplicationLabel(appInfo) as String
                val iconUri = packageName
                // Rows added here get type 0, which the wallpaper service's query for types 1 and
                // 2 does not load.
                val iconType = 0
                // The size is the dimension at index 1 of Constants.listSize, resolved to whole
                // pixels and stored as a Float.
                val iconSize = context.resources.getDimensionPixelSize(Constants.listSize[1]).toFloat()
                val icon = IconRolling(iconId, iconName, iconUri, iconType, iconSize, null)
                // Only five columns are written; the null last argument of IconRolling never
                // reaches the table.
                context.database.use {
                    insert("TABLE_ICON",
                            "ICON_ID" to icon.iconId,
                            "ICON_NAME" to icon.iconName,
                            "ICON_URI" to icon.iconUri,
                            "ICON_TYPE" to icon.iconType,
                            "ICON_SIZE" to icon.iconSize)
                }
            }

            Intent.ACTION_PACKAGE_REMOVED -> {
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
                val packageName = intent.data!!.schemeSpecificPart
                Log.e("SERVICE", "package remove: $packageName")
                context!!.database.use {
                    // The {packageName} placeholder is bound from the named pair, so the URI
                    // column is compared with the exact package name.
                    select("TABLE_ICON", "ICON_ID").whereArgs( "ICON_URI = {packageName}",
                            "packageName" to packageName).exec {
                        // A package with no launcher activity at the first launch has no row, and
                        // one whose launcher activities were not listed together has several.
                        parseList(stringParser).forEach { iconId -> Intent().apply {
                            // Each id goes out in its own broadcast before the delete below,
                            // because once the rows are gone the ids can no longer be selected.
                            action = "ACTION_UNINSTALL_ICON"
                            putExtra("STRING_ICON_ID", iconId)
                        }.also {
                            context.sendBroadcast(it)
                        } }
                    }
                    delete("TABLE_ICON", "ICON_URI = {packageName}",
                            "packageName" to packageName)
                }
            }

            // A replacement only logs, so the stored row keeps its earlier name and size.
            Intent.ACTION_PACKAGE_REPLACED -> {
                val packageName = intent.data!!.schemeSpecificPart
                Log.e("SERVICE", "package replaced: $packageName")
            }
        }
    }
}
