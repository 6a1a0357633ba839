/*
 * Runs a live-wallpaper scene in which icons become actors on a scene2d stage, backed by a Box2D
 * world. The icons fall and roll under gravity read from the accelerometer, over a background
 * texture drawn each frame. Broadcasts from the rest of the app add, change or remove icons and
 * reload the background. mainGame.listIcon and the stage's actors are matched by index, so every
 * removal looks an icon up in the list and removes the actor at that same index. While the screen
 * is not running, new or changed icons wait in listIconTemp until resume() puts them on screen.
 */
package com.dorretor.funnywallpaper.rollingicon.core.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Build
import android.util.Log

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer
import com.badlogic.gdx.physics.box2d.World
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.utils.viewport.FitViewport
import com.dorretor.funnywallpaper.rollingicon.core.MainGame
import com.dorretor.funnywallpaper.rollingicon.core.actors.IconActor
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.utils.AssetReader
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.Edge
import com.dorretor.funnywallpaper.rollingicon.utils.ImagePicker
import com.dorretor.funnywallpaper.rollingicon.utils.PreferencesUtils
import com.dorretor.funnywallpaper.rollingicon.utils.Utils

import kotlin.random.Random

import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select

class RollingIconScreen(mainGame: MainGame) : BaseScreen(mainGame) {
    /**
     * Screen size in pixels, read once at construction; the stage, the walls, the spawn area and
     * the background scaling all derive from it.
     */
    private val graphicWidth = Gdx.graphics.width.toFloat()
    private val graphicHeight = Gdx.graphics.height.toFloat()

