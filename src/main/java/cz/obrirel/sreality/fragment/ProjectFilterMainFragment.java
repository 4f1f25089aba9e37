/*
 * Hosts a pager of three filter pages for choosing a project: ProjectFilterFragment,
 * ProjectFilterLocalityFragment and ProjectFilterRegionFragment. When no filter is held yet, it
 * fetches the project filter definition over HTTP and builds the pager only after that succeeds.
 * Until then the pager stays hidden behind a progress view, and a failure shows an error layout
 * with a retry button. All pages share mFilter, whose last-search map the locality and region
 * pages edit through mListener. Menu callbacks go to the current page, lifecycle callbacks go to
 * the adapter, and the back key steps the pager one page left.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.FilterFragmentPageAdapter;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.widget.CustomFragment;
import cz.obrirel.sreality.widget.NonSwipeViewPager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Listens to its own pager's page changes so it can track the current page and move menus and
 * reset calls to it.
 */
public class ProjectFilterMainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private View mMainlayout;
    private Toolbar mToolBar;
    private NonSwipeViewPager mPager;
    private Menu mMenu;
    private MenuInflater mMenuInflater;
    private LayoutInflater mInflater;
    private FilterFragmentPageAdapter mPagerAdapter;
    /**
     * The page index that createLayout reopens; onPause captures it from the adapter.
     */
    private int mCurrentPosition = 0;
    /**
     * The page that receives menu callbacks; createLayout and onPageSelected replace it.
     */
    private CustomFragment mCurrentPage;
    private OnFilterItemClickListener mListener;
    /**
     * Stays null until the fetch succeeds; the same instance is passed to every page.
     */
    private ProjectFilter mFilter;
    /**
     * onDestroy disposes of the pending request so its callbacks no longer run against released
     * views.
     */
    private Disposable mFilterDisposable;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mInflater = inflater;

        mMainlayout = inflater.inflate(R.layout.project_filter_main_layout, null);
        mPager = (NonSwipeViewPager) mMainlayout.findViewById(R.id.viewpager);
        // A limit of 2 keeps all three pages (indices 0 to 2) alive from any position.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(this);
        // Stays invisible until createLayout has attached an adapter.
        mPager.setVisibility(View.INVISIBLE);

        mToolBar = (Toolbar) mMainlayout.findViewById(R.id.toolbar);
        mToolBar.setOnMenuItemClickListener(null);
        mToolBar.setNavigationOnClickListener(null);
        mToolBar.setTitle(R.string.txt_screen_title_choose_project);
        mToolBar.setNavigationIcon(R.drawable.ic_arrow_back);

        // Pads the toolbar by the status bar height dimension so its content sits below the status
        // bar.
        int paddingTop = (int) getResources().getDimension(R.dimen.StatusBarHeigh);
        mToolBar.setPadding(0, paddingTop, 0, 0);
        //common listener
        mListener = new OnFilterItemClickListener() {
            @Override
            public void onFilterItemClick(FilterItem fi, FilterValue fv, String key, String thisLocalityId, int defaultValue, boolean isChecked) {
                // The map is edited in place and then written back to the filter at the end of the
                // method.
                Map<String, String[]> filter = mFilter.getLastSearchMap();
                String[] selected;
                List<String> array;
                // A key maps to an array of selected ids; a missing key means nothing is selected,
                // so the list starts empty.
                String[] ids = filter.get(key);
                if (ids == null) {
                    array = new ArrayList<>();
                } else {
                    array = new ArrayList<>(Arrays.asList(ids));
                }
                // A locality search choice replaces the selection instead of adding to it. It
                // clears the gps, district, country and region keys and the list, then keeps only
                // thisLocalityId if checked. For example, ["5","7"] becomes ["9"] when "9" is
                // checked, or becomes empty when it is unchecked. For other item types, the
                // existing selection is written back unchanged.
                if (FilterItem.FilterItemId.FII_LOCALITYSEARCH.key.equals(fi.getType())) {
                    filter.remove("gps");
                    filter.remove("locality_district_id");
                    filter.remove("locality_country_id");
                    filter.remove("locality_region_id");
                    array.clear();
                    if (isChecked) {
                        array.add(thisLocalityId);
                    }
                }

                // An empty selection removes the key instead of storing an empty array.
                if (array.size() == 0) {
                    filter.remove(key);
                } else {
                    selected = new String[array.size()];
                    selected = array.toArray(selected);
                    filter.put(key, selected);
                }
                mFilter.setLastSearchMap(filter);
            }

            @Override
            public void onLocalityItemmClick() {

            }

            @Override
            public void setLocalityRegion(FilterItem fi, FilterValue fv) {

                // Index 2 is the region page, because createAdapter adds it third.
                CustomFragment localityRegionFragment = mPagerAdapter.getFragment(2);

                if (localityRegionFragment instanceof ProjectFilterRegionFragment) {
                    FilterItem filterLocalityItem = mFilter.getFilterItem("locality_district_id");
                    // Passes the existing district selection so the region page can show it; this
                    // may be null when none is selected.
                    String[] selectedItems = mFilter.getLastSearchMap().get("locality_district_id");
                    ((ProjectFilterRegionFragment) localityRegionFragment).setLocalityStruct(fi, filterLocalityItem, selectedItems, fv);

                    // The animated move to the region page ends in onPageSelected, which makes it
                    // the current page.
                    mPager.setCurrentItem(2, true);
                }
            }

            @Override
            public void selectRegion(FilterItem fi, FilterValue fv) {

            }

            @Override
            public void onGetCout() {

            }
        };
        // If this instance already holds a filter, for example when only the view is recreated,
        // the pager is built at once. Otherwise loading starts 150 ms after the view is created.
        if (mFilter != null) {
            //create layout with adaptor od the pager
            createLayout(savedInstanceState);
        } else {
            //get filter data
            mMainlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //load only while still attached to an activity
                    if (getActivity() != null) {
                        getProjectFilter();
                    }
                }
            }, 150);
        }

        return mMainlayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the filter has loaded, so early lifecycle calls are skipped.
        if (mPagerAdapter != null) {
            mPagerAdapter.onResume();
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
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFilterDisposable != null) {
            mFilterDisposable.dispose();
            mFilterDisposable = null;
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.onDestroy();
        }
        mPager = null;
        mPagerAdapter = null;
        mCurrentPage = null;
        mToolBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPagerAdapter != null) {
            // Remembers the visible page so createLayout reopens it later.
            mCurrentPosition = mPagerAdapter.getItemPosition(mCurrentPage);
            mPagerAdapter.onPause();
        }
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
        mMenu = menu;
        mMenuInflater = inflater;
        // Nothing is added before a page exists. The captured menu and inflater let
        // inflateOptionsMenu fill the menu once the pager is built.
        if(mCurrentPage != null && menu != null && mInflater != null) {
            mCurrentPage.onCreateOptionsMenu(menu, inflater);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if(mCurrentPage != null){
            ret = mCurrentPage.onOptionsItemSelected(item);
        }
        if(ret){
            return ret;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the menu captured in onCreateOptionsMenu for the current page, preparing it before
     * creating it.
     */
    private void inflateOptionsMenu(){
        if(mCurrentPage != null) {
            //prepare menu
            mCurrentPage.onPrepareOptionsMenu(mMenu);
            //create menu
            mCurrentPage.onCreateOptionsMenu(mMenu, mMenuInflater);
        }
    }

    private void createLayout(Bundle savedInstanceState) {

        // mPager is null after onDestroy, so a result that arrives late builds nothing.
        if (mPager == null) {
            return;
        }
        mPagerAdapter = createAdapter(savedInstanceState);

        mPager.setAdapter(mPagerAdapter);
        // The current page is set before moving the pager so that menus and later selection
        // changes target the restored page.
        mCurrentPage = mPagerAdapter.getFragment(mCurrentPosition);
        mPager.setCurrentItem(mCurrentPosition, false);

        mPager.setVisibility(View.VISIBLE);
        inflateOptionsMenu();
        hideProgress();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraws the pager on each scroll step while pages move.
        mPager.invalidate();
    }

    @Override
    public void onPageSelected(int position) {

        if (mCurrentPage != null) {
            mCurrentPage.onPageDeselected();
        }

        // Finds the outgoing page's index before mCurrentPage is replaced.
        int currentIndex = mPager.getAdapter().getItemPosition(mCurrentPage);
        mCurrentPage = mPagerAdapter.getItemOnPosition(position);
        //if new page has larger index, reset its settings
        if (currentIndex < position) {
            // For example, going 1→2 resets page 2, while going back 2→1 keeps page 1's state.
            mCurrentPage.onPageResetSetting();
        }

        mCurrentPage.onPageSelected();

        // Rebuilds the menu for the newly selected page.
        inflateOptionsMenu();

    }

    private FilterFragmentPageAdapter createAdapter(Bundle savedInstanceState) {
        //prepare pager adapter
        FilterFragmentPageAdapter adapter = new FilterFragmentPageAdapter(mInflater);
        //add fragment
        CustomFragment fragment = new ProjectFilterFragment(mFilter, mPager);
        fragment.setFragment(this);
        adapter.addFragment(fragment);
        ProjectFilterLocalityFragment localityFragment = new ProjectFilterLocalityFragment(mFilter, mPager);
        localityFragment.setOnFilterItemClickListener(mListener);
        localityFragment.setFragment(this);
        adapter.addFragment(localityFragment);

        ProjectFilterRegionFragment localityRegionFragment = new ProjectFilterRegionFragment(mFilter, mPager);
        localityRegionFragment.setOnFilterItemClickListener(mListener);
        localityRegionFragment.setFragment(this);
        adapter.addFragment(localityRegionFragment);

        //load instance state
        if (savedInstanceState != null) {
            // Restores page state from the bundle written by onSaveInstanceState.
            adapter.onLoadInstanceState(savedInstanceState);
        }

        return adapter;
    }


    private void getProjectFilter() {
        // Needs an attached activity, because the client comes from its application.
        OkHttpClient client = ((SrealityApplication) getActivity().getApplication()).getAuthorizedHttpClient();
        String url = AnucDefine.URL + "/cs/v2/project-filters";
        // Runs the GET, applies the status check, parses the body into a JSON object, wraps it in
        // JsonAnucStruct and builds a ProjectFilter. The work runs on the io scheduler and the
        // result is delivered on the main thread. doFinally hides the progress view after both
        // success and error.
        mFilterDisposable = OkHttpRx.get(client, url)
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .map(ProjectFilter::createFromAnucStruct)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideProgress)
                .subscribe(pf -> {
                    // Stores the filter before building, because createAdapter hands mFilter to
                    // each page; no saved state is used here.
                    mFilter = pf;
                    createLayout(null);
                }, throwable -> {
                    // Any error from the chain shows the error layout with its retry button.
                    showErrorLayout();
                });

    }

    private void showProgress() {
        mPager.setVisibility(View.GONE);
        mMainlayout.findViewById(R.id.project_filter_loading_progress).setVisibility(View.VISIBLE);
        // When no view with the project_filter_error id is found, the view with the stub id is
        // hidden instead.
        if (mMainlayout.findViewById(R.id.project_filter_error) == null) {
            mMainlayout.findViewById(R.id.project_filter_error_stub).setVisibility(View.GONE);
        } else {
            mMainlayout.findViewById(R.id.project_filter_error).setVisibility(View.GONE);
        }
    }

    private void hideProgress() {
        mMainlayout.findViewById(R.id.project_filter_loading_progress).setVisibility(View.GONE);
        // The pager is shown only once an adapter exists, so it stays hidden after an error.
        if (mPager != null && mPagerAdapter != null) {
            mPager.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorLayout() {
        if (mMainlayout == null) {
            return;
        }
        mMainlayout.findViewById(R.id.project_filter_loading_progress).setVisibility(View.GONE);
        if (mMainlayout.findViewById(R.id.project_filter_error) == null) {
            mMainlayout.findViewById(R.id.project_filter_error_stub).setVisibility(View.VISIBLE);
        } else {
            mMainlayout.findViewById(R.id.project_filter_error).setVisibility(View.VISIBLE);
        }

        // Retry shows progress again and repeats the fetch, which replaces mFilterDisposable.
        mMainlayout.findViewById(R.id.btn_error).setOnClickListener(view -> {
            showProgress();
            getProjectFilter();
        });

        // The message depends on connectivity; the cast requires a RealtyListActivity host.
        if (getActivity() != null && ((RealtyListActivity) getActivity()).getConnectivity() != null) {

            String msg = ((RealtyListActivity) getActivity()).getConnectivity().isConnected() ? getString(R.string.error_message)
                    : getString(R.string.error_message_no_connection);

            TextView tv = mMainlayout.findViewById(R.id.error_message_text);
            tv.setText(msg);
        }
    }


    public boolean onBackPressed() {
        // Returns true after moving one page back so the caller stops there; on page 0 it returns
        // false.
        int currentPosition = mPager.getCurrentItem();
        if (currentPosition > 0) {
            mPager.setCurrentItem(currentPosition - 1, true);
            return true;
        }
        return false;
    }

    @Override
    public Toolbar getToolBar() {
        return mToolBar;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Page state is saved only once the adapter exists, so nothing is written before the
        // filter has loaded.
        if (outState != null && mPagerAdapter != null) {
            mPagerAdapter.onSaveInstanceState(outState);
        }
    }


}
