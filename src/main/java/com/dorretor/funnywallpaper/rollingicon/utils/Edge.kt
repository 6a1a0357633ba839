/*
 * Adds a static rectangular Box2D body centred at (x, y) to the given world.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.physics.box2d.PolygonShape
import com.badlogic.gdx.physics.box2d.World

object Edge {

    fun createEdge(world: World, x: Float, y: Float, width: Float, height: Float) {
        val groundBodyDef = BodyDef()
        groundBodyDef.position.set(Vector2(x, y))
        groundBodyDef.type = BodyDef.BodyType.StaticBody
        val groundBody = world.createBody(groundBodyDef)
        val groundShape = PolygonShape()
        // setAsBox takes half-extents, so width 5 and height 1 give a 10 by 2 box.
        groundShape.setAsBox(width, height)
        groundBody.createFixture(groundShape,1.0f)
        // The fixture keeps its own copy of the shape, so the native shape can be freed here.
        groundShape.dispose()
    }
}
