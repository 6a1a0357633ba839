/*
 * Tests SettingsActivity. Row taps flip and store BOOL_CHECK_TOUCH and BOOL_CHECK_DRAG, and the
 * background dialog previews the stored background and reloads it after a pause and resume. A
 * gallery picture goes through the crop screen in view type 1 and is stored with type 1 and
 * broadcast, and rate and share start the expected intents. The one controller per test lets the
 * dialog test pause and resume the same activity it opened.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.ImageView
import com.dorretor.funnywallpaper.rollingicon.activities.SettingsActivity
import com.makeramen.roundedimageview.RoundedDrawable
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java)

    private fun open() = controller.setup().get()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * The preview is read as the source bitmap of the rounded drawable in the latest dialog's
     * image view.
     */
    private fun preview() =
        (ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.img_background_app).drawable as RoundedDrawable).sourceBitmap

    /**
     * Registers a resolving activity for the intent, so the app finds a handler for it.
     */
    private fun handled(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "Other" } })

    @Test
    fun rowTapsFlipAndStoreTheSwitches() {
        // Drag is stored off so its switch starts unchecked; touch is unset, and one tap must
        // store false.
        prefs.edit().putBoolean("BOOL_CHECK_DRAG", false).commit()
        val a = open()
        assertFalse(a.findViewById<SwitchCompat>(R.id.switch_drag).isChecked)
        a.tap(R.id.layout_enable_touch)
        a.tap(R.id.layout_enable_drag)
        assertFalse(prefs.getBoolean("BOOL_CHECK_TOUCH", true))
        assertTrue(prefs.getBoolean("BOOL_CHECK_DRAG", false))
    }

    @Test
    fun dialogPreviewsTheStoredBackgroundAndRefreshesOnResume() {
        prefs.edit().putString("STRING_BACKGROUND_URI", "backgrounds/bg_02.jpg").commit()
        open().tap(R.id.layout_change_background)
        assertTrue(preview().sameAs(app.assets.open("backgrounds/bg_02.jpg").use { BitmapFactory.decodeStream(it) }))
        // Switches the preference to a 50x40 gallery picture with type 1.
        prefs.edit().putString("STRING_BACKGROUND_URI", imageUri(50, 40).toString()).putInt("INT_TYPE_URI_BACKGROUND", 1).commit()
        controller.pause().resume()
        // A width of 50 shows that resume reloaded the preview from the new preference.
        assertEquals(50, preview().width)
    }

    @Test
    fun galleryPictureIsCroppedToTheScreenAndStored() {
        val a = open()
        a.tap(R.id.layout_change_background)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.layout_from_gallery).performClick()
        val crop = a.cropRequestFor(imageUri(50, 40))
        // View type 1 is the screen-ratio crop, as in CropTest's background case.
        assertEquals(1, crop.getIntExtra("INT_VIEW_TYPE", 0))
        val saved = "content://media/external/images/media/7"
        // The returned URI is stored exactly as given.
        shadowOf(a).receiveResult(crop, 2222, Intent().putExtra("STRING_COVER", saved))
        assertEquals(saved, prefs.getString("STRING_BACKGROUND_URI", null))
        assertEquals(1, prefs.getInt("INT_TYPE_URI_BACKGROUND", 0))
        assertEquals(1, broadcasts("ACTION_SEND_BACKGROUND").size)
    }

    @Test
    fun rateOpensTheStoreOrItsWebPageAndShareAChooser() {
        val a = open()
        a.tap(R.id.layout_rate_app)
        assertEquals("market://details?id=${app.packageName}", shadowOf(a).nextStartedActivity.dataString)
        // A text/plain ACTION_SEND handler, so share has a target for its chooser.
        handled(Intent(Intent.ACTION_SEND).setType("text/plain"))
        a.tap(R.id.layout_share)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=${app.packageName}"))

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${app.packageName}"))
        handled(web)
        // With checkActivities on, starting an intent that nothing resolves throws, so the market
        // link fails and rate must fall back to the registered web page.
        shadowOf(app).checkActivities(true)
        a.tap(R.id.layout_rate_app)
        assertEquals(web.dataString, shadowOf(a).nextStartedActivity.dataString)
    }
}
