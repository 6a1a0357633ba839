/*
 * Top-level helpers for the Robolectric tests: they reach the running Application, its
 * rolling_icon preferences and database, write picture files, fake the launcher's app list and
 * drive the main looper and started activities. They work through Robolectric shadows, so they
 * need a running Robolectric test.
 */
package com.dorretor.funnywallpaper.rollingicon

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import com.dorretor.funnywallpaper.rollingicon.activities.CropImageActivity
import com.dorretor.funnywallpaper.rollingicon.database.database
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

val app: Application get() = RuntimeEnvironment.getApplication()
val prefs get() = app.getSharedPreferences("rolling_icon", 0)

fun imageUri(width: Int, height: Int): Uri {
    val file = File.createTempFile("picture", ".png", app.cacheDir)
    // A new ARGB_8888 bitmap starts fully transparent, so the file is a blank PNG of width by
    // height pixels.
    file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** The rows that [sql] selects from the app's database, each read by [row]. */
fun <T> tableRows(sql: String, row: (Cursor) -> T): List<T> = app.database.use {
    // Reads rows until moveToNext fails; use closes both the cursor and the database afterwards,
    // so row must copy its values out rather than keep the cursor.
    rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }
}

fun waitUntil(done: () -> Boolean) {
    // At most 500 rounds of 20 ms, about ten seconds; idling the main looper each round delivers
    // what background threads have posted there.
    repeat(500) {
        if (done()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("background work did not end")
}

/** Apps the phone has, as the package manager lists them for the launcher. */
fun addLauncherApps(vararg pkgs: String) = pkgs.forEach { p ->
    shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = p; name = "$p.Main"
            applicationInfo = ApplicationInfo().apply { packageName = p; nonLocalizedLabel = "App $p" }
        }
    })
}

fun broadcasts(action: String): List<Intent> = shadowOf(app).broadcastIntents.filter { it.action == action }

fun <T : View> Activity.laidOut(id: Int): T = findViewById<T>(id).also {
    it.requestLayout()
    // Measures and lays out the whole window at exactly 320 by 1600 pixels, so the returned view
    // has a size and position before the test reads it.
    window.decorView.run { measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1600, EXACTLY)); layout(0, 0, 320, 1600) }
}

fun Activity.cropRequestFor(picture: Uri): Intent {
    // Expects a pick request with code 3333, answers it with the picture as if chosen, then
    // expects the crop screen under code 2222 with the uri passed as STRING_COVER.
    val pick = shadowOf(this).nextStartedActivityForResult
    assertEquals(3333, pick.requestCode)
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
    shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
    val crop = shadowOf(this).nextStartedActivityForResult
    assertEquals(2222, crop.requestCode)
    assertEquals(CropImageActivity::class.java.name, crop.intent.component!!.className)
    assertEquals(picture.toString(), crop.intent.getStringExtra("STRING_COVER"))
    return crop.intent
}
