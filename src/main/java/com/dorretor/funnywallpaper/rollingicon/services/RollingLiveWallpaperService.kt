/*
 * Runs a libGDX live wallpaper whose scene is built from stored icons of types 1 and 2. At
 * creation the rows are read into listIcon, which MainGame receives together with the touch
 * listener. When an actor is touched, the listener finds its row. If the touch preference allows
 * it, the listener then launches the app named by a type 1 URI or opens any other URI in a viewer.
 */
package com.dorretor.funnywallpaper.rollingicon.services

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.dorretor.funnywallpaper.rollingicon.core.MainGame
import com.dorretor.funnywallpaper.rollingicon.core.actors.IconActor
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.dorretor.funnywallpaper.rollingicon.utils.PreferencesUtils
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import org.jetbrains.anko.runOnUiThread

class RollingLiveWallpaperService : AndroidLiveWallpaperService() {
    /**
     * This list is shared by the database load, MainGame and the touch listener, and all three
     * work on this one instance.
     */
    var listIcon: ArrayList<IconRolling> = ArrayList()

    override fun onCreateApplication() {
        super.onCreateApplication()
        this@RollingLiveWallpaperService.database.use {
            select("TABLE_ICON").whereArgs("(ICON_TYPE = 1) or (ICON_TYPE = 2)"
            ).exec {
                if (count > 0) {
                    moveToFirst()
                    do {
                        // The row parser reads columns by position, so the table's columns must be
                        // exactly id, name, URI, type and size in that order.
                        val listData = parseList(rowParser { iconId: String, iconName: String?, iconUri: String, iconType: Int, iconSize: Float ->
                            IconRolling(iconId, iconName, iconUri, iconType, iconSize, null)
                        })
                        this@RollingLiveWallpaperService.runOnUiThread {
                            listIcon.addAll(listData)
                        }
                    } while (moveToNext())
                }
            }
        }
        val config = AndroidApplicationConfiguration()
        // MainGame gets the list reference itself, so later additions to listIcon are visible to
        // it.
        val application = MainGame(applicationContext, listIcon, onHandleActorListener)
        initialize(application, config)
    }

    /**
     * As a property initializer this runs during construction, so it is already set when
     * onCreateApplication passes it to MainGame.
     */
    private val onHandleActorListener = object : Callback.OnHandleActorListener {
        override fun onTouchActor(event: InputEvent, icon: IconActor) {
            val iconRollingItems = listIcon.filter {
                it.iconId == icon.icon.iconId
            }
            // The touched actor's id must be present in listIcon, and the first matching row is
            // used.
            val iconRolling = iconRollingItems[0]
            Log.e("ACTOR_TOUCH", iconRolling.iconUri)
            if (iconRolling.iconType == 1) {
                // Touch actions are on unless the BOOL_CHECK_TOUCH preference was saved as false.
                if (PreferencesUtils.getBooleanPreference("BOOL_CHECK_TOUCH", applicationContext, true)) {
                    val packageManager = applicationContext.packageManager
                    try {
                        // The package may have no launchable activity
                        val launchIntent = packageManager.getLaunchIntentForPackage(iconRolling.iconUri) ?: return
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                        applicationContext.startActivity(launchIntent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            } else {
                if (PreferencesUtils.getBooleanPreference("BOOL_CHECK_TOUCH", applicationContext, true)) {
                    val openUrl = Intent(Intent.ACTION_VIEW, Uri.parse(iconRolling.iconUri))
                    // Starting an activity from a service context needs a new task.
                    openUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // No installed app may view this URI.
                    try {
                        startActivity(openUrl)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
