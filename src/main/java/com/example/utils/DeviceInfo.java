/*
 * Gathers the device model, brand, maker, Android release and SDK level, screen size and density,
 * and the app's version name into one newline-separated text. The object keeps only a context, and
 * it prefers the application context so it holds no Activity.
 */
package com.example.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 设备信息
 */
public class DeviceInfo {

    private final Context mContext;

    public DeviceInfo(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 获取设备信息：型号、品牌、系统版本、屏幕、应用版本等，每项一行
     *
     * @return 新建的 StringBuilder，调用者可继续追加
     */
    public StringBuilder getDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("手机型号：").append(Build.MODEL);
        sb.append("\n手机品牌：").append(Build.BRAND);
        sb.append("\n生产厂商：").append(Build.MANUFACTURER);
        sb.append("\n系统版本：Android ").append(Build.VERSION.RELEASE);
        sb.append("\nSDK版本：").append(Build.VERSION.SDK_INT);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        sb.append("\n屏幕分辨率：").append(dm.widthPixels).append("x").append(dm.heightPixels);
        sb.append("\n屏幕密度：").append(dm.densityDpi);
        try {
            // Flags 0 asks only for basic package info, which already includes versionName.
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            sb.append("\n应用版本：").append(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sb;
    }
}