    /**
     * Icons waiting for the next resume(). They are not yet in mainGame.listIcon and have no
     * actor.
     */
    private val listIconTemp = ArrayList<IconRolling>()
    private var stage: Stage? = null
    private var world: World
    private var debugRenderer: Box2DDebugRenderer
    private var bitmap: Bitmap? = null
    /**
     * True after show() or resume() and false after pause() or ACTION_PAUSE_SCREEN. It decides
     * whether a newly enabled icon appears now or is queued.
     */
    private var isRunning = false
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Broadcasts arrive on the main thread. The lock keeps them out of the render thread's
        // frame, resume() and icon adding, which use the same stage, world and lists.
        override fun onReceive(context: Context?, intent: Intent?) { synchronized<Unit>(this@RollingIconScreen) {
            when (intent!!.action) {
                "ACTION_MODIFY_ICON" -> {
                    // The icon is read back from TABLE_ICON rather than from the intent, so the
                    // handler sees the row as it is stored now.
                    val iconId = intent.getStringExtra("STRING_ICON_ID")
                    var icon: IconRolling? = null
                    context!!.database.use {
                        select("TABLE_ICON").whereArgs("ICON_ID = {iconId}", "iconId" to iconId).exec {
                            // The lambda's parameters follow the table's column order: id, name,
                            // uri, type, size.
                            icon = parseSingle(rowParser { iconId: String, name: String?, iconUri: String, type: Int, size: Float ->
                                IconRolling(iconId, name, iconUri, type, size, null)
                            })
                        }
                    }
                    if (icon == null)
                        return
                    // An iconType of 0 marks an icon as switched off. This branch handles an
                    // enabled icon that is neither on screen nor queued.
                    if ((mainGame.listIcon.any { iconRolling -> iconRolling.iconId == icon!!.iconId }).not() && icon!!.iconType != 0) {
                        if ((listIconTemp.any { iconRolling -> iconRolling.iconId == icon!!.iconId }).not()) {
                            Gdx.app.error("MODIFY", "1 ${icon!!.iconId} $isRunning")
                            if (isRunning) {
                                mainGame.listIcon.add(icon!!)
                                addIconToScreen(icon!!)
                            } else
                                listIconTemp.add(icon!!)
                            return
                        }
                    }
                    // An enabled icon already on screen is taken off and queued, so its new data
                    // only appears at the next resume(), not right away.
                    if (mainGame.listIcon.any { iconRolling -> iconRolling.iconId == icon!!.iconId } && icon!!.iconType != 0) {
                        val index = mainGame.listIcon.indexOfFirst { iconRolling -> iconRolling.iconId == icon!!.iconId }
                        Gdx.app.error("MODIFY", "2 ${icon!!.iconType} $index ${stage!!.actors.size}")
                        (stage!!.actors[index] as IconActor).detach()
                        stage!!.actors[index].remove()
                        mainGame.listIcon.removeAt(index)
                        listIconTemp.add(icon!!)
                        return
                    }
                    // A switched-off icon that is on screen is removed from both the stage and the
                    // list.
                    if (mainGame.listIcon.any { iconRolling -> iconRolling.iconId == icon!!.iconId } && icon!!.iconType == 0) {
                        Gdx.app.error("MODIFY", "3 ${icon!!.iconType} ")
                        val index = mainGame.listIcon.indexOfFirst { iconRolling -> iconRolling.iconId == icon!!.iconId }
                        (stage!!.actors[index] as IconActor).detach()
                        stage!!.actors[index].remove()
                        mainGame.listIcon.removeAt(index)
                        return
                    }
                    // A switched-off icon that is still queued is dropped before it is ever shown.
                    // A switched-off icon found nowhere falls through every branch and changes
                    // nothing.
                    if (listIconTemp.any { iconRolling -> iconRolling.iconId == icon!!.iconId } && icon!!.iconType == 0) {
                        Gdx.app.error("MODIFY", "4 ${icon!!.iconType} ")
                        listIconTemp.removeAt(listIconTemp.indexOfFirst { iconRolling -> iconRolling.iconId == icon!!.iconId })
                        return
                    }
                    // A queued icon is replaced with the fresh row, so resume() shows the latest
                    // data.
                    if (listIconTemp.any { iconRolling -> iconRolling.iconId == icon!!.iconId } && icon!!.iconType != 0) {
                        Gdx.app.error("MODIFY", "5 ${icon!!.iconType} ")
                        listIconTemp[listIconTemp.indexOfFirst { iconRolling -> iconRolling.iconId == icon!!.iconId }] = icon!!
                        return
                    }
                }
                "ACTION_REMOVE_ALL_ICON" -> {
                    var removedType = 1
                    // The extra defaults to true, which selects type 1. False selects type 2, and
                    // no other type is removed.
                    val appIcons = intent.getBooleanExtra("BOOL_ICON_TYPE", true)
                    if (!appIcons)
                        removedType = 2
                    Gdx.app.error("DELETE", "${removedType}")
                    val listIndex = ArrayList<Int>()
                    // Actors are detached in this pass but removed in a later one, because
                    // removing inside forEachIndexed would shift the indices still to be visited.
                    stage!!.actors.forEachIndexed { index, actor ->
                        actor as IconActor
                        Gdx.app.error("DELETE", "${actor.icon.iconId} ${actor.icon.iconType}")
                        if (actor.icon.iconType == removedType) {
                            actor.detach()
                            listIndex.add(index)
                        }
                    }
                    // Remove from the end so earlier indices stay valid
                    listIndex.reversed().forEach {
                        stage!!.actors[it].remove()
                    }
                    Gdx.app.error("DELETE", "size ${stage!!.actors.size}")
                    listIconTemp.removeAll { iconRolling -> iconRolling.iconType == removedType }
                    mainGame.listIcon.removeAll { iconRolling -> iconRolling.iconType == removedType }
                }
                "ACTION_UNINSTALL_ICON" -> {
                    val iconId = intent.getStringExtra("STRING_ICON_ID")
                    // An icon queued while paused goes too: resume() could not find its app.
                    listIconTemp.removeAll { iconRolling -> iconRolling.iconId == iconId }
                    try {
                        // If the id is not on screen, index is -1 and the actor lookup throws. The
                        // catch absorbs this, and the lists stay as they were.
                        val index = mainGame.listIcon.indexOfFirst { iconRolling -> iconRolling.iconId == iconId }
                        (stage!!.actors[index] as IconActor).detach()
                        stage!!.actors[index].remove()
                        mainGame.listIcon.removeAt(index)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "ACTION_REMOVE_ICON_IMAGE" -> {
                    val iconId = intent.getStringExtra("STRING_ICON_ID")
                    val index = mainGame.listIcon.indexOfFirst { iconRolling -> iconRolling.iconId == iconId }
                    Gdx.app.error("MODIFY", "IMAGE_REMOVE $index ")
                    if (index == -1) {
                        val tempIndex = listIconTemp.indexOfFirst { iconRolling -> iconRolling.iconId == iconId }
                        if (tempIndex != -1)
                            listIconTemp.removeAt(tempIndex)
                        return
                    }
                    // Here the list entry is removed before the actor, so a failing actor lookup
                    // still leaves the icon out of the list.
                    mainGame.listIcon.removeAt(index)
                    try {
                        (stage!!.actors[index] as IconActor).detach()
                        stage!!.actors[index].remove()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "ACTION_SEND_BACKGROUND" -> {
                    loadBackground()
                }
                "ACTION_PAUSE_SCREEN" -> {
                    // Only the flag changes. Icons enabled from now on are queued until resume().
                    isRunning = false
                }
            }
        } }
    }


    private var batch: SpriteBatch? = null

    init {

        Gdx.app.error("SIZE", "$graphicWidth $graphicHeight")
        val intentFilter = IntentFilter()
        intentFilter.addAction("ACTION_MODIFY_ICON")
        intentFilter.addAction("ACTION_REMOVE_ALL_ICON")
        intentFilter.addAction("ACTION_UNINSTALL_ICON")
        intentFilter.addAction("ACTION_REMOVE_ICON_IMAGE")
        intentFilter.addAction("ACTION_SEND_BACKGROUND")
        intentFilter.addAction("ACTION_PAUSE_SCREEN")
        // From Android 13 a dynamically registered receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mainGame.context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        else
            mainGame.context.registerReceiver(receiver, intentFilter)
        // The viewport is sized in meters, so actor positions are Box2D world coordinates and not
        // pixels.
        stage = Stage(FitViewport(graphicWidth * Constants.PIXEL_TO_METER, graphicHeight * Constants.PIXEL_TO_METER))
        // Gravity starts as a fixed downward pull until the first render() replaces it from the
        // accelerometer. The false argument keeps bodies from sleeping, so resting icons still
        // react when gravity changes.
        world = World(Vector2(0f, -12.25f), false)
        debugRenderer = Box2DDebugRenderer()
        loadBackground()
        batch = SpriteBatch()

        // Touches go to the stage, which passes them to the icon actors and their touchListener.
        Gdx.input.inputProcessor = stage


    }

    /**
     * The background texture. loadBackground() replaces it on the GL thread, and render() draws it
     * each frame.
     */
    private var texture: Texture? = null
    override fun show() {
        super.show()
        isRunning = true
        Gdx.app.error("SCREEN", "show")
        // Adding is posted to the GL thread, so the actors appear in list order and keep the index
        // match with mainGame.listIcon.
        mainGame.listIcon.forEach {
            addIconToScreen(it)
        }
        createEdge()
    }

    private fun loadBackground() {
        // Type 0 means the path names an asset, with a bundled default. Any other type means the
        // path is a content Uri.
        val path = PreferencesUtils.getStringPreference("STRING_BACKGROUND_URI", mainGame.context, "backgrounds/bg_01.jpg")
        val type = PreferencesUtils.getIntPreference("INT_TYPE_URI_BACKGROUND", mainGame.context, 0)
        Gdx.app.error("PATH", path)
        // Texture creation and the GL calls need the GL context, so the work is posted to the
        // render thread instead of running on the receiver's thread.
        Gdx.app.postRunnable {
            // render() reads texture on this same thread, so the old one can go now.
            texture?.dispose()
            val bm: Bitmap
            if (type == 0) {
                bm = AssetReader.getBitmapFromAsset(mainGame.context, path!!)!!.setSceneBackground()
                texture = Texture(bm.width, bm.height, Pixmap.Format.RGBA8888)
            } else {
                // A picked image is stretched to the exact screen size, ignoring its aspect ratio,
                // unlike the cover-and-crop used for assets.
                bm = Bitmap.createScaledBitmap(ImagePicker.getImageResized(mainGame.context, Uri.parse(path)), graphicWidth.toInt(), graphicHeight.toInt(), false)
                texture = Texture(bm.width, bm.height, Pixmap.Format.RGBA8888)
            }

            // An empty texture of the right size is created first. The bitmap is then uploaded
            // straight into its handle with GLUtils, skipping a Pixmap conversion.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture!!.textureObjectHandle)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
    }


    private fun addIconToScreen(icon: IconRolling) {
        // Inside the lambda, this is still the screen, so the posted work holds the same lock as
        // the receiver and render().
        Gdx.app.postRunnable { synchronized(this) {
            if (icon.iconType == 1) {
                val drawable = Utils.getIconLauncherApp(mainGame.context, icon.iconUri)
                if (drawable is BitmapDrawable) {
                    // The drawable's bitmap is shared with every other user of that app's icon,
                    // so the screen keeps its own copy, which dispose() may recycle.
                    bitmap = drawable.bitmap.copy(Bitmap.Config.ARGB_8888, false)
                } else {
                    val width = drawable!!.intrinsicWidth
                    val height = drawable.intrinsicHeight
                    // Drawables without an intrinsic size report zero or a negative value, so a
                    // 1x1 bitmap keeps createBitmap from throwing.
                    bitmap = if (width > 0 && height > 0)
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    else
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap!!)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }
            } else {
                // Any enabled type other than 1 treats iconUri as an image Uri.
                bitmap = ImagePicker.getImageResized(mainGame.context, Uri.parse(icon.iconUri))
            }
            // The bitmap field holds only the most recently added icon's bitmap.
            val texture = Texture(bitmap!!.width, bitmap!!.height, Pixmap.Format.RGBA8888)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureObjectHandle)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            // Spawn points are random pixels in [0, width) and [0, height), converted to meters.
            // On a 1080-pixel-wide screen, x is 0 to 1079 pixels before scaling.
            val startX = Random.nextInt(0, graphicWidth.toInt()) * Constants.PIXEL_TO_METER
            val startY = Random.nextInt(0, graphicHeight.toInt()) * Constants.PIXEL_TO_METER

            val iconActor = IconActor(mainGame.context, world, texture, Vector2(startX, startY), icon)
            iconActor.touchListener = mainGame.onHandleActorListener
            stage!!.addActor(iconActor)
            Gdx.app.error("ERROR","add actor ${stage!!.actors.size}")
        } }
    }

    /**
     * Four thin bodies sit along the middle of the top, left, bottom and right screen borders, in
     * meters, and keep the icons inside the screen.
     */
    private fun createEdge() {
        Edge.createEdge(world, graphicWidth / 2 * Constants.PIXEL_TO_METER, graphicHeight * Constants.PIXEL_TO_METER, graphicWidth / 2 * Constants.PIXEL_TO_METER, 0.01f)
        Edge.createEdge(world, 0f, graphicHeight / 2 * Constants.PIXEL_TO_METER, 0.01f, graphicHeight / 2 * Constants.PIXEL_TO_METER)
        Edge.createEdge(world, graphicWidth / 2 * Constants.PIXEL_TO_METER, 0f, graphicWidth / 2 * Constants.PIXEL_TO_METER, 0.01f)
        Edge.createEdge(world, graphicWidth * Constants.PIXEL_TO_METER, graphicHeight / 2 * Constants.PIXEL_TO_METER, 0.01f, graphicHeight / 2 * Constants.PIXEL_TO_METER)
    }

    /**
     * The actors are detached while the world still exists, and the world is disposed of after
     * them.
     */
    override fun dispose() {
        Gdx.app.error("SCREEN", "dispose")
        // A copy is walked, since remove() shifts the stage's own array.
        stage!!.actors.toList().forEach {
            (it as IconActor).detach()
            it.remove()
        }
        world.dispose()
        debugRenderer.dispose()
        batch!!.dispose()
        stage!!.dispose()
        texture?.dispose()
        // Null when no icon was ever added.
        bitmap?.recycle()
        // Unregistering stops further broadcasts from touching the disposed stage and world.
        mainGame.context.unregisterReceiver(receiver)
        super.dispose()
    }

    /**
     * The lock keeps broadcasts from changing the stage or world while a frame is being stepped
     * and drawn.
     */
    override fun render(delta: Float) { synchronized(this) {
        super.render(delta)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        batch!!.begin()
        // The batch uses its default pixel projection, so the background covers the screen from
        // the bottom-left corner, independent of the stage's meter viewport.
        batch!!.draw(texture,0f,0f)
        batch!!.end()
        Log.e("SENSOR", "${Gdx.input.accelerometerX} ${Gdx.input.accelerometerY}")
        // Gravity is the accelerometer reading times 1.5, remapped so it points the way the screen
        // is held. In portrait, a reading of y = 9.8 gives a gravity y of -14.7, which is
        // downward.
        val rotation = Gdx.input.rotation
        if (isLandscape()) {
            if (rotation == 270)
                // At 270 degrees the axes swap and the signs flip the other way than at 90.
                world.gravity = Vector2(-Gdx.input.accelerometerY * 1.5f, Gdx.input.accelerometerX * 1.5f)
            else
                world.gravity = Vector2(Gdx.input.accelerometerY * 1.5f, -Gdx.input.accelerometerX * 1.5f)
            Log.e("SENSOR", " $rotation")
        } else
            world.gravity = Vector2(-Gdx.input.accelerometerX * 1.5f, -Gdx.input.accelerometerY * 1.5f)

        // Fixed 60 Hz time step
        stage!!.act(1 / 60f)

        val velocityIterations = 6
        val positionIterations = 2
        // The frame's delta is not used, so simulated time advances by 1/60 s per frame, whatever
        // the real frame time.
        world.step(1 / 60f, velocityIterations, positionIterations)

        stage!!.draw()
        Gdx.gl.glDisable(GL20.GL_BLEND)
    } }

    override fun hide() {
        Log.e("SCREEN", "hide")
        super.hide()
    }

    /**
     * The lock keeps a broadcast from changing listIconTemp while it is being drained.
     */
    override fun resume() { synchronized(this) {
        super.resume()
        isRunning = true
        Log.e("MODIFY", "resume 1 ${listIconTemp.size}")
        listIconTemp.forEach {
            mainGame.listIcon.add(it)
            addIconToScreen(it)
        }
        // The list is cleared after the loop, because removing entries during forEach would throw.
        listIconTemp.clear()
        Log.e("MODIFY", "resume 2 ${listIconTemp.size}")
    } }

    /**
     * pause() does not take the lock. It only lowers the flag so that later modifications queue.
     */
    override fun pause() {
        isRunning = false
        Log.e("SCREEN", "pause")
        super.pause()
    }

    // Scales the bitmap to cover the screen and crops the overflow centered
    private fun Bitmap.setSceneBackground(): Bitmap {
        var bitmap: Bitmap = this
        val matrix = Matrix()
        // Both ratios map the image onto the screen. For a 1080x1920 screen and a 1920x1080 image,
        // scaleWidth is 0.5625 and scaleHeight is about 1.778.
        val scaleWidth = graphicWidth / width
        val scaleHeight = graphicHeight / height
        val result: Bitmap
        // The larger ratio is used so the image covers the whole screen. In the example, scaling
        // by 1.778 gives about 3413x1920, and the crop starts at x = (3413 - 1080) / 2, about
        // 1166, keeping 1080 columns.
        if (scaleWidth < scaleHeight) {
            Gdx.app.error("SCALE", "$scaleWidth $scaleHeight")
            matrix.setScale(scaleHeight, scaleHeight)
            bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
            result = Bitmap.createBitmap(bitmap, ((bitmap.width - graphicWidth) / 2).toInt(), 0, graphicWidth.toInt(), bitmap.height, null, true)
        } else if (scaleWidth > scaleHeight) {
            Gdx.app.error("SCALE", "$scaleWidth $scaleHeight")
            matrix.setScale(scaleWidth, scaleWidth)
            bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
            result = Bitmap.createBitmap(bitmap, 0, ((bitmap.height - graphicHeight) / 2).toInt(), bitmap.width, graphicHeight.toInt(), null, true)
        } else {
            // Equal ratios of 1 mean the image already matches the screen, so it is returned
            // unscaled and unrecycled.
            if (scaleWidth != scaleHeight || scaleWidth == 1f)
                return this
            result = Bitmap.createScaledBitmap(this, graphicWidth.toInt(), graphicHeight.toInt(), false)
        }

        // In the first two branches this recycles the intermediate scaled copy. In the equal-ratio
        // branch bitmap is still the source image, so the source is recycled.
        bitmap.recycle()
        return result
    }

    /**
     * The result is true when the screen is turned away from the device's natural orientation: a
     * natural-portrait device at 90 or 270 degrees, or a natural-landscape device at 0 or 180
     * degrees.
     */
    private fun isLandscape(): Boolean {
        val rotation = Gdx.input.rotation
        return (Gdx.input.nativeOrientation == Input.Orientation.Portrait && (rotation == 90 || rotation == 270)) ||
                (Gdx.input.nativeOrientation == Input.Orientation.Landscape && (rotation == 0 || rotation == 180))
    }
}
