/*
 * Runnable job that resolves one image for one view. run first checks that the view still carries
 * this image's tag, then tries the file cache unless the attributes force a load, and otherwise
 * loads through the fetcher and applies the effect. It then posts itself to the handler as the
 * message object and afterwards writes a freshly loaded bitmap to the cache. setFileCache must be
 * called before run for any caching to happen.
 */
package cz.telsavan.imageviewloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cz.telsavan.imageviewloader.effect.BitmapEffect;
import cz.telsavan.imageviewloader.fetcher.ImageFetcherInterface;
import cz.telsavan.storage.AnuFileCache;
import cz.telsavan.storage.ApplicationStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

class ImageFetcher implements Runnable, Comparable {
    private static final String LOGTAG = "ImageFetcher";

    private String mKey;
    private ImageFetcherInterface mImageFetcherInterface;
    private AbstractImageViewReference mImageViewHolder;
    private BitmapEffect mBitmapEffect;
    private Handler mHandler;
    /**
     * Weak, so a pending job does not keep the callback owner alive; getImageViewLoadCallbacks may
     * return null.
     */
    private WeakReference<ImageViewLoader.ImageViewLoadCallbacks> mImageViewLoadCallbacks;
    private AnuFileCache mFileCache;
    private long mPriority;
    private Bitmap mBitmap;
    private ImageViewLoader.ImageViewAttributes mImageAttributes;

    ImageFetcher(String key, ImageFetcherInterface imageFetcherInterface, AbstractImageViewReference imageViewHolder,
                 ImageViewLoader.ImageViewAttributes imageAttributes, BitmapEffect bitmapEffect,
                 ImageViewLoader.ImageViewLoadCallbacks imageViewLoadCallbacks, Handler handler, long priority) {
        mKey = key;
        mImageAttributes = imageAttributes;
        mHandler = handler;
        mBitmapEffect = bitmapEffect;
        mImageViewHolder = imageViewHolder;
        mImageFetcherInterface = imageFetcherInterface;
        mImageViewLoadCallbacks = new WeakReference<>(imageViewLoadCallbacks);
        mPriority = priority;
    }

    /**
     * Fetcher tag plus effect postfix, so the same key with different effects gives distinct tags
     * and distinct cache files.
     */
    public String getImageTag() {
        String tag = mImageFetcherInterface.getImageTag(mKey);
        if(mBitmapEffect != null) {
            tag += mBitmapEffect.getImageTagPostfix();
        }
        return tag;
    }

    public String getKey() {
        return mKey;
    }

    public AbstractImageViewReference getImageViewHolder() {
        return mImageViewHolder;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }


    /**
     * URL-encoding turns characters such as slashes in a URL tag into escapes, so they cannot act
     * as path separators in the cache file name.
     */
    public String getCacheFileName() {
        return URLEncoder.encode(getImageTag());
    }

    public ImageViewLoader.ImageViewAttributes getImageAttributes() {
        return mImageAttributes;
    }

    public ImageViewLoader.ImageViewLoadCallbacks getImageViewLoadCallbacks() {
        return mImageViewLoadCallbacks.get();
    }

    @Override
    public void run() {
        // Set only when the bitmap came from the fetcher, so a bitmap read from the cache is not
        // written back.
        boolean cache = false;
        String imageTag = getImageTag();

        // Check if ImageView is valid
        if (mImageViewHolder.isValid(imageTag)) {

            // Check file cache
            if (mFileCache != null && mImageFetcherInterface.isFileCacheSupported())
                if(mImageAttributes == null || !mImageAttributes.forceLoad)
                    mBitmap = loadBitmapThroughCache();

            // Load through the image fetcher
            if (mBitmap == null) {
                mBitmap = mImageFetcherInterface.loadBitmap(mKey);

                // Cache files were saved after the effect was applied, so only a freshly fetched
                // bitmap is processed here.
                if(mBitmapEffect != null && mBitmap != null) {
                    mBitmap = mBitmapEffect.processBitmap(mBitmap);
                }

                cache = mImageFetcherInterface.isFileCacheSupported();
            }
        }

        // Send loaded image through message to handler
        Message msg = mHandler.obtainMessage();
        // The handler gets this job even when the view was invalid or loading failed, with mBitmap
        // null in those cases; posting before the cache write means delivery does not wait on
        // disk.
        msg.obj = this;
        mHandler.sendMessage(msg);

        if (mBitmap != null && mFileCache != null && cache) {
            saveFileToCache();
        }
    }

    public void setFileCache(AnuFileCache fileCache) {
        mFileCache = fileCache;
    }

    private Bitmap loadBitmapThroughCache() {
        String fileName = getCacheFileName();
        File file = mFileCache.getFile(fileName);
        Bitmap bitmap = null;
        // A null file is a cache miss, and a failed decode also leaves null, which makes run fall
        // back to the fetcher.
        if (file != null) {
            try {
                FileInputStream fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                Log.d(LOGTAG, String.format("Bitmap loaded from cache %s", fileName));
            } catch (IOException e) {
                Log.w(LOGTAG, String.format("Error loading image with tag from cache: %s\n", mKey), e);
            }
        }
        return bitmap;
    }

    private void saveFileToCache() {
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        long origSize = mFileCache.putBitmap(getCacheFileName(), mBitmap, Bitmap.CompressFormat.PNG, 100);
        Log.d(LOGTAG, String.format("Bitmap cached as %s - %s", getCacheFileName(),
                ApplicationStorage.sizeToString(origSize)));
    }

    @Override
    public int compareTo(Object another) {
        ImageFetcher that = (ImageFetcher)another;
        // Two Comparable fetchers decide the order themselves; otherwise higher priority sorts
        // first: this at 5 against that at 9 gives 9 - 5 = 4, so this sorts after that.
        if(mImageFetcherInterface instanceof Comparable && that.mImageFetcherInterface instanceof Comparable) {
            return ((Comparable)mImageFetcherInterface).compareTo(that.mImageFetcherInterface);
        }
        return (int)(that.mPriority - mPriority);
    }

    public static boolean isImageViewNull(IImageView imageView) {
        return imageView == null;
    }


}
