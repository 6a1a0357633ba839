/*
 * Tests IconImageActivity, whose grid starts with an add tile at position 0 followed by one tile
 * per type-2 row of TABLE_ICON in insertion order. They follow a picked picture through the crop
 * screen (view type 0, result code 2222) into a new row and an ACTION_MODIFY_ICON broadcast. They
 * also check that edit and remove act on their own tile's row, that removing a tile during the
 * picture load keeps each loaded picture with its own icon, and that delete-all clears type-2 rows
 * only.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.dorretor.funnywallpaper.rollingicon.activities.IconImageActivity
import com.dorretor.funnywallpaper.rollingicon.adapters.IconImageAdapter
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ImageIconsTest : AppTest() {
    /**
     * A getter, so the pixel sizes are read again on each use.
     */
    private val sizes get() = Constants.listSize.map { app.resources.getDimensionPixelSize(it).toFloat() }

    /**
     * Rows of one type in rowid order, which is insertion order, as id, size and URI.
     */
    private fun rows(type: Int) =
        tableRows("SELECT ICON_ID, ICON_SIZE, ICON_URI FROM TABLE_ICON WHERE ICON_TYPE = $type ORDER BY rowid") {
            Triple(it.getString(0), it.getFloat(1), it.getString(2))
        }

    /**
     * A positional insert of id, an empty second column, URI, type and size; the URI defaults to a
     * 40x40 picture.
     */
    private fun addRow(id: String, type: Int, size: Float, uri: Uri = imageUri(40, 40)) = app.database.use {
        execSQL("INSERT INTO TABLE_ICON VALUES (?, '', ?, ?, ?)", arrayOf(id, uri.toString(), type, size))
    }

    private fun open() = Robolectric.buildActivity(IconImageActivity::class.java).setup().get()

    private fun tile(a: Activity, position: Int) =
        a.laidOut<RecyclerView>(R.id.rv_image_icon).findViewHolderForAdapterPosition(position)!!.itemView

    private fun total(a: Activity) = a.findViewById<TextView>(R.id.tv_total_image).text.toString()

    @Test
    fun pickedAndCroppedPictureBecomesAnIcon() {
        val a = open()
        tile(a, 0).findViewById<View>(R.id.layout_image).performClick()
        // The picked 60x40 picture must be sent to cropping in view type 0.
        val crop = a.cropRequestFor(imageUri(60, 40))
        assertEquals(0, crop.getIntExtra("INT_VIEW_TYPE", -1))
        // A cancelled crop adds no row.
        shadowOf(a).receiveResult(crop, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Any>(), rows(2))
        val cropped = imageUri(40, 40).toString()
        // 2222 with STRING_COVER is the result CropImageActivity returns after a save.
        shadowOf(a).receiveResult(crop, 2222, Intent().putExtra("STRING_COVER", cropped))
        val (id, size, uri) = rows(2).single()
        assertEquals(cropped, uri)
        assertTrue(size in sizes)
        assertEquals(id, broadcasts("ACTION_MODIFY_ICON").single().getStringExtra("STRING_ICON_ID"))
        assertEquals("1", total(a))
        // Two items: the add tile and the new icon.
        assertEquals(2, a.findViewById<RecyclerView>(R.id.rv_image_icon).adapter!!.itemCount)
    }

    @Test
    fun tileButtonsEditAndRemoveTheirOwnIcon() {
        addRow("a", 2, sizes[0])
        addRow("b", 2, sizes[1])
        val a = open()
        // Position 2 is b, since 0 is the add tile and 1 is a; b's sizes[1] preselects rb_medium.
        tile(a, 2).findViewById<View>(R.id.img_edit).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val group = dialog.findViewById<RadioGroup>(R.id.rb_group)
        assertEquals(R.id.rb_medium, group.checkedRadioButtonId)
        group.check(R.id.rb_large)
        dialog.findViewById<View>(R.id.tv_ok).performClick()
        // Only b changes; a keeps sizes[0].
        assertEquals(listOf("a" to sizes[0], "b" to sizes[2]), rows(2).map { it.first to it.second })
        assertEquals("b", broadcasts("ACTION_MODIFY_ICON").single().getStringExtra("STRING_ICON_ID"))
        assertEquals(app.getString(R.string.large), tile(a, 2).findViewById<TextView>(R.id.tv_size_icon).text.toString())

        // Position 1 is a, which leaves only b.
        tile(a, 1).findViewById<View>(R.id.img_remove_item).performClick()
        assertEquals(listOf("b"), rows(2).map { it.first })
        assertEquals("a", broadcasts("ACTION_REMOVE_ICON_IMAGE").single().getStringExtra("STRING_ICON_ID"))
        assertEquals("1", total(a))
    }

    @Test
    fun removingAnIconWhileThePicturesLoadLeavesTheOthersTheirOwn() {
        // reading opens once the loader thread starts reading a's picture; goOn holds that read
        // until the removal is done.
        val reading = CountDownLatch(1)
        val goOn = CountDownLatch(1)
        val slow = Uri.parse("content://slow/a")
        // Slow for the loader only: the grid's own binding reads it on the main thread.
        shadowOf(app.contentResolver).registerInputStreamSupplier(slow) {
            // Off the main thread it signals and blocks for up to 10 seconds; either way a 30x30
            // picture is returned.
            if (Looper.myLooper() != Looper.getMainLooper()) { reading.countDown(); goOn.await(10, TimeUnit.SECONDS) }
            app.contentResolver.openInputStream(imageUri(30, 30))
        }
        addRow("a", 2, sizes[0], slow)
        addRow("b", 2, sizes[0])
        addRow("c", 2, sizes[0])
        val a = open()
        reading.await(10, TimeUnit.SECONDS)
        // Removes a, whose picture is still being read, so its 30-pixel bitmap must not land on b
        // or c once the load goes on.
        tile(a, 1).findViewById<View>(R.id.img_remove_item).performClick()
        goOn.countDown()
        val icons = (a.findViewById<RecyclerView>(R.id.rv_image_icon).adapter as IconImageAdapter).listImage
        waitUntil { icons.all { it.iconDrawable != null } }
        // Both remaining icons carry the 40-pixel default picture.
        assertEquals(listOf("b" to 40, "c" to 40), icons.map { it.iconId to (it.iconDrawable as BitmapDrawable).bitmap.width })
    }

    @Test
    fun deleteAllRemovesThePicturesOnly() {
        // A type-1 app row that delete-all must keep.
        addRow("app", 1, sizes[0])
        addRow("a", 2, sizes[0])
        val a = open()
        a.findViewById<View>(R.id.img_delete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        assertEquals(emptyList<Any>(), rows(2))
        assertTrue("app" in rows(1).map { it.first })
        // false marks the picture case; IconAppTest expects true for app icons.
        assertFalse(broadcasts("ACTION_REMOVE_ALL_ICON").single().getBooleanExtra("BOOL_ICON_TYPE", true))
        assertEquals("0", total(a))
    }
}
