/*
 * Lets the user pick a bundled wallpaper background from the assets backgrounds folder. onCreate
 * lists the file names and finds the saved choice. Each onResume starts an AsyncTask that builds a
 * fresh BackgroundAdapter, decodes the images one by one on a pool thread and refreshes the grid
 * after each. A click stores the chosen asset path and type 0 in preferences and broadcasts
 * ACTION_SEND_BACKGROUND.
 */
package com.dorretor.funnywallpaper.rollingicon.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.RelativeLayout
import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.adapters.BackgroundAdapter
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.dorretor.funnywallpaper.rollingicon.utils.Ads
import com.dorretor.funnywallpaper.rollingicon.utils.AssetReader
import com.dorretor.funnywallpaper.rollingicon.utils.PreferencesUtils
import kotlinx.android.synthetic.main.activity_background.*

class BackgroundActivity : AppCompatActivity() {

    var listPath: ArrayList<String> = ArrayList()
    var adapter: BackgroundAdapter? = null
    // Index into listPath of the saved background, or -1 when none matches; each new adapter is
    // given this value when it is created.
    var chooseIndex: Int = -1

    var onClickListener: Callback.OnItemClickListener = object : Callback.OnItemClickListener {
        override fun onClickItem(view: View, position: Int) {
            chooseIndex = position
            // The stored value is the asset-relative path: position 0 holding bg_01.jpg gives
            // backgrounds/bg_01.jpg, the same form onCreate compares against.
            val pathUri = "backgrounds/${this@BackgroundActivity.listPath[position]}"
            PreferencesUtils.saveStringPreferences("STRING_BACKGROUND_URI", pathUri, this@BackgroundActivity.applicationContext)
            PreferencesUtils.saveIntPreferences("INT_TYPE_URI_BACKGROUND", 0, this@BackgroundActivity.applicationContext)
            val intent = Intent("ACTION_SEND_BACKGROUND")
            this@BackgroundActivity.sendBroadcast(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_background)

        listPath = ArrayList()
        val list = assets.list("backgrounds")
        // assets.list returns only names without the folder, so the prefix is added wherever a
        // path is needed; the !! throws if the call returns null.
        listPath.addAll(list!!)

        rv_list_background.setHasFixedSize(true)
        rv_list_background.layoutManager = GridLayoutManager(this, 2)

        // Type 0 marks an asset background; for any other saved type the lookup is skipped and
        // chooseIndex stays -1.
        if (PreferencesUtils.getIntPreference("INT_TYPE_URI_BACKGROUND", this, 0) == 0) {
            val pathUri = PreferencesUtils.getStringPreference("STRING_BACKGROUND_URI", this, "backgrounds/bg_01.jpg")
            chooseIndex = listPath.indexOfFirst { fileName -> "backgrounds/$fileName" == pathUri }
        }

        img_back.setOnClickListener {
            onBackPressed()
        }

        val layoutAds = findViewById<RelativeLayout>(R.id.layout_ads)
        Ads.loadBannerAds(this, layoutAds)
    }

    override fun onResume() {
        super.onResume()
        loadBackgroundFromAsset()

        val iPause = Intent("ACTION_PAUSE_SCREEN")
        sendBroadcast(iPause)
    }

    private fun loadBackgroundFromAsset() {
        object : AsyncTask<Void, Int, Int>() {
            // The adapter this load fills. A later resume sets a new one while this load may still
            // be decoding.
            private var taskAdapter: BackgroundAdapter? = null

            /**
             * Runs off the UI thread; listPath order decides the grid order, and publishProgress
             * after each add lets onProgressUpdate refresh the list as images arrive.
             */
            override fun doInBackground(vararg params: Void?): Int {
                listPath.forEachIndexed { index, fileName ->
                    val bitmap = AssetReader.getBitmapFromAsset(this@BackgroundActivity, "backgrounds/$fileName")
                    taskAdapter!!.listImage.add(bitmap!!)
                    publishProgress(index)
                }
                return 0
            }

            override fun onPreExecute() {
                super.onPreExecute()

                // Runs on the UI thread before doInBackground, so taskAdapter is set before the
                // background loop dereferences it.
                adapter = BackgroundAdapter(this@BackgroundActivity.applicationContext, ArrayList<Bitmap>())
                adapter!!.onClickListener = this@BackgroundActivity.onClickListener
                adapter!!.chooseIndex = this@BackgroundActivity.chooseIndex
                rv_list_background.adapter = adapter
                taskAdapter = adapter
            }

            override fun onProgressUpdate(vararg values: Int?) {
                super.onProgressUpdate(*values)
                taskAdapter!!.notifyDataSetChanged()
            }

            override fun onPostExecute(result: Int?) {
                cancel(true)
                super.onPostExecute(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)


    }


}
