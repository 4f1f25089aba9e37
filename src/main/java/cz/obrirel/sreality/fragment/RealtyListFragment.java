/*
 * Shows a paged list of listings loaded from a relative URL under AnucDefine.URL, with a tab that
 * swaps the list for a map owned by the hosting RealtyListActivity. setUrl sets the URL, type,
 * account and stack before the view exists. onCreateView then either binds retained or restored
 * items or calls loadAuthorizedEstates, whose result fills the shared fields that setData binds to
 * a RealtyAdapter under a header view. Reaching the last row requests the next page of 20 and
 * appends it. The add menu item and the header checkbox pin or unpin the search and switch its
 * push notifications through authorized HTTP calls, and an info panel shows one estate picked on
 * the map.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.widget.TabBarWidget;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.auth.SznUser;
import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.util.MapSpaceUtils;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.RealtyAdapter;
import cz.obrirel.sreality.data.BannerSeller;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.ClusterMapInfo;
import cz.obrirel.sreality.data.Company;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.Realty;
import cz.obrirel.sreality.data.Stack;
import cz.obrirel.sreality.net.CustomUrlImageFetcher;
import cz.obrirel.sreality.net.GCMUtils;
import cz.obrirel.sreality.net.provider.RealtyListProvider;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.stats.StatEvents;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class RealtyListFragment extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener{

    /**
     * Called after each successful load with the whole list held so far (appended pages included),
     * the saved flag, whether saving is offered, the filter URL and the filter struct.
     */
    public interface OnRealtyListLoadListener {
        void onLoadSuccess(List<BaseObject> realties, boolean isSaved, boolean showSaveOption, String filterUrl, AnucStruct filter);
    }

    /**
     * Relative listing path without paging; loadAuthorizedEstates appends page and per_page and
     * prefixes AnucDefine.URL. The state bundle fills it only while it is still null, because a
     * retained instance keeps its own value.
     */
    protected String mUrl;
    /**
     * Detail URLs of the loaded items, passed to the activity on item click together with the
     * clicked item's index in this list. A first-page load replaces it and each later page extends
     * it.
     */
    private List<String> mUrls = new ArrayList<>();
    private View mMainLayout;
    private ListView mListView;
    private View mHeader;
    /**
     * mIndex and mTop hold the first visible position and its pixel offset from
     * onSaveInstanceState; the next full bind in setData applies them once and then zeroes both.
     */
    private int mIndex;
    private int mTop;

    private SznUser mAccount;

    private ImageViewLoader mImageLoader;

    private MenuItem mAddMenuItem;

    /**
     * lastItem at the moment the last page was requested, so the scroll listener, which fires
     * repeatedly while the end is on screen, asks only once per end reached. reload and setUrl
     * zero it.
     */
    private int mPreLast;

    private Activity mActivity;

    private Toolbar mToolBar;
    private List<BaseObject> mRealties;
    /**
     * Server id of the saved search, from the load result or from the POST that creates it. While
     * it is 0 and mFilterUrl is null, the header checkbox changes nothing on the server.
     */
    private long mStackId;

    private OnRealtyListLoadListener mListener;

    private Company mCompany;
    private String mType;
    private Stack mStack;
    /**
     * Comes from each load result and is passed on to the listener.
     */
    private boolean mShowSaveOption = true;
    /**
     * Drives the add item's icon and whether the header checkbox is shown. The save dialog and the
     * delete path change it at once; the request callbacks set it again or revert it.
     */
    private boolean mIsSaved = false;
    /**
     * Relative path of the saved search, used as the DELETE target when unpinning.
     */
    private String mFilterUrl;
    /**
     * One-based page number used in the query; the scroll listener raises it before each appended
     * load, and reload and setUrl set it back to 1.
     */
    private int mCurrentPage = 1;
    /**
     * Total number of results reported by the server; 0 means not yet known, in which case the
     * scroll listener keeps requesting pages.
     */
    private int mResultSize = 0;
    private AnucStruct mFilter;
    /**
     * Map area of the last result; refreshMap fits the map to it when the map tab is shown.
     */
    private RectD mMapSpaceRectMercator;
    private boolean mMapVisible = false;
    /**
     * Content of the map info panel, kept so that onCreateView can redraw the panel without a new
     * request.
     */
    private ClusterMapInfo mClusterMapInfo;
    /**
     * Text form of the selected filter values, passed along when a detail is opened from the list
     * or the map.
     */
    private String mSelectedFilterItem = "";
    private boolean mIsFavourite;
    private boolean mHasNotification = false;
    /**
     * True only while setNotification puts the checkbox back after a failed request, so the
     * checkbox listener does not send a second request.
     */
    private boolean mRevertingNotification = false;
    /**
     * Number of seller banners among the loaded items, passed along when a detail is opened.
     */
    private int mBannerSellerCount = 0;
    /**
     * Filter values of the last result; pushed back into the application's filter when retained
     * items are bound again.
     */
    private HashMap<String, String[]> mFilterItems;

    /**
     * The instance is retained, so fields can outlive the view. The bundle fills url, count and
     * type only when they are unset and overwrites the other fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            if(mUrl == null)
                mUrl = savedInstanceState.getString("url");
            if(mResultSize == 0)
                mResultSize = savedInstanceState.getInt("count", 0);
            if(mType == null)
                mType = savedInstanceState.getString("type");
            mBannerSellerCount = savedInstanceState.getInt("bannerSellerCount", 0);
            mMapVisible = savedInstanceState.getBoolean("mapVisible");
            mMapSpaceRectMercator = savedInstanceState.getParcelable("mapSpace");
            mIndex = savedInstanceState.getInt("index", 0);
            mTop = savedInstanceState.getInt("top", 0);
            mUrls = savedInstanceState.getStringArrayList("urls");
            mRealties = savedInstanceState.getParcelableArrayList("realties");
            mStack = savedInstanceState.getParcelable("stack");
            mClusterMapInfo = savedInstanceState.getParcelable("clusterMapInfo");
            mCurrentPage = savedInstanceState.getInt("currentPage", 1);
            mIsFavourite = savedInstanceState.getBoolean("isFavourite", false);
            mHasNotification = savedInstanceState.getBoolean("hasNotification", false);
            mIsSaved = savedInstanceState.getBoolean("isSaved", false);
            mFilterUrl = savedInstanceState.getString("filterUrl");
            mFilterItems = (HashMap<String, String[]>) savedInstanceState.getSerializable("filterItems");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }

    /**
     * Drops every view reference and detaches the adapter so the retained instance does not keep
     * the old hierarchy; the data fields stay for the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMainLayout = null;
        if(mListView != null) {
            mListView.setAdapter(null);
            mListView = null;
        }

        mAddMenuItem = null;
        mHeader = null;
        mActivity = null;
        mToolBar = null;
        mImageLoader = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * When the map tab was active, the map is framed at once if it is ready, otherwise through the
     * map fragment's listener once it becomes ready.
     */
    @Override
    public void onResume() {
        super.onResume();
        final RealtyListActivity activity = (RealtyListActivity) getActivity();
        if(activity != null) {
            final RealityMapFragmet mapFragment = activity.getMapFragment();

            if(mMapVisible && mapFragment!= null) {
                if(mapFragment.mapReady()) {
                    refreshMap(activity, mapFragment);
                } else {
                    mapFragment.setOnMapControllerListener(() -> refreshMap(activity, mapFragment));
                }
            }
        }
    }

    /**
     * Fits the map to the last result's area with a bottom padding taken from a dimension, then
     * shows the map in cluster mode, passing whether mType is projects. Without a saved area, only
     * showMap runs.
     */
    private void refreshMap(RealtyListActivity activity, RealityMapFragmet mapFragment) {
        if(mMapSpaceRectMercator != null) {
            float paddingBottom = activity.getResources().getDimension(R.dimen.PaddingWithStatusBaraTab);
            MapSpaceController mapSpaceController = mapFragment.getMapContext().getMapSpaceController();
            if(mapSpaceController != null) {
                mapSpaceController.showViewportSpace(MapSpaceUtils.computeViewportSpace(mapSpaceController, mMapSpaceRectMercator), 0, paddingBottom, 0, 0);
            }
        }
        activity.showMap(RealityMapFragmet.MapMode.MAPMODE_CLUSTER, "projects".equals(mType));
    }

    /**
     * Hides the activity's map while paused; onResume shows it again when the map tab was active.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null && mMapVisible) {
            ((RealtyListActivity) getActivity()).hideMap();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds the list screen: toolbar by type, menu, header, data or first load, list and map
     * tabs, and the scroll listener that loads further pages. The empty favourites case returns a
     * help layout instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        mImageLoader = ((RealtyListActivity)getActivity()).getImageViewLoader();
        if(savedInstanceState != null) {
            if(mUrl == null)
                mUrl = savedInstanceState.getString("url");
            if(mType == null)
                mType = savedInstanceState.getString("type");
            mMapVisible = savedInstanceState.getBoolean("mapVisible", false);
            if(mMapVisible && mMapSpaceRectMercator == null)
                mMapSpaceRectMercator = savedInstanceState.getParcelable("mapSpace");
            mClusterMapInfo = savedInstanceState.getParcelable("clusterMapInfo");
            mHasNotification = savedInstanceState.getBoolean("hasNotification", false);
            mIsSaved = savedInstanceState.getBoolean("isSaved", false);
            mFilterUrl = savedInstanceState.getString("filterUrl");
        }
        // A loaded but empty favourites list gets the help layout, so none of the list, tabs,
        // header or scroll listener set up below exists for that view.
        if(mRealties != null && mRealties.isEmpty() && "favourite".equals(mType)){
            mMainLayout = inflater.inflate(R.layout.fragment_help_layout, null);
            mToolBar = (Toolbar) mMainLayout.findViewById(R.id.toolbar);
            mToolBar.setOnMenuItemClickListener(this);
            mToolBar.setNavigationOnClickListener(this);
            setToolBar("Oblíbené", true, true, true, R.color.seznam_red);
            TextView title = (TextView) mMainLayout.findViewById(R.id.help_title);
            TextView text = (TextView) mMainLayout.findViewById(R.id.help_text);
            ImageView image = (ImageView) mMainLayout.findViewById(R.id.help_image);
            title.setText(inflater.getContext().getResources().getString(R.string.help_favourite_title));
            text.setText(inflater.getContext().getResources().getString(R.string.help_favourite));
            image.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.oblibene));
            return mMainLayout;
        }

        mMainLayout = inflater.inflate(R.layout.fragment_realitylist_layout, null);

        mToolBar = (Toolbar) mMainLayout.findViewById(R.id.toolbar);
        // Favourites keep their title whatever mType is; otherwise projects and all other types
        // get different titles.
        if(!mIsFavourite) {
            if("projects".equals(mType)) {
                setToolBar("Projekty", true, true, true, R.color.seznam_red);
            } else {
                setToolBar("Inzeráty", true, true, true, R.color.seznam_red);
            }
        } else {
            setToolBar("Oblíbené", true, true, true, R.color.seznam_red);
        }
        mToolBar.setOnMenuItemClickListener(this);
        mToolBar.setNavigationOnClickListener(this);
        mListView = (ListView) mMainLayout.findViewById(R.id.realty_list);

        // The menu with sort, save and filter items is inflated only for plain searches, not for
        // attractive offers, projects or favourites; its filter item is shown only when a stack
        // was passed to setUrl.
        if(!"attractiveoffer".equals(mType) && !"projects".equals(mType) && !mIsFavourite){
                mToolBar.inflateMenu(R.menu.realty_list_menu);
                if(mStack == null) {
                    mToolBar.getMenu().findItem(R.id.action_show_filter).setVisible(false);
                } else {
                    mToolBar.getMenu().findItem(R.id.action_show_filter).setVisible(true);
                }
        }


        // Stays null when no inflated menu holds action_add, and setSaveIcon then does nothing.
        mAddMenuItem = mToolBar.getMenu().findItem(R.id.action_add);
        setSaveIcon();

        //Padding for Translucent status Bar
        int mActionBarHeight = (int) getResources ().getDimension(R.dimen.StatusBarHeigh);
        mToolBar.setPadding(0, mActionBarHeight, 0, 0);

        // Attractive offers use a header with the company's name, logo and title, filled now from
        // a retained company or later from the load result.
        if("attractiveoffer".equals(mType)) {
            mHeader = inflater.inflate(R.layout.list_attractiveoffer_header, null);
            setCompany(mCompany);
        }
        else {
            mHeader = inflater.inflate(R.layout.list_realty_header, null);
        }
        // The account given to setUrl wins; the activity's account is used only when none was
        // given.
        if(mAccount == null)
            mAccount = ((RealtyListActivity) getActivity()).getAccount();
        if(mImageLoader == null && getActivity() != null) {
            mImageLoader = ((RealtyListActivity) getActivity()).getImageViewLoader();
        }
        // Retained or restored items are bound without a request, and the stored filter values are
        // pushed back into the application's filter; otherwise the first page is loaded when a URL
        // is known.
        if (mRealties != null) {
            setData(true);
            if(mActivity != null) {
                Filter filter = ((SrealityApplication) mActivity.getApplication()).getFilter();
                if (filter != null && mFilterItems != null) {
                    filter.setLastSearchMap(mFilterItems);
                    mSelectedFilterItem = filter.selectedValuesToString();
                }
            }
        } else if(mUrl !=null ) {
            loadAuthorizedEstates(mAccount, true);
        }

        // Tab 0 shows the list and tab 1 the map; the initial tab follows mMapVisible so a
        // recreated view keeps the mode it had.
        TabBarWidget tabs = (TabBarWidget) mMainLayout.findViewById(R.id.sliding_tabs);
        tabs.addTab(new TabBarWidget.Tab("VÝPIS"));
        tabs.addTab(new TabBarWidget.Tab("MAPA"));
        if(mMapVisible) {
            tabs.setSelectedTab(1);
            mListView.setVisibility(View.GONE);
            ((RealtyListActivity)getActivity()).showMap(RealityMapFragmet.MapMode.MAPMODE_CLUSTER, "projects".equals(mType));
        } else {
            ((RealtyListActivity)getActivity()).hideMap();
            mListView.setVisibility(View.VISIBLE);
        }
        tabs.setOnTabSelectedListener(new TabBarWidget.OnTabSelectedListener() {
            @Override
            public void onTabSelectedListener(int position, View view) {
                if (position == 0) {
                    ((RealtyListActivity)getActivity()).hideMap();
                    mListView.setVisibility(View.VISIBLE);
                    mMapVisible = false;
                    // Leaving the map also closes the info panel and forgets its cached content.
                    removeInfoView();
                } else {
                    final RealtyListActivity activity = (RealtyListActivity) getActivity();
                    RealityMapFragmet mapFragment = activity.getMapFragment();
                    // Without a map fragment the tab switch does nothing further and mMapVisible
                    // stays false.
                    if(mapFragment == null) {
                        return;
                    }
                    refreshMap(activity, mapFragment);
                    mMapVisible = true;
                    StatEvents.logShowMap();
                    // The list is hidden 200 ms after the map is asked to show; the null check
                    // covers the view being destroyed within that delay.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mListView != null) {
                                mListView.setVisibility(View.GONE);
                            }
                        }
                    }, 200);
                }
            }
        });

        // Projects have no list/map switch.
        if("projects".equals(mType)){
            tabs.setVisibility(View.GONE);
        }
        checkSaveOption();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The listener is set only on this list, so the id check passes for every call it
                // gets here.
                if(view.getId() == R.id.realty_list) {
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    // The total includes the header. For example, with 15 + 6 = 21 and a total of 21
                    // (20 items plus the header), the last row is on screen. Page 2 is then requested
                    // if mResultSize exceeds 20 (the total minus the header), or if the total is still
                    // unknown (0).
                    if(lastItem == totalItemCount) {
                        if(mPreLast != lastItem && (mResultSize > totalItemCount - ((ListView) view).getHeaderViewsCount() || mResultSize == 0)) { //to avoid multiple calls for last item
                            mPreLast = lastItem;
                            // The counter is raised before the call because loadAuthorizedEstates
                            // reads mCurrentPage to build the page query; false makes the result
                            // append.
                            mCurrentPage++;
                            loadAuthorizedEstates(mAccount, false);
                        }
                    }
                }
            }
        });

        // Redraws the panel from the cached info without a new request.
        if(mClusterMapInfo != null) {
            showInfoView(mClusterMapInfo);
        }
        return mMainLayout;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getDetailUrls() {
        return mUrls;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    /**
     * The offset is the first visible row's top minus the list's top padding, e.g. a row whose top
     * is 30 px above an unpadded list gives -30. setData restores it only if the index or the
     * offset is positive.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(outState != null) {
            super.onSaveInstanceState(outState);
            if(mUrl != null)
                outState.putString("url", mUrl);
            outState.putInt("bannerSellerCount", mBannerSellerCount);
            outState.putInt("count", mResultSize);
            if(mUrls != null) {
                outState.putStringArrayList("urls", (ArrayList<String>) mUrls);
            }
            outState.putString("type", mType);
            if (mListView != null) {
                int index = mListView.getFirstVisiblePosition();
                View v = mListView.getChildAt(0);
                int top = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
                outState.putInt("top", top);
                outState.putInt("index", index);
            }
            outState.putBoolean("mapVisible", mMapVisible);
            outState.putParcelable("mapSpace", mMapSpaceRectMercator);
            outState.putBoolean("isFavourite", mIsFavourite);
            if(mRealties != null)
                outState.putParcelableArrayList("realties", (ArrayList) mRealties);
            outState.putParcelable("stack", mStack);
            outState.putParcelable("clusterMapInfo", mClusterMapInfo);
            outState.putInt("currentPage", mCurrentPage);
            outState.putBoolean("hasNotification", mHasNotification);
            outState.putBoolean("isSaved", mIsSaved);
            outState.putString("filterUrl", mFilterUrl);
            outState.putSerializable("filterItems", mFilterItems);
        }
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(state);
    }

    /**
     * Same fill-if-unset rule as onCreate for url and type.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null) {
            if(mUrl == null)
                mUrl = savedInstanceState.getString("url");
            if(mType == null)
                mType = savedInstanceState.getString("type");
        }
    }

    /**
     * Clears the host's menu and, unless the favourites list is empty, inflates the projects menu
     * or the list menu by type, then points mAddMenuItem at this menu's add item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        if(mRealties != null && mRealties.isEmpty() && "favourite".equals(mType)){
            return;
        }
        mToolBar.setBackgroundColor(getResources().getColor(R.color.seznam_red));
        if(!"attractiveoffer".equals(mType)) {
            if("projects".equals(mType)) {
                inflater.inflate(R.menu.project_list_menu, menu);
            } else if(!mIsFavourite){
                inflater.inflate(R.menu.realty_list_menu, menu);
                if(mStack == null) {
                    menu.findItem(R.id.action_show_filter).setVisible(false);
                } else {
                    menu.findItem(R.id.action_show_filter).setVisible(true);
                }
            }
        }

        mAddMenuItem = menu.findItem(R.id.action_add);
        setSaveIcon();
    }

    /**
     * Sets the title again each time the host prepares its menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(!mIsFavourite) {
            setToolBar("Inzeráty", true, true, true, R.color.seznam_red);
        } else {
            setToolBar("Oblíbené", true, true, true, R.color.seznam_red);
        }
    }

    /**
     * Unpinning clears the flag and hides the header checkbox at once; deleteFilter restores both
     * if its request fails. Saving goes through the dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                ((RealtyListActivity) mActivity).showSortDialog(mStack);
                break;
            case R.id.action_add:
                if(mIsSaved) {
                    mIsSaved = false;
                    deleteFiter();
                    setSaveIcon();
                    mHeader.findViewById(R.id.watchdog_setter).setVisibility(View.GONE);
                } else {
                    showSaveDialog();
                }
                break;
            case R.id.action_show_filter:
                ((RealtyListActivity) getActivity()).showFilter(false);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toolbar clicks. Unlike the options path, the add item first requires an account and starts
     * login otherwise, and the filter item opens showFilterFragment.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                ((RealtyListActivity) mActivity).showSortDialog(mStack);
                break;
            case R.id.action_add:
                if(((RealtyListActivity) getActivity()).getAccount() == null) {
                    ((RealtyListActivity) getActivity()).login();
                } else if(mIsSaved) {
                    mIsSaved = false;
                    deleteFiter();
                    setSaveIcon();
                    mHeader.findViewById(R.id.watchdog_setter).setVisibility(View.GONE);
                }
                else {
                    showSaveDialog();
                }
                break;
            case R.id.action_show_filter:
                ((RealtyListActivity) getActivity()).showFilterFragment(false);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setImageLoader(ImageViewLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    /**
     * Requests page mCurrentPage and, on the main thread, either replaces the held data
     * (clearAdapter true or nothing held yet) or appends to it, then updates the saved-search
     * fields, the filter, the logs and the views.
     */
    protected void loadAuthorizedEstates(SznUser account, final boolean clearAdapter) {

        // A full reload hides the list behind the loading indicator until setData runs or the
        // error layout replaces it.
        if(mMainLayout != null && clearAdapter) {
            mListView.setVisibility(View.GONE);
            mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.VISIBLE);
        }
        if(mUrl!= null && mUrl.contains("favourite")) {
            mIsFavourite = true;
        }

        // Page parameters are joined by how the URL ends: "/a" becomes "/a?page=2&per_page=20",
        // "/a?" becomes "/a?page=2&per_page=20" and "/a?x=1" becomes "/a?x=1&page=2&per_page=20".
        String ending = mUrl;

        if(!mUrl.contains("?")) {
            ending += "?page=" + mCurrentPage + "&per_page=20";
        } else {
            if("?".equals(mUrl.substring(mUrl.length()-1))) {
                ending += "page=" + mCurrentPage + "&per_page=20";
            } else {
                ending += "&page=" + mCurrentPage + "&per_page=20";
            }
        }
        // Spaces are sent as plus signs, the form encoding of a space in a query.
        ending = ending.replace(" ", "+");

        final SrealityApplication application = (SrealityApplication) getActivity().getApplication();

        final String FINAL_URL = AnucDefine.URL + ending;

        // The request runs on an I/O thread and the result is handled on the main thread, where
        // views and fields are changed.
        new RealtyListProvider().getRealtyList(application, FINAL_URL, mType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(realtyListResult -> {
                    // Appending needs items already held and clearAdapter false; otherwise the
                    // lists are replaced, so a first page or reload starts from the server's data.
                    if(mRealties != null && mRealties.size() >0 && !clearAdapter) {
                        mRealties.addAll(realtyListResult.realties);
                        mUrls.addAll(realtyListResult.urls);
                        mBannerSellerCount += realtyListResult.bannerSellerList.size();
                    } else {
                        mRealties = realtyListResult.realties;
                        mUrls = realtyListResult.urls;
                        mBannerSellerCount = realtyListResult.bannerSellerList.size();
                    }
                    if(mStack != null)
                        mStack.setHasNotification(realtyListResult.hasNotification);

                    // These fields always follow the latest page, so the saved state and the total
                    // come from the most recent response.
                    mStackId = realtyListResult.id;
                    mHasNotification = realtyListResult.hasNotification;
                    mResultSize = realtyListResult.resultSize;
                    mIsSaved = realtyListResult.isSaved;
                    setSaveIcon();
                    mShowSaveOption = realtyListResult.shownOption;
                    mFilterUrl = realtyListResult.filterUrl;
                    mFilter = realtyListResult.filter;
                    // The favourites list marks its filter values with the favourites entity
                    // before they reach the application's filter.
                    if("favourite".equals(mType)) {
                        realtyListResult.filterItems.put("entity", new String[] {"favourites"});
                    } else if("attractiveoffer".equals(mType)) {

                        mCompany = realtyListResult.company;
                        setCompany(mCompany);
                    }

                    // The application's filter takes this result's values, and its selected values
                    // are turned into the text used when a detail is opened.
                    if(mActivity!= null) {
                        Filter filter = ((SrealityApplication) mActivity.getApplication()).getFilter();
                        if(filter != null) {
                            filter.setLastSearchMap(realtyListResult.filterItems);
                            mSelectedFilterItem = filter.selectedValuesToString();
                        }
                    }
                    mFilterItems = realtyListResult.filterItems;

                    // The banner statistic is logged once for each non-null seller banner in this
                    // page.
                    if(realtyListResult.bannerSellerList != null) {
                        for(BaseObject baseObject : realtyListResult.bannerSellerList) {
                            if(((BannerSeller)baseObject) != null) {
                                StatEvents.logShowBannerSellerInList();
                            }
                        }
                    }

                    // The search is logged only when the page has ids to log.
                    if(realtyListResult.idsToLog != null && !realtyListResult.idsToLog.isEmpty()) {
                        StatEvents.logShowAdverts();
                        logSearch(realtyListResult.resultSize, realtyListResult.idsToLog);
                    }

                    // Binding comes after every field is set because setData reads the saved
                    // state, the notification flag and the lists.
                    setData(clearAdapter);

                    if(mListener != null)
                        mListener.onLoadSuccess(mRealties, mIsSaved, mShowSaveOption, mFilterUrl, mFilter);
                    // Saved for the map; the next refreshMap fits the map to it.
                    mMapSpaceRectMercator = realtyListResult.space;
                }, throwable -> {
                    showErrorLayout();
                });
    }

    /**
     * Binds mRealties to the list if the view and activity exist. A full bind builds the header,
     * the adapter and the click handling; otherwise the existing adapter is told that its list
     * grew.
     */
    private void setData(final boolean clearAdapter) {
        if(mListView != null && mActivity != null){
            if(!mMapVisible)
                mListView.setVisibility(View.VISIBLE);
            mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.GONE);
            // With no data only the loading indicator is removed.
            if(mRealties == null)
                return;

            // Only the user list and the empty type store their filter as the last search.
            if("user".equals(mType)|| "".equals(mType)) {
                saveLastSearch();
            }
            checkSaveOption();
            if(clearAdapter) {
                if(mHeader != null) {
                    if(mHeader.findViewById(R.id.watchdog_setter) != null) {
                        ((CheckBox)mHeader.findViewById(R.id.watchdog_setter)).setChecked(mHasNotification);
                        ((CheckBox)mHeader.findViewById(R.id.watchdog_setter)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(!mRevertingNotification && (mStackId != 0 || mFilterUrl != null)) {
                                    setNotification(mStackId, isChecked, mAccount);
                                }
                            }
                        });
                        mHeader.findViewById(R.id.watchdog_setter).setVisibility(mIsSaved ? View.VISIBLE : View.GONE);
                    }
                    // The header is added once; later full binds reuse it so rows are not pushed
                    // down by a second header.
                    if(mListView.getHeaderViewsCount() == 0) {
                        mListView.addHeaderView(mHeader, null, false);
                    }
                }
                RealtyAdapter adapter = new RealtyAdapter(mActivity, 0, mRealties, mImageLoader);
                adapter.setOnShowItemOnMapListener(new RealtyAdapter.OnShowItemOnMapListener() {
                    @Override
                    public void onShowItemOnMap(BaseObject baseObject, View view) {
                        // Position of the row within the list's parent, given by the row's offset
                        // inside the list plus the list's own offset.
                        int top = view.getTop() + mListView.getTop();
                        int left = view.getLeft() + mListView.getLeft();
                        ((RealtyListActivity)getActivity()).showItemOnMap(baseObject,view, top, left);
                    }
                });

                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view,
                                            int position, long id) {
                        BaseObject object = (BaseObject) adapter.getItemAtPosition(position);
                        // The item is looked up in mUrls by its detail URL, so the activity gets
                        // its index in that list, which can differ from the row position because
                        // the header counts as a row.
                        int position1 = mUrls.indexOf(object.getDetailUrl());
                        DetailFragment.DT_TYPE  dt = "favourite".equals(mType) ? DetailFragment.DT_TYPE.DT_FAVOURITE :
                                "projects".equals(mType) ? DetailFragment.DT_TYPE.DT_PROJECT:
                                DetailFragment.DT_TYPE.DT_ESTATES;
                        ((RealtyListActivity) mActivity).onEstateSelected(object, position1, mUrls, mResultSize, dt, mSelectedFilterItem, mBannerSellerCount);
                    }

                });
                // A saved scroll position is applied once and cleared so that later reloads start
                // at the top.
                if (mIndex > 0 || mTop > 0) {
                    mListView.setSelectionFromTop(mIndex, mTop);
                    mIndex = 0;
                    mTop = 0;
                }
            } else {
                // After addHeaderView the list wraps the adapter in a HeaderViewListAdapter, so
                // the RealtyAdapter must be unwrapped before notifying it.
                RealtyAdapter adapter;
                if(mListView.getAdapter() instanceof HeaderViewListAdapter)
                    adapter = (RealtyAdapter) ((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter();
                else
                    adapter = (RealtyAdapter) mListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts over from page 1 and replaces the held data.
     */
    public void reload() {
        mCurrentPage = 1;
        mPreLast = 0;
        loadAuthorizedEstates(mAccount, true);
    }

    /**
     * Takes a list loaded elsewhere. Its detail URLs are appended to mUrls rather than replacing
     * it, and no view is bound here; binding happens in onCreateView or a later load.
     */
    public void setData(List<BaseObject> result, boolean isSaved, boolean showSaveOption, String filterUrl, AnucStruct filter) {
        mRealties = result;
        for(BaseObject o: result) {
            mUrls.add(o.getDetailUrl());
        }
        mIsSaved = isSaved;
        setSaveIcon();
        mShowSaveOption = showSaveOption;
        mFilterUrl = filterUrl;
        mFilter = filter;
    }

    /**
     * A null URL leaves everything unchanged. Otherwise paging and data are reset so the next
     * onCreateView or reload starts from page 1; mIsFavourite is only ever set to true here.
     */
    public void setUrl(String url, String type, SznUser account, Stack stack) {
        if(url == null)
            return;
        mAccount = account;
        mUrl = url;
        mType = type;
        mResultSize = 0;
        mRealties = null;
        mCurrentPage = 1;
        mPreLast = 0;
        if(url.contains("favourite")) {
            mIsFavourite = true;
        }
        mStack = stack;
    }

    /**
     * Without a filter URL there is nothing to delete and no request is sent.
     */
    private void deleteFiter() {
        if(mFilterUrl != null)
            deleteFilter(mFilterUrl);
    }

    /**
     * Without an account, the user is sent to login and nothing is deleted. On success, the saved
     * flag is cleared only while the fragment still has a context. On error, the saved state is
     * restored and an error message is shown.
     */
    private void deleteFilter(String filterUrl) {
        RealtyListActivity activity = (RealtyListActivity) getActivity();
        if(activity.getAccount() == null) {
            activity.login();
        } else {
            final SrealityApplication application = (SrealityApplication) activity.getApplication();
            final String FINAL_URL = AnucDefine.URL + filterUrl;
            OkHttpRx.from(application.getAuthorizedHttpClient(), new Request.Builder().url(FINAL_URL).delete().build())
                    .map(OkHttpRxExtensions.checkHttpStatus())
                    .map(OkHttpRx.asJsonObject())
                    .map(jsonObject -> JsonAnucStruct.fromJsonObject(jsonObject))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        Context context = getContext();
                        if(context != null) {
                            Toast.makeText(context, "Hledání bylo odepnuto", Toast.LENGTH_SHORT).show();
                            mIsSaved = false;
                            checkSaveOption();
                        }
                    }, throwable -> {
                        mIsSaved = true;
                        setSaveIcon();
                        if(mHeader != null) {
                            mHeader.findViewById(R.id.watchdog_setter).setVisibility(View.VISIBLE);
                        }
                        Context context = getContext();
                        if(context != null) {
                            Toast.makeText(context, R.string.error_message, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Creates a saved search from the current filter by a JSON POST. It does nothing without
     * filter or results and starts login without an account. On success it stores the new stack id
     * and sends the chosen notification setting for it.
     */
    private void addFilter(final boolean notify) {
        RealtyListActivity activity = (RealtyListActivity) getActivity();
        final SznUser account = activity.getAccount();
        if(account == null) {
            activity.login();
            return ;
        } else if(mFilter== null || mRealties == null) {
            return;
        }
        StringBuilder jsonBody = new StringBuilder();

        // The body is built by hand: each key and value is quoted as a JSON string, e.g. keys a=1
        // and b=2 give {"filter":{"a":"1","b":"2"},"title":""}. A missing value is sent as an
        // empty string.
        jsonBody.append("{\"filter\":{");

        Iterator<String> iterator = mFilter.getKeys().iterator();
        while(iterator.hasNext()) {
            String key = iterator.next();
            jsonBody.append(JSONObject.quote(key));
            final String value = JSONObject.quote(mFilter.getString(key, ""));

            jsonBody.append(":"+value);

            if(iterator.hasNext()) {
                jsonBody.append(",");
            }
        }
        jsonBody.append("},\"title\":\"\"}");

        final SrealityApplication application = (SrealityApplication) activity.getApplication();

        Request request = new Request.Builder()
                .url(AnucDefine.URL + "/cs/v2/stacks")
                .post(RequestBody.create(OkHttpRxExtensions.MEDIA_TYPE_JSON, jsonBody.toString()))
                .build();
        OkHttpRx.from(application.getAuthorizedHttpClient(), request)
                .map(OkHttpRxExtensions.checkHttpStatus())
                .map(OkHttpRx.asJsonObject())
                .map(jsonObject -> JsonAnucStruct.fromJsonObject(jsonObject))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if(mActivity != null)
                        Toast.makeText(mActivity, "Hledání bylo připnuto", Toast.LENGTH_SHORT).show();

                    if(result != null) {
                        // The notification choice is sent only when the response carries a nonzero
                        // new_stack_id.
                        mStackId = result.getLong("new_stack_id", 0);
                        if(mStackId != 0) {
                            setNotification(mStackId, notify, account);
                        }
                    }
                    // The saved state is set only after the server accepted the stack. On error,
                    // the saved state shown by the save dialog is reverted.
                    mIsSaved = true;
                    checkSaveOption();
                }, throwable -> {
                    mIsSaved = false;
                    setSaveIcon();
                    if(mHeader != null) {
                        mHeader.findViewById(R.id.watchdog_setter).setVisibility(View.GONE);
                    }
                    if(mActivity != null)
                        Toast.makeText(mActivity, R.string.error_message, Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Sends a bodiless PUT to either the set or the unset path for the stack id. The result is
     * ignored. On error, the checkbox is set back and an error message is shown.
     */
    private void setNotification(long stackId, boolean notify, SznUser account) {
        SrealityApplication application = (SrealityApplication) getActivity().getApplication();
        StringBuilder url = new StringBuilder();
        url.append(AnucDefine.URL);
        url.append("/cs/v2/");
        // For stack 42 with notify true the URL ends in "/cs/v2/stacks/setpushnotification/42",
        // and with notify false in "/cs/v2/stacks/unsetpushnotification/42".
        if(notify) {
            url.append("stacks/setpushnotification/");
        } else {
            url.append("stacks/unsetpushnotification/");
        }
        url.append(String.valueOf(stackId));

        Request request = new Request.Builder()
                .url(url.toString())
                .put(RequestBody.create(null, ""))
                .build();

        OkHttpRx.from(application.getAuthorizedHttpClient(), request)
                .map(OkHttpRxExtensions.checkHttpStatus())
                .map(OkHttpRx.asJsonObject())
                .map(jsonObject -> JsonAnucStruct.fromJsonObject(jsonObject))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                }, throwable -> {
                    CheckBox checkBox = mHeader != null ? (CheckBox) mHeader.findViewById(R.id.watchdog_setter) : null;
                    // The box is reverted only if it still shows the requested state, and the flag
                    // is held around setChecked so the listener does not send another request.
                    if(checkBox != null && checkBox.isChecked() == notify) {
                        mRevertingNotification = true;
                        checkBox.setChecked(!notify);
                        mRevertingNotification = false;
                    }
                    if(mActivity != null)
                        Toast.makeText(mActivity, R.string.error_message, Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Asks whether to pin the current search and whether to be notified of new listings. Saving
     * calls addFilter, then marks the list as saved and shows the header checkbox with the chosen
     * value.
     */
    public void showSaveDialog() {
        final View v = this.getActivity().getLayoutInflater().inflate(R.layout.save_dialog_layout, null);
        TextView titleTv = (TextView) v.findViewById(R.id.groupedPoisListHeader);
        String title = getString(R.string.txt_sort_title);
        // An empty title string hides the title and its divider.
        if("".equals(title)) {
            titleTv.setVisibility(View.GONE);
            v.findViewById(R.id.groupedPoisListHeaderDivider).setVisibility(View.GONE);
        }
        titleTv.setText(title);

        final Dialog dialog = new Dialog(this.getActivity().getLayoutInflater().getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_full_holo_light);
        dialog.setContentView(v);
        v.findViewById(R.id.cancel_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.save_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                // addFilter starts the request; the same null check follows so the header is left
                // unchanged when addFilter had nothing to send.
                addFilter(((CheckBox)v.findViewById(R.id.aggree_new_estates)).isChecked());
                dialog.dismiss();
                if(mFilter == null || mRealties == null) {
                    return;
                }
                mIsSaved = true;
                mHeader.findViewById(R.id.watchdog_setter).setVisibility(View.VISIBLE);
                ((CheckBox)mHeader.findViewById(R.id.watchdog_setter)).setChecked(((CheckBox)v.findViewById(R.id.aggree_new_estates)).isChecked());
                setSaveIcon();

                SznUser sznUser = ((SrealityApplication)mActivity.getApplication()).getAccountController().getSznUser();
                // Device registration is checked only when notifications were chosen and the
                // account controller has a user.
                if(((CheckBox)v.findViewById(R.id.aggree_new_estates)).isChecked() && sznUser!=null) {
                    GCMUtils.checkUserRegistration(mActivity, sznUser);
                }
            }
        });
        dialog.show();
    }

    /**
     * Handles the toolbar's navigation icon by going back one step in the fragment back stack.
     */
    @Override
    public void onClick(View v) {
        getFragmentManager().popBackStack();
    }

    /**
     * Flattens the filter into a string map and stores it as one JSON object, e.g. {"a":"1"}, as
     * the application's last search.
     */
    private void saveLastSearch() {
        if(mFilter == null)
            return;
        Set<String> keys = mFilter.getKeys();
        HashMap<String, String> map = new HashMap<String, String>();
        for(String key: keys) {
            map.put(key, mFilter.getString(key, ""));
        }
        if(getActivity() != null && ((SrealityApplication)getActivity().getApplication()).getFilter() != null)
            ((SrealityApplication)getActivity().getApplication()).getFilter().setLastSearch(getActivity(), new JSONObject(map).toString());
    }

    /**
     * The error view is hidden under either id it may have: realtyListError when that id is found,
     * realtyListErrorStub otherwise.
     */
    private void showProgress() {
        mListView.setVisibility(View.GONE);
        mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.VISIBLE);
        if(mMainLayout.findViewById(R.id.realtyListError) == null) {
            mMainLayout.findViewById(R.id.realtyListErrorStub).setVisibility(View.GONE);
        } else {
            mMainLayout.findViewById(R.id.realtyListError).setVisibility(View.GONE);
        }
    }

    private void hideProgress() {
        mListView.setVisibility(View.VISIBLE);
        mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.GONE);
    }

    /**
     * Replaces the loading indicator with the error view; its retry button shows the indicator and
     * reloads from page 1. The message depends on whether the activity reports a connection.
     */
    private void showErrorLayout() {
        if(mMainLayout == null)
            return;
        mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.GONE);
        if(mMainLayout.findViewById(R.id.realtyListError) == null) {
            mMainLayout.findViewById(R.id.realtyListErrorStub).setVisibility(View.VISIBLE);
        } else {
            mMainLayout.findViewById(R.id.realtyListError).setVisibility(View.VISIBLE);
        }

        mMainLayout.findViewById(R.id.btn_error).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress();
                reload();
            }
        });

        String errorText = ((((RealtyListActivity)mActivity).getConnectivity().isConnected()) ?
                getString(R.string.error_message) : getString(R.string.error_message_no_connection));

        ((TextView)mMainLayout.findViewById(R.id.error_message_text)).setText(errorText);
    }

    public void setOnRealtyListLoadListener(OnRealtyListLoadListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing until both an activity and an add item with an icon exist; otherwise shows the
     * saved or unsaved icon by mIsSaved.
     */
    private void setSaveIcon() {
        if (mActivity == null) {
            return;
        }
        if(mAddMenuItem == null || mAddMenuItem.getIcon() == null){
            return;
        }
        if(mIsSaved) {
            mAddMenuItem.setIcon(mActivity.getResources().getDrawable(R.drawable.action_bar_saved));
        } else {
            mAddMenuItem.setIcon(mActivity.getResources().getDrawable(R.drawable.action_bar_save));
        }
    }

    /**
     * Fills the attractive offer header. Both the header and the company must be present; the logo
     * goes through mImageLoader.
     */
    private void setCompany(Company company) {
        if(mHeader!=null && company != null) {
            mHeader.setVisibility(View.VISIBLE);
            ((TextView)mHeader.findViewById(R.id.company_name)).setText(company.mName);
            mImageLoader.loadImage(company.mLogoUrl, ((ImageView)mHeader.findViewById(R.id.company_logo)), new CustomUrlImageFetcher());
            ((TextView)mHeader.findViewById(R.id.company_title)).setText(company.mTitle);
        }
    }

    /**
     * With the arrow, the title is set as given and the back icon shown; without it, the title is
     * prefixed by two spaces and the navigation icon removed. Nothing happens before the toolbar
     * exists.
     */
    public void setToolBar(String title, boolean arrow, boolean overflow, boolean separator, int bgColorResId) {
        if(mToolBar != null) {
            if(arrow) {
                mToolBar.setTitle(title);
                mToolBar.setNavigationIcon(R.drawable.ic_arrow_back);
            } else {
                mToolBar.setTitle("  " + title);
                mToolBar.setNavigationIcon(null);
            }

            mToolBar.setBackgroundColor(getResources().getColor(bgColorResId));
        }
    }

    /**
     * Redraws the panel from cached info without a request. The id is stored as the view tag so
     * addInfoView can skip the same estate again.
     */
    private void showInfoView(ClusterMapInfo clusterMapInfo) {
        final RelativeLayout infoView = (RelativeLayout) mMainLayout.findViewById(R.id.info_layout);
        infoView.setVisibility(View.VISIBLE);
        infoView.setTag(Long.valueOf(clusterMapInfo.id));
        TextView infoViewTitle = (TextView) infoView.findViewById(R.id.info_map_title);
        TextView infoViewSubtitle = (TextView) infoView.findViewById(R.id.info_map_subtitle);
        final ProgressBar bar = (ProgressBar) infoView.findViewById(R.id.info_map_progress);
        ImageView infoViewImage = (ImageView) infoView.findViewById(R.id.info_map_image);

        infoViewTitle.setText(clusterMapInfo.title);
        infoViewTitle.setVisibility(View.VISIBLE);

        infoViewSubtitle.setText(clusterMapInfo.subtitle);
        infoViewSubtitle.setVisibility(View.VISIBLE);

        final long id = clusterMapInfo.id;
        infoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored while the progress bar is visible, i.e. while the estate's
                // data is still loading.
                if(bar.getVisibility() == View.VISIBLE)
                    return;
                final List<String> urls = new ArrayList<String>();
                urls.add("/cs/v2/estates/" + String.valueOf(id));
                ((RealtyListActivity) getActivity()).onMapEstateSelected(urls, false, mSelectedFilterItem);
                StatEvents.logShowDetailFromMap();
            }
        });
        if(clusterMapInfo.imageUrl != null) {
            mImageLoader.loadImage(clusterMapInfo.imageUrl, infoViewImage, new CustomUrlImageFetcher());
        }
        infoViewImage.setVisibility(View.VISIBLE);
        bar.setVisibility(View.GONE);
    }

    /**
     * Shows the panel for a map estate: a spinner while its data loads, then the first image, the
     * price and the title before its first comma. Choosing the estate already in the panel's tag
     * keeps the panel as it is.
     */
    public void addInfoView(AnuLocation lastSelectedPoint, final long id) {
        final RelativeLayout infoView = (RelativeLayout) mMainLayout.findViewById(R.id.info_layout);
        if(infoView!=null) {
            infoView.setVisibility(View.VISIBLE);
        }
        final Object tag = infoView.getTag();
        if(tag != null) {
            if(((Long)tag).longValue() == id) {
                return;
            }
        }
        infoView.setTag(Long.valueOf(id));
        TextView infoViewTitle = (TextView) infoView.findViewById(R.id.info_map_title);
        TextView infoViewSubtitle = (TextView) infoView.findViewById(R.id.info_map_subtitle);
        final ProgressBar bar = (ProgressBar) infoView.findViewById(R.id.info_map_progress);
        ImageView infoViewImage = (ImageView) infoView.findViewById(R.id.info_map_image);

        // Old content is hidden and the spinner shown until the response fills the panel.
        infoViewTitle.setVisibility(View.GONE);

        infoViewSubtitle.setVisibility(View.GONE);

        infoViewImage.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);

        infoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(bar.getVisibility() == View.VISIBLE)
                    return;
                final List<String> urls = new ArrayList<String>();
                urls.add("/cs/v2/estates/" + String.valueOf(id));
                ((RealtyListActivity) getActivity()).onMapEstateSelected(urls, false, mSelectedFilterItem);
                StatEvents.logShowDetailFromMap();
            }
        });

        // For id 42 the request is AnucDefine.URL + "/cs/v2/cluster?ids=42|0".
        String url = AnucDefine.URL + "/cs/v2/cluster?ids=" + String.valueOf(id) + "|0";

        final SrealityApplication application = (SrealityApplication) getActivity().getApplication();

        OkHttpRx.get(application.getAuthorizedHttpClient(), url)
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .map(OkHttpRx.asJsonObject())
                .map(jsonObject -> JsonAnucStruct.fromJsonObject(jsonObject))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    AnucStruct _links;
                    final AnucStruct _embedded = response.getStruct("_embedded", null);
                    if(_embedded == null)
                        return;
                    final AnucArray estates = _embedded.getArray("estates", null);
                    if(estates == null)
                        return;
                    // Picks the estate whose self link ends with the requested id, e.g.
                    // "/cs/v2/estates/42" splits on "/" to a last part of "42". A last part that
                    // is not a number leaves 0, which matches no nonzero id.
                    for(int i = 0; i<estates.getLength(); i++){
                        final AnucStruct estate = estates.getStruct(i);
                        _links = estate.getStruct("_links", null);
                        if(_links != null) {
                            AnucStruct self = _links.getStruct("self", null);
                            if(self != null) {
                                String href = self.getString("href", null);
                                if(href != null) {
                                    String[] split = href.split("\\/");
                                    long idOfHref = 0;
                                    try {
                                        idOfHref = Long.valueOf(split[split.length-1]);
                                    } catch (Exception e) {
                                        //NumberFormatException
                                    }
                                    if(idOfHref == id) {
                                        String link = null;
                                        AnucArray images = _links.getArray("images", null);
                                        if(images != null && images.getLength() > 0) {
                                            final AnucStruct image = images.getStruct(0, null);
                                            if(image != null) {
                                                link = image.getString("href", null);
                                            }
                                        }
                                        // The previous estate's bitmap is cleared first so it does
                                        // not show while the new image loads.
                                        infoViewImage.setImageBitmap(null);
                                        if(link != null && mImageLoader != null) {
                                            mImageLoader.loadImage(link, infoViewImage, new CustomUrlImageFetcher());
                                        }
                                        // Groups thousands with the pattern and replaces commas by
                                        // spaces; with a comma grouping separator, 2500000 becomes
                                        // "2 500 000 Kč". A price of exactly 1 shows the
                                        // price_info_txt string instead.
                                        DecimalFormat formatter = new DecimalFormat("###,###,###,###");
                                        String price = "";
                                        Long valueOf = null;
                                        try {
                                            valueOf = Long.valueOf(estate.getString("price", ""));
                                        } catch (NumberFormatException e) {
                                            //without a price the subtitle stays empty
                                        }
                                        if(valueOf != null && valueOf == 1) {
                                            price = mActivity.getResources().getString(R.string.price_info_txt);
                                        } else if(valueOf != null) {
                                            price = formatter.format(valueOf).replace(",", " ") + " Kč";
                                        }
                                        final String title = estate.getString("title", "");
                                        // Only the part before the first comma is shown, e.g. "A,
                                        // B" gives "A"; a title without commas stays whole.
                                        String[] split2 = title.split("\\,");
                                        String titleToShow = "";
                                        if(split2.length >0) {
                                            titleToShow = split2[0];
                                        }
                                        // Cached so that a recreated view can show the panel again
                                        // through showInfoView.
                                        mClusterMapInfo = new ClusterMapInfo(titleToShow, price, link, id) ;

                                        infoViewTitle.setText(titleToShow);
                                        infoViewSubtitle.setText(price);
                                        infoViewTitle.setVisibility(View.VISIBLE);

                                        infoViewSubtitle.setVisibility(View.VISIBLE);
                                        infoViewImage.setVisibility(View.VISIBLE);
                                        bar.setVisibility(View.GONE);

                                        return;
                                    }
                                }
                            }
                        }
                    }
                }, throwable -> {
                });
    }

    /**
     * Hides the panel and forgets its cached content.
     */
    public void removeInfoView() {
        RelativeLayout view = (RelativeLayout) mMainLayout.findViewById(R.id.info_layout);
        if(view != null) {
            view.setVisibility(View.GONE);
        }
        mClusterMapInfo = null;
    }

    /**
     * Only acts on the favourites list. It removes the first item with the matching id and stops,
     * so the for-each loop never runs on after the list changed.
     */
    public void onRemoveFromFavourite(String id) {
        if("favourite".equals(mType) && mRealties != null) {
            for(BaseObject realty: mRealties) {
                if(id.equals(((Realty)realty).getId())) {
                    mRealties.remove(realty);
                    break;
                }
            }

        }
    }

    /**
     * Logs the search with its categories, sort, page, total and the page size of 20. The location
     * is taken from the district values if present, else gps, else region, each labelled with its
     * own type word.
     */
    private void logSearch(int resultSize, String ids) {
        if(getActivity() == null)
            return;
        StringBuilder typeNumbers = new StringBuilder();
        StringBuilder valueNumbers = new StringBuilder();
        Filter filter = ((SrealityApplication)getActivity().getApplication()).getFilter();
        if(filter != null) {
            String region = filter.getValuesToLog("locality_district_id");
            String gps = filter.getSelectedValue("gps");
            String address = filter.getSelectedValue("region");
            if(region != null) {
                typeNumbers.append("volba");

                valueNumbers.append(region);
            } else if(gps != null) {
                typeNumbers.append("gps");
                valueNumbers.append(gps);
            } else if(address != null) {
                typeNumbers.append("adresa");
                valueNumbers.append(address);
            }

            StatEvents.logSearch(filter.getValuesToLog("category_main_cb"), filter.getValuesToLog("category_type_cb"), valueNumbers.toString(), typeNumbers.toString(),  mCurrentPage, resultSize, 20, filter.getValuesToLog("category_sub_cb"), filter.getSortToLog(getActivity()), ids, false);
        }
        return;
    }

    private void checkSaveOption() {
    }

}
