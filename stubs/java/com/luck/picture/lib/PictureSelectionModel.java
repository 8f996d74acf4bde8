/*
 * Stand-in for the outside picture-selector library's com.luck.picture.lib.PictureSelectionModel,
 * which cannot be had here: the fluent option builder, with the members the app calls. The
 * options that shape the result (selection count and mode, camera, crop with its aspect ratio and
 * quality, compression, camera folder) are used; those that style the library's own gallery and
 * crop screens are only remembered, because the system picker takes the place of those screens.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public class PictureSelectionModel {

    private final PictureSelector selector;
    final int mimeType;
    final boolean cameraOnly;

    // Options used for the request and its result.
    int maxSelectNum = 9;
    int minSelectNum = 0;
    int selectionMode = 2;
    boolean isCamera = true;
    boolean enableCrop;
    boolean compress;
    int aspectRatioX;
    int aspectRatioY;
    int cropCompressQuality = 90;
    boolean synOrAsy = true;
    String outputCameraPath;
    String imageFormat = ".jpg";
    List<LocalMedia> selectionMedia;

    // Options of the library's own gallery and crop screens (remembered only).
    boolean previewImage = true;
    boolean previewEggs;
    boolean isGif;
    boolean enablePreviewAudio;
    boolean isZoomAnim;
    boolean openClickSound;
    int imageSpanCount = 4;
    int glideOverrideWidth;
    int glideOverrideHeight;
    float sizeMultiplier = 1f;
    boolean freeStyleCropEnabled;
    boolean circleDimmedLayer;
    boolean showCropFrame = true;
    boolean showCropGrid = true;
    boolean hideBottomControls;
    boolean rotateEnabled = true;
    boolean scaleEnabled = true;

    /** Where the camera is asked to write its photo for the pending request, if anywhere. */
    Uri cameraOutput;

    PictureSelectionModel(PictureSelector selector, int mimeType, boolean cameraOnly) {
        this.selector = selector;
        this.mimeType = mimeType;
        this.cameraOnly = cameraOnly;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel minSelectNum(int minSelectNum) {
        this.minSelectNum = minSelectNum;
        return this;
    }

    /** PictureConfig.SINGLE (1) for one item; any other value allows several. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    public PictureSelectionModel previewImage(boolean enable) {
        this.previewImage = enable;
        return this;
    }

    /** Whether the camera is offered beside the gallery. */
    public PictureSelectionModel isCamera(boolean isCamera) {
        this.isCamera = isCamera;
        return this;
    }

    public PictureSelectionModel enableCrop(boolean enableCrop) {
        this.enableCrop = enableCrop;
        return this;
    }

    public PictureSelectionModel compress(boolean compress) {
        this.compress = compress;
        return this;
    }

    public PictureSelectionModel glideOverride(int width, int height) {
        this.glideOverrideWidth = width;
        this.glideOverrideHeight = height;
        return this;
    }

    public PictureSelectionModel previewEggs(boolean previewEggs) {
        this.previewEggs = previewEggs;
        return this;
    }

    public PictureSelectionModel isGif(boolean isGif) {
        this.isGif = isGif;
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean enabled) {
        this.freeStyleCropEnabled = enabled;
        return this;
    }

    public PictureSelectionModel circleDimmedLayer(boolean circleDimmedLayer) {
        this.circleDimmedLayer = circleDimmedLayer;
        return this;
    }

    public PictureSelectionModel showCropFrame(boolean show) {
        this.showCropFrame = show;
        return this;
    }

    public PictureSelectionModel showCropGrid(boolean show) {
        this.showCropGrid = show;
        return this;
    }

    public PictureSelectionModel openClickSound(boolean openClickSound) {
        this.openClickSound = openClickSound;
        return this;
    }

    /** Items chosen earlier; the system picker cannot show them, so the list is kept as given and not read. */
    public PictureSelectionModel selectionMedia(List<LocalMedia> selectionMedia) {
        this.selectionMedia = selectionMedia;
        return this;
    }

    public PictureSelectionModel imageSpanCount(int imageSpanCount) {
        this.imageSpanCount = imageSpanCount;
        return this;
    }

    public PictureSelectionModel enablePreviewAudio(boolean enable) {
        this.enablePreviewAudio = enable;
        return this;
    }

    /** Suffix asked for camera photos; the camera app decides the format (JPEG), so it is only remembered. */
    public PictureSelectionModel imageFormat(String suffix) {
        this.imageFormat = suffix;
        return this;
    }

    public PictureSelectionModel isZoomAnim(boolean zoomAnim) {
        this.isZoomAnim = zoomAnim;
        return this;
    }

    public PictureSelectionModel sizeMultiplier(float sizeMultiplier) {
        this.sizeMultiplier = sizeMultiplier;
        return this;
    }

    /** Folder (under the pictures folder) for photos taken with the camera; used from Android 10 on. */
    public PictureSelectionModel setOutputCameraPath(String outputCameraPath) {
        this.outputCameraPath = outputCameraPath;
        return this;
    }

    /** Aspect ratio of the crop, e.g. 1, 1 for a square. */
    public PictureSelectionModel withAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        return this;
    }

    public PictureSelectionModel hideBottomControls(boolean hide) {
        this.hideBottomControls = hide;
        return this;
    }

    /** JPEG quality (0-100) of the cropped copy. */
    public PictureSelectionModel cropCompressQuality(int quality) {
        this.cropCompressQuality = quality;
        return this;
    }

    /** true: copies are made synchronously in obtainMultipleResult (the only way here). */
    public PictureSelectionModel synOrAsy(boolean synOrAsy) {
        this.synOrAsy = synOrAsy;
        return this;
    }

    public PictureSelectionModel rotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
        return this;
    }

    public PictureSelectionModel scaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
        return this;
    }

    /**
     * Opens the system picker (ACTION_GET_CONTENT; inside a chooser that also offers the camera
     * when isCamera is on) or, for openCamera, the camera (ACTION_IMAGE_CAPTURE). The answer
     * reaches the caller's onActivityResult under requestCode.
     */
    public void forResult(int requestCode) {
        Activity activity = selector.getActivity();
        if (activity == null) {
            return;
        }
        PictureSelector.setAppContext(activity);

        cameraOutput = null;
        Intent capture = null;
        if (cameraOnly || isCamera) {
            capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraOutput = createCameraOutput(activity);
            if (cameraOutput != null) {
                capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        Intent intent;
        if (cameraOnly) {
            intent = capture;
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            if (mimeType == PictureMimeType.TYPE_IMAGE) {
                pick.setType("image/*");
            } else {
                pick.setType("*/*");
                pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
            }
            if (selectionMode != PictureConfig.SINGLE && maxSelectNum > 1) {
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            if (capture != null) {
                intent = Intent.createChooser(pick, null);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            } else {
                intent = pick;
            }
        }
        selector.startForResult(this, intent, requestCode);
    }

    /** A new entry in the shared pictures for the camera to write to; null when none can be made. */
    private Uri createCameraOutput(Activity activity) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= 29 && outputCameraPath != null) {
            String folder = outputCameraPath.startsWith("/") ? outputCameraPath : "/" + outputCameraPath;
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + folder);
        }
        try {
            return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            // Without it the camera returns a small bitmap, which obtainMultipleResult keeps instead.
            Log.w("PictureSelector", "no place for the camera photo", e);
            return null;
        }
    }
}
