package com.dorretor.funnywallpaper.rollingicon

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PackageReceiverTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun send(action: String) {
        app.sendBroadcast(Intent(action, Uri.parse("package:com.x")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rowsOfX() = app.database.use {
        rawQuery("SELECT ICON_ID, ICON_NAME, ICON_TYPE, ICON_SIZE FROM TABLE_ICON WHERE ICON_URI = 'com.x'", null).use { c ->
            generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getString(1), c.getInt(2), c.getFloat(3)) else null }.toList()
        }
    }

    @Test
    fun addedAppBecomesHiddenRowAndRemovedAppsRowIsDeletedAndAnnounced() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.x"
            applicationInfo = ApplicationInfo().apply { packageName = "com.x"; name = "X"; nonLocalizedLabel = "X" }
        })
        send(Intent.ACTION_PACKAGE_ADDED)
        val row = rowsOfX().single()
        val medium = app.resources.getDimensionPixelSize(Constants.listSize[1]).toFloat()
        assertEquals(listOf("X", 0, medium), row.drop(1))

        send(Intent.ACTION_PACKAGE_REMOVED)
        assertEquals(emptyList<Any>(), rowsOfX())
        val sent = shadowOf(app).broadcastIntents.single { it.action == "ACTION_UNINSTALL_ICON" }
        assertEquals(row[0], sent.getStringExtra("STRING_ICON_ID"))
    }
}
