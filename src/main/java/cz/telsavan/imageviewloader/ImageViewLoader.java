/*
 * Loads images into ImageView or IImageView targets through pluggable fetchers, with an in-memory
 * bitmap cache in front and a thread pool behind it. A request first derives an image tag from the
 * fetcher and the optional effect. A cache hit is applied synchronously; otherwise the view is
 * stamped with that tag, given a placeholder, and an ImageFetcher task is queued. Workers hand
 * finished tasks to a main-looper handler, which caches and applies the bitmap only if the weakly
 * held view still carries the same tag. The loader and its handler share one cache object, which
 * setBitmapCache keeps in step.
 */
package cz.telsavan.imageviewloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.collection.LruCache;

import cz.telsavan.imageviewloader.effect.BitmapEffect;
import cz.telsavan.imageviewloader.fetcher.DataDecodeImageFetcher;
import cz.telsavan.imageviewloader.fetcher.FileImageFetcher;
import cz.telsavan.imageviewloader.fetcher.ImageFetcherInterface;
import cz.telsavan.imageviewloader.fetcher.UrlImageFetcher;
import cz.telsavan.imageviewloader.utils.BitmapCacheItem;
import cz.telsavan.imageviewloader.utils.BitmapLruCache;
import cz.telsavan.storage.AnuFileCache;

