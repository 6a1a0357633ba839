package com.dorretor.funnywallpaper.rollingicon

import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidApplicationBase
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.scenes.scene2d.Stage
import com.dorretor.funnywallpaper.rollingicon.core.MainGame
import com.dorretor.funnywallpaper.rollingicon.core.actors.IconActor
import com.dorretor.funnywallpaper.rollingicon.services.RollingLiveWallpaperService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Does Android's part for the live wallpaper: creates the service, asks it for an engine, gives
 * the engine a surface of the given size and makes it visible. libGDX's GL thread then draws
 * frames through the GPU stand-in (stubs/robolectric/gpustub).
 */
class Wallpaper(width: Int = 1080, private val height: Int = 1920) {
    val service: RollingLiveWallpaperService = Robolectric.buildService(RollingLiveWallpaperService::class.java).create().get()
    val engine = service.onCreateEngine()
    private val sensors = shadowOf(service.getSystemService(SensorManager::class.java))
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    init {
        started.add(this)
        sensors.addSensor(accelerometer)
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        visible(true)
        frames(3)
    }

    /** Android hides the wallpaper, takes its surface away and destroys the engine and the service. */
    fun stop() {
        visible(false)
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        engine.onDestroy()
        service.onDestroy()
    }

    /** Android marks the engine (in)visible, then tells it; libGDX pauses or resumes the game. */
    fun visible(visible: Boolean) {
        ReflectionHelpers.setField(engine, "mReportedVisible", visible)
        engine.onVisibilityChanged(visible)
        frames(2)
    }

    val game: MainGame get() = Gdx.app.applicationListener as MainGame

    /** Runs [block] on the GL thread between two frames and returns its result. */
    fun <T> onGl(block: () -> T): T {
        var result: T? = null
        val done = CountDownLatch(1)
        Gdx.app.postRunnable { result = block(); done.countDown() }
        check(done.await(10, TimeUnit.SECONDS)) { "no frame drawn" }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Lets [count] frames pass, delivering what the main thread has queued (broadcasts) before each.
     * The GL thread waits between two frames while they are delivered, so that a receiver never
     * runs inside a world step. It waits on the lock that it holds while it runs posted runnables,
     * which lets a receiver post more of them meanwhile.
     */
    fun frames(count: Int) = repeat(count) {
        val runnables = (Gdx.app as AndroidApplicationBase).runnables as Object
        val parked = CountDownLatch(1)
        var delivered = false
        Gdx.app.postRunnable { synchronized(runnables) { parked.countDown(); while (!delivered) runnables.wait() } }
        check(parked.await(10, TimeUnit.SECONDS)) { "no frame drawn" }
        shadowOf(Looper.getMainLooper()).idle()
        synchronized(runnables) { delivered = true; runnables.notifyAll() }
        onGl { }
    }

    fun actors(): List<IconActor> = onGl {
        ReflectionHelpers.getField<Stage>(game.screen, "stage").actors.map { it as IconActor }
    }

    fun ids() = actors().map { it.icon.iconId }

    fun <T> screenField(name: String): T = onGl { ReflectionHelpers.getField<T>(game.screen, name) }

    /**
     * Touches the icon's centre and lifts the finger [dx] pixels to the right, within one frame, and
     * gives the icon's velocity one world step later.
     */
    fun touch(iconId: String, dx: Float = 0f): Vector2 {
        val velocity = Vector2()
        val stepped = CountDownLatch(1)
        onGl {
            val actor = ReflectionHelpers.getField<Stage>(game.screen, "stage").actors.first { (it as IconActor).icon.iconId == iconId }
            val x = (actor.x + actor.width / 2) * 100
            val y = height - (actor.y + actor.height / 2) * 100
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            engine.onTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x + dx, y, 0))
            // The frame takes the touch, then steps; what is posted now runs at the next frame.
            Gdx.app.postRunnable { velocity.set(ReflectionHelpers.getField<Body>(actor, "body").linearVelocity); stepped.countDown() }
        }
        check(stepped.await(10, TimeUnit.SECONDS)) { "no frame drawn" }
        frames(2)
        return velocity
    }

    fun tilt(x: Float, y: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).build())

    companion object {
        val started = ArrayList<Wallpaper>()
    }
}
