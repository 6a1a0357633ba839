package com.dorretor.funnywallpaper.rollingicon

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorretor.funnywallpaper.rollingicon.activities.MainActivity
import com.dorretor.funnywallpaper.rollingicon.database.database
import org.junit.Test
import org.robolectric.Robolectric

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
        addLauncherApps(*Array(12) { "com.example.app${it + 1}" })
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

    private fun words(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> emptyList()
    }
}
