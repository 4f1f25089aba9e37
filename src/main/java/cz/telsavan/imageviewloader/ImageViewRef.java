package cz.telsavan.imageviewloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Helper class to minimize extensive use of WeakReference classes in ImageViewLoader class.
 * Since there will be future callbacks (set at ImageView), unavailability of original ImageView
 * at the time of callback will not affect the whole operation(for instance, Bitmap caching
 * will still be performed within the ImageViewLoader class).
 *
 * ImageViewHolder doesn't implement Object.equals() to avoid problems with ImageView floating
 * at RecyclerView or ListView.
 *
 */
public class ImageViewRef extends AbstractImageViewReference {
    private WeakReference<ImageView> mImageViewRef;
    /**
     * A strong reference held only between lock() and unlock(), so the view cannot be collected
     * mid-update. It is a single field, so locks do not nest.
     */
    private ImageView mLockedImageView;

    public ImageViewRef(ImageView imageView) {
        mImageViewRef = new WeakReference<>(imageView);
    }

    @Override
    public boolean isValid(String imageTag) {
        ImageView imageView = mImageViewRef.get();
        // imageTag must be non-null. A collected view counts as invalid.
        return (imageView != null) && imageTag.equals(imageView.getTag(R.id.imageViewTag));
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        ImageView imageView = mImageViewRef.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void setTag(int tagId, String tagValue) {
        ImageView imageView = mImageViewRef.get();
        if (imageView != null) {
            imageView.setTag(tagId, tagValue);
        }
    }

    @Override
    public boolean lock() {
        // callbacks already happen in UI thread, this lock shall avoid
        // weird GC of ImageView on user's side during operation
        mLockedImageView = mImageViewRef.get();
        return (mLockedImageView != null);
    }

    @Override
    public void unlock() {
        mLockedImageView = null;
    }

    public ImageView getImageView() {
        return mImageViewRef.get();
    }
}
