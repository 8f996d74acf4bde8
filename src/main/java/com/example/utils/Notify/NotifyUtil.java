/*
 * Posts simple status-bar notifications through a static entry point. init stores a context,
 * buildSimple wraps it in a SimpleBuilder, setHeadup can raise the priority, and show posts the
 * result. Call order matters: buildSimple throws until init has run. Every notification uses one
 * shared channel, which show creates on Android 8.0 and later when it is missing.
 */
package com.example.utils.Notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 通知栏消息工具。使用前须在 Application 中调用 init(context)。
 * 用法：NotifyUtil.buildSimple(id, smallIcon, title, content, intent).setHeadup().show();
 */
public class NotifyUtil {

    public static final String CHANNEL_ID = "FutureDoctorNotify";
    private static final String CHANNEL_NAME = "消息通知";

    /**
     * Set by init; holds the application context when there is one, so this static field keeps no
     * Activity alive.
     */
    private static Context sContext = null;

    /**
     * 保存应用上下文
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 构建一条简单的通知
     *
     * @param id        通知ID
     * @param smallIcon 小图标
     * @param title     标题
     * @param content   内容
     * @param intent    点击通知时启动的Activity，可为null（点击不跳转）
     * @return 通知构建器
     */
    public static SimpleBuilder buildSimple(int id, int smallIcon, CharSequence title, CharSequence content, Intent intent) {
        if (sContext == null) {
            throw new IllegalStateException("NotifyUtil.init(context) must be called first");
        }
        return new SimpleBuilder(sContext, id, smallIcon, title, content, intent);
    }

    /**
     * 简单通知的构建器
     */
    public static class SimpleBuilder {
        private final Context mContext;
        private final int mId;
        private final NotificationCompat.Builder mBuilder;

        SimpleBuilder(Context context, int id, int smallIcon, CharSequence title, CharSequence content, Intent intent) {
            mContext = context;
            mId = id;
            // All base settings are applied here, and setHeadup only overrides priority and
            // defaults on top of them. Auto-cancel removes the notification once it is tapped.
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            if (intent != null) {
                // The notification id is also the PendingIntent request code, so each id gets its
                // own intent. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with
                // the same id.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists from API 23, so it is added only from that level up.
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                mBuilder.setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
            }
        }

        /**
         * 设置为悬挂式（横幅）通知：高优先级并带提示音、振动
         */
        public SimpleBuilder setHeadup() {
            // Priority drives heads-up display below Android 8.0; from 8.0 on, the channel's
            // importance decides.
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);
            return this;
        }

        /**
         * 发出通知
         */
        public void show() {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            // The channel is created only once; later calls find it and skip this step.
            // IMPORTANCE_HIGH lets banners appear on Android 8.0 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
            // Posting again with the same id replaces the earlier notification rather than adding
            // a second one.
            manager.notify(mId, mBuilder.build());
        }
    }
}
