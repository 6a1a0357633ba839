/*
 * Implements each libGDX Screen callback as an empty method, so a subclass overrides only the
 * lifecycle calls it needs and keeps its MainGame.
 */
package com.dorretor.funnywallpaper.rollingicon.core.screens

import com.badlogic.gdx.Screen
import com.dorretor.funnywallpaper.rollingicon.core.MainGame

open class BaseScreen(var mainGame: MainGame) : Screen {

    override fun show() {}

    override fun render(delta: Float) {}

    override fun resize(width: Int, height: Int) {}

    override fun pause() {}

    override fun resume() {}

    override fun hide() {}

    override fun dispose() {}
}
