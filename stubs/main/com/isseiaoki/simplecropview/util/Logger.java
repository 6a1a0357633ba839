// Stand-in for SimpleCropView's Logger (not served by any registry here): only what this app calls.
package com.isseiaoki.simplecropview.util;

import android.util.Log;

public class Logger {
    public static void i(String msg) {
        Log.i("SimpleCropView", msg);
    }
}
