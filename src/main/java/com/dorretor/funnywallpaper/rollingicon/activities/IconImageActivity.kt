/*
 * Shows a three-column grid of the user's own icon images, the rows of TABLE_ICON with ICON_TYPE
 * 2, and lets the user add, resize, remove one or remove all of them. Adapter position 0 is an
 * add-image item, so every list index is the adapter position minus one. onCreate starts
 * asyncTask. Its onPreExecute reads the rows, builds listImage and the adapter, and then the
 * background step fills in bitmaps. Each change first edits the adapter's list and then writes
 * TABLE_ICON. Every change except a resize cancelled in its dialog also sends a broadcast carrying
 * the icon id, or a flag when all icons are removed.
 */
package com.dorretor.funnywallpaper.rollingicon.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.Window

import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.adapters.IconImageAdapter
import com.dorretor.funnywallpaper.rollingicon.database.database
import com.dorretor.funnywallpaper.rollingicon.entities.IconRolling
import com.dorretor.funnywallpaper.rollingicon.utils.Ads
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.ImagePicker
import com.dorretor.funnywallpaper.rollingicon.utils.Utils
import com.dorretor.funnywallpaper.rollingicon.interfaces.Callback
import com.znitenda.A

import kotlin.random.Random

import kotlinx.android.synthetic.main.activity_icon_image.*
import kotlinx.android.synthetic.main.dialog_change_size_app.*

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class IconImageActivity : AppCompatActivity() {

    private var imageAdapter: IconImageAdapter? = null
    private var listImage: ArrayList<IconRolling>? = null

    /**
     * The task is a field, so it exists once per activity instance, and onCreate runs it once.
     */
    @SuppressLint("StaticFieldLeak")
    private val asyncTask = object : AsyncTask<Void, IconRolling, Int>() {
        // The icons to load, copied on the UI thread, where the user may add or remove icons
        // while they load.
        private val listLoad = ArrayList<IconRolling>()

        override fun onPreExecute() {
            super.onPreExecute()

            // onPreExecute runs on the UI thread inside executeOnExecutor, so listImage is set
            // before onCreate returns and before onResume reads its size.
            listImage = ArrayList()
            this@IconImageActivity.database.use {
                select("TABLE_ICON").whereArgs("ICON_TYPE = {iconType}",
                    "iconType" to 2)
                    .exec {
                        // The lambda's parameter order must match the table's column order: id,
                        // name, uri, type, size. The drawable starts as null and is filled in by
                        // doInBackground.
                        val listIcon = parseList(rowParser{
                                iconId: String, iconName: String?,
                                iconUri: String,
                                iconType: Int,
                                iconSize: Float
                            -> IconRolling(iconId, iconName, iconUri, iconType, iconSize, null)
                        })

                        // This already runs on the UI thread, so the block runs at once and the
                        // list is filled before the log line and the adapter below use it.
                        runOnUiThread {
                            listImage!!.addAll(listIcon)
                        }
                    }
            }

            Log.e("LIST", listImage!!.size.toString())

            imageAdapter = IconImageAdapter(applicationContext, listImage!!)
            imageAdapter!!.onItemClickListener = onClickItemListener
            rv_image_icon.adapter = imageAdapter
            // addAll copies references, so the objects in listLoad are the same objects the
            // adapter shows.
            listLoad.addAll(listImage!!)
        }

        override fun doInBackground(vararg params: Void?): Int {
            // Loads the icon bitmaps off the UI thread and refreshes each item as it is ready
            listLoad.forEach {
                    iconRolling ->
                val bitmap = ImagePicker.getImageResized(applicationContext, Uri.parse(iconRolling.iconUri))
                // This sets the drawable on the shared object itself, so the adapter's item shows
                // the bitmap once onProgressUpdate refreshes it.
                iconRolling.iconDrawable = BitmapDrawable(resources, bitmap)
                publishProgress(iconRolling)
            }
            return 0
        }

        override fun onProgressUpdate(vararg values: IconRolling?) {
            super.onProgressUpdate(*values)
            // Position 0 is the add-image item. A removed icon is not found (-1), so only that item
            // is refreshed.
            imageAdapter!!.notifyItemChanged(imageAdapter!!.listImage.indexOf(values[0]) + 1)
        }

        override fun onPostExecute(result: Int?) {
            cancel(true)
            super.onPostExecute(result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_icon_image)

        rv_image_icon.setHasFixedSize(true)
        // Three columns, scrolling vertically.
        rv_image_icon.layoutManager = GridLayoutManager(applicationContext, 3, RecyclerView.VERTICAL, false)
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        img_back.setOnClickListener {
            onBackPressed()
        }

        img_delete.setOnClickListener {
            showDialogDeleteAll()
        }

        A.f(this)
        Ads.loadBannerAds(this, layout_ads)
    }

    override fun onResume() {
        super.onResume()

        tv_total_image.text = listImage!!.size.toString()

        // Sent on every resume, including the first.
        val iPause = Intent("ACTION_PAUSE_SCREEN")
        sendBroadcast(iPause)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // CODE_REQUEST_COVER is the image picker. Its result goes on to cropping, which returns
        // under 2222.
        if (requestCode == Constants.Code.CODE_REQUEST_COVER && resultCode == Activity.RESULT_OK) {
            // The picked image's path goes to CropImageActivity as a string with view type 0. The
            // crop result comes back through the 2222 branch below.
            val imagePath = ImagePicker.getImageFromResult(this, resultCode, data)
            val intent = Intent(this, CropImageActivity::class.java)
            intent.putExtra("STRING_COVER", imagePath.toString())
            intent.putExtra("INT_VIEW_TYPE", 0)
            startActivityForResult(intent, 2222)
        } else if (requestCode == 2222) {
            try {
                // If data is null, for example when the crop returns no Intent, the !! throws. The
                // catch below then logs it, and nothing is added or stored.
                val imagePath = data!!.getStringExtra("STRING_COVER")
                val id = Utils.generateId()
                // nextInt(0, 3) returns 0, 1 or 2, so a new icon gets one of the first three sizes
                // at random. For example, 1 picks Constants.listSize[1] and turns it into pixels.
                val size = Constants.listSize[Random.nextInt(0, 3)]
                val iconSize = resources.getDimensionPixelSize(size).toFloat()
                // Type 2 matches the filter in onPreExecute, so this row is loaded again the next
                // time the screen opens. The name is empty and no drawable is set.
                val image = IconRolling(id, "", imagePath!!, 2, iconSize, null)
                // The new item goes at the end, so its adapter position is the list size after the
                // add.
                imageAdapter!!.listImage.add(image)
                imageAdapter!!.notifyDataSetChanged()

                this.database.use {
                    insert("TABLE_ICON",
                        "ICON_ID" to image.iconId,
                        "ICON_NAME" to image.iconName,
                        "ICON_URI" to image.iconUri,
                        "ICON_TYPE" to image.iconType,
                        "ICON_SIZE" to image.iconSize)
                }

                tv_total_image.text = imageAdapter!!.listImage.size.toString()

                val iModifyIcon = Intent("ACTION_MODIFY_ICON")
                iModifyIcon.putExtra("STRING_ICON_ID", image.iconId)
                sendBroadcast(iModifyIcon)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun showDialogIcon (index: Int) {
        // Adapter position 0 is the add-image item, so list indices are shifted by one
        val image = imageAdapter!!.listImage[index - 1]
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_change_size_app)
        dialog.cb_show_icon.visibility = View.GONE

        // iconSize is matched exactly against the small and medium pixel sizes. Any other stored
        // value, such as one saved at a different screen density, checks the large button.
        when (image.iconSize) {
            resources.getDimensionPixelSize(Constants.listSize[0]).toFloat() -> dialog.rb_group.check(R.id.rb_small)
            resources.getDimensionPixelSize(Constants.listSize[1]).toFloat() -> dialog.rb_group.check(R.id.rb_medium)
            else -> dialog.rb_group.check(R.id.rb_large)
        }

        dialog.tv_ok.setOnClickListener {
            val radioId = dialog.rb_group.checkedRadioButtonId
            val size = when (radioId) {
                R.id.rb_small -> resources.getDimensionPixelSize(Constants.listSize[0])
                R.id.rb_medium -> resources.getDimensionPixelSize(Constants.listSize[1])
                else -> resources.getDimensionPixelSize(Constants.listSize[2])
            }

            image.iconSize = size.toFloat()
            imageAdapter!!.listImage[index - 1] = image
            // index is already the adapter position, so it is not shifted here.
            imageAdapter!!.notifyItemChanged(index)

            val iconId = image.iconId

            // Only the size column changes, and the row is found by icon id.
            this.database.use {
                update("TABLE_ICON",
                    "ICON_SIZE" to image.iconSize)
                    .whereArgs("ICON_ID = {iconId}",
                        "iconId" to iconId)
                    .exec()
            }

            dialog.dismiss()

            val iModifyIcon = Intent("ACTION_MODIFY_ICON")
            iModifyIcon.putExtra("STRING_ICON_ID", iconId)
            sendBroadcast(iModifyIcon)

            A.f(this)
        }

        dialog.tv_cancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private var onClickItemListener = object : Callback.OnItemClickListener {
        override fun onClickItem(view: View, position: Int) {
            // Position 0 opens the image picker. Any other position acts by which child view was
            // tapped.
            if (position == 0) {
                val iNewImage = ImagePicker.getPickImageIntent(this@IconImageActivity)
                startActivityForResult(iNewImage, Constants.Code.CODE_REQUEST_COVER)

            } else when (view.id) {
                R.id.img_edit -> showDialogIcon(position)
                R.id.img_remove_item -> {
                    val iDeleteIcon = Intent("ACTION_REMOVE_ICON_IMAGE")
                    // The id is read before removeAt below, because removal would shift later
                    // items onto this index.
                    iDeleteIcon.putExtra("STRING_ICON_ID", imageAdapter!!.listImage[position - 1].iconId)
                    sendBroadcast(iDeleteIcon)

                    this@IconImageActivity.database.use {
                        delete("TABLE_ICON", "ICON_ID = {iconId}",
                        "iconId" to imageAdapter!!.listImage[position - 1].iconId)
                    }
                    // The database delete above used the same index, so the list and the table
                    // drop the same icon.
                    imageAdapter!!.listImage.removeAt(position - 1)
                    imageAdapter!!.notifyDataSetChanged()

                    tv_total_image.text = imageAdapter!!.listImage.size.toString()
                }
            }
        }

    }

    fun showDialogDeleteAll() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_confirm)

        dialog.tv_ok.setOnClickListener {
            // The list is cleared even though the rows are deleted afterwards. Only type 2 rows
            // are deleted, so other icon types in TABLE_ICON stay.
            imageAdapter!!.listImage.clear()
            imageAdapter!!.notifyDataSetChanged()
            this.database.use {
                delete("TABLE_ICON", "ICON_TYPE = {typeIcon}",
                    "typeIcon" to "2")
                tv_total_image.text = "0"
                dialog.dismiss()
            }

            val iAllReset = Intent("ACTION_REMOVE_ALL_ICON")
            iAllReset.putExtra("BOOL_ICON_TYPE", false)
            sendBroadcast(iAllReset)
        }

        dialog.tv_cancel.setOnClickListener {
            A.f(this)
            dialog.dismiss()
        }

        dialog.show()
    }
}
