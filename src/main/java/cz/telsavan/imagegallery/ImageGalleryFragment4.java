/*
 * A fragment that shows a grid of thumbnails with a full-screen pager of detail images laid over
 * it. Settings come from layout attributes in onInflate or through setters. onCreateView builds an
 * ImageGalleryAdapter from the current photo array and wires its two adapters to the grid and the
 * pager. Tapping a thumbnail fades the pager in at the matching page, and the back key, routed
 * through a key listener on the root layout, fades it out. Photos are kept across recreation in
 * the saved-instance bundle, so setPhotos or a restore must happen before onCreateView.
 */
package cz.telsavan.imagegallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.TypedArray;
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

import cz.telsavan.widget.AnuImageView;
import cz.telsavan.widget.AnuViewPager;

import java.util.Arrays;

public class ImageGalleryFragment4 extends Fragment{

    /**
     * An inner class, so its callbacks can reach mImageDetail and showPhotoDetail. onCreateView
     * creates one instance for the grid and a separate one for the detail pages.
     */
    class OnPhotoTouchListener implements View.OnClickListener, AnuImageView.OnImageViewTouchActionListener, AdapterView.OnItemClickListener {

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onTouchActionStart() {
            // Passing true at the start and false at the end of an image touch action brackets
            // each gesture on a detail image for the pager's cancelTouches.
            mImageDetail.cancelTouches(true);
        }

        @Override
        public void onMoveStart() {

        }

        @Override
        public void onTouchActionEnd() {
            mImageDetail.cancelTouches(false);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position doubles as the pager index because both adapters read the same
            // photo array in the same order.
            showPhotoDetail(position, (AnuImageView) view);
        }
    }

    private static final String PHOTO_GALLERY_PHOTO_ARRAY = "photoGalleryPhotoArray";

    private ImageGalleryItem[] mPhotos;

    private int mImageGridBackground = Color.BLACK;
    private int mImageDetailBackground = Color.BLACK;

    private boolean mScaleImageToFit = false;
    private boolean mImageScalingEnabled = true;

    private ImageGalleryAdapter mImageGalleryAdapter;

    private AnuViewPager mImageDetail;
    private GridView mImageGrid;
    private ViewGroup mMainLayout;


    /**
     * -1 means unset. onCreateView replaces any value below 1 with the PhotoGalleryGridColumns
     * resource.
     */
    private int mImageGridSize = -1;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        // Runs before onCreate when the fragment is declared in a layout. Attributes missing from
        // the tag fall back to the resource column count, fit scaling and black backgrounds.
        TypedArray typedArray = activity.obtainStyledAttributes(attrs, R.styleable.ImageGalleryFragment);

        if(typedArray != null) {
            mImageGridSize = typedArray.getInt(R.styleable.ImageGalleryFragment_imageGridSize, (getResources().getInteger(R.integer.PhotoGalleryGridColumns)));
            mScaleImageToFit = typedArray.getBoolean(R.styleable.ImageGalleryFragment_scaleImageDetailToFit, true);
            mImageGridBackground = typedArray.getColor(R.styleable.ImageGalleryFragment_imageGridBackground, Color.BLACK);
            mImageDetailBackground = typedArray.getColor(R.styleable.ImageGalleryFragment_imageDetailBackground, Color.BLACK);
            typedArray.recycle();

        } else {
            mImageGridSize =  (getResources().getInteger(R.integer.PhotoGalleryGridColumns));
            mScaleImageToFit = true;
            mImageGridBackground = Color.BLACK;
            mImageDetailBackground = Color.BLACK;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable[] photos = savedInstanceState == null ? null : savedInstanceState.getParcelableArray(PHOTO_GALLERY_PHOTO_ARRAY);
        // Photos already given through setPhotos take precedence over the saved copy.
        if (mPhotos == null && photos != null) {
            // copyOf with ImageGalleryItem[].class builds a correctly typed array from the
            // Parcelable[] the bundle returns, where a plain cast could fail at runtime.
            mPhotos = Arrays.copyOf(photos, photos.length, ImageGalleryItem[].class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Items are written through ImageGalleryItem's Parcelable support so onCreate can read
        // them back after recreation.
        outState.putParcelableArray(PHOTO_GALLERY_PHOTO_ARRAY, mPhotos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(mImageGridSize < 1) {
            mImageGridSize = (getResources().getInteger(R.integer.PhotoGalleryGridColumns));
        }

        // mPhotos must be set by this point, because the adapter stores this array and both of its
        // adapters read from it.
        mImageGalleryAdapter = new ImageGalleryAdapter(getActivity(), mPhotos, mImageDetailBackground);

        mMainLayout = (ViewGroup) inflater.inflate(R.layout.fragment_photogallery, null);

        final OnPhotoTouchListener listener = new OnPhotoTouchListener();

        mImageGrid = (GridView) mMainLayout.findViewById(R.id.photoGalleryGrid);
        mImageGrid.setAdapter(mImageGalleryAdapter.getThumbnailAdapter());
        mImageGrid.setOnItemClickListener(listener);
        mImageGrid.setNumColumns(mImageGridSize);

        // The pager pages get their own listener instance; the grid uses the one created above.
        mImageGalleryAdapter.getDetailAdapter().setOnPhotoTouchListener(new OnPhotoTouchListener());

        // The flags are pushed before the pager receives the detail adapter, which reads them as
        // each page is created.
        mImageGalleryAdapter.setImageScalingEnabled(mImageScalingEnabled);
        mImageGalleryAdapter.setScaleImageToFit(mScaleImageToFit);

        mImageDetail = (AnuViewPager) mMainLayout.findViewById(R.id.photoGalleryDetail);
        mImageDetail.setPagerAdapter(mImageGalleryAdapter.getDetailAdapter());
        mImageDetail.setBackgroundColor(mImageDetailBackground);

        mMainLayout.setBackgroundColor(mImageGridBackground);
        // Back is consumed only while the detail pager is visible, and every other key passes
        // through.
        mMainLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean result = false;

                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    result = onBack();
                }

                return result;
            }
        });

