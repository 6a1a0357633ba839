/*
 * Tests MainActivity's entries, its storage permission requests and Permission.checkPermission.
 * Each entry is checked through the next activity it starts, and apply must open the live
 * wallpaper chooser for RollingLiveWallpaperService. The permission test sets whether a rationale
 * should show and expects a new request with code 1111 only while it does.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.WallpaperManager
import android.content.ComponentName
import android.view.View
import com.dorretor.funnywallpaper.rollingicon.activities.IconAppActivity
import com.dorretor.funnywallpaper.rollingicon.activities.IconImageActivity
import com.dorretor.funnywallpaper.rollingicon.activities.MainActivity
import com.dorretor.funnywallpaper.rollingicon.activities.SettingsActivity
import com.dorretor.funnywallpaper.rollingicon.services.RollingLiveWallpaperService
import com.dorretor.funnywallpaper.rollingicon.utils.Permission
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun entriesOpenTheirScreensAndApplyOpensTheLiveWallpaperChooser() {
        val a = main()
        // Clicks the view, then takes the next intent the activity started.
        fun open(id: Int) = a.findViewById<View>(id).performClick().let { shadowOf(a).nextStartedActivity }
        assertEquals(IconAppActivity::class.java.name, open(R.id.layout_icon_from_app).component!!.className)
        assertEquals(IconImageActivity::class.java.name, open(R.id.layout_icon_from_image).component!!.className)
        assertEquals(SettingsActivity::class.java.name, open(R.id.layout_settings).component!!.className)
        val apply = open(R.id.layout_apply)
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, apply.action)
        assertEquals(ComponentName(app, RollingLiveWallpaperService::class.java),
                apply.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun requestsStoragePermissionsOnlyWhileDeniedAndNotForGood() {
        val a = main()
        val request = shadowOf(a).lastRequestedPermission
        // 1111 is the code for the read and write storage request.
        assertEquals(1111, request.requestCode)
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // -1 is PackageManager.PERMISSION_DENIED, for both permissions.
        val denied = intArrayOf(-1, -1)
        // Rationale true means denied but not for good, so the activity must ask again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        a.onRequestPermissionsResult(1111, request.requestedPermissions, denied)
        val again = shadowOf(a).lastRequestedPermission
        assertNotSame(request, again)
        // Rationale false after a denial counts as denied for good: no new request is made, so the
        // last request stays the same object.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false)
        a.onRequestPermissionsResult(1111, again.requestedPermissions, denied)
        assertSame(again, shadowOf(a).lastRequestedPermission)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // With both granted, a fresh MainActivity asks for nothing.
        assertNull(shadowOf(main()).lastRequestedPermission)
    }

    @Test
    fun checkPermissionIsZeroWhenAllGrantedAndMinusOnePerDenied() {
        val perms = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA)
        shadowOf(app).grantPermissions(CAMERA)
        // Two of the three are denied, so the result is -2: one -1 for each denied permission.
        assertEquals(-2, Permission.checkPermission(perms, app))
        shadowOf(app).grantPermissions(*perms)
        assertEquals(0, Permission.checkPermission(perms, app))
    }
}
