/*
 * Pairs a scene2d actor with a dynamic Box2D box in the given world so an icon can be drawn and
 * moved by physics. Each frame act copies the body's centre and angle onto the actor, and draw
 * renders the whole texture with that position and rotation. The touch listener treats a release
 * over this actor as a tap and passes it to touchListener. A release elsewhere pushes the body
 * toward the release point when the drag preference is on. detach removes the fixture and body
 * from the world.
 */
package com.dorretor.funnywallpaper.rollingicon.core.actors

import android.content.Context
import android.util.Log
import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.physics.box2d.Fixture
import com.badlogic.gdx.physics.box2d.FixtureDef
import com.badlogic.gdx.physics.box2d.PolygonShape
import com.badlogic.gdx.physics.box2d.World
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.PreferencesUtils

class IconActor(private var context: Context,
                private val world: World,
                var texture : Texture,
                var position : Vector2,
                var icon : IconRolling) : Actor() {

    // Box2d body
    private var body: Body
    private var fixture: Fixture

    /**
     * Box half extents in world units, iconSize times PIXEL_TO_METER; setAsBox takes half sizes,
     * so the actor is twice each value wide and high.
     */
    private var hWidthBound = icon.iconSize * Constants.PIXEL_TO_METER
    private var hHeightBound = icon.iconSize * Constants.PIXEL_TO_METER
    /**
     * touchUp dereferences this with !!, so it has to be set before a tap is released over the
     * actor.
     */
    var touchListener: Callback.OnHandleActorListener? = null

    /**
     * cX and cY keep the actor-local point of the last touch down.
     */
    var cX = 0f
    var cY = 0f
    /**
     * Set at touch down; touchUp uses the time held since then to choose the push strength, then
     * sets it back to 0.
     */
    var touchTime : Long = 0L

    init {
        // Sets the app-wide libGDX log level each time an actor is built; the Log.e calls below go
        // through Android logging instead.
        Gdx.app.setLogLevel(Application.LOG_ERROR)


        // position is used here as the lower-left corner but as the body centre in setTransform;
        // act realigns the actor to the body on its first frame.
        setBounds(position.x, position.y, hWidthBound * 2, hHeightBound * 2)

        val bodyDef = BodyDef()
        bodyDef.type = BodyDef.BodyType.DynamicBody
        body = world.createBody(bodyDef)

        // make rectangle shape
        val rectShape = PolygonShape()
        rectShape.setAsBox(hWidthBound, hHeightBound)

        val rectProperty = FixtureDef()
        rectProperty.shape = rectShape
        // Mass is density times area, so a 1 by 1 box weighs 0.5; the push below scales with this
        // mass.
        rectProperty.density = 0.5f         // weight
        rectProperty.friction = 0.5f
        rectProperty.restitution = 0.6f     // bounce

        // rotation has not been set on a new actor, so this angle is 0.
        val angle = rotation * MathUtils.degreesToRadians
        body.setTransform(position, angle)

        // Create Fixture from the FixtureDef and attach it to the Body
        fixture = body.createFixture(rectProperty)
        // Box2D copies the shape into the fixture, so the shape can be disposed once the fixture
        // exists.
        rectShape.dispose()

        addListener(object : InputListener() {
            // Returning true makes this listener receive the drag and up events for this pointer.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {

                Log.e("TOUCH", "down $x $y")

                cX = x
                cY = y

                touchTime = System.currentTimeMillis()
                return true
            }

            override fun touchDragged(event: InputEvent?, x: Float, y: Float, pointer: Int) {
                super.touchDragged(event, x, y, pointer)
                Log.e("TOUCH", "drag $x $y")
            }

            override fun touchUp(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int) {

                Log.e("TOUCH", "up $x $y")

                val stage : Stage = event!!.target.stage
                // Uses the pointer's current screen position, turned into stage coordinates, to
                // find which actor lies under the release point.
                val coord = stage.screenToStageCoordinates(Vector2(Gdx.input.x.toFloat(), Gdx.input.y.toFloat()))
                val hit = stage.hit(coord.x, coord.y, true)

                // The same actor under the release counts as a tap rather than a drag.
                if(hit == event.target) {
                    touchListener!!.onTouchActor(event, this@IconActor)
                } else {

                    Log.e("TOUCH", "move up $x $y")

                    // The drag push is on unless the preference is stored as false.
                    if(PreferencesUtils.getBooleanPreference("BOOL_CHECK_DRAG", context, true)) {
                        val bodyMass = body.mass
                        var pullUpFactor = 14f

                        // Shorter holds push harder: 250 ms gives 20, 450 ms gives 16 and 800 ms
                        // keeps 14.
                        if (System.currentTimeMillis() - touchTime < 300) {
                            pullUpFactor = 20f
                        } else if (System.currentTimeMillis() - touchTime in 300..600) {
                            pullUpFactor = 16f
                        }

                        // x and y are actor-local, from the lower-left corner; less the half extents
                        // they are body-local, from the centre, which gives the pull direction.
                        val touchPoint = body.getWorldPoint(Vector2(x - hWidthBound, y - hHeightBound))
                        val direction = Vector2()
                        // The vector from the body centre to the release point gives only the
                        // direction of the push.
                        direction.set(touchPoint).sub(body.position)

                        // Unit length makes the push size depend only on mass and factor: mass 2
                        // with factor 20 gives an impulse of 40.
                        direction.nor()

                        direction.scl(bodyMass * pullUpFactor)
                        // Applied at the centre of mass, so the push moves the body without
                        // spinning it; true wakes a sleeping body.
                        body.applyLinearImpulse(direction, body.worldCenter, true)

                        touchTime = 0
                    }
                }
            }

            // Returning false leaves scroll events unhandled.
            override fun scrolled(event: InputEvent?, x: Float, y: Float, amountX: Float, amountY: Float): Boolean {
                Log.e("TOUCH", "scrolled $x $y")
                return false
            }
        })
    }

    override fun positionChanged() {
        super.positionChanged()
    }

    override fun act(delta: Float) {
        // Box2D gives radians, while scene2d rotation is in degrees.
        val angle = body.angle * MathUtils.radiansToDegrees
        // The body position is the box centre; subtracting the half extents gives the actor's
        // lower-left corner.
        setPosition(body.position.x - hWidthBound, body.position.y - hHeightBound)
        // The origin at the centre makes the drawn texture turn about the same point as the body.
        setOrigin(hWidthBound, hHeightBound)
        rotation = angle
        super.act(delta)
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
        // The region spans the whole texture, so the image is stretched to the actor's width and
        // height.
        val region = TextureRegion(texture, 0, 0, texture.width, texture.height)
        batch!!.draw(region, x, y, originX, originY, width, height, scaleX, scaleY, rotation)
    }

    /**
     * act and touchUp both read body, so they depend on the body still being in the world.
     */
    fun detach() {
        body.destroyFixture(fixture)
        world.destroyBody(body)
    }
}
