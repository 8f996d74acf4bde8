/*
 * Starts the system gallery picker or the camera for a result, and turns the Uri that comes back
 * into a local file path. getPath picks a branch by Uri kind. Document Uris are handled for the
 * external storage, downloads and media providers. Other content Uris are read through the
 * MediaStore _data column, or copied into the cache folder when that fails. File Uris give their
 * path as is. Each branch returns null when it cannot resolve a path.
 */
package com.example.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照与相册选图工具
 */
public class PhotoUtils {

    /**
     * 打开系统相册选择图片
     *
     * @param activity    当前活动
     * @param requestCode 请求码
     */
    public static void openPic(Activity activity, int requestCode) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        // The chosen image's Uri comes back as the data of the result Intent in onActivityResult,
        // under requestCode.
        activity.startActivityForResult(photoPickerIntent, requestCode);
    }

    /**
     * 打开相机拍照，照片保存到 imageUri
     *
     * @param activity    当前活动
     * @param imageUri    拍照后照片的保存位置
     * @param requestCode 请求码
     */
    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // content类型的Uri需要授予相机应用读写权限
        intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With EXTRA_OUTPUT set, the camera writes the full picture to imageUri, so the caller
        // reads it from there instead of from the result Intent.
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intentCamera, requestCode);
    }

    /**
     * 根据Uri获取图片的文件路径
     *
     * @param context 上下文
     * @param uri     file或content类型的Uri
     * @return 文件绝对路径，无法解析时为 null
     */
    public static String getPath(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        // Document Uris exist only from KitKat, so older devices skip this branch and go straight
        // to the scheme checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Example: docId "primary:DCIM/a.jpg" splits into "primary" and "DCIM/a.jpg",
                // which gives the external storage root plus "/DCIM/a.jpg". Other volumes fall
                // through to the null at the end of this branch.
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A raw: id already holds the file path, and substring(4) removes the
                // four-character prefix, so "raw:/storage/x.pdf" gives "/storage/x.pdf".
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                }
                try {
                    // Any other downloads id must be a numeric row id; a non-numeric id makes
                    // Long.valueOf throw, and that returns null.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // Example: "image:42" gives type "image" and row id "42", which is looked up as
                // _id=? in the images collection.
                final String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // Unknown media types, and ids with no part after the colon, stop here before
                // split[1] is read.
                if (contentUri == null || split.length < 2) {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            // Reached by document Uris from any other provider, and by external-storage ids that
            // are not on the primary volume.
            return null;
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String path = getDataColumn(context, uri, null, null);
            if (path == null) {
                // 没有_data列（如FileProvider提供的Uri）时，复制到缓存目录后返回副本路径
                path = copyToCache(context, uri);
            }
            return path;
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * 查询 MediaStore 的 _data 列（文件路径）
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // The _data column holds a MediaStore row's file path. A failed query, an empty cursor or
        // a missing column all end in null.
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = {column};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Streams the Uri's content into a new cache file and returns its absolute path, or null if
     * opening, reading or writing fails.
     */
    private static String copyToCache(Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            String name = uri.getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = "photo";
            }
            // getName keeps only the part after the last separator, so the copy always lands
            // directly in the cache folder. An empty segment has already become "photo".
            name = new File(name).getName();
            // The millisecond prefix keeps repeated copies of one Uri from overwriting each other
            // unless they fall in the same millisecond.
            File file = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + name);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Match the authorities of the platform's external storage, downloads and media document
     * providers; getPath uses them to pick its branch.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
