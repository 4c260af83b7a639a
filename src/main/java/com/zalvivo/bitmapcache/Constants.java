package com.zalvivo.bitmapcache;

/**
 * Package-private, so only classes in the bitmap cache package read these settings.
 */
class Constants {

    // Debugging
    static boolean DEBUG = false;
    static String LOG_TAG = "BitmapCache";

    // If a BitmapDrawable hasn't been used for XXX ms, release its memory
    static final int UNUSED_DRAWABLE_RECYCLE_DELAY_MS = 2 * 1000;

}
