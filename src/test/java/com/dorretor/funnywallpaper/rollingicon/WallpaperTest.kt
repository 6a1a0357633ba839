package com.dorretor.funnywallpaper.rollingicon

import android.content.Intent
import android.net.Uri
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.physics.box2d.Body
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class WallpaperTest : AppTest() {
    private val px = Constants.listSize.map { app.resources.getDimensionPixelSize(it).toFloat() }
    private val picture = imageUri(60, 60).toString()

    @Before
    fun icons() {
        app.database.use { delete("TABLE_ICON", null, null) }
        row("app", app.packageName, 1, px[0])
        row("picture", picture, 2, px[2])
        row("hidden", app.packageName, 0, px[1])
    }

    private fun row(id: String, uri: String, type: Int, size: Float) = app.database.use {
        insert("TABLE_ICON", "ICON_ID" to id, "ICON_NAME" to id, "ICON_URI" to uri, "ICON_TYPE" to type, "ICON_SIZE" to size)
    }

    private fun set(id: String, vararg values: Pair<String, Any>) = app.database.use {
        update("TABLE_ICON", *values).whereArgs("ICON_ID = {id}", "id" to id).exec()
    }

    private fun send(action: String, vararg extras: Pair<String, Any>, wallpaper: Wallpaper) {
        val intent = Intent(action)
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        app.sendBroadcast(intent)
        wallpaper.frames(2)
    }

    private fun velocity(wallpaper: Wallpaper, id: String): Float {
        val actor = wallpaper.actors().first { it.icon.iconId == id }
        return wallpaper.onGl { ReflectionHelpers.getField<Body>(actor, "body").linearVelocity.len() }
    }

    @Test
    fun storedIconsBecomeBoxesOverTheBackgroundAndRollWithTheTilt() {
        val wallpaper = Wallpaper()
        assertEquals(setOf("app", "picture"), wallpaper.ids().toSet())
        wallpaper.actors().forEach { assertEquals(it.icon.iconSize * 0.02f, it.width, 1e-4f) }
        val background = wallpaper.screenField<Texture>("texture")
        assertEquals(1080 to 1920, background.width to background.height)
        val before = wallpaper.actors().map { it.x }
        wallpaper.tilt(9.8f, 0f)
        wallpaper.frames(30)
        wallpaper.actors().map { it.x }.zip(before).forEach { (after, x) -> assertTrue("$after < $x", after < x - 0.5f || after < 0.2f) }
    }

    @Test
    fun tapOpensTheAppOrThePictureOnlyWhileTouchIsOn() {
        val wallpaper = Wallpaper()
        wallpaper.touch("app")
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity.`package`)
        wallpaper.touch("picture")
        shadowOf(app).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW to Uri.parse(picture), action to data)
        }
        prefs.edit().putBoolean("BOOL_CHECK_TOUCH", false).commit()
        wallpaper.touch("app")
        wallpaper.touch("picture")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun dragReleasedOffTheIconFlingsItOnlyWhileDragIsOn() {
        val wallpaper = Wallpaper()
        prefs.edit().putBoolean("BOOL_CHECK_DRAG", false).commit()
        wallpaper.touch("app", dx = 400f)
        assertTrue(velocity(wallpaper, "app") < 1f)
        assertNull(shadowOf(app).nextStartedActivity)
        prefs.edit().putBoolean("BOOL_CHECK_DRAG", true).commit()
        wallpaper.touch("app", dx = 400f)
        assertTrue(velocity(wallpaper, "app") > 10f)
    }

    @Test
    fun modifyAddsNowOrQueuesUntilResumeAndRemovesHiddenIcons() {
        val wallpaper = Wallpaper()
        row("new", app.packageName, 1, px[1])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "new", wallpaper = wallpaper)
        assertTrue("new" in wallpaper.ids())
        set("new", "ICON_TYPE" to 0)
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "new", wallpaper = wallpaper)
        assertTrue("new" !in wallpaper.ids())

        send("ACTION_PAUSE_SCREEN", wallpaper = wallpaper)
        row("queued", picture, 2, px[0])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "queued", wallpaper = wallpaper)
        set("app", "ICON_SIZE" to px[1])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "app", wallpaper = wallpaper)
        assertEquals(listOf("picture"), wallpaper.ids())
        set("app", "ICON_SIZE" to px[2])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "app", wallpaper = wallpaper)
        set("queued", "ICON_TYPE" to 0)
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "queued", wallpaper = wallpaper)

        wallpaper.visible(false)
        wallpaper.visible(true)
        assertEquals(setOf("picture", "app"), wallpaper.ids().toSet())
        assertEquals(px[2], wallpaper.actors().first { it.icon.iconId == "app" }.icon.iconSize)
    }

    @Test
    fun removeAllUninstallRemoveImageAndBackgroundBroadcastsChangeTheScreen() {
        row("app2", app.packageName, 1, px[1])
        row("picture2", picture, 2, px[1])
        val wallpaper = Wallpaper()
        send("ACTION_REMOVE_ALL_ICON", "BOOL_ICON_TYPE" to false, wallpaper = wallpaper)
        assertEquals(setOf("app", "app2"), wallpaper.ids().toSet())
        send("ACTION_UNINSTALL_ICON", "STRING_ICON_ID" to "app2", wallpaper = wallpaper)
        assertEquals(listOf("app"), wallpaper.ids())
        send("ACTION_REMOVE_ALL_ICON", wallpaper = wallpaper)
        assertEquals(emptyList<String>(), wallpaper.ids())

        row("picture3", picture, 2, px[1])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "picture3", wallpaper = wallpaper)
        send("ACTION_REMOVE_ICON_IMAGE", "STRING_ICON_ID" to "picture3", wallpaper = wallpaper)
        assertEquals(emptyList<String>(), wallpaper.ids())

        val before = wallpaper.screenField<Texture>("texture")
        prefs.edit().putString("STRING_BACKGROUND_URI", imageUri(30, 40).toString()).putInt("INT_TYPE_URI_BACKGROUND", 1).commit()
        send("ACTION_SEND_BACKGROUND", wallpaper = wallpaper)
        val after = wallpaper.screenField<Texture>("texture")
        assertNotSame(before, after)
        assertEquals(1080 to 1920, after.width to after.height)
    }

    @Test
    fun bundledBackgroundIsScaledToCoverTheScreenAndCropped() {
        // bg_01.jpg is 90 x 160: a narrower, a wider, a same-ratio and an equal screen.
        listOf(45 to 160, 160 to 160, 180 to 320, 90 to 160).forEach { (width, height) ->
            val texture = Wallpaper(width, height).screenField<Texture>("texture")
            assertEquals(width to height, texture.width to texture.height)
        }
    }
}
