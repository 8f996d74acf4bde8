/*
 * Reads this app's own package record from PackageManager and answers its version code, version
 * name, package name and label. getInstance caches one object; if the constructor throws, the
 * exception is dropped, null is returned and the next call tries again.
 */
package com.example.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ProgramInfo {

    private Context mContext;
    private static ProgramInfo Instance;
    private PackageManager packageManager;
    private PackageInfo packageInfo;

    public ProgramInfo(Context mContext) throws Exception {
        this.mContext = mContext;

        packageManager = mContext.getPackageManager();
        // Flags 0 asks only for the basic fields, which the getters read.
        packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
    }

    public static ProgramInfo getInstance(Context mContext) {
        if (Instance == null) {
            try {
                Instance = new ProgramInfo(mContext);
            } catch (Exception e) {
            }
        }
        return Instance;
    }

    public int getCurVerCode() {
        return packageInfo.versionCode;
    }

    public String getCurVerName() {
        return packageInfo.versionName;
    }

    public String getPakageName() {
        return packageInfo.packageName;
    }

    /**
     * Returns null when the lookup or the cast to String fails.
     */
    public String getProgramname() {
        ApplicationInfo applicationInfo;
        String progName = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
            progName = (String)packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
        }
        return progName;
    }
}
