/*
 * Holds one array of gallery items and a single ImageViewLoader shared by two views of that array.
 * One is a square-thumbnail adapter for a grid, and the other is a pager adapter for full-size
 * detail pages. Thumbnails load thumbnailPath with center-crop attributes, while detail pages load
 * path with fit-center attributes. The scaling flags set on the outer object are read each time a
 * detail page is created. Only the detail adapter acts on load callbacks, hiding a page's progress
 * bar once its image arrives.
 */
package cz.telsavan.imagegallery;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cz.telsavan.imageviewloader.IImageView;
import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.imageviewloader.ImageViewLoader.ImageViewAttributes;
import cz.telsavan.imageviewloader.ImageViewLoader.ImageViewLoadCallbacks;
import cz.telsavan.widget.AnuImageView;
import cz.telsavan.widget.AnuPagerAdapter;

public class ImageGalleryAdapter {

    /**
     * Read by the detail adapter as it instantiates each page, so a change affects only pages
     * created afterwards.
     */
    private boolean mScaleImageToFit = true;
    private boolean mImageScalingEnabled = true;

    private ImageGalleryItem[] mPhotos;

    private ImageViewLoader mImageViewLoader;

    private ImageViewAttributes mImageAttrs;

    private PhotoGalleryThumbAdapter mThumbnailAdapter;
    private PhotoGalleryDetailAdapter mDetailAdapter;

    public ImageGalleryAdapter(final Context context, ImageGalleryItem[] photos, int backgroundColor) {

        this.mPhotos = photos;

        // One loader instance serves both the thumbnail grid and the detail pager.
        this.mImageViewLoader = new ImageViewLoader(3, 5 * 1024 * 1024);

        this.mThumbnailAdapter = new PhotoGalleryThumbAdapter(context, photos);
        this.mDetailAdapter = new PhotoGalleryDetailAdapter(context);

        // Center-crop attributes for thumbnails. The detail adapter keeps its own fit-center set
        // in a field of the same name, which hides this one inside that class.
        mImageAttrs = new ImageViewAttributes();
        mImageAttrs.bitmapScaleType = ImageView.ScaleType.CENTER_CROP;
    }

    public void setScaleImageToFit(boolean scaleImageToFit) {
        this.mScaleImageToFit = scaleImageToFit;
    }

    public void setImageScalingEnabled(boolean imageScalingEnabled) {
        this.mImageScalingEnabled = imageScalingEnabled;
    }

    public PhotoGalleryThumbAdapter getThumbnailAdapter() {
        return mThumbnailAdapter;
    }

    public PhotoGalleryDetailAdapter getDetailAdapter() {
        return mDetailAdapter;
    }

    class PhotoGalleryThumbAdapter extends ArrayAdapter<ImageGalleryItem> implements ImageViewLoadCallbacks {

        private PhotoGalleryThumbAdapter(Context context, ImageGalleryItem[] photos) {
            super(context, 0, photos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageGalleryItem photo = getItem(position);
            AnuImageView imageView;
            // A recycled cell is reused as-is. Its aspect ratio, background and image are
            // reapplied so it shows the item now at this position.
            if(convertView != null) {
                imageView = (AnuImageView) convertView;
            } else {
                imageView = new AnuImageView(getContext());
            }
            imageView.setAspectRatio(1);
            // This light grey placeholder shows until the loader sets the thumbnail.
            imageView.setBackgroundColor(Color.parseColor("#EBEBEB"));
            mImageViewLoader.loadImageAtUrl(photo.thumbnailPath, imageView, mImageAttrs, null, this);
            return  imageView;
        }

        /**
         * Thumbnail load results need no handling, so all four callbacks here are empty.
         */
        @Override
        public void onImageViewLoaded(String imgKey, String url, ImageView imgView, boolean imageFromCache) {

        }

        @Override
        public void onImageViewLoaded(String imgKey, String url, IImageView imgView, boolean imageFromCache) {

        }

        @Override
        public void onImageViewLoadFailed(String imgKey, String url, ImageView imgView) {

        }

        @Override
        public void onImageViewLoadFailed(String imgKey, String url, IImageView imgView) {

        }
    }

    class PhotoGalleryDetailAdapter extends AnuPagerAdapter implements ImageViewLoadCallbacks {

        private Context mContext;
        private LayoutInflater mInflater;
        private ImageViewAttributes mImageAttrs;

        private ImageGalleryFragment4.OnPhotoTouchListener mPhotoTouchListener;

        private PhotoGalleryDetailAdapter(Context context) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);

            this.mImageAttrs = new ImageViewAttributes();
            this.mImageAttrs.bitmapScaleType = ImageView.ScaleType.FIT_CENTER;
        }

        void setOnPhotoTouchListener(ImageGalleryFragment4.OnPhotoTouchListener listener) {
            this.mPhotoTouchListener = listener;
        }

        @Override
        public int getPageCount() {
            return mPhotos.length;
        }

        @Override
        public Object anuInstantiateItem(ViewGroup container, int position) {

            ImageGalleryItem photo = mPhotos[position];
            // Inflated with no parent; the page is attached further down through
            // container.addView.
            View photoDetail = mInflater.inflate(R.layout.list_gallerydetail, null);
            View progressBar = photoDetail.findViewById(R.id.galleryDetailProgress);
            // Shown for every new page, and hidden by onImageViewLoaded when the image arrives.
            progressBar.setVisibility(View.VISIBLE);
            AnuImageView imageView = (AnuImageView) photoDetail.findViewById(R.id.galleryDetailImage);
            imageView.enableScaleMode(mImageScalingEnabled);
            imageView.setScaleFitView(mScaleImageToFit);
            imageView.setOnImageViewTouchActionListener(mPhotoTouchListener);
            // Loading starts before the page is added to the container. The success callback finds
            // the progress bar through the image view's parent, so both must sit under the same
            // parent view in list_gallerydetail.
            mImageViewLoader.loadImageAtUrl(photo.path, imageView, mImageAttrs, null, this);
            container.addView(photoDetail);

            // The page view itself is the key object. isViewFromObject compares it by identity,
            // and anuDestroyItem removes it.
            return photoDetail;
        }

        @Override
        public void anuDestroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onImageViewLoaded(String imgKey, String url, ImageView imgView, boolean imageFromCache) {

            ViewGroup parent = (ViewGroup) imgView.getParent();

            // The progress bar is looked up among the parent's descendants, not the whole page,
            // which is why the layout keeps it beside the image.
            if(parent != null) {
                View progressBar = parent.findViewById(R.id.galleryDetailProgress);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onImageViewLoaded(String imgKey, String url, IImageView imgView, boolean imageFromCache) {

        }

        @Override
        public void onImageViewLoadFailed(String imgKey, String url, ImageView imgView) {

        }

        @Override
        public void onImageViewLoadFailed(String imgKey, String url, IImageView imgView) {

        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
