package cz.obrirel.sreality.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.util.Log;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.adapter.ProjectFragmentAdapter;
import cz.obrirel.sreality.adapter.RealtyFragmentAdapter;
import cz.obrirel.sreality.widget.CustomFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment class for displaying detail of Estate or Project.
 * <p/>
 */
public class DetailFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /* Pager in Layout */
    private ViewPager mPager;
    /* Fragment Layout Inflater */
    private LayoutInflater mInflater;
    /* Adapter Data */
    private ArrayList<String> mUrls;
    /* Detail type */
    private DT_TYPE mType;
    /**
     * Passed unchanged to the adapter and kept across recreation under "count".
     */
    private int mCount;
    /* Start position */
    private int mStartPosition;
    /* Image view loader */
    private ImageViewLoader mImageViewLoader;
    /* Page adapter */
    private CustomPagerAdapter mPagerAdapter;
    /* Current page at the moment */
    private CustomFragment mCurrentPage;
    /* Menu used for action menu */
    private Menu mMenu;
    /**
     * Kept so inflateOptionsMenu can rebuild the menu on a page switch, outside
     * onCreateOptionsMenu.
     */
    private MenuInflater mMenuInflater;
    /* Toolbar */
    private Toolbar mToolbar;
    /* Selected filter */
    private String mSelectedFilterItem;

    /**
     * Layers of the toolbar transition: index 0 is the progress background, index 1 solid red.
     */
    private Drawable[] mBackGroud = new Drawable[2];
    /**
     * Last color resource requested; transparent means the transition is at, or reversing to,
     * layer 0.
     */
    private int mToolbarBackgroud = R.color.seznam_transparent;
    /**
     * Built by setToolbarBackGround(0); until then any non-zero action is ignored.
     */
    private TransitionDrawable tr;

    /**
     * Enum type declare type of content in detail screen.
     */
    public enum DT_TYPE {
        /**
         * Ordinals are saved under "type", so reordering constants changes which type a saved
         * state restores to.
         */
        DT_ESTATES, DT_PROJECT, DT_FAVOURITE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mUrls = savedInstanceState.getStringArrayList("list");
            // A missing key gives ordinal 0, which is DT_ESTATES.
            mType = DT_TYPE.values()[savedInstanceState.getInt("type",0)];
            mCount = savedInstanceState.getInt("count");
            mStartPosition = savedInstanceState.getInt("startPos",0);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mInflater = inflater;

        View layout = inflater.inflate(R.layout.fragment_detail_layout, null);

        // Reset with each new view so the first non-transparent action starts the new transition.
        mToolbarBackgroud = R.color.seznam_transparent;

        mToolbar = (Toolbar) layout.findViewById(R.id.toolbar);

        mToolbar.setOnMenuItemClickListener(null);

        mToolbar.setNavigationOnClickListener(null);

        //Change navigation drawable look.
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        // Must run after mToolbar is assigned; action 0 puts a fresh transition drawable on it.
        setToolbarBackGround(0);

        mToolbar.setTitle("");

        mPager = (ViewPager) layout.findViewById(R.id.viewpager);

        if (savedInstanceState != null) {
            mUrls = savedInstanceState.getStringArrayList("list");
            mType = DT_TYPE.values()[savedInstanceState.getInt("type",0)];
            mCount = savedInstanceState.getInt("count");
            mStartPosition = savedInstanceState.getInt("startPos",0);
        }

        // Data from setData wins; otherwise the loader comes from the host, which must be a
        // RealtyListActivity.
        if (mImageViewLoader == null)
            /* Get image view loader from parent */
            if (getActivity() != null)
                mImageViewLoader = ((RealtyListActivity) getActivity()).getImageViewLoader();

        /* Request notification when page was changed */
        mPager.addOnPageChangeListener(this);

        if (mImageViewLoader != null && mUrls != null) {
            // onDestroyView only detaches the adapter, so the same instance is reattached when the
            // view is recreated.
            if (mPagerAdapter == null)
                /* Create page adapter */
                mPagerAdapter = createAdapter(mStartPosition);

            mPager.setAdapter(mPagerAdapter);
            /* Set current item */
            mPager.setCurrentItem(mStartPosition);
        }
        if (savedInstanceState != null) {
            mPagerAdapter.onLoadInstanceState(savedInstanceState);
        }

        /* Cache 1 page backward and 1 page forward */
        mPager.setOffscreenPageLimit(1);

        /* Get height of notification bar */
        int id = (int) getResources().getDimension(R.dimen.StatusBarHeigh);

        /*This toolbar draw under the StatusBar. Because of StatusBar is transparent.*/
        mToolbar.setPadding(0, id, 0, 0);

        layout.setVisibility(View.VISIBLE);

        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mPagerAdapter != null) {
            /* send onResume to pager adapter */
            mPagerAdapter.onResume();
        }

        if (mPager != null) {
            // Posted so it runs after the pager has laid out its pages. It replays mStartPosition,
            // the page last selected.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    /* Emulate page switch */
                    onPageSelected(mStartPosition);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mPagerAdapter != null) {
            mPagerAdapter.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPagerAdapter != null) {
            mPagerAdapter.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPagerAdapter != null) {
            mPagerAdapter.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detached before the adapter gets onDestroyView; the adapter itself is kept for reuse.
        mPager.setAdapter(null);

        if (mPagerAdapter != null) {
            mPagerAdapter.onDestroyView();
        }
        // The next onPageSelected looks the current page up again.
        if (mCurrentPage != null)
        {
            mCurrentPage.onDestroyView();
            mCurrentPage = null;
        }
        // These belong to the destroyed view; getToolBar returns null from here on.
        mMenu = null;
        mInflater = null;
        mToolbar = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mPagerAdapter != null) {
            /* send onPause to pager adapter */
            mPagerAdapter.onPause();
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        /* Nothing */
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        /* Nothing */
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mCurrentPage != null) {
            mCurrentPage.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        /* Set Menu and inflater */
        mMenu = menu;
        mMenuInflater = inflater;

        // super runs only when a page exists to fill the menu.
        if (mCurrentPage != null) {
            mCurrentPage.onCreateOptionsMenu(menu, inflater);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isValid = false;
        if (mCurrentPage != null) {
            /* Pass item to detail views */
            isValid = mCurrentPage.onOptionsItemSelected(item);
        }
        // Falls back to default handling when no page consumes the item.
        if (!isValid) {
            return super.onOptionsItemSelected(item);
        }
        return isValid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        /* save URLs to persist activity restart */
        outState.putStringArrayList("list", mUrls);
        /* save Detail type */
        outState.putInt("type", mType.ordinal());
        /* save count of Detail type */
        outState.putInt("count", mCount);
        /* Save current start position */
        mStartPosition = (mPager == null) ? 0
                : (mPager.getAdapter() != null) ? mPager.getCurrentItem() : mStartPosition;
        // Read from the pager while its adapter is attached so a restore returns to the page on
        // screen; 0 when there is no pager.
        outState.putInt("startPos", mStartPosition);
        /* Save adapter state */
        if (mPagerAdapter != null)
            mPagerAdapter.onSaveInstanceState(outState);
    }

    /**
     * Set data for current Detail Fragment.
     */
    public void setData(ImageViewLoader imageViewLoader, List<String> list, int startPosition, DT_TYPE type, int count, String selectedFilter) {
        mImageViewLoader = imageViewLoader;
        // The cast needs an ArrayList; any other List type throws ClassCastException.
        mUrls = (ArrayList<String>) list;
        mStartPosition = startPosition;
        mType = type;
        mCount = count;
        // Takes effect when the view is created; an adapter that already exists is not rebuilt.
        mSelectedFilterItem = selectedFilter;
    }


    /**
     * Create adapter for current view pager.
     *
     * @param startPosition start position
     * @return adapter
     */
    private CustomPagerAdapter createAdapter(int startPosition) {
        // Favourites share the realty adapter; any other type, including null, gets the project
        // adapter.
        if ((mType == DT_TYPE.DT_ESTATES) || (mType == DT_TYPE.DT_FAVOURITE)) {
            return new RealtyFragmentAdapter(mInflater, this,
                    mImageViewLoader, mUrls, mCount, startPosition, mType, mSelectedFilterItem);
        } else {
            return new ProjectFragmentAdapter(mInflater, this, mImageViewLoader, mUrls, mCount, startPosition, mSelectedFilterItem);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Guards the posted call in onResume, which can run with no pager or no adapter.
        if ((mPager == null) || (mPager.getAdapter() == null)) {
            return;
        }
        if (mCurrentPage != null) {
            /* Notify current page deselection */
            mCurrentPage.onPageDeselected();
        }
        // Kept so a return to the detail selects the page the user swiped to.
        mStartPosition = position;
        // These casts must match the adapter type chosen in createAdapter.
        if ((mType == DT_TYPE.DT_ESTATES) || (mType == DT_TYPE.DT_FAVOURITE)) {
            /* Get pointer to page embedded into tab */
            mCurrentPage = ((RealtyFragmentAdapter) mPager.getAdapter()).getItemOnPosition(position);
        } else {
            /* Is projects */
            /* Get pointer to page currently positioned on */
            mCurrentPage = ((ProjectFragmentAdapter) mPager.getAdapter()).getItemOnPosition(position);
        }

        // The item may not be instantiated yet, in which case the menu is left as it is.
        if (mCurrentPage != null) {
            /* Notify current page selection */
            mCurrentPage.onPageSelected();
            /* inflate options menu */
            inflateOptionsMenu();
        }
    }

    private void inflateOptionsMenu() {
        if (mCurrentPage != null) {
            // mMenu and mMenuInflater stay null until onCreateOptionsMenu has run.
            mCurrentPage.onPrepareOptionsMenu(mMenu);
            mCurrentPage.onCreateOptionsMenu(mMenu, mMenuInflater);
        }
    }

    @Override
    public Toolbar getToolBar() {
        return mToolbar;
    }

    /**
     * Change Backgroud Color and Alpha for toolbar.
     *
     * @param action 0 to reset the transition, otherwise the target background color resource
     */
    public void setToolbarBackGround(int action) {
        // setup a transition.

        if (tr == null) {
            Log.d("RealtyDetail", "transaction null");
        }

        //Transparent background
        if (action == 0) {

            // Rewinds the old drawable to layer 0 before it is replaced.
            Drawable d = mToolbar.getBackground();

            if (d != null && d instanceof TransitionDrawable) {
                TransitionDrawable td = (TransitionDrawable) d;
                td.resetTransition();
            }

            getResources().getColor(R.color.seznam_red);

            Integer color = getResources().getColor(R.color.seznam_red);

            // Order matters: startTransition fades from layer 0 to layer 1, reverseTransition
            // fades back.
            mBackGroud[0] = getResources().getDrawable(R.drawable.progress_backgroud);
            mBackGroud[1] = new ColorDrawable(color.intValue());

            tr = new TransitionDrawable(mBackGroud);

            mToolbar.setBackgroundDrawable(tr);

        } else if (action != 0 && tr != null) {

            // Repeating the current action does nothing, so the 250 ms fade is not restarted.
            if (mToolbarBackgroud != action) {

                mToolbarBackgroud = action;

                // Only the transparent resource reverses; any other resource fades to red, and its
                // own color is never applied.
                if (R.color.seznam_transparent == mToolbarBackgroud) {
                    tr.reverseTransition(250);
                } else {
                    tr.startTransition(250);
                }
            }
        }

    }

    @Override
    public boolean onBackPressed() {
        // Back is never consumed here.
        return false;
    }
}
