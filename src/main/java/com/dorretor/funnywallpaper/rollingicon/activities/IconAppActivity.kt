/*
 * Shows the stored launcher icons in a four-column grid and lets the user resize each one, show or
 * hide it, or hide all of them at once. Rows from TABLE_ICON whose ICON_TYPE is not 2 are read
 * into listApp and handed to IconAppAdapter. A background task then loads each icon's drawable and
 * refreshes that cell. The dialogs change the in-memory IconRolling, its entry in the adapter's
 * listBackup and the database row, then send a broadcast naming the change. The selection counter
 * is recomputed from listBackup after each change, so appAdapter must be set before any dialog or
 * count runs.
 */
package com.dorretor.funnywallpaper.rollingicon.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.RadioGroup
import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.adapters.IconAppAdapter
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.Utils
import com.dorretor.funnywallpaper.rollingicon.widgets.CheckBoxSemiBold
import com.dorretor.funnywallpaper.rollingicon.widgets.TextViewBold
import com.znitenda.A
import kotlinx.android.synthetic.main.activity_icon_app.*
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.util.ArrayList

class IconAppActivity : Activity() {

    /**
     * Filled from the database query and passed to the adapter as its list.
     */
    var listApp: ArrayList<IconRolling>? = null
    var appAdapter: IconAppAdapter? = null

    private val watcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // An empty query filters with an empty string and takes focus off the grid.
            if (TextUtils.isEmpty(s)) {
                appAdapter!!.filter.filter("")
                rv_list_app.clearFocus()
            } else {
                appAdapter!!.filter.filter(s.toString())
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }
    var onClickItemListener: Callback.OnItemClickListener = object : Callback.OnItemClickListener {
        override fun onClickItem(view: View, position: Int) {
            showDialogIcon(position)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_icon_app)
        rv_list_app.setHasFixedSize(true)
        rv_list_app.layoutManager = GridLayoutManager(applicationContext, 4, GridLayoutManager.VERTICAL, false)
        edt_search.addTextChangedListener(watcher)

        img_back.setOnClickListener {
            onBackPressed()
        }
        img_delete.setOnClickListener {
            showDialogDeleteAll()
        }
        loadDataFromDB()

        A.f(this)
    }

    override fun onResume() {
        super.onResume()
        // Sent every time the activity comes back to the foreground.
        sendBroadcast(Intent("ACTION_PAUSE_SCREEN"))
    }

