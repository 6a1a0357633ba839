/*
 * Settings screen where the user picks the wallpaper background, turns the touch and drag options
 * on or off, rates the app and shares it. Switch states and the background choice are stored
 * through PreferencesUtils under string keys, and onResume reads them back so the screen shows the
 * stored values. The background dialog previews the stored image and offers two routes:
 * BackgroundActivity, or a gallery pick followed by CropImageActivity. On the gallery route,
 * onActivityResult saves the cropped URI with type 1 and sends a broadcast. The dialog field is
 * shared by showDialogChangeBackground and onResume, so the preview refreshes after the user comes
 * back from another screen.
 */
package com.dorretor.funnywallpaper.rollingicon.activities

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.Window
import android.widget.CompoundButton
import android.widget.RelativeLayout

import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.utils.Ads
import com.dorretor.funnywallpaper.rollingicon.utils.AssetReader
import com.dorretor.funnywallpaper.rollingicon.utils.Constants
import com.dorretor.funnywallpaper.rollingicon.utils.ImagePicker
import com.dorretor.funnywallpaper.rollingicon.utils.PreferencesUtils
import com.dorretor.funnywallpaper.rollingicon.widgets.ImageViewIcon
import com.znitenda.A

class SettingsActivity : AppCompatActivity() {

    /**
     * Holds the most recently built background dialog. It stays null until the change-background
     * row is first tapped, and onResume refreshes its preview only while it is still showing.
     */
    private var dialog: Dialog? = null

