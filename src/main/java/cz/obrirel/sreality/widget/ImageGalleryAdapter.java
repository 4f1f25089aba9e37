/*
 * Serves one array of gallery items in two forms: a list adapter that builds square thumbnails for
 * a grid, and a pager adapter that builds full-size detail pages. Both request images through the
 * one ImageViewLoader passed in. Thumbnails use center-crop attributes and detail pages use
 * fit-center attributes. Items of kind 1 get panorama treatment: the detail page disables pinch
 * scaling, shows a play image once loaded, and on tap hands the loaded bitmap to the detail click
 * listener. Scale settings are read as each detail page is instantiated, so setters affect only
 * pages built afterwards.
 */
package cz.obrirel.sreality.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cz.telsavan.imageviewloader.IImageView;
import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.util.Log;
import cz.telsavan.widget.AnuImageView;
import cz.telsavan.widget.AnuPagerAdapter;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.net.CustomUrlImageFetcher;

/**
 * Adapter for PhotoGallery. Serves thumbnail and detail view separately for thumbnail/detail grid switching.
 * Helps with loading images into each view.
 */
public class ImageGalleryAdapter {

	/**
	 * Shared by both adapters: the thumbnail adapter receives it through ArrayAdapter, while the
	 * detail adapter indexes it directly for its page count and content, so a grid position equals
	 * a pager position.
	 */
	private CustomImageGalleryItem[] mPhotos;
	private PhotoGalleryThumbAdapter mThumbnailAdapter;
	private PhotoGalleryDetailAdapter mDetailAdapter;

	private ImageViewLoader mImageViewLoader;
	/**
	 * Center-crop attributes for thumbnails only; the detail adapter declares its own field of the
	 * same name, which shadows this one inside it.
	 */
	private ImageViewLoader.ImageViewAttributes mImageAttrs;

	/**
	 * Read in anuInstantiateItem for both page kinds, so a change reaches only detail pages
	 * instantiated after it.
	 */
	private boolean mScaleImageToFit = true;
	/**
	 * Applies only to non-panorama detail pages; panorama pages always pass false to
	 * enableScaleMode.
	 */
	private boolean mImageScalingEnabled = true;


	/**
	 * One shared callback for every panorama detail load; it finds the views to update through the
	 * image view's parent, so it keeps no per-page state.
	 */
	private PanoramaImageViewLoaderCallback mPanoramaListener = new PanoramaImageViewLoaderCallback();
	private OnPanoramaClickListener mClickListener = new OnPanoramaClickListener();

	/**
	 * Receives the bitmap of a tapped panorama detail page; the tap handler calls it without a
	 * null check, so it needs to be set before such a page can be tapped.
	 */
	private ImageGalleryFragment.OnDetailPhotoGalleryClickListener mDetailPhotoGalleryClickListener;

	/**
	 * Both adapters are built here over the same photos array, and the thumbnail attributes are
	 * fixed to CENTER_CROP.
	 */
	public ImageGalleryAdapter(Context context, CustomImageGalleryItem[] photos, int detailBackgroundColor,
							   ImageViewLoader imageViewLoader) {
		mPhotos = photos;

		mImageViewLoader = imageViewLoader;

		mThumbnailAdapter = new PhotoGalleryThumbAdapter(context, photos);
		mDetailAdapter = new PhotoGalleryDetailAdapter(context);

		mImageAttrs = new ImageViewLoader.ImageViewAttributes();
		mImageAttrs.bitmapScaleType = ImageView.ScaleType.CENTER_CROP;
	}

	/**
	 * Set if images should be scaled to fit to screen
	 *
	 * @param scaleImageToFit true to scale to fit container, false to enlarge beyond container of necessary
	 */
	public void setScaleImageToFit(boolean scaleImageToFit) {
		mScaleImageToFit = scaleImageToFit;
	}

	/**
	 * Set if image scaling is enabled
	 *
	 * @param imageScalingEnabled true to enable scaling via multitouch
	 */
	public void setImageScalingEnabled(boolean imageScalingEnabled) {
		mImageScalingEnabled = imageScalingEnabled;
	}

	public PhotoGalleryThumbAdapter getThumbnailAdapter() {
		return mThumbnailAdapter;
	}

	public PhotoGalleryDetailAdapter getDetailAdapter() {
		return mDetailAdapter;
	}

	public void setOnPanoramaDetailClickListener(ImageGalleryFragment.OnDetailPhotoGalleryClickListener detailPhotoGalleryClickListener) {
		mDetailPhotoGalleryClickListener = detailPhotoGalleryClickListener;
	}

