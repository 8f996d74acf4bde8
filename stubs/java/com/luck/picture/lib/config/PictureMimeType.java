/*
 * Stand-in for the outside picture-selector library's com.luck.picture.lib.config.PictureMimeType,
 * which cannot be had here: the media kinds the app passes to openGallery.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static final int TYPE_ALL = 0;
    public static final int TYPE_IMAGE = 1;

    /** Any media (images, videos, audio). */
    public static int ofAll() {
        return TYPE_ALL;
    }

    /** Images only. */
    public static int ofImage() {
        return TYPE_IMAGE;
    }

    private PictureMimeType() {
    }
}
