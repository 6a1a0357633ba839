package com.dorretor.funnywallpaper.rollingicon

import com.dorretor.funnywallpaper.rollingicon.database.DatabaseHelper
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * DatabaseHelper keeps one helper for the process, while Robolectric gives each test a new
 * application and data folder: drop the helper after each test so the next one opens its own.
 * A wallpaper that a test started is stopped first, so that its GL thread ends with the test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun dropDatabaseHelper() {
        Wallpaper.started.apply { forEach { it.stop() } }.clear()
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
