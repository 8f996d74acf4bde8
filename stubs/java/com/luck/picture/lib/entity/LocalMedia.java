/*
 * Stand-in for the outside picture-selector library's com.luck.picture.lib.entity.LocalMedia,
 * which cannot be had here: one chosen item with the paths of its original, its cropped copy and
 * its compressed copy.
 */
package com.luck.picture.lib.entity;

public class LocalMedia {

    private String path;
    private String mimeType;
    private String cutPath;
    private boolean cut;
    private String compressPath;
    private boolean compressed;

    public LocalMedia() {
    }

    public LocalMedia(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    /** The original item: a file path, or the content Uri when the item has no file of its own. */
    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The cropped copy; valid only when {@link #isCut()}. */
    public String getCutPath() {
        return cutPath;
    }

    public void setCutPath(String cutPath) {
        this.cutPath = cutPath;
    }

    public boolean isCut() {
        return cut;
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    /** The compressed JPEG copy in the cache folder; valid only when {@link #isCompressed()}. */
    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
