/*
 * Stand-in for the outside picture-selector library's com.luck.picture.lib.config.PictureConfig,
 * which cannot be had here: only the constants the app uses.
 */
package com.luck.picture.lib.config;

public final class PictureConfig {

    /** Request code the app passes to forResult and matches in onActivityResult. */
    public static final int CHOOSE_REQUEST = 188;

    /** Selection mode: one item. */
    public static final int SINGLE = 1;

    private PictureConfig() {
    }
}
