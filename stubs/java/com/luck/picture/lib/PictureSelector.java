/*
 * Stand-in for the outside picture-selector library's com.luck.picture.lib.PictureSelector, which
 * cannot be had here. Written from the app's callers (WebViewFragment, WebViewRegisterUserFragment,
 * RegisterTeacherActivity): only the members they call. The library's own gallery and crop screens
 * are replaced by the system picker and camera; cropping and compression are done here on the
 * chosen image.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point: {@code PictureSelector.create(activity or fragment).openGallery(type)...forResult(code)}
 * opens the picker; the caller's onActivityResult hands the answer to
 * {@link #obtainMultipleResult(Intent)}, which turns it into {@link LocalMedia} items with the
 * cropped and compressed copies the options asked for.
 */
public final class PictureSelector {

    private static final String TAG = "PictureSelector";

    /** Longest side of a compressed copy, in pixels. */
    private static final int COMPRESS_MAX_SIDE = 1280;
    private static final int COMPRESS_QUALITY = 80;
    /** Longest side an image is decoded at before cropping. */
    private static final int CROP_MAX_SIDE = 2048;

    // The picker's answer carries none of the options, so the options of the last forResult are
    // kept here until that answer comes back.
    private static PictureSelectionModel sLastRequest;
    private static Context sAppContext;

    private final Activity mActivity;
    private final Fragment mFragment;

    private PictureSelector(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    /** The result comes back to the activity's onActivityResult. */
    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null);
    }

    /** The result comes back to the fragment's onActivityResult. */
    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(fragment.getActivity(), fragment);
    }

    /** Opens the picker for the given kind of media (see PictureMimeType). */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType, false);
    }

    /** Opens the camera directly. */
    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(this, mimeType, true);
    }

    void startForResult(PictureSelectionModel options, Intent intent, int requestCode) {
        PictureSelectionModel previous = sLastRequest;
        if (previous != null && previous.cameraOutput != null && sAppContext != null) {
            // The previous request was cancelled before its answer was read: its camera entry stays empty.
            deleteQuietly(sAppContext, previous.cameraOutput);
            previous.cameraOutput = null;
        }
        sLastRequest = options;
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    Activity getActivity() {
        return mActivity;
    }

    static void setAppContext(Context context) {
        sAppContext = context.getApplicationContext();
    }

    /**
     * Turns the picker's or camera's answer into the chosen items. Runs synchronously: the cropped
     * copy (enableCrop) and the compressed JPEG copy (compress) are written to the cache folder of
     * PictureFileUtils before it returns. The list is empty when nothing was chosen.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        PictureSelectionModel options = sLastRequest;
        Context context = sAppContext;
        if (options == null || context == null) {
            return result;
        }

        List<Uri> uris = new ArrayList<>();
        Bitmap thumbnail = null;
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null && !uri.equals(options.cameraOutput) && !uris.contains(uri)) {
                        uris.add(uri);
                    }
                }
            }
            Uri uri = data.getData();
            if (uri != null && !uri.equals(options.cameraOutput) && !uris.contains(uri)) {
                uris.add(uri);
            }
            Object extra = data.getExtras() != null ? data.getExtras().get("data") : null;
            if (extra instanceof Bitmap) {
                thumbnail = (Bitmap) extra;
            }
        }

        if (uris.isEmpty() && options.cameraOutput != null && hasContent(context, options.cameraOutput)) {
            // The camera wrote the photo to the place it was given.
            uris.add(options.cameraOutput);
        } else if (uris.isEmpty() && thumbnail != null) {
            // A camera that had nowhere to write returns only a small bitmap.
            File file = writeJpeg(context, "camera_", thumbnail, 100);
            if (file != null) {
                uris.add(Uri.fromFile(file));
            }
        }

        if (options.cameraOutput != null && !uris.contains(options.cameraOutput)) {
            // A picture was chosen instead of taken: drop the empty entry made for the camera.
            deleteQuietly(context, options.cameraOutput);
        }
        options.cameraOutput = null;

        for (Uri uri : uris) {
            result.add(buildMedia(context, uri, options));
        }
        return result;
    }

    private static LocalMedia buildMedia(Context context, Uri uri, PictureSelectionModel options) {
        boolean isFile = ContentResolver.SCHEME_FILE.equals(uri.getScheme());
        String mimeType = null;
        if (isFile) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        } else {
            mimeType = context.getContentResolver().getType(uri);
        }
        LocalMedia media = new LocalMedia(isFile ? uri.getPath() : uri.toString(), mimeType);

        // Cropping comes first, so a cropped and compressed item is compressed from its cropped copy.
        Uri source = uri;
        if (options.enableCrop) {
            File cut = crop(context, uri, options);
            if (cut != null) {
                media.setCut(true);
                media.setCutPath(cut.getAbsolutePath());
                source = Uri.fromFile(cut);
            }
        }
        if (options.compress) {
            File compressed = compress(context, source);
            if (compressed != null) {
                media.setCompressed(true);
                media.setCompressPath(compressed.getAbsolutePath());
            }
        }
        return media;
    }

    /** Crops the centre of the image to the requested aspect ratio (the whole image when none was set). */
    private static File crop(Context context, Uri uri, PictureSelectionModel options) {
        Bitmap bitmap = decode(context, uri, CROP_MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int x = 0;
        int y = 0;
        int cropWidth = width;
        int cropHeight = height;
        if (options.aspectRatioX > 0 && options.aspectRatioY > 0) {
            float ratio = (float) options.aspectRatioX / options.aspectRatioY;
            if ((float) width / height > ratio) {
                cropWidth = Math.max(1, Math.round(height * ratio));
                x = (width - cropWidth) / 2;
            } else {
                cropHeight = Math.max(1, Math.round(width / ratio));
                y = (height - cropHeight) / 2;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
        File file = writeJpeg(context, "cut_", cropped, options.cropCompressQuality);
        if (cropped != bitmap) {
            cropped.recycle();
        }
        bitmap.recycle();
        return file;
    }

    /** Writes a JPEG copy whose longest side is at most COMPRESS_MAX_SIDE. */
    private static File compress(Context context, Uri uri) {
        Bitmap bitmap = decode(context, uri, COMPRESS_MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > COMPRESS_MAX_SIDE) {
            float scale = (float) COMPRESS_MAX_SIDE / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File file = writeJpeg(context, "compress_", bitmap, COMPRESS_QUALITY);
        bitmap.recycle();
        return file;
    }

    /** Decodes the image, subsampled by powers of two until its longest side fits maxSide or less than twice it. */
    private static Bitmap decode(Context context, Uri uri, int maxSide) {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + uri, e);
            return null;
        } finally {
            closeQuietly(in);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        in = null;
        try {
            in = resolver.openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.w(TAG, "cannot decode " + uri, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static File writeJpeg(Context context, String prefix, Bitmap bitmap, int quality) {
        OutputStream out = null;
        try {
            File file = File.createTempFile(prefix, ".jpg", PictureFileUtils.getCacheDir(context));
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                out.close();
                out = null;
                file.delete();
                return null;
            }
            return file;
        } catch (IOException e) {
            Log.w(TAG, "cannot write a copy into the cache folder", e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    private static boolean hasContent(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return in != null && in.read() != -1;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    private static void deleteQuietly(Context context, Uri uri) {
        try {
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            Log.w(TAG, "could not remove unused camera entry " + uri, e);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
