/*
 * Shows RollingIconScreen, built with this game, once libGDX calls create, after finishLoading
 * blocks until queued assets are loaded. The constructor properties are public, so the screen can
 * read the context, icon list and listener from the game it receives.
 */
package com.dorretor.funnywallpaper.rollingicon.core

import android.content.Context
import com.badlogic.gdx.Game
import com.badlogic.gdx.assets.AssetManager
import com.dorretor.funnywallpaper.rollingicon.core.screens.RollingIconScreen
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback

class MainGame(var context: Context, var listIcon : ArrayList<IconRolling>, var onHandleActorListener: Callback.OnHandleActorListener): Game() {

    private lateinit var assetManager: AssetManager

    override fun create() {
        assetManager = AssetManager()

        assetManager.finishLoading()
        setScreen(RollingIconScreen(this))
    }

    override fun dispose() {
        super.dispose()
        // super.dispose runs first, so the screen is hidden before the asset manager is released.
        assetManager.dispose()
    }
}