        mImageDetail.setPageTransformer(true, new ViewPager.PageTransformer() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void transformPage(View page, float position) {
                // This covers pages to the right of the current one. For example, position 0.5
                // gives scale 1 - 0.5 × 0.5 = 0.75, alpha 0.5, and translationX of minus half the
                // width. That offset cancels the pager's own slide, so with reversed drawing order
                // the page stays in place behind the current one, shrinking and fading.
                if (position > 0 && position < 1) {
                    final float scale = 1.0f - 0.5f * position;
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    page.setTranslationX(-page.getWidth() * position);
                    page.setAlpha(1 - position);
                }

                // Position 0 clears any scale, offset or alpha left from a partial swipe. Pages at
                // negative positions get no transform and slide normally.
                if (position == 0) {
                    page.setTranslationX(0);
                    page.setScaleX(1);
                    page.setScaleY(1);
                    page.setAlpha(1f);

                }
            }
        });
        return mMainLayout;
    }

    public void setPhotos(ImageGalleryItem[] photos) {
        this.mPhotos = photos;
    }

    public void showPhotoDetail(int pagerIndex, AnuImageView gridImageView) {
        mImageDetail.setVisibility(View.VISIBLE);
        // Jumps to the page without a scroll animation, so the fade below is the only transition.
        mImageDetail.setCurrentItem(pagerIndex, false);

        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(250);
        mImageDetail.startAnimation(animation);
    }

    public void hidePhotoDetail() {

        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(250);
        // The pager stays VISIBLE during the 250 ms fade and becomes GONE only when it ends, so
        // onBack still returns true if pressed again meanwhile.
        animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mImageDetail.clearAnimation();
                mImageDetail.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mImageDetail.startAnimation(animation);
    }

    public boolean onBack() {
        boolean result = false;
        // Returning true tells the key listener the back press was consumed, and false lets it
        // pass on.
        if(mImageDetail.getVisibility() == View.VISIBLE) {
            hidePhotoDetail();
            result = true;
        }
        return result;
    }

    public void setImageDetailBackgroundColor(int color) {

        this.mImageDetailBackground = color;

        // Before onCreateView the color is only stored, and it is applied when the view is built.
        if(mImageDetail != null) {
            mImageDetail.setBackgroundColor(mImageDetailBackground);
        }
    }

    public void setImageGridColumnCount(int columnCount) {

        this.mImageGridSize = columnCount;

        // Before onCreateView the count is only stored. onCreateView applies it, replacing values
        // below 1 with the resource default.
        if(mImageGrid != null) {
            mImageGrid.setNumColumns(mImageGridSize);
        }
    }

    public void setImageGridBackgroundColor(int color) {

        this.mImageGridBackground = color;

        if(mImageGrid != null) {
            mImageGrid.setBackgroundColor(mImageGridBackground);
        }
    }

    public void setScaleImageToFit(boolean scaleImageToFit) {

        this.mScaleImageToFit = scaleImageToFit;

        // mImageGrid is assigned in the same onCreateView call as the adapter. Only detail pages
        // instantiated after this change read the new flag.
        if(mImageGalleryAdapter != null) {
            mImageGalleryAdapter.setScaleImageToFit(mScaleImageToFit);
            mImageGrid.invalidateViews();
        }
    }

    public void setImageScalingEnabled(boolean imageScalingEnabled) {

        this.mImageScalingEnabled = imageScalingEnabled;

        if(mImageGalleryAdapter != null) {
            // As with fit scaling, already created detail pages keep the setting they were built
            // with.
            mImageGalleryAdapter.setImageScalingEnabled(mImageScalingEnabled);
            mImageGrid.invalidateViews();
        }
    }
}
