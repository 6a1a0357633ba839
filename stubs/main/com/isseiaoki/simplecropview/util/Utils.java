// Stand-in for SimpleCropView's Utils (not served by any registry here): only what this app calls.
package com.isseiaoki.simplecropview.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class Utils {
    /** Keeps read access to a picked document across restarts where the intent allows it; returns its uri. */
    public static Uri ensureUriPermission(Context context, Intent intent) {
        Uri uri = intent.getData();
        int persistable = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        if (uri != null && Build.VERSION.SDK_INT >= 19 && (intent.getFlags() & persistable) == persistable) {
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return uri;
    }
}
