/*
 * Reports whether external storage is mounted, its root path and its free space. The path and size
 * queries check the mounted state first and return "" or 0 when storage is not available.
 */
package com.example.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * SD卡（外部存储）工具
 */
public class SDCardUtils {

    /**
     * @return SD卡是否已挂载可用
     */
    public boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return SD卡根目录路径（以分隔符结尾），不可用时为 ""
     */
    public String getSDCardPath() {
        if (!isSDCardEnable()) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * @return SD卡剩余可用字节数，不可用时为0
     */
    public long getSDCardAvailableSize() {
        if (!isSDCardEnable()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Counts the bytes available to the app, which can be fewer than the total free bytes on
        // the volume.
        return stat.getAvailableBytes();
    }
}
