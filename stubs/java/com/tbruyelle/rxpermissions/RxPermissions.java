/*
 * Stand-in for the outside library class com.tbruyelle.rxpermissions.RxPermissions (runtime
 * permission requests as an rx.Observable), which cannot be had here. Written from the app's
 * callers (BaseActivity.getPermissions, LoginActivity, WebViewFragment): only the members they
 * call.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Asks for runtime permissions through an activity. {@link #request(String...)} checks every
 * permission; the missing ones are asked for through a headless fragment added to the activity,
 * which receives onRequestPermissionsResult. The observable emits one value - true only when every
 * permission is granted - and then completes, on the main thread.
 */
public class RxPermissions {

    static final String FRAGMENT_TAG = "RxPermissionsFragment";

    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * Emits true when all the given permissions are granted (already, or after the user answers),
     * false otherwise, and then completes. Nothing happens before subscription.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    requestOnMainThread(permissions, subscriber);
                } else {
                    // The fragment transaction and the callers' handlers belong on the main thread.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestOnMainThread(permissions, subscriber);
                        }
                    });
                }
            }
        });
    }

    private void requestOnMainThread(String[] permissions, final Subscriber<? super Boolean> subscriber) {
        List<String> missing = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }

        if (missing.isEmpty()) {
            deliver(subscriber, true);
            return;
        }

        RxPermissionsFragment fragment = getFragment();
        fragment.requestPermissions(missing.toArray(new String[missing.size()]), new RxPermissionsFragment.ResultListener() {
            @Override
            public void onResult(String[] requested, int[] grantResults) {
                boolean allGranted = grantResults != null && grantResults.length == requested.length;
                if (allGranted) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                }
                deliver(subscriber, allGranted);
            }
        });
    }

    private static void deliver(Subscriber<? super Boolean> subscriber, boolean granted) {
        if (subscriber.isUnsubscribed()) {
            return;
        }
        subscriber.onNext(granted);
        if (!subscriber.isUnsubscribed()) {
            subscriber.onCompleted();
        }
    }

    /** The activity's one headless fragment, added on first use. */
    private RxPermissionsFragment getFragment() {
        if (!(mActivity instanceof FragmentActivity)) {
            throw new IllegalStateException("RxPermissions needs a FragmentActivity to ask for permissions");
        }
        FragmentManager manager = ((FragmentActivity) mActivity).getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }
}
