package com.dorretor.funnywallpaper.rollingicon

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorretor.funnywallpaper.rollingicon.activities.MainActivity
import com.dorretor.funnywallpaper.rollingicon.database.database
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays Android. It creates MyApplication from the manifest, then MainActivity
 * made visible, and this prints the words that the screen shows. Then it starts the live wallpaper
 * as Android does, lets it draw, tilts the phone and prints where the icons are.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity shows: " + words(activity.window.decorView).joinToString(" | "))

        // The phone's launcher apps, then a first launch with an empty table, which seeds from them.
        (1..12).forEach { addLauncherApp("com.example.app$it") }
        app.database.use { delete("TABLE_ICON", null, null) }
        app.onCreate()

        val wallpaper = Wallpaper()
        wallpaper.frames(30)
        println("The wallpaper shows ${wallpaper.actors().size} icons at ${positions(wallpaper)}")
        wallpaper.tilt(9.8f, 0f)
        wallpaper.frames(60)
        println("Tilted to the left, they are at ${positions(wallpaper)}")
    }

    private fun positions(wallpaper: Wallpaper) = wallpaper.actors().map { "(%.0f, %.0f)".format(it.x * 100, it.y * 100) }

    private fun addLauncherApp(name: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = name
            this.name = "$name.Main"
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name }
        }
    })

    private fun words(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> emptyList()
    }
}
