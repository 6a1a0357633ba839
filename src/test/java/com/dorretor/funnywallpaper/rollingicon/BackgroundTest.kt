/*
 * Tests BackgroundActivity's grid of three bundled backgrounds: which tile shows the check mark
 * for the stored preferences, and what a tap stores and broadcasts. They also check that after
 * every queued picture load runs, a paused and resumed screen still holds exactly three pictures.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.graphics.BitmapFactory
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dorretor.funnywallpaper.rollingicon.activities.BackgroundActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

class BackgroundTest : AppTest() {
    private lateinit var grid: RecyclerView

    private fun open(): BackgroundActivity {
        // Stores the second bundled file as current, so tile 1 is the one expected to be checked.
        prefs.edit().putString("STRING_BACKGROUND_URI", "backgrounds/bg_02.jpg").commit()
        val a = Robolectric.buildActivity(BackgroundActivity::class.java).setup().get()
        // Waits until all three tiles are bound, and keeps the RecyclerView in grid for tile() and
        // checked().
        waitUntil { a.laidOut<RecyclerView>(R.id.rv_list_background).also { grid = it }.childCount == 3 }
        return a
    }

    private fun tile(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView

    private fun checked() = (0..2).filter { tile(it).findViewById<View>(R.id.img_check).visibility == View.VISIBLE }

    @Test
    fun gridChecksTheCurrentBackgroundAndATapStoresAnother() {
        val a = open()
        (0..2).forEach { i ->
            assertTrue(a.adapter!!.listImage[i].sameAs(app.assets.open("backgrounds/bg_0${i + 1}.jpg").use { BitmapFactory.decodeStream(it) }))
        }
        assertEquals(listOf(1), checked())
        tile(2).performClick()
        a.laidOut<RecyclerView>(R.id.rv_list_background)
        assertEquals(listOf(2), checked())
        assertEquals("backgrounds/bg_03.jpg", prefs.getString("STRING_BACKGROUND_URI", null))
        // Type 0 goes with an asset path here; the gallery test below sets 1.
        assertEquals(0, prefs.getInt("INT_TYPE_URI_BACKGROUND", -1))
        assertEquals(1, broadcasts("ACTION_SEND_BACKGROUND").size)
    }

    @Test
    fun aLoadStillRunningWhenTheScreenResumesAgainFillsOnlyItsOwnGrid() {
        val loads = ArrayList<Runnable>()
        // Holds each AsyncTask body instead of running it, so no load finishes until the screen
        // has paused and resumed; the bodies run afterwards and the looper idle delivers their
        // results.
        ShadowPausedAsyncTask.overrideExecutor { loads.add(it) }
        val screen = Robolectric.buildActivity(BackgroundActivity::class.java).setup()
        screen.pause().resume()
        loads.forEach { it.run() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, screen.get().adapter!!.listImage.size)
    }

    @Test
    fun galleryBackgroundLeavesNoTileChecked() {
        // bg_02 is still stored by open(), yet with type 1 no tile may be checked: the mark
        // follows the type, not just the path.
        prefs.edit().putInt("INT_TYPE_URI_BACKGROUND", 1).commit()
        open()
        assertEquals(emptyList<Int>(), checked())
    }
}
