package com.example.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的设置（SharedPreferences，只存字符串）
 */
public class ShareData {

    public static final String SHARED_PREFERENCES_NAME = "ShareData";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取
     *
     * @param context 上下文
     * @param key     键
     * @return 值，未保存过时为 null
     */
    public static String getSharedPrefrences(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * 保存
     *
     * @param context 上下文
     * @param key     键
     * @param value   值
     */
    public static void saveSharedPrefrences(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