import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageViewLoader {

    /**
     * Optional per-request display settings; every field is read only when the whole object is
     * non-null, so a null attributes argument leaves the view's scale type and current image
     * untouched while loading.
     */
    public static class ImageViewAttributes {
        // default scaleType when bitmap is loaded into ImageView
        // if specified, will override scaleType setting in <ImageView>'s xml
        public ImageView.ScaleType bitmapScaleType;
        // placeholders
        public Drawable loadPlaceholder;
        /**
         * Used only when loadPlaceholder is null and only if greater than zero; zero or a negative
         * value clears the view instead.
         */
        public int loadPlaceholderResId;
        /**
         * Applied with the load placeholder and again with the fail placeholder, never with the
         * final bitmap.
         */
        public ImageView.ScaleType placeholderScaleType;
        public Drawable failPlaceholder;
        public int failPlaceholderResId;
        /**
         * Bypasses only the known-view shortcut in the ImageView overload of loadImage; the memory
         * cache is still consulted.
         */
        public boolean forceLoad = false;
    }

    /**
     * Each pair of overloads matches the two target kinds, so ImageView results and IImageView
     * results arrive through separate methods and an implementer must provide all four.
     */
    public interface ImageViewLoadCallbacks {
        void onImageViewLoaded(String key, String imageTag, ImageView targetImageView, boolean loadedFromCache);
        void onImageViewLoaded(String key, String imageTag, IImageView targetImageView, boolean loadedFromCache);
        void onImageViewLoadFailed(String key, String imageTag, ImageView targetImageView);
        void onImageViewLoadFailed(String key, String imageTag, IImageView targetImageView);
    }

    /**
     * With core and maximum pool size equal, this timeout does not shrink the pool.
     */
    private static final int KEEP_ALIVE = 0; // threads maximum keep-alive time(ms)
    private static final int MAX_POOL_SIZE = 3; // size of the pool
    /**
     * 1024 * 1024 * 4 = 4,194,304, handed unchanged to BitmapLruCache as its limit.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 4; // size of LRU cache(bytes)

    // queue to store waiting tasks
    private PriorityBlockingQueue<Runnable> mQueue = new PriorityBlockingQueue<Runnable>();

    // thread pool implementation (instead of Executors)
    private Executor mExecutor;

    /**
     * Null whenever mBitmapCacheEnabled is false; both are assigned together in setBitmapCache,
     * which is what lets the loadImage paths call mBitmapCache.get without a null check.
     */
    private BitmapLruCache mBitmapCache;
    private boolean mBitmapCacheEnabled = false;

    /**
     * Passed to each ImageFetcher when it is created, so a later setFileCache affects only fetches
     * queued after it.
     */
    private AnuFileCache mFileCache;

    /**
     * Shared by every task; it holds its own reference to the bitmap cache, which must mirror
     * mBitmapCache.
     */
    private ImageLoaderHandler mHandler;

    // static factory method
    public static ImageViewLoader createInstance() {
        return new ImageViewLoader();
    }

    /**
     * Core and maximum sizes are both maxThreads, so the pool grows to maxThreads threads and then
     * parks further tasks in mQueue, ordered by the priority each ImageFetcher carries.
     */
    public ImageViewLoader(int maxThreads, int cacheLimit) {
        mExecutor = new ThreadPoolExecutor(maxThreads, maxThreads,
                  KEEP_ALIVE, TimeUnit.MILLISECONDS, mQueue);

        // The handler must exist before setBitmapCache runs, because that method pushes the cache
        // into it; mBitmapCache is still null here and is replaced on the next line.
        mHandler = new ImageLoaderHandler(mBitmapCache);

        // A cacheLimit of zero or less leaves the memory cache disabled.
        setBitmapCache(cacheLimit);
    }

    public ImageViewLoader() {
        this(MAX_POOL_SIZE, DEFAULT_CACHE_SIZE);
    }

    /**
     * Affects only later fetches; tasks already handed to the old executor still run there.
     * destroy shuts down a pool only if its queue is mQueue, so an executor passed here is left
     * running, while prio still reads mQueue.size().
     */
    public void setExecutor(Executor executor) {
        mExecutor = executor;
    }

    /**
     * Each call creates a fresh cache, discarding all earlier entries, and updates the handler so
     * bitmaps finished afterwards are stored in the same cache that loadImage reads.
     */
    public void setBitmapCache(int cacheLimit) {
        if (cacheLimit > 0) {
            mBitmapCache = new BitmapLruCache(cacheLimit);
            mBitmapCacheEnabled = true;

            mHandler.setBitmapCache(mBitmapCache);
            mHandler.enableBitmapCache(true);
        } else {
            mBitmapCache = null;
            mBitmapCacheEnabled = false;

            mHandler.setBitmapCache(null);
            mHandler.enableBitmapCache(false);
        }
    }

    /**
     * A non-null path and a positive size are both needed; otherwise file caching is turned off
     * for new fetches.
     */
    public void setFileCache(String path, long size) {
        if (path != null && size > 0) {
            mFileCache = new AnuFileCache(path, size);
        } else {
            mFileCache = null;
        }
    }

    public void loadImage(String key, ImageView targetImageView, ImageFetcherInterface imageFetcher) {
        loadImage(key, targetImageView, imageFetcher, null, null, null);
    }

    /**
     * Three outcomes: return early when the view already shows this tag, apply a cached bitmap
     * synchronously, or queue an asynchronous fetch. In the first two cases callbacks run before
     * this method returns.
     */
    public void loadImage(String key, ImageView targetImageView, ImageFetcherInterface imageFetcher,
                          ImageViewAttributes imageAttributes, BitmapEffect bitmapEffect,
                          ImageViewLoadCallbacks callbacks) {
        String imageTag;
        // The effect postfix makes each effect variant of one key a separate cache entry and view
        // tag; without it an unmodified bitmap could be served for an effect request.
        if (bitmapEffect != null) {
            imageTag = imageFetcher.getImageTag(key);
            imageTag = imageTag + bitmapEffect.getImageTagPostfix();
        } else {
            imageTag = imageFetcher.getImageTag(key);
        }
        // optimization for "known views", do not reload/re-fetch previously fetched bitmap
        if (targetImageView.getDrawable() != null && (imageAttributes == null || !imageAttributes.forceLoad)) {
            // Unless forceLoad is set, skips all work when the view already shows a drawable
            // carrying this exact tag. It
            // reports loadedFromCache as true although the memory cache is not read.
            Object imageViewTag = targetImageView.getTag(R.id.imageViewTag);
            // A null view tag never equals, so a view whose tag was cleared after a failed load
            // always goes on to the cache or a fetch.
            if (imageTag.equals(imageViewTag)) {
                if (callbacks != null) {
                    callbacks.onImageViewLoaded(key, imageTag, targetImageView, true);
                }
                return;
            }
        }
        boolean successfulCache = false;
        if (mBitmapCacheEnabled) {
            successfulCache = loadImageFromCache(key, imageTag, targetImageView, imageAttributes, callbacks);
        }

        // On a cache miss, or with the cache disabled, a new task is queued even if the same tag
        // is already being fetched for another view.
        if (!successfulCache) {
            fetchImage(key, targetImageView, imageFetcher, bitmapEffect, imageAttributes, callbacks);
        }
    }

    /**
     * Unlike the ImageView overload there is no known-view shortcut, so forceLoad has no effect
     * here and a repeated call for the same tag reapplies the cached bitmap or fetches again.
     */
    public void loadImage(String key, IImageView targetImageView, ImageFetcherInterface imageFetcher,
                          ImageViewAttributes imageAttributes, BitmapEffect bitmapEffect, ImageViewLoadCallbacks callbacks) {
        String imageTag;
        if (bitmapEffect != null) {
            imageTag = imageFetcher.getImageTag(key);
            imageTag = imageTag + bitmapEffect.getImageTagPostfix();
        } else {
            imageTag = imageFetcher.getImageTag(key);
        }

        boolean successfulCache = false;
        if (mBitmapCacheEnabled) {
            successfulCache = loadImageFromCache(key, imageTag, targetImageView, imageAttributes, callbacks);
        }

        if (!successfulCache) {
            fetchImage(key, targetImageView, imageFetcher, bitmapEffect, imageAttributes, callbacks);
        }
    }

    /**
     * Try to populate the ImageView with an existing bitmap.
     * @param key
     * @param imageTag
     * @param targetImageView
     * @return bool Status whether operation restored an image from cache
     */
    private boolean loadImageFromCache(String key, String imageTag, ImageView targetImageView,
                                       ImageViewAttributes imageAttributes, ImageViewLoadCallbacks callbacks) {
        // Looked up by imageTag, not key, so the same key with a different effect misses.
        BitmapCacheItem cachedBitmapWrapper = mBitmapCache.get(imageTag);
        if (cachedBitmapWrapper != null) {
            Bitmap cachedBitmap = cachedBitmapWrapper.bitmap;

            targetImageView.setImageBitmap(cachedBitmap);
            // Setting the tag here also invalidates any fetch still pending for this view: when
            // its result arrives, isValid compares against this new tag and the stale bitmap is
            // dropped.
            targetImageView.setTag(R.id.imageViewTag, imageTag);

            if (imageAttributes != null) {
                if (imageAttributes.bitmapScaleType != null) {
                    targetImageView.setScaleType(imageAttributes.bitmapScaleType);
                }
            }

            if (callbacks != null) {
                callbacks.onImageViewLoaded(key, imageTag, targetImageView, true);
            }

            return true;
        }

        return false;
    }

    /**
     * Same as the ImageView version except that bitmapScaleType is not applied, since only the
     * IImageView methods are used on the target.
     */
    private boolean loadImageFromCache(String key, String imageTag, IImageView targetImageView,
                                       ImageViewAttributes imageAttributes, ImageViewLoadCallbacks callbacks) {
        BitmapCacheItem cachedBitmapWrapper = mBitmapCache.get(imageTag);
        if (cachedBitmapWrapper != null) {
            Bitmap cachedBitmap = cachedBitmapWrapper.bitmap;

            targetImageView.setImageBitmap(cachedBitmap);
            targetImageView.setTag(R.id.imageViewTag, imageTag);

            if (callbacks != null) {
                callbacks.onImageViewLoaded(key, imageTag, targetImageView, true);
            }

            return true;
        }

        return false;
    }

    /**
     * Fetch the bitmap asynchronously.
     * @param key
     * @param targetImageView
     * @param imageFetcher
     * @param imageAttributes
     */
    private void fetchImage(String key, ImageView targetImageView, ImageFetcherInterface imageFetcher, BitmapEffect bitmapEffect,
                            ImageViewAttributes imageAttributes, ImageViewLoadCallbacks callbacks) {
        String imageTag;
        if (bitmapEffect != null) {
            imageTag = imageFetcher.getImageTag(key);
            imageTag = imageTag + bitmapEffect.getImageTagPostfix();
        } else {
            imageTag = imageFetcher.getImageTag(key);
        }

        // images will be reloaded in given ImageView
        targetImageView.setTag(R.id.imageViewTag, imageTag);

        // set placeholders and other ImageView attributes
        if (imageAttributes != null) {
            // A Drawable takes precedence over a resource id; with neither, the old image is
            // cleared so a recycled view does not show its previous picture while loading.
            if (imageAttributes.loadPlaceholder != null) {
                targetImageView.setImageDrawable(imageAttributes.loadPlaceholder);
            } else {
                if (imageAttributes.loadPlaceholderResId > 0) {
                    targetImageView.setImageResource(imageAttributes.loadPlaceholderResId);
                } else {
                    targetImageView.setImageDrawable(null);
                }
            }

            if (imageAttributes.placeholderScaleType != null) {
                targetImageView.setScaleType(imageAttributes.placeholderScaleType);
            }
        }

        // The view is held through a WeakReference, so a queued task does not keep a detached view
        // alive; if it is collected, the handler's lock fails and the result is discarded.
        ImageViewRef imageViewRef = new ImageViewRef(targetImageView);
        ImageLoaderHandler imageHandler = mHandler;

        // ImageFetcher needs a Priority in Runnable (PriorityBlockingQueue)
        long currentTime = System.currentTimeMillis();
        // Milliseconds since the epoch plus the number of waiting tasks; for example 1,000,000 ms
        // with 3 tasks waiting gives 1,000,003.
        long prio = currentTime + (long)mQueue.size();
        ImageFetcher imageFetcherRunnable = new ImageFetcher(key, imageFetcher, imageViewRef, imageAttributes,
                                                             bitmapEffect, callbacks, imageHandler, prio);
        // May be null, in which case the task gets no file cache.
        imageFetcherRunnable.setFileCache(mFileCache);
        // After destroy has shut down the default pool, execute rejects the task, and
        // ThreadPoolExecutor's default policy then throws RejectedExecutionException.
        mExecutor.execute(imageFetcherRunnable);
    }

    private void fetchImage(String key, IImageView targetImageView, ImageFetcherInterface imageFetcher, BitmapEffect bitmapEffect,
                            ImageViewAttributes imageAttributes, ImageViewLoadCallbacks callbacks) {
        String imageTag;
        if (bitmapEffect != null) {
            imageTag = imageFetcher.getImageTag(key);
            imageTag = imageTag + bitmapEffect.getImageTagPostfix();
        } else {
            imageTag = imageFetcher.getImageTag(key);
        }

        // images will be reloaded in given ImageView
        targetImageView.setTag(R.id.imageViewTag, imageTag);

        // No placeholders are applied for IImageView targets; only the tag is set before queueing.
        IImageViewRef imageViewRef = new IImageViewRef(targetImageView);
        ImageLoaderHandler imageHandler = mHandler;

        // ImageFetcher needs a Priority in Runnable (PriorityBlockingQueue)
        long currentTime = System.currentTimeMillis();
        long prio = currentTime + (long)mQueue.size();
        ImageFetcher imageFetcherRunnable = new ImageFetcher(key, imageFetcher, imageViewRef, imageAttributes,
                                                             bitmapEffect, callbacks, imageHandler, prio);
        imageFetcherRunnable.setFileCache(mFileCache);
        mExecutor.execute(imageFetcherRunnable);

    }

    public void loadImageAtUrl(String urlString, ImageView targetImageView) {
        // One shared UrlImageFetcher instance serves all URL requests, whereas file and raw-data
        // requests create a new fetcher per call.
        ImageFetcherInterface imageFetcher = UrlImageFetcher.getInstance();
        loadImage(urlString, targetImageView, imageFetcher, null, null, null);
    }

    public void loadImageAtUrl(String urlString, ImageView targetImageView, ImageViewAttributes imageAttributes,
                               BitmapEffect bitmapEffect, ImageViewLoadCallbacks callbacks) {
        ImageFetcherInterface imageFetcher = UrlImageFetcher.getInstance();
        loadImage(urlString, targetImageView, imageFetcher, imageAttributes, bitmapEffect, callbacks);
    }

    public void loadImageFile(String fileName, ImageView targetImageView) {
        ImageFetcherInterface imageFetcher = new FileImageFetcher();
        loadImage(fileName, targetImageView, imageFetcher, null, null, null);
    }

    public void loadImageFile(String fileName, ImageView targetImageView, ImageViewAttributes imageAttributes,
                              BitmapEffect bitmapEffect, ImageViewLoadCallbacks callbacks) {
        ImageFetcherInterface imageFetcher = new FileImageFetcher();
        loadImage(fileName, targetImageView, imageFetcher, imageAttributes, bitmapEffect, callbacks);
    }

    public void loadImageFromRawData(String key, byte[] rawData, ImageView targetImageView, ImageViewAttributes imageAttributes,
                                          BitmapEffect bitmapEffect, ImageViewLoadCallbacks callbacks) {
        // The memory cache is checked with the tag this fetcher derives from key before rawData is
        // decoded.
        ImageFetcherInterface imageFetcher = new DataDecodeImageFetcher(rawData);
        loadImage(key, targetImageView, imageFetcher, imageAttributes, bitmapEffect, callbacks);
    }

    /**
     * Each call returns a new builder bound to this loader and the given view.
     */
    public ImageRequestBuilder into(ImageView targetImageView) {
        return new ImageRequestBuilder(this, targetImageView);
    }

    public ImageRequestBuilder into(IImageView targetImageView) {
        return new ImageRequestBuilder(this, targetImageView);
    }

    /**
     * Only tasks still waiting in mQueue are dropped. Fetches already running still finish and
     * post to the handler, and the loader's own pool is shut down.
     */
    public void destroy() {
        mQueue.clear();
        // The queue-identity check limits shutdown to the pool built in the constructor; shutdown
        // lets running tasks finish.
        if (mExecutor instanceof ThreadPoolExecutor && ((ThreadPoolExecutor) mExecutor).getQueue() == mQueue) {
            ((ThreadPoolExecutor) mExecutor).shutdown();
        }
        // Null when the cache is disabled. Entries are removed, but the handler keeps the same
        // cache object, so results posted after destroy can still be put into it.
        if (mBitmapCache != null) {
            mBitmapCache.evictAll();
        }
    }

    //--- INNER CLASS ---//

    private static class ImageLoaderHandler extends Handler {
        // "Message" here holds a reference to ImageFetcher

        private LruCache<String, BitmapCacheItem> mBitmapCache;
        /**
         * Defaults to true, but the loader constructor sets it right away through setBitmapCache.
         */
        private boolean mBitmapCacheEnabled = true;

        public ImageLoaderHandler(LruCache<String, BitmapCacheItem> bitmapCache) {
            // Binding to the main looper makes handleMessage run on the UI thread whichever worker
            // thread sends the message, which views require.
            super(Looper.getMainLooper());
            mBitmapCache = bitmapCache;
        }

        public void enableBitmapCache(boolean bitmapCacheEnabled) {
            mBitmapCacheEnabled = bitmapCacheEnabled;
        }

        public void setBitmapCache(LruCache<String, BitmapCacheItem> bitmapCache) {
            mBitmapCache = bitmapCache;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the finished ImageFetcher task; a null bitmap from it is handled below as
            // a failed load.
            ImageFetcher imageFetcher = (ImageFetcher) msg.obj;

            AbstractImageViewReference imageViewRef = imageFetcher.getImageViewHolder();
            String imageTag = imageFetcher.getImageTag();
            BitmapCacheItem bitmapCacheItem;

            // even though callbacks will run in UI thread, keep this lock
            // to avoid possible race condition between imageViewRef set
            // and garbage collection
            if (imageViewRef.lock()) {
                // isValid fails when the view's tag has since changed to another request, for
                // example a recycled list row; then nothing happens: no cache entry, no view
                // change and no callback.
                if (imageViewRef.isValid(imageTag)) {
                    Bitmap loadedBitmap = imageFetcher.getBitmap();

                    ImageViewAttributes imageAttributes = imageFetcher.getImageAttributes();
                    ImageViewLoadCallbacks callbacks = imageFetcher.getImageViewLoadCallbacks();

                    if (loadedBitmap != null) {

                        bitmapCacheItem = new BitmapCacheItem(loadedBitmap, imageTag);
                        if (mBitmapCacheEnabled) {
                            // Stored only after the tag check passes, so results that arrive for
                            // recycled or collected views are not cached.
                            mBitmapCache.put(imageTag, bitmapCacheItem);
                        }

                        imageViewRef.setImageBitmap(loadedBitmap);
                        imageViewRef.setTag(R.id.imageViewTag, imageTag);

                        // callbacks ...
                        if (imageViewRef instanceof ImageViewRef) {
                            // lock() holds a strong reference, so getImageView cannot return null
                            // inside this block.
                            ImageView targetImageView = ((ImageViewRef) imageViewRef).getImageView();

                            // bitmap scale type
                            if (imageAttributes != null) {
                                if (imageAttributes.bitmapScaleType != null) {
                                    targetImageView.setScaleType(imageAttributes.bitmapScaleType);
                                }
                            }
                            // callbacks
                            if (callbacks != null) {
                                callbacks.onImageViewLoaded(imageFetcher.getKey(), imageTag, targetImageView, false);
                            }
                        } else {
                            // callbacks ...
                            IImageView targetImageView = ((IImageViewRef) imageViewRef).getImageView();
                            if (callbacks != null) {
                                callbacks.onImageViewLoaded(imageFetcher.getKey(), imageTag, targetImageView, false);
                            }
                        }
                    } else {
                        // Clearing the tag means a later loadImage for the same view and key skips
                        // the known-view shortcut and tries again.
                        imageViewRef.setTag(R.id.imageViewTag, null);
                        // set failure placeholder
                        if (imageViewRef instanceof ImageViewRef) {
                            ImageView targetImageView = ((ImageViewRef) imageViewRef).getImageView();
                            if (imageAttributes != null) {
                                if (imageAttributes.failPlaceholder != null) {
                                    targetImageView.setImageDrawable(imageAttributes.failPlaceholder);
                                } else {
                                    if (imageAttributes.failPlaceholderResId > 0) {
                                        targetImageView.setImageResource(imageAttributes.failPlaceholderResId);
                                    } else {
                                        targetImageView.setImageDrawable(null);
                                    }
                                }

                                // On failure the placeholder scale type is applied again, because
                                // an earlier successful load may have switched the view to
                                // bitmapScaleType.
                                if (imageAttributes.placeholderScaleType != null) {
                                    targetImageView.setScaleType(imageAttributes.placeholderScaleType);
                                }
                            }

                            if (callbacks != null) {
                                callbacks.onImageViewLoadFailed(imageFetcher.getKey(), imageTag, targetImageView);
                            }
                        } else {
                            IImageView targetImageView = ((IImageViewRef)imageViewRef).getImageView();
                            if (callbacks != null) {
                                callbacks.onImageViewLoadFailed(imageFetcher.getKey(), imageTag, targetImageView);
                            }
                        }
                    }
                }
            }
            // Called even when lock() failed; for ImageViewRef it only clears the strong
            // reference, which is already null in that case.
            imageViewRef.unlock();
        }
    }
}
