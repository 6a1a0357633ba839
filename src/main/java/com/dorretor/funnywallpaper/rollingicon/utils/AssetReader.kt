/*
 * Loads images from, and lists files in, the app's bundled assets. getListAssets returns only
 * paths, in the same folder/name form that getBitmapFromAsset accepts.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException

object AssetReader {
     fun getBitmapFromAsset(context: Context, nameFile: String): Bitmap? {
        val assetManager = context.assets
        var bitmap: Bitmap? = null
        try {
            // use closes the asset stream after decoding. An IOException from open leaves bitmap
            // null, so a missing file returns null rather than throwing.
            bitmap = assetManager.open(nameFile).use { BitmapFactory.decodeStream(it) }

        } catch (e: IOException) {
        }
        return bitmap
    }

    @Throws(IOException::class)
    fun getListBitmapFromAsset(context: Context, folder: String): ArrayList<Bitmap> {
        val assetManager = context.assets
        val list = ArrayList<Bitmap>()
        for(value in assetManager.list(folder)){
            // Every entry in the folder must decode, since a null bitmap makes !! throw.
            list.add(getBitmapFromAsset(context,"$folder/$value")!!)
        }
        return list
    }

    @Throws(IOException::class)
    fun getListAssets(context: Context, folder: String): MutableList<String> {
        val assetManager = context.assets
        val list = mutableListOf<String>()
        for(value in assetManager.list(folder)){
            list.add("$folder/$value")
        }
        return list
    }

}
