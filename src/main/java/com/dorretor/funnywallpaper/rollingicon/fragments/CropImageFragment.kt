/*
 * Shows an image in a crop view, lets the user change the crop shape or rotate it, then crops it,
 * saves the result as a JPEG in a new MediaStore entry and passes that entry's URI to the hosting
 * CropImageActivity. onViewCreated binds the buttons, reads the image URI and view type from the
 * arguments, starts an async load and picks the crop mode. Pressing Done runs cropImage, then
 * mCropCallback, which saves to createSaveUri, then mSaveCallback, which calls finishCrop.
 * mCheckCrop and the tagged progress dialog are the state shared across these async steps.
 * bindViews must run before anything touches mCropView.
 */
package com.dorretor.funnywallpaper.rollingicon.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast

import com.dorretor.funnywallpaper.rollingicon.R
import com.dorretor.funnywallpaper.rollingicon.activities.CropImageActivity
import com.isseiaoki.simplecropview.CropImageView
import com.isseiaoki.simplecropview.callback.CropCallback
import com.isseiaoki.simplecropview.callback.LoadCallback
import com.isseiaoki.simplecropview.callback.SaveCallback
import com.isseiaoki.simplecropview.util.Logger
import com.isseiaoki.simplecropview.util.Utils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class CropImageFragment : Fragment() {
    /**
     * Null until bindViews runs in onViewCreated; every later use dereferences it with !!, so it
     * must only be used while the view exists.
     */
    private var mCropView: CropImageView? = null
    private var mSourceUri: Uri? = null
    private var mCheckCrop: Boolean = false

    /**
     * Sets both the save compression and, through getMimeType, the file extension and MIME subtype
     * ("jpeg").
     */
    private val mCompressFormat = Bitmap.CompressFormat.JPEG
    /**
     * Initial crop frame for the next load; null means the crop view uses its own default frame.
     */
    private var mFrameRect: RectF? = null

    /**
     * Set in onAttach only when the host is a CropImageActivity; mSaveCallback needs it to return
     * the result.
     */
    private var mActivity: CropImageActivity? = null


    private val btnListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.buttonDone -> {

                Log.e("CROP", "DonePress")

                // Cropping runs asynchronously. The flag is set on the first press and cleared
                // only when the crop or its save fails, so a later press meanwhile only shows the
                // wait toast.
                if (!mCheckCrop) {
                    cropImage()
                    mCheckCrop = true

                } else {
                    Toast.makeText(activity, R.string.image_croping_please_wait, Toast.LENGTH_SHORT).show()
                }

            }

            // button1_1 and button_square both select SQUARE; the two rotate buttons turn the
            // image by minus or plus 90 degrees.
            R.id.fit_image -> mCropView!!.cropMode = CropImageView.CropMode.FIT_IMAGE
            R.id.button1_1 -> mCropView!!.cropMode = CropImageView.CropMode.SQUARE
            R.id.button3_4 -> mCropView!!.cropMode = CropImageView.CropMode.RATIO_3_4
            R.id.button4_3 -> mCropView!!.cropMode = CropImageView.CropMode.RATIO_4_3
            R.id.button9_16 -> mCropView!!.cropMode = CropImageView.CropMode.RATIO_9_16
            R.id.button16_9 -> mCropView!!.cropMode = CropImageView.CropMode.RATIO_16_9
            R.id.button_circle -> mCropView!!.cropMode = CropImageView.CropMode.CIRCLE
            R.id.buttonRotateLeft -> mCropView!!.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D)
            R.id.buttonRotateRight -> mCropView!!.rotateImage(CropImageView.RotateDegrees.ROTATE_90D)

            R.id.button_square -> mCropView!!.cropMode = CropImageView.CropMode.SQUARE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is kept across configuration changes, so fields such as mCheckCrop keep
        // their values while the view is rebuilt.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_crop_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come first, because every following mCropView!! needs the field it assigns.
        bindViews(view)
        mCropView!!.setDebug(false)
        // Restores the frame saved in onSaveInstanceState so the user's crop rectangle survives
        // recreation.
        if (savedInstanceState != null) {
            mFrameRect = savedInstanceState.getParcelable(KEY_FRAME_RECT)
            mSourceUri = savedInstanceState.getParcelable(KEY_SOURCE_URI)
        }
        // Both branches of the type check below replace this mode.
        mCropView!!.setCropMode(CropImageView.CropMode.RATIO_4_3)

        val bundle = this.arguments

        // The arguments come from newInstance; a missing bundle or URI string throws here.
        val imageUri = bundle!!.getString(ARG_IMAGE_URI)

        val type = bundle.getInt(ARG_TYPE)

        Log.e("STRING_COVER", "Fragment: ${imageUri!!}")

        // The argument URI is parsed here, so it replaces any source URI restored from saved state
        // just above.
        mSourceUri = Uri.parse(imageUri)

        Log.d(TAG, "onViewCreated: $imageUri")
        Log.d(TAG, "onViewCreated: ${mSourceUri!!}")

        // Loading is async and results go to mLoadCallback; a null mFrameRect gives the default
        // frame.
        mCropView!!.load(mSourceUri)
            .useThumbnail(false)
            .initialFrameRect(mFrameRect)
            .execute(mLoadCallback)
        // Both branches hide the tab bar and the second tab layout. Type 0 locks a square crop;
        // any other type uses the screen's width:height ratio.
        if (type == 0) {
            val tabBar = requireView().findViewById<HorizontalScrollView>(R.id.tab_bar)
            tabBar.visibility = View.GONE
            val tabLayout = requireView().findViewById<LinearLayout>(R.id.tab_layout_2)
            tabLayout.visibility = View.GONE
            mCropView!!.setCropMode(CropImageView.CropMode.SQUARE)
        }else{
            val tabBar = requireView().findViewById<HorizontalScrollView>(R.id.tab_bar)
            tabBar.visibility = View.GONE
            val tabLayout = requireView().findViewById<LinearLayout>(R.id.tab_layout_2)
            tabLayout.visibility = View.GONE
            val displayMetrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels
            mCropView!!.setCropMode(CropImageView.CropMode.CUSTOM)
            // For example, a 1080 by 1920 display gives a 1080:1920 (9:16) portrait frame.
            mCropView!!.setCustomRatio(width,height)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the current crop rectangle and source so onViewCreated can rebuild the same
        // frame.
        outState.putParcelable(KEY_FRAME_RECT, mCropView!!.actualCropRect)
        outState.putParcelable(KEY_SOURCE_URI, mCropView!!.sourceUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK is ignored. The old frame is cleared so the newly picked image
        // starts with the default frame.
        if (resultCode == Activity.RESULT_OK) {
            mFrameRect = null
            when (requestCode) {
                // Request codes match the ones chosen in pickImage and tell the plain GET_CONTENT
                // result apart from the document-picker result.
                REQUEST_PICK_IMAGE -> {
                    mSourceUri = data!!.data
                    mCropView!!.load(mSourceUri)
                        .initialFrameRect(mFrameRect)
                        .useThumbnail(false)
                        .execute(mLoadCallback)
                }
                REQUEST_SAF_PICK_IMAGE -> {
                    // Document-picker results pass through Utils.ensureUriPermission before
                    // loading, unlike the GET_CONTENT branch.
                    mSourceUri = Utils.ensureUriPermission(context, data!!)
                    mCropView!!.load(mSourceUri)
                        .useThumbnail(false)
                        .initialFrameRect(mFrameRect)
                        .execute(mLoadCallback)
                }
            }
        }
    }

    // Support library 28's Fragment has no requireView(); the view is set once onCreateView returns.
    private fun requireView(): View = view!!

    /**
     * Every button shares btnListener, which branches on the view id; an id missing from the
     * layout makes findViewById return null and the call throw.
     */
    private fun bindViews(view: View) {
        mCropView = view.findViewById(R.id.cropImageView)
        requireView().findViewById<View>(R.id.buttonDone).setOnClickListener(btnListener)

        requireView().findViewById<View>(R.id.buttonRotateLeft).setOnClickListener(btnListener)
        requireView().findViewById<View>(R.id.buttonRotateRight).setOnClickListener(btnListener)
        requireView().findViewById<View>(R.id.fit_image).setOnClickListener(btnListener)
        requireView().findViewById<View>(R.id.button1_1).setOnClickListener(btnListener)

        requireView().findViewById<View>(R.id.button3_4).setOnClickListener(btnListener)
        requireView().findViewById<View>(R.id.button4_3).setOnClickListener(btnListener)
        requireView().findViewById<View>(R.id.button9_16).setOnClickListener(btnListener)
        requireView().findViewById<View>(R.id.button16_9).setOnClickListener(btnListener)

        requireView().findViewById<View>(R.id.button_square).setOnClickListener(btnListener)
        requireView().findViewById<View>(R.id.button_circle).setOnClickListener(btnListener)
    }

    @SuppressLint("ObsoleteSdkInt")
    fun pickImage() {
        // Below API 19 a GET_CONTENT picker is used; otherwise the Storage Access Framework's
        // OPEN_DOCUMENT with the openable category.
        if (Build.VERSION.SDK_INT < 19) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
        } else {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_SAF_PICK_IMAGE)
        }
    }

    // Crop and save the image asynchronously.
    // Listeners will be called about results.
    private fun cropImage() {
        // The dialog goes up before the async crop; the error callbacks, or mSaveCallback after
        // success, remove it.
        showProgress()
        Log.e("CROP", "DonePress")
        // Crops mSourceUri using the frame, mode and rotation currently shown in the crop view.
        mCropView!!.crop(mSourceUri).execute(mCropCallback)
    }

    private val mCropCallback = object : CropCallback {

        override fun onSuccess(cropped: Bitmap) {
            Log.e("CROP", "DoneSuccess")
            // The cropped bitmap is compressed with mCompressFormat and written to the fresh
            // MediaStore URI from createSaveUri.
            mCropView!!.save(cropped)
                .compressFormat(mCompressFormat)
                .execute(createSaveUri(), mSaveCallback)
        }

        override fun onError(e: Throwable) {
            // Clearing the flag lets the next Done press start a new crop.
            mCheckCrop = false
            dismissProgress()
        }
    }

    private val mSaveCallback = object : SaveCallback {

        override fun onSuccess(outputUri: Uri) {
            Log.d(TAG, "onSuccess: $outputUri")
            // On success mCheckCrop stays set, so Done cannot start a second crop. The !! throws
            // if the host was not a CropImageActivity.
            mActivity!!.finishCrop(outputUri)
            dismissProgress()
        }

        override fun onError(e: Throwable) {
            mCheckCrop = false
            dismissProgress()
        }
    }

    private val mLoadCallback = object : LoadCallback {

        // Load success and failure are both ignored; a failed load only shows up when cropping
        // later fails.
        override fun onSuccess() {}

        override fun onError(e: Throwable) {}
    }

    private fun showProgress() {
        // commitAllowingStateLoss lets the dialog be added even after state has been saved, where
        // a plain commit would throw.
        val ft = fragmentManager!!.beginTransaction()
        ProgressDialogFragment.getInstance().let {
            ft.add(it, PROGRESS_DIALOG)
            ft.commitAllowingStateLoss()
        }
    }

    fun dismissProgress() {
        // When the fragment is not resumed, it returns early and the dialog stays up.
        if (!isResumed) return
        val manager = fragmentManager
        manager?.let {
            (it.findFragmentByTag(PROGRESS_DIALOG) as ProgressDialogFragment?)?.let {
                fragmentManager!!.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }

    fun createSaveUri(): Uri? {
        return createNewUri(context, mCompressFormat)
    }

    /**
     * Returns the path of a PEtemp folder under external storage, creating it if needed, or ""
     * when that storage or folder cannot be written.
     */
    private fun getDirPath(): String {
        var imageDir: File? = null
        val extStorageDir = Environment.getExternalStorageDirectory()
        if (extStorageDir.canWrite()) {
            imageDir = File("${extStorageDir.path}/PEtemp")
        }
        if (imageDir != null) {

            if (!imageDir.exists()) {
                imageDir.mkdirs()
            }
            if (imageDir.canWrite()) {
                return imageDir.path
            }
        }
        return ""
    }

    fun getUriFromDrawableResId(context: Context, drawableResId: Int): Uri {
        return Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.resources.getResourcePackageName(drawableResId)
                    + '/' + context.resources.getResourceTypeName(drawableResId)
                    + '/' + context.resources.getResourceEntryName(drawableResId)
        )
    }

    @SuppressLint("SimpleDateFormat")
    fun createNewUri(context: Context?, format: Bitmap.CompressFormat): Uri? {
        val currentTimeMillis = System.currentTimeMillis()
        val today = Date(currentTimeMillis)
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        val title = dateFormat.format(today)
        val dirPathSave = getDirPath()
        // The name is "temp", then the time as yyyyMMdd_HHmmss, then the extension, e.g.
        // temp<date>_<time>.jpeg for JPEG.
        val fileName = "temp$title.${getMimeType(format)}"
        val path = "$dirPathSave/" + fileName
        val file = File(path)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, title)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getMimeType(format))
        // With no writable folder the path would be at the root, so MediaStore picks the place.
        if (dirPathSave.isNotEmpty()) values.put(MediaStore.Images.ImageColumns.DATA, path)
        // MediaStore dates are in seconds, so the milliseconds are divided by 1000;
        // 1,700,000,123,456 ms becomes 1,700,000,123.
        values.put(MediaStore.Images.Media.DATE_ADDED, currentTimeMillis / 1000)
        values.put(MediaStore.Images.Media.DATE_MODIFIED, currentTimeMillis / 1000)
        // The file normally does not exist yet; SIZE is only added when a file with the same name
        // is already there.
        if (file.exists()) {
            values.put(MediaStore.Images.Media.SIZE, file.length())
        }
        val uri = context!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // The !! throws when insert returns null, so a returned value is never null.
        Logger.i("SaveUri = ${uri!!}")
        return uri
    }

    /**
     * Gives the extension and MIME subtype: JPEG maps to "jpeg", and every other format maps to
     * "png".
     */
    private fun getMimeType(format: Bitmap.CompressFormat): String {
        Logger.i("getMimeType CompressFormat = $format")
        return when (format) {
            Bitmap.CompressFormat.JPEG -> "jpeg"
            else -> "png"
        }
    }

    /**
     * Any other host leaves mActivity null.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is CropImageActivity)
            mActivity = context
    }

    override fun onDetach() {
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        private val TAG = CropImageFragment::class.java.simpleName
        private const val PROGRESS_DIALOG = "ProgressDialog"
        /**
         * Request codes that pickImage sends and onActivityResult matches.
         */
        private const val REQUEST_PICK_IMAGE = 10011
        private const val REQUEST_SAF_PICK_IMAGE = 10012
        /**
         * Argument keys shared by newInstance and onViewCreated; the KEY_ constants are the
         * saved-state keys.
         */
        private const val ARG_IMAGE_URI = "STRING_COVER"
        private const val ARG_TYPE = "INT_VIEW_TYPE"
        private const val KEY_SOURCE_URI = "SourceUri"
        private const val KEY_FRAME_RECT = "FrameRect"



        /**
         * viewType 0 gives a fixed square crop; any other value gives a crop matching the screen's
         * aspect ratio.
         */
        fun newInstance(imgUri: String, viewType: Int): CropImageFragment =
            CropImageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_IMAGE_URI, imgUri)
                    putInt(ARG_TYPE, viewType)
                }
            }
    }
}
