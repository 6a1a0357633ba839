/*
 * Hosts CropImageFragment for the image path passed in STRING_COVER and hands the cropped result
 * back to the caller.
 */
package com.dorretor.funnywallpaper.rollingicon.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.fragments.CropImageFragment

class CropImageActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)

        val pathCover = intent.getStringExtra("STRING_COVER")
        Log.e("STRING_COVER", pathCover)
        // On recreation the fragment manager restores the existing fragment, so it is added only
        // on first creation; the !! throws if STRING_COVER was absent.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, CropImageFragment.newInstance(pathCover!!, intent.getIntExtra("INT_VIEW_TYPE", 0)))
                    .commit()
        }

    }

    override fun onResume() {
        super.onResume()
        val iPause = Intent("ACTION_PAUSE_SCREEN")
        sendBroadcast(iPause)
    }

    override fun onClick(v: View) {

    }

    /**
     * Reuses the launching intent, replaces STRING_COVER with the cropped image URI string and
     * returns it with result code 2222 before closing.
     */
    fun finishCrop(uri: Uri) {
        val intent = getIntent()
        val path = uri.toString()
        Log.e("CropImageActivity", path)
        intent.putExtra("STRING_COVER", path)
        setResult(2222, intent)
        finish()
    }
}
