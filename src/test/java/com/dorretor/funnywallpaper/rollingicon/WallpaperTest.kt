/*
 * Checks the live wallpaper end to end: each test seeds TABLE_ICON with its own rows, starts a
 * Wallpaper on a fake surface and drives it with tilts, touches, preference changes and
 * broadcasts, then reads actors, ids and screen fields back on the GL thread. Broadcasts sent
 * through send reach the screen only after the frames that let the main looper deliver them. A row
 * of type 0 is not shown, and an icon's pixel size becomes its actor width in world units through
 * a factor of 0.02.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.Contact
import com.badlogic.gdx.physics.box2d.ContactImpulse
import com.badlogic.gdx.physics.box2d.ContactListener
import com.badlogic.gdx.physics.box2d.Manifold
import com.badlogic.gdx.physics.box2d.World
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WallpaperTest : AppTest() {
    /**
     * Pixel sizes of the dimension resources listed in Constants.listSize, in that order; px[0],
     * px[1] and px[2] serve as three icon sizes.
     */
    private val px = Constants.listSize.map { app.resources.getDimensionPixelSize(it).toFloat() }
    /**
     * A 60 by 60 PNG in the cache dir, used as the uri of each picture icon.
     */
    private val picture = imageUri(60, 60).toString()

    @Before
    fun icons() {
        // Clears the table so each test starts from these three rows; the hidden row has type 0
        // and is expected to stay off the screen.
        app.database.use { delete("TABLE_ICON", null, null) }
        row("app", app.packageName, 1, px[0])
        row("picture", picture, 2, px[2])
        row("hidden", app.packageName, 0, px[1])
    }

    private fun row(id: String, uri: String, type: Int, size: Float) = app.database.use {
        // Type 1 goes with the app's own package and type 2 with a picture uri in these tests.
        insert("TABLE_ICON", "ICON_ID" to id, "ICON_NAME" to id, "ICON_URI" to uri, "ICON_TYPE" to type, "ICON_SIZE" to size)
    }

    private fun set(id: String, vararg values: Pair<String, Any>) = app.database.use {
        // Changes the given columns of the one row whose ICON_ID equals id.
        update("TABLE_ICON", *values).whereArgs("ICON_ID = {id}", "id" to id).exec()
    }

    private fun send(action: String, vararg extras: Pair<String, Any>, wallpaper: Wallpaper) {
        val intent = Intent(action)
        // Only Boolean and String extras are handled; any other value fails the cast to String.
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        app.sendBroadcast(intent)
        // Two frames let the main looper deliver the broadcast between frames and the screen apply
        // it before the test reads ids.
        wallpaper.frames(2)
    }

    /** Puts the icon at ([x], [y]) in world units, unturned, and lets a frame pass. */
    private fun place(wallpaper: Wallpaper, id: String, x: Float, y: Float) {
        // The Box2D body is read from the actor's private body field; setTransform then runs on
        // the GL thread so it does not overlap a world step.
        val body = ReflectionHelpers.getField<Body>(wallpaper.actors().first { it.icon.iconId == id }, "body")
        wallpaper.onGl { body.setTransform(x, y, 0f) }
        wallpaper.frames(1)
    }

    @Test
    fun storedIconsBecomeBoxesOverTheBackgroundAndRollWithTheTilt() {
        val wallpaper = Wallpaper()
        assertEquals(setOf("app", "picture"), wallpaper.ids().toSet())
        // Width in world units is iconSize times 0.02; a 100 px icon, for example, gives an actor
        // 2 units wide.
        wallpaper.actors().forEach { assertEquals(it.icon.iconSize * 0.02f, it.width, 1e-4f) }
        val background = wallpaper.screenField<Texture>("texture")
        // The background texture has the default surface size of 1080 by 1920.
        assertEquals(1080 to 1920, background.width to background.height)
        val before = wallpaper.actors().map { it.x }
        wallpaper.tilt(9.8f, 0f)
        wallpaper.frames(30)
        // Gravity along the sensor's x axis must move each icon left by more than 0.5 units,
        // unless it is already within 0.2 of x 0 and has no room to go.
        wallpaper.actors().map { it.x }.zip(before).forEach { (after, x) -> assertTrue("$after < $x", after < x - 0.5f || after < 0.2f) }
    }

    @Test
    fun tapOpensTheAppOrThePictureOnlyWhileTouchIsOn() {
        val wallpaper = Wallpaper()
        wallpaper.touch("app")
        // A tap on the type 1 icon starts an activity in the app's own package.
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity.`package`)
        wallpaper.touch("picture")
        shadowOf(app).nextStartedActivity.run {
            // A tap on the type 2 icon starts ACTION_VIEW on its picture uri.
            assertEquals(Intent.ACTION_VIEW to Uri.parse(picture), action to data)
        }
        // No app to view it: nothing opens, and the wallpaper goes on.
        shadowOf(app).checkActivities(true)
        wallpaper.touch("picture")
        assertNull(shadowOf(app).nextStartedActivity)
        // commit writes synchronously, so the next touch already sees BOOL_CHECK_TOUCH as false
        // and neither icon opens anything.
        prefs.edit().putBoolean("BOOL_CHECK_TOUCH", false).commit()
        wallpaper.touch("app")
        wallpaper.touch("picture")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun dragReleasedOffTheIconFlingsItTowardTheReleaseOnlyWhileDragIsOn() {
        set("picture", "ICON_TYPE" to 0)
        val wallpaper = Wallpaper()
        // 5.4, 9.6 is the centre of the 1080 by 1920 surface at the 100 px per world unit that
        // touch also uses.
        place(wallpaper, "app", 5.4f, 9.6f)
        prefs.edit().putBoolean("BOOL_CHECK_DRAG", false).commit()
        // With drag off, a release 400 px to the right leaves the icon almost still, under 1 unit
        // per second, and opens nothing.
        assertTrue(wallpaper.touch("app", dx = 400f).len() < 1f)
        assertNull(shadowOf(app).nextStartedActivity)
        prefs.edit().putBoolean("BOOL_CHECK_DRAG", true).commit()
        val velocity = wallpaper.touch("app", dx = 400f)
        // With drag on, the same release flings the icon right toward it: x speed over 10, y speed
        // under 0.5.
        assertTrue("$velocity", velocity.x > 10f && Math.abs(velocity.y) < 0.5f)
    }

    @Test
    fun broadcastArrivingInAWorldStepWaitsForItsEnd() {
        val wallpaper = Wallpaper()
        wallpaper.tilt(0f, 9.8f)
        // Gravity along y, and the app icon placed half its height above y 0, so it touches
        // something and preSolve runs inside a world step.
        place(wallpaper, "app", 5.4f, wallpaper.actors().first { it.icon.iconId == "app" }.height / 2)
        val inStep = CountDownLatch(1)
        wallpaper.screenField<World>("world").setContactListener(object : ContactListener {
            override fun preSolve(contact: Contact, oldManifold: Manifold) {
                // Only the first preSolve counts down and sleeps 300 ms, holding the GL thread
                // inside that step while the broadcast is sent.
                if (inStep.count == 1L) { inStep.countDown(); Thread.sleep(300) }
            }
            override fun beginContact(contact: Contact) {}
            override fun endContact(contact: Contact) {}
            override fun postSolve(contact: Contact, impulse: ContactImpulse) {}
        })
        assertTrue(inStep.await(10, TimeUnit.SECONDS))
        // Sent without send, so idling the main looper delivers it while the step may still be
        // running; the removal must not happen inside it.
        app.sendBroadcast(Intent("ACTION_REMOVE_ALL_ICON"))
        shadowOf(Looper.getMainLooper()).idle()
        wallpaper.frames(2)
        // Without BOOL_ICON_TYPE, remove-all takes the app icon and leaves the picture; the next
        // test shows it false taking the pictures instead.
        assertEquals(listOf("picture"), wallpaper.ids())
    }

    @Test
    fun modifyAddsNowOrQueuesUntilResumeAndRemovesHiddenIcons() {
        val wallpaper = Wallpaper()
        row("new", app.packageName, 1, px[1])
        // A new type 1 row is added as soon as its modify broadcast arrives.
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "new", wallpaper = wallpaper)
        assertTrue("new" in wallpaper.ids())
        set("new", "ICON_TYPE" to 0)
        // After its type becomes 0, the same broadcast removes it.
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "new", wallpaper = wallpaper)
        assertTrue("new" !in wallpaper.ids())

        // From here the screen is paused, and the checks below show which changes wait for the
        // resume.
        send("ACTION_PAUSE_SCREEN", wallpaper = wallpaper)
        row("queued", picture, 2, px[0])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "queued", wallpaper = wallpaper)
        set("app", "ICON_SIZE" to px[1])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "app", wallpaper = wallpaper)
        // While paused, the modify of the shown app icon already takes it off the screen, and the
        // new queued row is not added yet.
        assertEquals(listOf("picture"), wallpaper.ids())
        set("app", "ICON_SIZE" to px[2])
        // A second modify of app in the same pause; after the resume the icon carries this last
        // size, px[2].
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "app", wallpaper = wallpaper)
        set("queued", "ICON_TYPE" to 0)
        // queued becomes type 0 before the resume, so it is not added then.
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "queued", wallpaper = wallpaper)
        row("gone", "com.gone", 1, px[0])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "gone", wallpaper = wallpaper)
        // gone is modified and then uninstalled during the pause, so it does not come back on
        // resume.
        send("ACTION_UNINSTALL_ICON", "STRING_ICON_ID" to "gone", wallpaper = wallpaper)

        // Hiding and showing the wallpaper pauses and resumes the game, which applies what the
        // pause held back.
        wallpaper.visible(false)
        wallpaper.visible(true)
        assertEquals(setOf("picture", "app"), wallpaper.ids().toSet())
        // The receiver finds an icon's actor at its index in the game's list.
        assertEquals(wallpaper.ids(), wallpaper.game.listIcon.map { it.iconId })
        assertEquals(px[2], wallpaper.actors().first { it.icon.iconId == "app" }.icon.iconSize)
    }

    @Test
    fun removeAllUninstallRemoveImageAndBackgroundBroadcastsChangeTheScreen() {
        row("app2", app.packageName, 1, px[1])
        row("picture2", picture, 2, px[1])
        val wallpaper = Wallpaper()
        // BOOL_ICON_TYPE false removes the picture icons and keeps both app icons.
        send("ACTION_REMOVE_ALL_ICON", "BOOL_ICON_TYPE" to false, wallpaper = wallpaper)
        assertEquals(setOf("app", "app2"), wallpaper.ids().toSet())
        // Uninstall removes only the icon with that id.
        send("ACTION_UNINSTALL_ICON", "STRING_ICON_ID" to "app2", wallpaper = wallpaper)
        assertEquals(listOf("app"), wallpaper.ids())
        send("ACTION_REMOVE_ALL_ICON", wallpaper = wallpaper)
        assertEquals(emptyList<String>(), wallpaper.ids())

        row("picture3", picture, 2, px[1])
        send("ACTION_MODIFY_ICON", "STRING_ICON_ID" to "picture3", wallpaper = wallpaper)
        // Removing the image of a picture icon takes that icon off the screen.
        send("ACTION_REMOVE_ICON_IMAGE", "STRING_ICON_ID" to "picture3", wallpaper = wallpaper)
        assertEquals(emptyList<String>(), wallpaper.ids())

        val before = wallpaper.screenField<Texture>("texture")
        // A 30 by 40 picture with INT_TYPE_URI_BACKGROUND 1; the new texture is still expected at
        // the 1080 by 1920 surface size.
        prefs.edit().putString("STRING_BACKGROUND_URI", imageUri(30, 40).toString()).putInt("INT_TYPE_URI_BACKGROUND", 1).commit()
        send("ACTION_SEND_BACKGROUND", wallpaper = wallpaper)
        val after = wallpaper.screenField<Texture>("texture")
        assertNotSame(before, after)
        // The old texture's GL handle is 0, as libGDX leaves it after dispose, while the new one
        // is a different object.
        assertEquals(0, before.textureObjectHandle)
        assertEquals(1080 to 1920, after.width to after.height)
    }

    @Test
    fun bundledBackgroundIsScaledToCoverTheScreenAndCropped() {
        // bg_01.jpg is 90 x 160: a narrower, a wider, a same-ratio and an equal screen.
        listOf(45 to 160, 160 to 160, 180 to 320, 90 to 160).forEach { (width, height) ->
            val texture = Wallpaper(width, height).screenField<Texture>("texture")
            // Each texture must equal the surface: the 90 by 160 image is scaled to cover it and
            // the rest cut, so for 160 by 160 it is scaled by 16/9 to about 160 by 284, and about
            // 124 rows are cropped.
            assertEquals(width to height, texture.width to texture.height)
        }
    }
}
