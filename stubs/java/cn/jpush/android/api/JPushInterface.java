/*
 * Stand-in for the outside push-service SDK class cn.jpush.android.api.JPushInterface, which cannot
 * be had here (the push service itself is an outside service). A plain stand-in: it keeps the
 * settings the app gives it and names the message action and extra that a push delivery uses; a
 * delivered push is a broadcast of ACTION_MESSAGE_RECEIVED with the text in EXTRA_MESSAGE.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    private static final String TAG = "JPushInterface";

    /** Broadcast action of a custom message pushed to the app. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** String extra of that broadcast: the message text. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static volatile boolean sDebugMode;
    private static volatile String sAlias;

    /** Starts the push service for the application. */
    public static void init(Context context) {
        Log.i(TAG, "push service started for " + (context != null ? context.getPackageName() : null));
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /** Names this device for targeted pushes; sequence identifies the call. The latest alias wins. */
    public static void setAlias(Context context, int sequence, String alias) {
        sAlias = alias;
        if (sDebugMode) {
            Log.d(TAG, "setAlias #" + sequence + ": " + alias);
        }
    }

    /** The alias last set (null before any), as the push service would address this device. */
    public static String getAlias() {
        return sAlias;
    }
}