    /**
     * One listener serves every settings row and branches on the clicked view's id. A null view,
     * or an id with no branch, falls through the when with no effect.
     */
    private var onClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.layout_change_background -> {
                    showDialogChangeBackground()
                }
                R.id.layout_enable_touch -> {
                    A.f(this@SettingsActivity)
                    // Flipping the switch here fires the OnCheckedChangeListener set in onCreate,
                    // so tapping anywhere on the row saves the new value just as tapping the
                    // switch itself does.
                    findViewById<SwitchCompat>(R.id.switch_touch).isChecked = !findViewById<SwitchCompat>(R.id.switch_touch).isChecked
                }
                R.id.layout_enable_drag -> {
                    A.f(this@SettingsActivity)
                    findViewById<SwitchCompat>(R.id.switch_drag).isChecked = !findViewById<SwitchCompat>(R.id.switch_drag).isChecked
                }
                R.id.layout_rate_app -> {
                    // The market scheme targets an installed store app. If no activity handles it,
                    // the catch falls back to the web store page for the same package name.
                    val uri = Uri.parse("market://details?id=" + applicationContext.packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                    // NO_HISTORY keeps the store screen out of the back stack once the user leaves
                    // it, and NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    try {
                        startActivity(goToMarket)
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + applicationContext.packageName)))
                    }

                }
                R.id.layout_share -> {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    val shareMessage = resources.getString(R.string.share_mess)
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\nhttp://play.google.com/store/apps/details?id=" + applicationContext.packageName)
                    sendIntent.type = "text/plain"

                    // When a handler exists, the user gets a chooser titled with the share string.
                    // Otherwise the plain send intent is started directly.
                    if (sendIntent.resolveActivity(packageManager) != null) {
                        startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.share)))
                    } else {
                        startActivity(sendIntent)
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<RelativeLayout>(R.id.layout_change_background).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_enable_touch).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_enable_drag).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_rate_app).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_share).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.layout_more_app).setOnClickListener(onClickListener)
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // Each switch writes its own boolean key on every change, including changes made by code
        // in onResume and by the row clicks above.
        findViewById<SwitchCompat>(R.id.switch_touch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                PreferencesUtils.saveBooleanPreferences("BOOL_CHECK_TOUCH", isChecked, applicationContext)
            }
        })

        findViewById<SwitchCompat>(R.id.switch_drag).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                PreferencesUtils.saveBooleanPreferences("BOOL_CHECK_DRAG", isChecked, applicationContext)
            }
        })
        Ads.loadBannerAds(this, findViewById<RelativeLayout>(R.id.layout_ads))
    }

    override fun onResume() {
        super.onResume()
        // The user comes back from BackgroundActivity or the crop flow with the dialog still open.
        // Reloading here makes its preview match whatever background was saved in the meantime.
        // Type 0 means the stored string is an asset path; any other value means a URI decoded
        // with ImagePicker.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                val backgroundUri = PreferencesUtils.getStringPreference("STRING_BACKGROUND_URI", applicationContext, "backgrounds/bg_01.jpg")
                if (PreferencesUtils.getIntPreference("INT_TYPE_URI_BACKGROUND", applicationContext, 0) == 0) {
                    dialog!!.findViewById<ImageViewIcon>(R.id.img_background_app).setImageBitmap(AssetReader.getBitmapFromAsset(applicationContext, backgroundUri!!))
                } else {
                    val bitmap: Bitmap? = ImagePicker.getImageResized(applicationContext, Uri.parse(backgroundUri))
                    dialog!!.findViewById<ImageViewIcon>(R.id.img_background_app).setImageBitmap(bitmap)
                }
            }
        }
        // Both switches default to true when nothing is stored. Setting them fires their
        // listeners, which write the same value straight back.
        findViewById<SwitchCompat>(R.id.switch_touch).isChecked = PreferencesUtils.getBooleanPreference("BOOL_CHECK_TOUCH", applicationContext, true)
        findViewById<SwitchCompat>(R.id.switch_drag).isChecked = PreferencesUtils.getBooleanPreference("BOOL_CHECK_DRAG", applicationContext, true)
        // Sent on every resume as a bare action intent with no extras.
        sendBroadcast(Intent("ACTION_PAUSE_SCREEN"))
    }

    private fun showDialogChangeBackground() {
        // A new Dialog is built on each tap and replaces the reference held in the field.
        dialog = Dialog(this@SettingsActivity)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Clears the default window background, so only the layout's own content is drawn.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setContentView(R.layout.dialog_change_background)
        // On first run neither key exists, so the type defaults to 0. The default path under
        // backgrounds is then read as an asset, and the two defaults agree with each other.
        val backgroundUri = PreferencesUtils.getStringPreference("STRING_BACKGROUND_URI", applicationContext, "backgrounds/bg_01.jpg")
        if (PreferencesUtils.getIntPreference("INT_TYPE_URI_BACKGROUND", applicationContext, 0) == 0) {
            dialog!!.findViewById<ImageViewIcon>(R.id.img_background_app).setImageBitmap(AssetReader.getBitmapFromAsset(applicationContext, backgroundUri!!))
        } else {
            val bitmap: Bitmap? = ImagePicker.getImageResized(applicationContext, Uri.parse(backgroundUri))
            dialog!!.findViewById<ImageViewIcon>(R.id.img_background_app).setImageBitmap(bitmap)
        }
        dialog!!.findViewById<RelativeLayout>(R.id.layout_from_app).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(applicationContext, BackgroundActivity::class.java))
            }
        })
        dialog!!.findViewById<RelativeLayout>(R.id.layout_from_gallery).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = ImagePicker.getPickImageIntent(this@SettingsActivity)
                // The picked image comes back through onActivityResult under CODE_REQUEST_COVER.
                startActivityForResult(intent, Constants.Code.CODE_REQUEST_COVER)
            }

        })
        dialog?.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CODE_REQUEST_COVER is the gallery pick. Its result goes on to the crop screen as
        // CODE_BACKGROUND_FROM_DEVICE and is only saved after cropping.
        if (requestCode == Constants.Code.CODE_REQUEST_COVER && resultCode == RESULT_OK) {
            val uri = ImagePicker.getImageFromResult(this@SettingsActivity, resultCode, data)
            // Send the picked image to the crop screen before using it as background
            val intentCrop = Intent(this@SettingsActivity, CropImageActivity::class.java)
            // The picked URI travels as a string, and the crop screen returns its output under the
            // same STRING_COVER key.
            intentCrop.putExtra("STRING_COVER", uri.toString())
            intentCrop.putExtra("INT_VIEW_TYPE", 1)
            startActivityForResult(intentCrop, Constants.Code.CODE_BACKGROUND_FROM_DEVICE)
        } else if (requestCode == Constants.Code.CODE_BACKGROUND_FROM_DEVICE) {
            try {
                val strUri = data!!.getStringExtra("STRING_COVER")
                PreferencesUtils.saveStringPreferences("STRING_BACKGROUND_URI", strUri, applicationContext)
                // Type 1 marks the saved string as a device URI, so the preview code decodes it
                // with ImagePicker instead of AssetReader.
                PreferencesUtils.saveIntPreferences("INT_TYPE_URI_BACKGROUND", 1, applicationContext)
                // Sent only after both preferences are written, so anything that reads them on
                // this broadcast sees the new path and type together.
                sendBroadcast(Intent("ACTION_SEND_BACKGROUND"))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

}