	/**
	 * Grid adapter for thumbnails; convertView is ignored, so every getView call inflates or
	 * creates a new view and starts a new load.
	 */
	class PhotoGalleryThumbAdapter extends ArrayAdapter<CustomImageGalleryItem> implements ImageViewLoader.ImageViewLoadCallbacks {

		private PhotoGalleryThumbAdapter(Context context, CustomImageGalleryItem[] photos) {
			super(context, 0, photos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rv;
			CustomImageGalleryItem item = getItem(position);

			// kind 1 is a panorama
			if(item.getKind() == 1)
			{
				// Panorama thumbnails come from a layout that holds the image under
				// panorama_image; the returned view is the whole layout, not the image.
				rv = View.inflate(getContext(), R.layout.panorama_gallery_item_layout, null);
				AnuImageView imageView = (AnuImageView) rv.findViewById(R.id.panorama_image);
				// An aspect ratio of 1 keeps every grid cell square, whatever the image size.
				imageView.setAspectRatio(1f);
				imageView.setBackgroundColor(Color.parseColor("#EBEBEB"));
				// The adapter passes itself as the callback, and its callback methods do nothing,
				// so thumbnails show only the grey background until the image arrives.
				mImageViewLoader.loadImage(item.thumbnailPath, imageView, new CustomUrlImageFetcher(), mImageAttrs, null,
						this);
			}
			else {
				AnuImageView imageView = new AnuImageView(getContext());
				rv = imageView;
				imageView.setAspectRatio(1f);
				imageView.setBackgroundColor(Color.parseColor("#EBEBEB"));
				mImageViewLoader.loadImage(item.thumbnailPath, imageView, new CustomUrlImageFetcher(), mImageAttrs, null,
						this);
			}

			return rv;
		}

		/**
		 * Thumbnail loads need no follow-up, so all four callbacks stay empty.
		 */
		@Override
		public void onImageViewLoaded(String imagePath, String key, ImageView imageView, boolean immediate) {
		}

		@Override
		public void onImageViewLoaded(String imagePath, String key, IImageView imageView, boolean immediate) {

		}

		@Override
		public void onImageViewLoadFailed(String imagePath, String key, ImageView imageView) {
		}

		@Override
		public void onImageViewLoadFailed(String imagePath, String key, IImageView imageView) {

		}



	}

	/**
	 * Pager adapter for full-size pages; each page is a fresh layout with a progress indicator
	 * that stays visible until a load callback hides it.
	 */
	class PhotoGalleryDetailAdapter extends AnuPagerAdapter implements ImageViewLoader.ImageViewLoadCallbacks {
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * FIT_CENTER here, so the whole photo shows inside the page, unlike the cropped
		 * thumbnails.
		 */
		private ImageViewLoader.ImageViewAttributes mImageAttrs;

		private ImageGalleryFragment.OnPhotoTouchListener mPhotoTouchListener;

		private PhotoGalleryDetailAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);

			mImageAttrs = new ImageViewLoader.ImageViewAttributes();
			mImageAttrs.bitmapScaleType = ImageView.ScaleType.FIT_CENTER;
		}

		void setOnPhotoTouchListener(ImageGalleryFragment.OnPhotoTouchListener photoTouchListener) {
			mPhotoTouchListener = photoTouchListener;
		}

		@Override
		public int getPageCount() {
			return mPhotos.length;
		}

