package com.example.misrobot.futuredoctor.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.misrobot.futuredoctor.Manifest;

import cn.jpush.android.api.JPushInterface;

/**
 * Relays a push message to MainActivity: the push service's message broadcast
 * (JPushInterface.ACTION_MESSAGE_RECEIVED, text in EXTRA_MESSAGE) is sent on inside this app as
 * "JPushNotificationAction" with the text in "JPushNotificationContent". MainActivity's receiver
 * demands JPUSH_MESSAGE of the sender, and only receivers holding it get the relay.
 */
public class JPushReceiver extends BroadcastReceiver {

    public static final String JPUSH_NOTIFICATION_ACTION = "JPushNotificationAction";
    public static final String JPUSH_NOTIFICATION_CONTENT = "JPushNotificationContent";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return;
        }

        String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);

        Intent relay = new Intent(JPUSH_NOTIFICATION_ACTION);
        relay.putExtra(JPUSH_NOTIFICATION_CONTENT, message);
        relay.setPackage(context.getPackageName());
        context.sendBroadcast(relay, Manifest.permission.JPUSH_MESSAGE);
    }
}
