/*
 * Pages project detail screens in a pager by creating ProjectDetailFragment objects itself and
 * driving their lifecycle by hand, without a fragment manager. instantiateItem builds or reuses
 * the page for a position, caches it in mCustomFragments and adds its view to the container.
 * destroyItem saves the page's state, pauses, stops and tears it down, then drops it from the
 * cache. The host forwards its own lifecycle calls, which are replayed on every cached page, and
 * the mStarted and mResumed flags let pages created later catch up. Per-position state bundles
 * move between destroyItem, instantiateItem and the save and load methods through mSavedState.
 */
package cz.obrirel.sreality.adapter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.util.Log;
import cz.obrirel.sreality.data.ProjectDetail;
import cz.obrirel.sreality.fragment.BaseFragment;
import cz.obrirel.sreality.fragment.CustomPagerAdapter;
import cz.obrirel.sreality.fragment.ProjectDetailFragment;
import cz.obrirel.sreality.widget.CustomFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectFragmentAdapter extends CustomPagerAdapter {

    private Map<Integer, ProjectDetail> mDetails = new HashMap<Integer, ProjectDetail>();

    private LayoutInflater mLayoutInflater;

    private ImageViewLoader mImageLoader;

    private String mSelectedFilterItem;

    /**
     * Indexed by page position; getFragmentBasedOnPosition and getItemPosition read it without a
     * bounds check, so it needs an entry for every position they get.
     */
    private List<String> mUrls = new ArrayList<String>();

    /**
     * Page count exactly as the caller passed it, independent of mUrls.size().
     */
    private int mCount;

    /**
     * Stash of state bundles keyed by position string. It is null until onLoadInstanceState runs,
     * and while it is null destroyItem saves nothing and instantiateItem restores nothing.
     */
    private Bundle mSavedState;

    /**
     * Live pages by position: filled only by instantiateItem and emptied only by destroyItem.
     */
    private Map<Integer, CustomFragment> mCustomFragments = new HashMap<Integer, CustomFragment>();

    /**
     * Weak, so the adapter does not keep the host fragment alive; each page receives whatever
     * get() returns, which may be null.
     */
    private WeakReference<BaseFragment> mFragment;

    private boolean mResumed;

    private boolean mStarted;

    /**
     * Only the page at this position receives its URL when first instantiated; the others receive
     * null.
     */
    private int mStartPosition;

    public ProjectFragmentAdapter(LayoutInflater layoutInflater, BaseFragment parent,
            ImageViewLoader imageLoader, List<String> urls, int count, int startPosition, String selectedFilterItem) {
        mLayoutInflater = layoutInflater;
        mImageLoader = imageLoader;
        mUrls = urls;
        mFragment = new WeakReference<BaseFragment>(parent);
        mCount = count;
        mStartPosition = startPosition;
        mSelectedFilterItem = selectedFilterItem;
    }

    public CustomFragment getItem(int position) {

        return getFragmentBasedOnPosition(position);
    }

    /**
     * Gets the cached fragment for the position or creates a new one.
     */
    private CustomFragment getFragmentBasedOnPosition(int position) {
        CustomFragment fragment = mCustomFragments.get(position);

        // A fragment created here is not added to mCustomFragments, so it is neither shown by this
        // adapter nor reached by the lifecycle calls forwarded below.
        if (fragment == null) {
            fragment = new ProjectDetailFragment();
        } else {
            Log.d("RealtyAdapter", "reuse fragment %s", fragment.toString());
        }
        fragment.setFragment(mFragment.get());

        ProjectDetailFragment detailFragment = (ProjectDetailFragment) fragment;

        detailFragment.setImageLoader(mImageLoader);

        detailFragment.setDetail(mUrls.get(position), mDetails.get(position), position, mSelectedFilterItem);
        return fragment;
    }

    public ProjectDetail getDetail(int position) {
        return mDetails.get(position);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem tags each page view with its fragment and destroyItem clears the tag, so
        // only a shown page's view matches its object.
        return view.getTag() == object;
    }

    @Override
    public int getItemPosition(Object object) {
        ProjectDetailFragment fragment = (ProjectDetailFragment) object;

        Log.d("RealtyDetail", "getItemDetail %s", fragment.toString());

        // The fragment's own stored position selects its URL and detail, refreshing the page with
        // current data before the base class decides.
        int position = fragment.getPosition();

        fragment.setDetail(mUrls.get(position), mDetails.get(position), position, mSelectedFilterItem);

        return super.getItemPosition(object);
    }

    public CustomFragment getItemOnPosition(int position) {
        CustomFragment customFragment = mCustomFragments .get(position);
        return (ProjectDetailFragment) customFragment;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ProjectDetailFragment fragment;

        if (mCustomFragments == null || mCustomFragments.get(position) == null) {

            fragment = new ProjectDetailFragment();
            fragment.setImageLoader(mImageLoader);

            // With mStartPosition 2, page 2 gets mUrls.get(2) while pages 1 and 3 get a null URL.
            fragment.setDetail(mStartPosition == position ? mUrls.get(position) : null,
                    mDetails.get(position), position, mSelectedFilterItem);

            Bundle savedState = null;

            // The stashed bundle is removed once taken, so it restores one page only once;
            // onCreateView receives null when nothing was stashed for the position.
            if (mSavedState != null) {
                savedState = mSavedState.getBundle(String.valueOf(position));
                mSavedState.remove(String.valueOf(position));
            }
            fragment.setFragment(mFragment.get());

            View view = fragment.onCreateView(mLayoutInflater, null, savedState);

            mCustomFragments.put(position, fragment);

            view.setTag(fragment);

            container.addView(view);

        } else {
            fragment = (ProjectDetailFragment) mCustomFragments.get(position);

            View view = fragment.getView();

            view.setTag(fragment);

            container.addView(view);
        }

        // Pages created after the host has started or resumed are brought to the same lifecycle
        // state at once.
        if (mStarted) {
            fragment.onStart();
        }
        if (mResumed) {
            fragment.onResume();
        }
        Log.d("RealtyDetail", " xxx init Detail %d %s", position, fragment.toString());

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        CustomFragment fragment = (CustomFragment) object;

        // State is captured before onPause, onStop and onDestroyView run, while the page's view
        // still exists; it is stored under the position string that instantiateItem reads back.
        if (mSavedState != null) {
            Bundle state = new Bundle();
            fragment.onSaveInstanceState(state);
            mSavedState.putBundle(String.valueOf(position), state);
        }
        fragment.onPause();
        fragment.onStop();

        fragment.onDestroyView();

        // Dropped from the cache before the view is removed, so later forwarded lifecycle calls
        // skip this page.
        mCustomFragments.remove(position);

        View view = ((ProjectDetailFragment) fragment).getView();

        // getView() is read after onDestroyView; when it returns null, nothing is removed from the
        // container.
        if (view != null) {
            view.setTag(null);

            container.removeView(view);
        }

    }

    @Override
    public void onResume() {
        mResumed = true;
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onResume();
        }
    }

    @Override
    public void onPause() {
        mResumed = false;
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onPause();
        }
    }

    @Override
    public void onStart() {
        mStarted = true;
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onStart();
        }
    }

    @Override
    public void onStop() {
        mStarted = false;
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Bundles are keyed by position as a string, the key instantiateItem reads back. Stashed
        // pages go first and live pages overwrite them; the fragment's own keys are left alone.
        if (mSavedState != null) {
            for (String key : mSavedState.keySet()) {
                if (TextUtils.isDigitsOnly(key)) {
                    outState.putBundle(key, mSavedState.getBundle(key));
                }
            }
        }
        for (Map.Entry<Integer, CustomFragment> entry: mCustomFragments.entrySet()) {
            Bundle state = new Bundle();
            entry.getValue().onSaveInstanceState(state);
            outState.putBundle(String.valueOf(entry.getKey()), state);
        }
    }

    @Override
    public void onLoadInstanceState(Bundle savedInstanceState) {
        // A null argument still installs an empty stash, which turns on state saving in
        // destroyItem.
        mSavedState = savedInstanceState == null ? new Bundle() : savedInstanceState;
    }

    @Override
    public void onDestroyView() {
        // Pages stay in mCustomFragments; only their views are torn down here.
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onConfigurationChanged(newConfig);
        }
    }

    public CustomFragment getFragment(int position) {
        return mCustomFragments.get(position);
    }

    /**
     * The back press is never consumed here.
     */
    public boolean onBackPressed() {
        return false;
    }
}
