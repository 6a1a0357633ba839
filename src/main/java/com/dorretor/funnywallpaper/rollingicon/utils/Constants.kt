/*
 * Shared constants: the preference file name and its keys, request codes, intent action strings,
 * and dimension resource ids for sizes.
 */
package com.dorretor.funnywallpaper.rollingicon.utils

import com.dorretor.funnywallpaper.rollingicon.R

object Constants{

    /**
     * A factor of 0.01, so a length of 500 multiplied by it becomes 5.
     */
    const val PIXEL_TO_METER = 0.01f

    const val PREFERENCES_NAME = "rolling_icon"
    /**
     * Keys within the PREFERENCES_NAME file; each value is the same as its constant's name.
     */
    const val INT_VIEW_TYPE = "INT_VIEW_TYPE"
    const val INT_TYPE_URI_BACKGROUND = "INT_TYPE_URI_BACKGROUND"
    const val STRING_BACKGROUND_URI = "STRING_BACKGROUND_URI"
    const val STRING_ICON_ID = "STRING_ICON_ID"
    const val BOOL_CHECK_DRAG = "BOOL_CHECK_DRAG"
    const val BOOL_CHECK_TOUCH = "BOOL_CHECK_TOUCH"
    const val BOOL_ICON_TYPE = "BOOL_ICON_TYPE"
    const val STRING_COVER = "STRING_COVER"

    object Code{
        /**
         * The three codes are distinct, so a result can be matched to its request.
         */
        const val CODE_REQUEST_PERMISSION = 1111
        const val CODE_BACKGROUND_FROM_DEVICE = 2222
        const val CODE_REQUEST_COVER = 3333
    }

    object IntentAction {
        const val ACTION_MODIFY_ICON = "ACTION_MODIFY_ICON"
        const val ACTION_ADD_ICON_IMAGE = "ACTION_ADD_ICON_IMAGE"
        const val ACTION_REMOVE_ICON_IMAGE = "ACTION_REMOVE_ICON_IMAGE"
        const val ACTION_REMOVE_ALL_ICON = "ACTION_REMOVE_ALL_ICON"
        const val ACTION_UNINSTALL_ICON = "ACTION_UNINSTALL_ICON"
        const val ACTION_PAUSE_SCREEN = "ACTION_PAUSE_SCREEN"
        const val ACTION_SEND_BACKGROUND = "ACTION_SEND_BACKGROUND"
    }

    /**
     * Holds resource ids, not sizes, so each must be resolved through Resources to get pixels.
     * Because it is a var, the whole array can be replaced.
     */
    var listSize = intArrayOf(
            R.dimen._20sdp,
            R.dimen._25sdp,
            R.dimen._30sdp
    )

}
