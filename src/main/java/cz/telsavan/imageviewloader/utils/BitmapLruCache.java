package cz.telsavan.imageviewloader.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * LRU cache implementation for ImageViewLoader library
 *
 *
 */

public class BitmapLruCache extends LruCache<String, BitmapCacheItem> {

    /**
     * New instance of LruCache for bitmaps. The size is the number of bytes
     * in resource bitmaps
     *
     * @param maxSize Maximum byte size used for bitmaps
     */
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, BitmapCacheItem oldValue, BitmapCacheItem newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    @SuppressLint("NewApi")
    @Override
    protected int sizeOf(String key, BitmapCacheItem item) {
        Bitmap bitmap = item.bitmap;
        // An entry costs its bitmap's byte count, e.g. 100x100 ARGB_8888 is 40000 bytes. An item
        // without a bitmap counts as 102400 bytes.
        return bitmap != null ? bitmap.getByteCount() : 100 * 1024;
    }
}
