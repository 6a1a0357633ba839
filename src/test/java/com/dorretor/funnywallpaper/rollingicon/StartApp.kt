package com.dorretor.funnywallpaper.rollingicon

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorretor.funnywallpaper.rollingicon.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric plays Android. It creates MyApplication from the manifest, then MainActivity
 * made visible, and this prints the words that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity shows: " + words(activity.window.decorView).joinToString(" | "))
    }

    private fun words(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { words(view.getChildAt(it)) }
        else -> emptyList()
    }
}
