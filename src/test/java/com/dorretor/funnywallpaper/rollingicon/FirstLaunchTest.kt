/*
 * Checks that the first launch seeds TABLE_ICON from launcher apps only when the table is empty,
 * and that Utils.getListApp drops an adjacent repeat and marks 21 apps as shown. Sizes are
 * compared with the pixel values of Constants.listSize.
 */
package com.dorretor.funnywallpaper.rollingicon

import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FirstLaunchTest : AppTest() {
    /**
     * Each seeded or listed size must be one of these pixel values.
     */
    private val px = Constants.listSize.map { app.resources.getDimensionPixelSize(it).toFloat() }

    private fun rows() =
        tableRows("SELECT ICON_URI, ICON_TYPE, ICON_SIZE FROM TABLE_ICON") { Triple(it.getString(0), it.getInt(1), it.getFloat(2)) }

    @Test
    fun seedsOneRowPerLauncherAppOnlyIntoAnEmptyTable() {
        addLauncherApps("com.a", "com.b", "com.c")
        app.database.use { delete("TABLE_ICON", null, null) }
        app.onCreate()
        val seeded = rows()
        // The three added launcher apps plus this app's own package.
        assertEquals(listOf("com.a", "com.b", "com.c", app.packageName).sorted(), seeded.map { it.first }.sorted())
        assertTrue(seeded.all { it.second in 0..1 && it.third in px })
        // With rows present, a second onCreate must leave the table exactly as it was.
        app.onCreate()
        assertEquals(seeded, rows())
    }

    @Test
    fun listAppShowsAtMost21InThreeSizesAndSkipsAnAdjacentRepeat() {
        // com.p0 twice in a row, then com.p1 to com.p99: 101 entries, and the list must keep 100
        // of them in order.
        addLauncherApps("com.p0", "com.p0", *Array(99) { "com.p${it + 1}" })
        val list = Utils.getListApp(app)
        assertEquals((0..99).map { "com.p$it" }, list.map { it.iconUri }.filter { it.startsWith("com.p") })
        // 21 of the 100 apps get type 1.
        assertEquals(21, list.count { it.iconType == 1 })
        assertEquals(px.toSet(), list.map { it.iconSize }.toSet())
    }
}