		@Override
		public Object anuInstantiateItem(ViewGroup container, int position) {
			View layout;
			CustomImageGalleryItem item = mPhotos[position];

			// kind 1 is a panorama
			if(item.getKind() == 1)
			{
				// Both kinds inflate the same layout; panorama pages differ in their callback,
				// their click handling and in having scaling turned off.
				layout = mInflater.inflate(R.layout.list_panoramadetail, null);
				layout.findViewById(R.id.galleryDetailProgress).setVisibility(View.VISIBLE);

				AnuImageView imageView = (AnuImageView) layout.findViewById(R.id.galleryDetailImage);
				imageView.enableScaleMode(false);
				imageView.setScaleFitView(mScaleImageToFit);
				imageView.setOnImageViewTouchActionListener(mPhotoTouchListener);


				// mPanoramaListener hides the progress and reveals the play image on load; the
				// path is also stored as the tag, which the click handler only logs.
				mImageViewLoader.loadImage(item.path, imageView, new CustomUrlImageFetcher(), mImageAttrs, null, mPanoramaListener);
				layout.setTag(item.path);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d("ImageGallery", "TAG %s", (String) view.getTag());
						// The drawable stays null until the image has loaded, so a tap before then
						// does nothing; the cast expects the loader to have set a BitmapDrawable.
						BitmapDrawable drawable = (BitmapDrawable) ((ImageView)view.findViewById(R.id.galleryDetailImage)).getDrawable();
						if(drawable != null) {
							Bitmap b = drawable.getBitmap();
							mDetailPhotoGalleryClickListener.onClick(b);
						}
					}
				});
			}
			else
			{
				layout = mInflater.inflate(R.layout.list_panoramadetail, null);
				layout.findViewById(R.id.galleryDetailProgress).setVisibility(View.VISIBLE);
				layout.setTag(item.path);
				// Regular photo pages react to no page-level click; touch handling goes through
				// the photo touch listener on the image instead.
				layout.setOnClickListener(null);

				AnuImageView imageView = (AnuImageView) layout.findViewById(R.id.galleryDetailImage);
				imageView.enableScaleMode(mImageScalingEnabled);
				imageView.setScaleFitView(mScaleImageToFit);
				imageView.setOnImageViewTouchActionListener(mPhotoTouchListener);

				// With this adapter as the callback, a finished load only hides the progress; no
				// play image is shown.
				mImageViewLoader.loadImage(item.path, imageView, new CustomUrlImageFetcher(), mImageAttrs, null, this);
			}

			// The same layout view serves as the page key, which isViewFromObject checks by
			// identity.
			container.addView(layout);

			return layout;
		}

		@Override
		public void anuDestroyItem(ViewGroup container, int position, Object object) {
			// Removing the view, then clearing its click listener and tag, drops the references
			// the page held to the click handler and the path.
			View view = (View) object;
			container.removeView(view);

			view.setOnClickListener(null);
			view.setTag(null);
		}

		@Override
		public void onImageViewLoaded(String imagePath, String key, ImageView imageView, boolean immediate) {
			// The image view's parent is the page layout that contains the progress indicator; if
			// it has no parent, the update is skipped.
			ViewGroup parent = (ViewGroup) imageView.getParent();
			if (parent != null) {
				parent.findViewById(R.id.galleryDetailProgress).setVisibility(View.GONE);

			}
		}

		@Override
		public void onImageViewLoaded(String imagePath, String key, IImageView imageView, boolean immediate) {
			// The IImageView overload casts the view to View to reach the same parent lookup.
			ViewGroup parent = (ViewGroup) ((View)imageView).getParent();
			if (parent != null) {
				parent.findViewById(R.id.galleryDetailProgress).setVisibility(View.GONE);
			}
		}

		@Override
		public void onImageViewLoadFailed(String imagePath, String key, ImageView imageView) {
		}

		@Override
		public void onImageViewLoadFailed(String imagePath, String key, IImageView imageView) {

		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE reports that no existing page keeps its place, so on a data
			// refresh the pager destroys and re-instantiates pages, which also picks up changed
			// scale settings.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public void onPageSelected(int position) {

	}


	private class OnPanoramaClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			if(mDetailPhotoGalleryClickListener != null && (Boolean)(view.getTag()) == true)
			{
				Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
				mDetailPhotoGalleryClickListener.onClick(b);
			}
		}
	}


	/**
	 * Load callback for panorama detail pages: the same progress hiding as regular pages, plus the
	 * play image shown once the bitmap is ready.
	 */
	class PanoramaImageViewLoaderCallback implements ImageViewLoader.ImageViewLoadCallbacks {

		@Override
		public void onImageViewLoaded(String imagePath, String key, ImageView imageView, boolean immediate) {
			ViewGroup parent = (ViewGroup) imageView.getParent();
			if (parent != null) {
				parent.findViewById(R.id.galleryDetailProgress).setVisibility(View.GONE);
				parent.findViewById(R.id.galleryDetailPlayImage).setVisibility(View.VISIBLE);


			}
		}

		@Override
		public void onImageViewLoaded(String imagePath, String key, IImageView imageView, boolean immediate) {
			ViewGroup parent = (ViewGroup) ((View)imageView).getParent();
			if (parent != null) {
				parent.findViewById(R.id.galleryDetailProgress).setVisibility(View.GONE);
				parent.findViewById(R.id.galleryDetailPlayImage).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onImageViewLoadFailed(String imagePath, String key, ImageView imageView) {
		}

		@Override
		public void onImageViewLoadFailed(String imagePath, String key, IImageView imageView) {

		}
	}
}
