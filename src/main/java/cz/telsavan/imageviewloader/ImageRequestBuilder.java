/*
 * Fluent builder for one image request. The effect, fetcher, attributes and callbacks may each be
 * set at most once, then a load method records the key and passes everything to
 * ImageViewLoader.loadImage for either an Android ImageView or an IImageView target.
 */
package cz.telsavan.imageviewloader;

import android.widget.ImageView;

import cz.telsavan.imageviewloader.effect.BitmapEffect;
import cz.telsavan.imageviewloader.fetcher.FileImageFetcher;
import cz.telsavan.imageviewloader.fetcher.ImageFetcherInterface;
import cz.telsavan.imageviewloader.fetcher.UrlImageFetcher;

public class ImageRequestBuilder {

    private ImageViewLoader mImageViewLoader;
    private ImageView mImageView;
    private IImageView mIImageView;
    private String mKey;
    private ImageFetcherInterface mImageFetcherInterface;
    private BitmapEffect mBitmapEffect;
    private ImageViewLoader.ImageViewLoadCallbacks mCallbacks;
    private ImageViewLoader.ImageViewAttributes mImageViewAttributes;

    /**
     * Exactly one of mImageView and mIImageView is set, depending on the constructor used, and
     * requestImage picks the loadImage overload from it.
     */
    ImageRequestBuilder(ImageViewLoader imageViewLoader, ImageView imageView) {
        mImageViewLoader = imageViewLoader;
        mImageView = imageView;
    }

    ImageRequestBuilder(ImageViewLoader imageViewLoader, IImageView imageView) {
        mImageViewLoader = imageViewLoader;
        mIImageView = imageView;
    }

    public ImageRequestBuilder apply(BitmapEffect bitmapEffect) {
        // Setting any option twice throws ImageRequestException instead of silently replacing the
        // earlier value.
        if(mBitmapEffect != null)
            throw new ImageRequestException("Bitmap effect already set.");

        mBitmapEffect = bitmapEffect;
        return this;
    }

    public ImageRequestBuilder by(ImageFetcherInterface imageFetcherInterface) {
        if(mImageFetcherInterface != null)
            throw new ImageRequestException("Image fetcher already set.");

        mImageFetcherInterface = imageFetcherInterface;
        return this;
    }

    public ImageRequestBuilder with(ImageViewLoader.ImageViewAttributes imageAttributes) {
        if(mImageViewAttributes != null)
            throw new ImageRequestException("Image view attributes already set.");

        mImageViewAttributes = imageAttributes;
        return this;
    }

    public ImageRequestBuilder observeWith(ImageViewLoader.ImageViewLoadCallbacks callbacks) {
        if(mCallbacks != null)
            throw new ImageRequestException("Callbacks already set.");

        mCallbacks = callbacks;
        return this;
    }

    public void loadUrl(String url) {
        mKey = url;
        // Replaces any fetcher given through by() with a URL fetcher; loadFile does the same with
        // a file fetcher.
        mImageFetcherInterface = new UrlImageFetcher();
        requestImage();
    }

    public void loadFile(String path) {
        mKey = path;
        mImageFetcherInterface = new FileImageFetcher();
        requestImage();
    }

    public void load(String key) {
        mKey = key;
        // Unlike loadUrl and loadFile, load needs a fetcher from by() and throws if none was set,
        // after mKey has already been stored.
        if(mImageFetcherInterface == null)
            throw new ImageRequestException("Image fatcher isn't set.");

        requestImage();
    }

    private void requestImage() {
        // A builder made with a null ImageView takes the IImageView branch.
        if(mImageView != null) {
            mImageViewLoader.loadImage(mKey, mImageView, mImageFetcherInterface,
                    mImageViewAttributes, mBitmapEffect, mCallbacks);
        } else {
            mImageViewLoader.loadImage(mKey, mIImageView, mImageFetcherInterface,
                    mImageViewAttributes, mBitmapEffect, mCallbacks);
        }
    }

    /**
     * Unchecked, so builder misuse surfaces without forcing callers to catch it.
     */
    public static class ImageRequestException extends RuntimeException {
        public ImageRequestException(String message) {
            super(message);
        }
    }
}
