package com.dorretor.funnywallpaper.rollingicon.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

object ImagePicker {
    private const val TAG = "ImagePicker"

    fun getPickImageIntent(context: Context): Intent {
        // OPENABLE limits the picker to items that openInputStream can read in getImageResized.
        return Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
    }

    fun getImageFromResult(context: Context, resultCode: Int, data: Intent?): Uri? {
        return if (resultCode == Activity.RESULT_OK) data?.data else null
    }

    fun getImageResized(context: Context, uri: Uri): Bitmap? {
        val metrics = context.resources.displayMetrics
        // At least 1, so the halving loop below always ends.
        val maxSide = Math.max(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            // Halve only while the result stays at least the screen's larger side, so a
            // full-screen background is never scaled up from a smaller decode.
            var sampleSize = 1
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            Log.e(TAG, "getImageResized: $uri", e)
            null
        }
    }
}