    @SuppressLint("StaticFieldLeak")
    private fun loadDataFromDB() {
        object : AsyncTask<Void, Int, Int>() {
            override fun onPreExecute() {
                super.onPreExecute()
                // A new list is made on each load, so earlier entries are not kept.
                listApp = ArrayList()
                database.use {
                    // Columns are parsed in order as id, label, uri, type and size. The drawable
                    // starts as null and is filled in later by doInBackground.
                    select("TABLE_ICON").whereSimple("ICON_TYPE <> ?", "2")
                            .exec {
                                val list = parseList(rowParser { iconId: String, appLabel: String?, iconUri: String, iconType: Int, iconSize: Float -> IconRolling(iconId, appLabel, iconUri, iconType, iconSize, null) })
                                // Parsed rows are added to listApp on the UI thread.
                                runOnUiThread { listApp!!.addAll(list) }
                            }
                }

                Log.e("LIST", listApp!!.size.toString())

                // The adapter and the counter are set up before any drawable is loaded, so the
                // cells first show without icons.
                appAdapter = IconAppAdapter(applicationContext, listApp!!)
                appAdapter!!.onClickItemListener = onClickItemListener
                rv_list_app.adapter = appAdapter
                getTotalAppSelection()
            }

            override fun doInBackground(vararg params: Void): Int {
                var i = 0
                // The counter i moves in step with forEach, so each drawable is stored at the same
                // index that is then published for refresh.
                appAdapter!!.listApp.forEach {
                    appAdapter!!.listApp[i].iconDrawable = Utils.getIconLauncherApp(applicationContext, it.iconUri)
                    publishProgress(i)
                    i++
                }
                return 0
            }

            override fun onProgressUpdate(vararg values: Int?) {
                super.onProgressUpdate(*values)
                // values[0] is the index passed to publishProgress, so only that cell is rebound.
                appAdapter!!.notifyItemChanged(values[0]!!)
            }

            override fun onPostExecute(result: Int?) {
                cancel(true)
                super.onPostExecute(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @SuppressLint("RestrictedApi")
    fun showDialogIcon(index: Int) {
        val icon = appAdapter!!.listApp[index]
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_change_size_app)
        val cbShow = dialog.findViewById<CheckBoxSemiBold>(R.id.cb_show_icon)
        // The checkbox always opens ticked, so pressing OK without unticking sets the icon's type
        // to 1.
        cbShow.isChecked = true
        val rb = dialog.findViewById<RadioGroup>(R.id.rb_group)

        // The stored size is compared as an exact float with the small and medium pixel sizes. For
        // example, if listSize[0] resolves to 36 px and iconSize is 36.0, small is preselected.
        // Any other size preselects large.
        when (icon.iconSize) {
            resources.getDimensionPixelSize(Constants.listSize[0]).toFloat() -> rb.check(R.id.rb_small)
            resources.getDimensionPixelSize(Constants.listSize[1]).toFloat() -> rb.check(R.id.rb_medium)
            else -> rb.check(R.id.rb_large)
        }

        dialog.findViewById<TextViewBold>(R.id.tv_ok).setOnClickListener {
            val checked = rb.checkedRadioButtonId
            // If no radio button is checked, the large size is used.
            val iconSize: Int = when (checked) {
                R.id.rb_large -> resources.getDimensionPixelSize(Constants.listSize[2])
                R.id.rb_medium -> resources.getDimensionPixelSize(Constants.listSize[1])
                R.id.rb_small -> resources.getDimensionPixelSize(Constants.listSize[0])
                else -> resources.getDimensionPixelSize(Constants.listSize[2])
            }

            icon.iconSize = iconSize.toFloat()
            // A ticked checkbox stores type 1 and an unticked one stores type 0. Only type 1 is
            // counted by getTotalAppSelection.
            val state = if (cbShow.isChecked) {
                1
            } else {
                0
            }
            icon.iconType = state
            appAdapter!!.listApp[index] = icon

            var iconPosition = 0
            // index refers to listApp, which can differ from listBackup, so the same icon is found
            // there by matching iconUri.
            for (iconRolling in appAdapter!!.listBackup) {
                if (iconRolling.iconUri == icon.iconUri) {
                    break
                }
                iconPosition++
            }
            // No matching backup entry: fall back to the first position
            if (iconPosition == appAdapter!!.listBackup.size) {
                iconPosition = 0
            }
            appAdapter!!.listBackup[iconPosition] = icon

            appAdapter!!.notifyItemChanged(index)

            database.use {
                // The row is matched by ICON_ID, and its size and type are written together.
                update("TABLE_ICON", "ICON_SIZE" to icon.iconSize, "ICON_TYPE" to icon.iconType).whereArgs("ICON_ID = {iconId}", "iconId" to icon.iconId).exec()
            }

            getTotalAppSelection()
            dialog.dismiss()
            // The icon id is sent with the broadcast so receivers can tell which icon changed.
            val intent = Intent("ACTION_MODIFY_ICON")
            intent.putExtra("STRING_ICON_ID", icon.iconId)
            sendBroadcast(intent)
            A.f(this)
        }
        dialog.findViewById<TextViewBold>(R.id.tv_cancel).setOnClickListener {
            A.f(this)
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showDialogDeleteAll() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_confirm)

        dialog.findViewById<TextViewBold>(R.id.tv_ok).setOnClickListener {
            appAdapter!!.clearIcon()

            database.use {
                // Every row with type 1 is set to 0, and the counter is refreshed only after that
                // update has run.
                update("TABLE_ICON", "ICON_TYPE" to 0).whereArgs("ICON_TYPE = {type}", "type" to 1).exec()
                getTotalAppSelection()
                dialog.dismiss()
            }

            val intent = Intent("ACTION_REMOVE_ALL_ICON")
            // This broadcast carries a boolean extra set to true.
            intent.putExtra("BOOL_ICON_TYPE", true)
            sendBroadcast(intent)
            A.f(this)
        }
        dialog.findViewById<TextViewBold>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun getTotalAppSelection() {
        // The count covers listBackup rather than the list currently shown, so a search query does
        // not change the total.
        val totalApp = appAdapter!!.listBackup.filter { it.iconType == 1 }
        tv_total_selection.text = totalApp.size.toString()
    }

}
