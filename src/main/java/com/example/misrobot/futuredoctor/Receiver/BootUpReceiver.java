/*
 * Starts the login activity whenever any broadcast reaches this receiver. The intent's action is
 * never checked, so the broadcasts this responds to depend entirely on how the receiver is
 * registered.
 */
package com.example.misrobot.futuredoctor.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.misrobot.futuredoctor.Activity.LoginActivity;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
        Intent AutoStartIntent=new Intent(context, LoginActivity.class);
        // A receiver's context has no activity task of its own, so starting an activity from it
        // needs FLAG_ACTIVITY_NEW_TASK.
        AutoStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(AutoStartIntent);
    }
}
