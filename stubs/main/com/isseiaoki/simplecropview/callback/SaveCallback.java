// Stand-in for SimpleCropView's SaveCallback (not served by any registry here): only what this app calls.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri outputUri);

    void onError(Throwable e);
}
