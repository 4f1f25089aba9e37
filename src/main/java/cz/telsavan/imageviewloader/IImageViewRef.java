/*
 * Wraps an IImageView in a weak reference so a pending load does not keep the view alive, and each
 * operation quietly does nothing once the view has been collected.
 */
package cz.telsavan.imageviewloader;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

public class IImageViewRef extends AbstractImageViewReference {
    private WeakReference<IImageView> mImageViewRef;
    /**
     * Strong reference held only between lock and unlock, keeping the view reachable while locked.
     */
    private IImageView mLockedImageView;

    public IImageViewRef(IImageView imageView) {
        mImageViewRef = new WeakReference<>(imageView);
    }

    public boolean isValid(String tag) {
        IImageView imageView = mImageViewRef.get();
        // Valid only while the view exists and its current tag equals the given one, so a view
        // re-tagged for another image fails the check; tag must be non-null.
        return imageView != null && tag.equals(imageView.getTag(R.id.imageViewTag));
    }

    public void setImageBitmap(Bitmap bitmap) {
        IImageView imageView = mImageViewRef.get();
        if(imageView != null)
            imageView.setImageBitmap(bitmap);
    }

    public void setTag(int key, String tag) {
        IImageView imageView = mImageViewRef.get();
        if(imageView != null)
            imageView.setTag(key, tag);
    }

    public boolean lock() {
        mLockedImageView = mImageViewRef.get();
        return mLockedImageView != null;
    }

    public void unlock() {
        mLockedImageView = null;
    }

    public IImageView getImageView() {
        return mImageViewRef.get();
    }
}
