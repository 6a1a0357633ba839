/*
 * Checks how package broadcasts change TABLE_ICON. An added app gets one row named from its label,
 * with type 0 and the medium size, and a removal and re-add that are both replacing leave that row
 * as it was. A plain removal deletes the row and announces its id with ACTION_UNINSTALL_ICON, and
 * a removal with no row announces nothing.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PackageReceiverTest : AppTest() {
    private fun send(action: String, replacing: Boolean = false) {
        // Every broadcast names package:com.x; idling the main looper lets the receiver run before
        // the assertions.
        app.sendBroadcast(Intent(action, Uri.parse("package:com.x")).putExtra(Intent.EXTRA_REPLACING, replacing))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rowsOfX() = tableRows("SELECT ICON_ID, ICON_NAME, ICON_TYPE, ICON_SIZE FROM TABLE_ICON WHERE ICON_URI = 'com.x'") {
        listOf(it.getString(0), it.getString(1), it.getInt(2), it.getFloat(3))
    }

    @Test
    fun addedAppBecomesHiddenRowAndRemovedAppsRowIsDeletedAndAnnounced() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.x"
            applicationInfo = ApplicationInfo().apply { packageName = "com.x"; name = "X"; nonLocalizedLabel = "X" }
        })
        send(Intent.ACTION_PACKAGE_ADDED)
        val row = rowsOfX().single()
        // Constants.listSize[1] is the medium size.
        val medium = app.resources.getDimensionPixelSize(Constants.listSize[1]).toFloat()
        assertEquals(listOf("X", 0, medium), row.drop(1))

        // An update: removed and added again, both replacing.
        send(Intent.ACTION_PACKAGE_REMOVED, replacing = true)
        send(Intent.ACTION_PACKAGE_ADDED, replacing = true)
        // The whole row is equal, id included, so the update keeps the same id.
        assertEquals(listOf(row), rowsOfX())
        assertEquals(emptyList<Intent>(), broadcasts("ACTION_UNINSTALL_ICON"))

        send(Intent.ACTION_PACKAGE_REMOVED)
        assertEquals(emptyList<Any>(), rowsOfX())
        val sent = broadcasts("ACTION_UNINSTALL_ICON").single()
        assertEquals(row[0], sent.getStringExtra("STRING_ICON_ID"))
        // A package with no row
        send(Intent.ACTION_PACKAGE_REMOVED)
        // Still one: the second removal found no row and sent nothing.
        assertEquals(1, broadcasts("ACTION_UNINSTALL_ICON").size)
    }
}
