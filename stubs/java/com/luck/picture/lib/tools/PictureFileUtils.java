/*
 * Stand-in for the outside picture-selector library's com.luck.picture.lib.tools.PictureFileUtils,
 * which cannot be had here: the cache folder that holds the cropped and compressed copies.
 */
package com.luck.picture.lib.tools;

import android.content.Context;

import java.io.File;

public final class PictureFileUtils {

    private static final String CACHE_FOLDER = "picture_cache";

    private PictureFileUtils() {
    }

    /** The folder (created when missing) in which obtainMultipleResult writes its copies. */
    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Deletes the cropped and compressed copies made so far; the originals are not touched. */
    public static void deleteCacheDirFile(Context context) {
        if (context == null) {
            return;
        }
        File[] files = new File(context.getCacheDir(), CACHE_FOLDER).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
