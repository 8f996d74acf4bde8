/*
 * Stand-in for the outside social-sharing SDK class cn.sharesdk.onekeyshare.OnekeyShare, which
 * cannot be had here (the sharing platforms are outside services). A plain stand-in for the sharing
 * service: show() shares to the service's first platform without a platform menu - it builds the
 * Platform, lets the app's customize callback fill the ShareParams, and reports the outcome to the
 * listener on the main thread.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

    private static final String TAG = "OnekeyShare";

    /** The platforms the service offers, first one first. */
    private static final String[] PLATFORMS = {"Wechat", "WechatMoments", "QQ", "QZone"};

    private boolean disableSSO;
    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    /** Authorise through the web instead of the platform's app (single sign-on off). */
    public void disableSSOWhenAuthorize() {
        disableSSO = true;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * Shares to the first platform. The customize callback and then the listener run on the main
     * thread, after show returns.
     */
    public void show(Context context) {
        final ShareContentCustomizeCallback customize = customizeCallback;
        final PlatformActionListener listener = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Platform platform = new Platform(PLATFORMS[0]);
                Platform.ShareParams params = new Platform.ShareParams();
                HashMap<String, Object> shared;
                try {
                    if (customize != null) {
                        customize.onShare(platform, params);
                    }
                    shared = params.toMap();
                    Log.i(TAG, "share to " + platform.getName() + (disableSSO ? " (no SSO): " : ": ") + shared);
                } catch (Throwable t) {
                    if (listener != null) {
                        listener.onError(platform, Platform.ACTION_SHARE, t);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onComplete(platform, Platform.ACTION_SHARE, shared);
                }
            }
        });
    }
}
