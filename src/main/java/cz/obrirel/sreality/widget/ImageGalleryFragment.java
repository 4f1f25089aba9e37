/*
 * Hosts a thumbnail grid with two detail layers over it: a pager of full photos and a GL panorama
 * viewer. onInflate reads XML attributes. The photos must be given by setPhotos, or restored in
 * onCreate, before onCreateView, because the adapter is built from them there. A grid tap opens
 * the pager at that position, and a tap on a loaded panorama page moves its bitmap into the GL
 * viewer. Back first closes the panorama viewer, then the pager. Setters store their value and,
 * when the views already exist, apply it at once.
 */
package cz.obrirel.sreality.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import cz.telsavan.imagegallery.R;
import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.widget.AnuImageView;
import cz.telsavan.widget.AnuViewPager;
import cz.obrirel.sreality.photo.GLPhotoView;

/**
 * Fragment holding image gallery. Layout can be customized from xml through gv attributes:
 * <fragment class="cz.obrirel.sreality.widget.ImageGalleryFragment" android:id="@+id/galleryDetails"
 * android:name="ImageGalleryFragment" gv:gridColumnCount="3" gv:detailBackground="#AAAAAA"
 * gv:gridBackground="#000000" android:layout_width="match_parent" android:layout_height="match_parent" />
 */
public class ImageGalleryFragment extends Fragment {

    private static final String PHOTO_GALLERY_PHOTO_ARAY = "photoGalleryPhotoArray";
    private static final String IMAGE_FILE_CACHE_PATH = "/imageCache";
    /**
     * 10 × 1048576 = 10,485,760 bytes, the size passed with the cache directory under the app's
     * files dir.
     */
    private static final long IMAGE_FILE_CACHE_SIZE = 10 * 1048576;  //10mb

    private ViewGroup mMainLayout;

    private ImageGalleryAdapter mImageGalleryAdapter;
    private ImageViewLoader mImageViewLoader;
    private GridView mImageGrid;
    private AnuViewPager mImageDetail;

    /**
     * Shown over the pager only for panoramas; its GL surface is paused and hidden in onPause.
     */
    private GLPhotoView mPanoramaDetail;

    private int mImageGridBackground = Color.BLACK;
    private int mImageDetailBackground = Color.BLACK;
    /**
     * -1 marks "not configured"; onCreateView replaces any value below 1 with the
     * PhotoGalleryGridColumns resource.
     */
    private int mImageGridSize = -1;

    /**
     * Stays false for a fragment created in code unless a setter changes it; inflation from XML
     * defaults it to true in onInflate.
     */
    private boolean mScaleImageToFit = false;
    private boolean mImageScalingEnabled = true;
    private boolean mShowDetailFirst = false;
    /**
     * Must be set by setPhotos or restored in onCreate before onCreateView, which hands this array
     * to the adapter.
     */
    private CustomImageGalleryItem[] mPhotos;


    @Override
    public void onInflate(final Activity activity, final AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray at = activity.obtainStyledAttributes(attrs, R.styleable.ImageGalleryFragment);
        if(at != null)
        {
            // Each attribute falls back to the same default that the else branch uses when no
            // styled attributes are available.
            mImageGridSize = at.getInt(R.styleable.ImageGalleryFragment_gridColumnCount, getResources().getInteger(cz.obrirel.sreality.R.integer.PhotoGalleryGridColumns));
            mScaleImageToFit = at.getBoolean(R.styleable.ImageGalleryFragment_scaleImageToFit, true);
            mImageGridBackground = at.getColor(R.styleable.ImageGalleryFragment_gridBackground, Color.BLACK);
            mImageDetailBackground =at.getColor(R.styleable.ImageGalleryFragment_detailBackground, Color.BLACK);
            // The TypedArray is recycled only after every value has been copied out.
            at.recycle();
        }
        else
        {
            mImageGridSize = getResources().getInteger(cz.obrirel.sreality.R.integer.PhotoGalleryGridColumns);
            mScaleImageToFit = true;
            mImageGridBackground = Color.BLACK;
            mImageDetailBackground = Color.BLACK;
        }
    }

