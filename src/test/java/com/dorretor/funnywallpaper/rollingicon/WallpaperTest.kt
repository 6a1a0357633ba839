package com.dorretor.funnywallpaper.rollingicon

import org.junit.Test

class WallpaperTest : AppTest() {
    @Test
    fun iconsFallUnderTilt() {
        val wallpaper = Wallpaper()
        println("icons: " + wallpaper.game.listIcon.size + " actors " + wallpaper.actors().size)
        val before = wallpaper.actors().map { it.x to it.y }
        println(before)
        wallpaper.tilt(9.8f, 0f)
        wallpaper.frames(30)
        println(wallpaper.actors().map { it.x to it.y })
    }
}
