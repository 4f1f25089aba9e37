package cz.telsavan.imageviewloader.utils;

import android.graphics.Bitmap;

/**
 * Holds bitmap and its unique tag
 *
 *
 */

public class BitmapCacheItem {
    /**
     * The bitmap of the resource
     */
    public final Bitmap bitmap;

    /**
     * The tag of the resource
     */
    public final String tag;

    /**
     * The bitmap may be null. BitmapLruCache then charges a fixed 100 KiB for it.
     */
    public BitmapCacheItem(Bitmap bitmap, String tag) {
        this.bitmap = bitmap;
        this.tag = tag;
    }
}
