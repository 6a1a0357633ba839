// Stand-in for SimpleCropView's LoadCallback (not served by any registry here): only what this app calls.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
