/*
 * Part of the stand-in for the outside library com.tbruyelle.rxpermissions (see RxPermissions):
 * the headless fragment through which the permission dialog is asked for and answered.
 */
package com.tbruyelle.rxpermissions;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

/**
 * A fragment without a view. Each request gets its own request code, and the answer that the
 * activity routes to {@link #onRequestPermissionsResult} goes to the listener of that code.
 */
public class RxPermissionsFragment extends Fragment {

    interface ResultListener {
        void onResult(String[] permissions, int[] grantResults);
    }

    // The support library keeps only the lower 16 bits of a fragment's request code.
    private static final int MAX_REQUEST_CODE = 0xffff;

    private final SparseArray<ResultListener> mListeners = new SparseArray<>();
    private final SparseArray<String[]> mPermissions = new SparseArray<>();
    private int mNextRequestCode = 1;

    public RxPermissionsFragment() {
    }

    void requestPermissions(String[] permissions, ResultListener listener) {
        int requestCode = mNextRequestCode;
        mNextRequestCode = mNextRequestCode >= MAX_REQUEST_CODE ? 1 : mNextRequestCode + 1;
        mListeners.put(requestCode, listener);
        mPermissions.put(requestCode, permissions);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ResultListener listener = mListeners.get(requestCode);
        String[] requested = mPermissions.get(requestCode);
        mListeners.remove(requestCode);
        mPermissions.remove(requestCode);
        if (listener != null) {
            // An interrupted request comes back with empty arrays: that counts as not granted.
            listener.onResult(requested, grantResults);
        }
    }
}