    /**
     * Override onPause and onResume to pause the GL surface of the panorama detail
     * */
    @Override
    public void onResume() {
        super.onResume();
        // Only a visible panorama viewer is resumed; since onPause also hides it, after a pause
        // the user returns to the pager instead.
        if (mPanoramaDetail != null && mPanoramaDetail.getVisibility() == View.VISIBLE)
            mPanoramaDetail.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPanoramaDetail != null && mPanoramaDetail.getVisibility() == View.VISIBLE) {
            mPanoramaDetail.onPause();
            // Hiding after pausing keeps onResume from resuming the GL surface, so the viewer
            // closes whenever the fragment pauses.
            mPanoramaDetail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoration applies only when mPhotos is still null, so an array passed to setPhotos
        // before onCreate is kept.
        Parcelable[] photos = savedInstanceState == null ? null : savedInstanceState.getParcelableArray("photos");
        if (mPhotos == null && photos != null) {
            // copyOf with the target array class turns the Parcelable[] from the bundle into
            // CustomImageGalleryItem[]; an element of any other type would throw
            // ArrayStoreException.
            mPhotos = Arrays.copyOf(photos, photos.length, CustomImageGalleryItem[].class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "photos" key that onCreate reads back.
        outState.putParcelableArray("photos", mPhotos);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader is created anew in each onCreateView, so each view hierarchy gets its own
        // loader, destroyed here with the views.
        mImageViewLoader.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mImageViewLoader = new ImageViewLoader(3, 5 * 1048576);
        mImageViewLoader.setFileCache(getActivity().getFilesDir() + IMAGE_FILE_CACHE_PATH, IMAGE_FILE_CACHE_SIZE);

        // Covers both the -1 default of a fragment created in code and an explicit value below 1.
        if (mImageGridSize < 1)
            mImageGridSize = getResources().getInteger(cz.obrirel.sreality.R.integer.PhotoGalleryGridColumns);

        mImageGalleryAdapter = new ImageGalleryAdapter(getActivity(), mPhotos, mImageDetailBackground,
                mImageViewLoader);

        // Inflated without a parent; the layout supplies the grid, the pager and the GL panorama
        // view looked up below.
        mMainLayout = (ViewGroup) inflater.inflate(cz.obrirel.sreality.R.layout.fragment_gallery, null);
        // This instance serves grid taps and panorama bitmap taps; a second instance handles image
        // touch actions. Neither holds state of its own, so they behave the same.
        OnPhotoTouchListener photoTouchListener = new OnPhotoTouchListener();

        mPanoramaDetail = (GLPhotoView) mMainLayout.findViewById(cz.obrirel.sreality.R.id.photoPanoramaDetail);
        mImageGalleryAdapter.setOnPanoramaDetailClickListener(photoTouchListener);


        mImageGrid = (GridView) mMainLayout.findViewById(cz.obrirel.sreality.R.id.photoGalleryGrid);
        mImageGrid.setAdapter(mImageGalleryAdapter.getThumbnailAdapter());
        mImageGrid.setOnItemClickListener(photoTouchListener);
        mImageGrid.setNumColumns(mImageGridSize);

        mImageGalleryAdapter.getDetailAdapter().setOnPhotoTouchListener(new OnPhotoTouchListener());
        mImageGalleryAdapter.setImageScalingEnabled(mImageScalingEnabled);
        mImageGalleryAdapter.setScaleImageToFit(mScaleImageToFit);

        mImageDetail = (AnuViewPager) mMainLayout.findViewById(cz.obrirel.sreality.R.id.photoGalleryDetail);
        mImageDetail.setPagerAdapter(mImageGalleryAdapter.getDetailAdapter());
        mImageDetail.setBackgroundColor(mImageDetailBackground);
        // Only page selection is forwarded to the adapter; scroll events are ignored.
        mImageDetail.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mImageGalleryAdapter.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mMainLayout.setBackgroundColor(mImageGridBackground);
        // Back presses reach this listener only while the main layout has focus; any other key
        // returns false and passes on.
        mMainLayout.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return ImageGalleryFragment.this.onBack();
                } else
                    return false;
            }
        });

        mImageDetail.setPageTransformer(true, new ViewPager.PageTransformer() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void transformPage(View view, float position) {
                // For a page between 0 and 1, the translation cancels the pager's slide, so the
                // page stays in place while it shrinks and fades; at position 0.5, scale is 0.75,
                // translationX is minus half the width and alpha is 0.5.
                if (position > 0 && position < 1) {
                    final float scale = 1.0f - (position * 0.5f);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    view.setTranslationX(-view.getWidth() * position);
                    view.setAlpha(1.0f - position);
                }

                // Position 0 restores full size, opacity and place; negative positions are left as
                // the pager lays them out.
                if (position == 0) {
                    view.setTranslationX(0f);
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    view.setAlpha(1.0f);
                }
            }
        });

        // showFirstDetail has to be called before onCreateView, since only this point reads the
        // flag.
        if (mShowDetailFirst) {
            mImageDetail.setVisibility(View.VISIBLE);
            mImageDetail.setCurrentItem(0, false);
        }

        return mMainLayout;
    }

    public void setPhotos(CustomImageGalleryItem[] photos) {
        mPhotos = photos;
    }

    /**
     * Jumps to the page without smooth scrolling, then fades the pager in over 250 ms; the photo
     * argument is not used.
     */
    public void showPhotoDetail(int position, View photo) {
        mImageDetail.setVisibility(View.VISIBLE);
        mImageDetail.setCurrentItem(position, false);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        mImageDetail.startAnimation(animation);
    }

    public void showPanoramaDetail(Bitmap panoramaBitmap) {

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        // The fade starts before the bitmap is set and the view shown; hiding the pager leaves the
        // panorama viewer over the grid.
        mPanoramaDetail.startAnimation(animation);
        mPanoramaDetail.setImageBitmap(panoramaBitmap);
        mPanoramaDetail.setVisibility(View.VISIBLE);
        mImageDetail.setVisibility(View.GONE);
    }

    /**
     * Switches straight back to the pager with no animation.
     */
    public void hidePanoramaDetail() {
        mImageDetail.setVisibility(View.VISIBLE);
        mPanoramaDetail.setVisibility(View.GONE);
    }


    public void hidePhotoDetail() {
        // The pager is set to GONE only when the fade-out ends, so the fade stays visible;
        // clearAnimation comes first so that no animation lingers on the hidden view.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mImageDetail.clearAnimation();
                mImageDetail.setVisibility(View.GONE);
            }
        });
        mImageDetail.startAnimation(animation);
    }

    /**
     * Hides the visible panorama or photo detail.
     *
     * @return true if layout part was hidden, false otherwise
     */
    public boolean onBack() {
        // The panorama viewer is checked first because it sits above the pager, so one back press
        // closes one layer at a time.
        if (mPanoramaDetail != null && mPanoramaDetail.getVisibility() == View.VISIBLE) {
            hidePanoramaDetail();
            return true;
        } else if (mImageDetail.getVisibility() == View.VISIBLE) {
            hidePhotoDetail();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set background color of the detail gallery
     */
    public void setImageDetailBackgroundColor(int color) {
        // Before onCreateView the stored color is picked up there; afterwards it is applied
        // directly to the pager.
        mImageDetailBackground = color;
        if (mImageDetail != null) {
            mImageDetail.setBackgroundColor(mImageDetailBackground);
        }
    }

    /**
     * Set number of columns used to display gallery
     */
    public void setImageGridColumnCount(int count) {
        // A value below 1 stored before view creation is replaced with the resource default in
        // onCreateView; after creation it goes to the grid as is.
        mImageGridSize = count;
        if (mImageGrid != null) {
            mImageGrid.setNumColumns(mImageGridSize);
        }
    }

    /**
     * Set background color of the gallery grid. Fill up all view gaps.
     */
    public void setImageGridBackgroundColor(int color) {
        // Before view creation, onCreateView applies this value to the main layout; after
        // creation, only the grid is recolored.
        mImageGridBackground = color;
        if (mImageGrid != null) {
            mImageGrid.setBackgroundColor(mImageGridBackground);
        }
    }

    /**
     * Set if images should be scaled to fit to screen
     *
     * @param scaleImageToFit true to scale to fit container, false to enlarge beyond container of necessary
     */
    public void setScaleImageToFit(boolean scaleImageToFit) {
        mScaleImageToFit = scaleImageToFit;
        // mImageGrid is set in the same onCreateView as the adapter, so it exists whenever this
        // check passes. Detail pages read the value only when instantiated.
        if (mImageGalleryAdapter != null) {
            mImageGalleryAdapter.setScaleImageToFit(scaleImageToFit);
            mImageGrid.invalidateViews();
        }
    }

    /**
     * Set if image scaling is enabled
     *
     * @param imageScalingEnabled true to enable scaling via multitouch
     */
    public void setImageScalingEnabled(boolean imageScalingEnabled) {
        mImageScalingEnabled = imageScalingEnabled;
        if (mImageGalleryAdapter != null) {
            // As with setScaleImageToFit, the value reaches only detail pages created after this
            // call.
            mImageGalleryAdapter.setImageScalingEnabled(imageScalingEnabled);
            mImageGrid.invalidateViews();
        }
    }

    /**
     * Read only in onCreateView, so it must come before the view is created.
     */
    public void showFirstDetail(boolean showDetail) {
        mShowDetailFirst = showDetail;
    }

    /**
     * Touch, click and bitmap-click handler; every action works on the fragment's views, so any
     * instance behaves the same.
     */
    class OnPhotoTouchListener implements View.OnClickListener, AnuImageView.OnImageViewTouchActionListener,
            AdapterView.OnItemClickListener, ImageGalleryFragment.OnDetailPhotoGalleryClickListener {

        @Override
        public void onClick(View view) {
        }

        @Override
        public void onMoveStart() {
        }

        @Override
        public void onTouchActionEnd() {
            // The pair of cancelTouches calls brackets a touch action on a detail image: true when
            // it starts, false when it ends.
            mImageDetail.cancelTouches(false);
        }

        @Override
        public void onTouchActionStart() {
            mImageDetail.cancelTouches(true);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The grid position is used as the pager index directly, which holds because both
            // adapters read the same photos array.
            showPhotoDetail(position, view);
        }

        @Override
        public void onClick(Bitmap bitmap) {
            showPanoramaDetail(bitmap);
        }
    }

    /**
     * Extends View.OnClickListener, so implementers also need onClick(View); the Bitmap overload
     * carries the loaded panorama image.
     */
    interface OnDetailPhotoGalleryClickListener extends View.OnClickListener {
        void onClick(Bitmap bitmapImage);
    }
}
