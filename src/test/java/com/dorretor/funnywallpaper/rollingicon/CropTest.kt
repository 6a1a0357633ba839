/*
 * Tests CropImageActivity. A 400x300 picture is cropped square to 300x300, the background crop
 * follows the screen ratio, and each save finishes with result code 2222 and a content URI under
 * the external images table. MediaStand is registered under the media authority: it numbers
 * inserts 1, 2, … and backs each with the cache file media<n>. A missing source or an unwritable
 * target must take the ProgressDialog fragment down and leave Done usable, and a second Done press
 * during a crop shows the wait toast.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import com.dorretor.funnywallpaper.rollingicon.activities.CropImageActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class CropTest : AppTest() {
    // Robolectric's own media provider refuses the _data column, which the app (target SDK 28) may write.
    class MediaStand : ContentProvider() {
        /**
         * A fresh provider is set up before each test, so the first insert of a test gets 1; the
         * failure test counts on that for media1.
         */
        private var count = 0
        override fun onCreate() = true
        /**
         * Appends the next count, e.g. the first insert into .../media returns .../media/1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${++count}")
        /**
         * Row 1 reads and writes cacheDir/media1; the mode string, such as "w", is turned into
         * ParcelFileDescriptor flags.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "media" + uri.lastPathSegment), ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun media() {
        Robolectric.setupContentProvider(MediaStand::class.java, "media")
    }

    /**
     * View type 0 asks for the square icon crop and 1 for the screen-ratio background crop, as the
     * tests below use them.
     */
    private fun start(picture: Uri, viewType: Int): CropImageActivity {
        val intent = Intent(app, CropImageActivity::class.java)
            .putExtra("STRING_COVER", picture.toString()).putExtra("INT_VIEW_TYPE", viewType)
        return Robolectric.buildActivity(CropImageActivity::class.java, intent).setup().get()
    }

    /**
     * Presses Done the given number of times, waits for the screen to finish, checks the result,
     * and returns the activity with the decoded saved picture; by default a fresh screen with a
     * 400x300 picture is used.
     */
    private fun crop(viewType: Int, presses: Int = 1, activity: CropImageActivity = start(imageUri(400, 300), viewType)): Pair<CropImageActivity, Bitmap> {
        repeat(presses) { activity.findViewById<View>(R.id.buttonDone).performClick() }
        waitUntil { activity.isFinishing }
        // 2222 is the code that ImageIconsTest and SettingsTest feed back as a finished crop.
        assertEquals(2222, shadowOf(activity).resultCode)
        val saved = Uri.parse(shadowOf(activity).resultIntent.getStringExtra("STRING_COVER"))
        assertTrue(saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        return activity to app.contentResolver.openInputStream(saved)!!.use { BitmapFactory.decodeStream(it) }
    }

    @Test
    fun doneSavesASquareCropAndReturnsItsUri() {
        val (_, saved) = crop(0)
        // 300 is the smaller side of 400x300, so the square keeps the full height.
        assertEquals(300, saved.width)
        assertEquals(300, saved.height)
    }

    @Test
    fun backgroundCropTakesTheScreenRatio() {
        val (activity, saved) = crop(1)
        val screen = activity.resources.displayMetrics
        // The 0.01 tolerance allows for whole-pixel rounding of the cropped sides.
        assertEquals(screen.widthPixels.toFloat() / screen.heightPixels, saved.width.toFloat() / saved.height, 0.01f)
    }

    @Test
    fun failedCropOrSaveTakesTheSpinnerDownAndDoneTriesAgain() {
        // The spinner's tag disappearing shows that the failure path dismissed it.
        fun doneFails(activity: CropImageActivity) {
            activity.findViewById<View>(R.id.buttonDone).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            waitUntil { activity.supportFragmentManager.findFragmentByTag("ProgressDialog") == null }
        }
        // The file does not exist, so the crop fails before any save.
        doneFails(start(Uri.fromFile(File(app.cacheDir, "missing.png")), 0))
        // The first save has a folder where its file would go.
        File(app.cacheDir, "media1").mkdirs()
        // The same activity fails to save and then retries; the retry is the second insert, so it
        // writes media2 and succeeds.
        val activity = start(imageUri(400, 300), 0)
        doneFails(activity)
        assertEquals(300, crop(0, activity = activity).second.width)
        // No toast at all: neither failure shows one, and the retry is not taken for a press
        // during a running crop.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun secondDoneWhileCroppingShowsTheWaitToast() {
        // The second click lands while the first crop is still running.
        crop(0, presses = 2)
        assertEquals(app.getString(R.string.image_croping_please_wait), ShadowToast.getTextOfLatestToast())
    }
}
