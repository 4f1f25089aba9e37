/*
 * Shows a seller's listings as a paged list under a header with the seller's name, phone, email,
 * premise and photo, plus a tab that swaps the list for the map owned by the hosting
 * RealtyListActivity. The caller passes the seller and listing URL through setSeller before the
 * view is built. onCreateView then either rebinds retained listings through setData or starts
 * loadAuthorizedEstates. That method adds paging parameters, fetches off the main thread and
 * replaces or appends to the listing and URL lists on the main thread. Scrolling to the end loads
 * the next page, failures show a retry layout, and URL, seller, map area and scroll position go
 * through the saved-state bundle.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.util.Log;
import cz.telsavan.widget.TabBarWidget;
import cz.obrirel.auth.SznUser;
import cz.obrirel.libmapy.MapFragmentV4;
import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.util.MapSpaceUtils;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.RealtyAdapter;
import cz.obrirel.sreality.data.BannerSeller;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.net.CustomUrlImageFetcher;
import cz.obrirel.sreality.net.provider.RealtyListProvider;
import cz.obrirel.sreality.stats.StatEvents;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment zobrazuje inzeraty makleru, avatar, jmeno a detailni informace
 * 
 */
public class SellerFragment extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach and onDestroy, so setData and the load callbacks can
     * skip UI work once the fragment has lost its activity.
     */
    private Activity mActivity;
    private BannerSeller mSeller;
    private ListView mListView;
    private ImageViewLoader mImageLoader;
    private View mMainLayout;
    private SznUser mAccount;
    private String mUrl;
    private LayoutInflater mInflater;
    private Toolbar mToolbar;
    /**
     * Null until the first page arrives; later pages are appended to this same list object and the
     * adapter is then notified instead of being rebuilt.
     */
    private List<BaseObject> mRealties;
    /**
     * Page number sent as the page parameter, starting at 1; the scroll listener increments it
     * before each next-page load.
     */
    private int mCurrentPage = 1;
    /**
     * Total result count reported by the server; compared with the number of loaded rows to decide
     * whether another page exists, with 0 meaning no total is known yet.
     */
    private int mResultSize = 0;
    private String mSelectedFilterItem;
    private boolean mLoadingEstates = false;
    /**
     * Detail URLs of the loaded listings, filled in step with mRealties; the whole list and the
     * clicked item's position in it go to the detail screen.
     */
    private List<String> mUrls = new ArrayList<>();
    /**
     * Saved first visible position and its pixel offset, applied once by setSelectionFromTop in
     * setData and then reset to 0.
     */
    private int mIndex;
    private int mTop;
    private boolean mMapVisible;
    /**
     * Area covered by the last result, used to fit the map viewport when the map tab is chosen;
     * kept across recreation through the bundle.
     */
    private RectD mMapSpaceRectMercator;
    private View mHeader;



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
    

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Retained instance keeps the fields across configuration changes, so the bundle values
		// below only fill fields that are still null.
		setRetainInstance(true);

		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (mUrl == null)
				mUrl = savedInstanceState.getString("url");
			if (mSeller == null)
				mSeller = savedInstanceState.getParcelable("seller");
			 // Read unconditionally, so a bundle without a map area sets this to null.
			 mMapSpaceRectMercator = savedInstanceState.getParcelable("mapSpace");
		}

		setHasOptionsMenu(true); 
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	setHasOptionsMenu(true); 
    	
        mInflater = inflater;
        // Inflated without a parent; the returned view becomes the fragment's root.
        mMainLayout = inflater.inflate(R.layout.fragment_realitylist_layout, null);

        mListView = mMainLayout.findViewById(R.id.realty_list);

		mToolbar = mMainLayout.findViewById(R.id.toolbar);
		mToolbar.setOnMenuItemClickListener(this);
		mToolbar.setNavigationOnClickListener(this);
		mToolbar.setTitle(R.string.txt_screen_title_broker_advert);
		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		mToolbar.setBackgroundColor(getResources().getColor(R.color.seznam_red));

		// Scroll position is only read here, when the view is rebuilt, and consumed later by
		// setData.
		if (savedInstanceState != null) {
			if (mUrl == null)
				mUrl = savedInstanceState.getString("url");
			if (mSeller == null)
				mSeller = savedInstanceState.getParcelable("seller");
			mIndex = savedInstanceState.getInt("index", 0);
			mTop = savedInstanceState.getInt("top", 0);
		} 
		
		TabBarWidget tabs = mMainLayout.findViewById(R.id.sliding_tabs);
		tabs.addTab(new TabBarWidget.Tab("VÝPIS"));
		tabs.addTab(new TabBarWidget.Tab("MAPA"));
		tabs.setOnTabSelectedListener(new TabBarWidget.OnTabSelectedListener() {
			@Override
			public void onTabSelectedListener(int position, View v) {
				// Tab 0 is the list; any other tab shows the map.
				if (position == 0) {
					((RealtyListActivity)getActivity()).hideMap();
					mListView.setVisibility(View.VISIBLE);
					mMapVisible = false;
				} else {
					MapFragmentV4 mapFragment = ((RealtyListActivity)getActivity()).getMapFragment();
					if (mMapSpaceRectMercator != null)
					{
						Log.d("RealtyListFragment", "spacexx %s", mMapSpaceRectMercator.toString());
						// The top inset keeps the fitted area below the status bar and tab bar; it
						// stays 0 when the fragment has no activity.
						float topMapAreaInset = 0f;
						if (mActivity != null)
							topMapAreaInset = mActivity.getResources().getDimension(R.dimen.PaddingWithStatusBaraTab);

						MapSpaceController mapSpaceController = mapFragment.getMapContext().getMapSpaceController();
						if (mapSpaceController != null)
							mapSpaceController.showViewportSpace(MapSpaceUtils.computeViewportSpace(mapSpaceController, mMapSpaceRectMercator), 0, topMapAreaInset, 0, 0);
					}
					
					((RealtyListActivity)getActivity()).showMap(RealityMapFragmet.MapMode.MAPMODE_CLUSTER, false);
					// The list is hidden 200 ms after the map is shown; the null check guards
					// against the view having been torn down in between.
					mListView.postDelayed(() -> {
                        if (mListView != null)
                            mListView.setVisibility(View.GONE);
                    }, 200);
					mMapVisible = true;
					StatEvents.logShowMap();
				}
			}
		});

        mHeader = inflater.inflate(R.layout.seller_list_header, null);

		mHeader.findViewById(R.id.btn_seller_contact).setOnClickListener(v -> {
            if (mSeller != null) {
                ((RealtyListActivity)getActivity())
                        .showSellerContactActivity(
                                mSeller.mPhone,
                                mSeller.mId,
                                mSeller.mOrderId);
            }
        });

        // The toolbar is padded down by the status bar height so its content is not drawn under
        // the status bar.
        int statusBarHeight = (int)getResources().getDimension(R.dimen.StatusBarHeigh);

        mToolbar.setPadding(0, statusBarHeight, 0, 0);

        if (mAccount == null)
            mAccount = ((RealtyListActivity)getActivity()).getAccount();
        if (mImageLoader == null) {
            if (getActivity() != null)
                mImageLoader = ((RealtyListActivity)getActivity()).getImageViewLoader();
        }

        // Retained listings are rebound at once; otherwise the first page is fetched, and nothing
        // loads if no URL was set.
        if (mRealties != null)
            setData(true);
        else if (mUrl != null) {
            loadAuthorizedEstates(mAccount, true);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// nothing
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (view.getId() == R.id.realty_list) {
		            final int total = firstVisibleItem + visibleItemCount;
		            // Example: 1 header and 20 loaded rows give totalItemCount 21; with first
		            // visible 15 and 6 visible, total is 21, and with mResultSize 45 > 20 page 2
		            // is requested. mPreLast remembers 21 so further scroll events at the same
		            // count do not request it again.
		            if (total == totalItemCount && mPreLast != total)
		            {
		                // last item
		            	//mPreLast is bypass for double calling onTeach();
		            	if (mResultSize > totalItemCount - mListView.getHeaderViewsCount() || mResultSize == 0) {
			        		mPreLast = total;
			            	mCurrentPage++;
			            	loadAuthorizedEstates(mAccount, false);
		            	}
		            }
		        }
			}
		});
        return mMainLayout;
    }
    


    /**
     * nastaveni seller objektu pro zobrazeni
     * @param seller
     * @param url 
     */
    public void setSeller(BannerSeller seller, String url) {

    	mSeller = seller;
    	mUrl = url;

    }
    
    /**
     * nastaveni image loaderu
     * @param loader
     */
    public void setImageLoader(ImageViewLoader loader) {
    	mImageLoader = loader;
    }
    
	/**
	 * Item count at which the last next-page request was triggered.
	 */
	private int mPreLast;

    /**
     * With first set, builds the header, adapter and click handling; otherwise only tells the
     * existing adapter that rows were appended.
     */
    private void setData(boolean first) {

    	// Without a list view or an activity there is nothing to bind, so the call is dropped.
    	if (mListView == null || mActivity == null)
    		return;

    	if (!mMapVisible)
    		mListView.setVisibility(View.VISIBLE);
    	
    	// The progress indicator is hidden even when there is no data yet.
    	mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.GONE);

    	if (mRealties == null)
    		return;

    	if (first) {

			// The header is filled only when a seller is known, and is added before setAdapter so
			// the list wraps the adapter, which the else branch relies on when it unwraps
			// HeaderViewListAdapter.
			if (mHeader != null && mSeller != null) {
				((TextView)mHeader.findViewById(R.id.seller_name)).setText(mSeller.mName);
				((TextView)mHeader.findViewById(R.id.seller_phone)).setText(mSeller.mPhone);
				((TextView)mHeader.findViewById(R.id.seller_phone)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getActivity() != null)
							((RealtyListActivity)getActivity()).call(mSeller.mPhone);
					}
				});
				((TextView)mHeader.findViewById(R.id.seller_email)).setText(mSeller.mEmail);
				((TextView)mHeader.findViewById(R.id.seller_email)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (getActivity() != null)
							((RealtyListActivity)getActivity()).sendEmail(mSeller.mEmail, null, null);
					}
				});

				((TextView)mHeader.findViewById(R.id.seller_premise)).setText(mSeller.mPremiseName);
				mImageLoader.loadImage(mSeller.mSellerPhoto, (ImageView) mHeader.findViewById(R.id.seller_photo), new CustomUrlImageFetcher());

				mListView.addHeaderView(mHeader, null, false);
			}
			RealtyAdapter adapter = new RealtyAdapter(mActivity, 0, mRealties, mImageLoader);

			adapter.setOnShowItemOnMapListener(new RealtyAdapter.OnShowItemOnMapListener() {
				@Override
				public void onShowItemOnMap(BaseObject object, View view) {
					// View coordinates are made relative to the list's parent by adding the list's
					// own offset.
					int top = view.getTop() + mListView.getTop();
					int left = view.getLeft() + mListView.getLeft();
					((RealtyListActivity) getActivity()).showItemOnMap(object, view, top, left);
				}
			});

			mListView.setAdapter(adapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// getItemAtPosition accounts for the header row; the detail URL is then looked
					// up in mUrls, giving -1 if absent.
					Object selected = parent.getItemAtPosition(position);
					int index = mUrls.indexOf(((BaseObject)selected).getDetailUrl());
					((RealtyListActivity)mActivity).onEstateSelected((BaseObject)selected, index, mUrls, mResultSize, DetailFragment.DT_TYPE.DT_ESTATES, mSelectedFilterItem, 0);
				}
			});

			// Restores the saved scroll position only on the first bind after recreation.
			if (mIndex > 0 || mTop > 0) {
				mListView.setSelectionFromTop(mIndex, mTop);
				mIndex = 0;
				mTop = 0;
			}
		} else {
			((RealtyAdapter)((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	if (outState != null) {
    		super.onSaveInstanceState(outState);
    		if (mUrl!= null)
    			outState.putString("url", mUrl);
    		if (mSeller!= null)
    			outState.putParcelable("seller", mSeller);
    		outState.putParcelable("mapSpace", mMapSpaceRectMercator);

			// The offset is the first visible child's top minus the list's top padding, matching
			// what setSelectionFromTop expects on restore.
			if (mListView != null) {
				int index = mListView.getFirstVisiblePosition();
				View v = mListView.getChildAt(0);
				int top = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());

				outState.putInt("top", top);
				outState.putInt("index", index);
			}
    	}	
    }
	/**
	 * Builds the page URL from mUrl and fetches it; with first set, the progress indicator
	 * replaces the list and the result replaces the current data.
	 */
	private void loadAuthorizedEstates(SznUser account, final boolean first) {

		// zobrazit progress
		if (mMainLayout != null && first) {
			mListView.setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.VISIBLE);
		}
		
		String url = mUrl;
		// Examples with page 2: "/x" gives "/x?page=2&per_page=20", "/x?" gives
		// "/x?page=2&per_page=20", and "/x?a=1" gives "/x?a=1&page=2&per_page=20".
		if (!url.contains("?"))
			url += "?page=" + mCurrentPage + "&per_page=20";
		else {
			String lastChar = url.substring(url.length() -1);
			if ("?".equals(lastChar)) {
				url += "page=" + mCurrentPage + "&per_page=20";
			} else {
				url += "&page=" + mCurrentPage + "&per_page=20";
			}
		}
		
		// Spaces are encoded as plus signs for the query string.
		url = url.replace(" ", "+");
		
		// load estates from provider
		SrealityApplication app = (SrealityApplication) getActivity().getApplication();
        RealtyListProvider provider = new RealtyListProvider();
		// The request runs on the io scheduler and its result is handled on the main thread, where
		// views may be touched.
		provider.getRealtyList(app, AnucDefine.URL + url, "estates")
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> mLoadingEstates = true)
                .doFinally(() -> mLoadingEstates = false)
				.subscribe(result -> {
							// Later pages extend the existing lists; a first load, or an empty or
							// missing list, replaces them with the result's lists.
							if (mRealties != null && mRealties.size() > 0 && !first) {
								mRealties.addAll(result.realties);
								mUrls.addAll(result.urls);
							}
							else {
								mRealties = result.realties;
								mUrls = result.urls;
							}
							// The filter records the returned filter items, and the selected
							// values string is passed along when a listing is opened.
							if (mActivity != null) {
								Filter filter = ((SrealityApplication)mActivity.getApplication()).getFilter();
								if (filter != null) {
									filter.setLastSearchMap(result.filterItems);
									mSelectedFilterItem = filter.selectedValuesToString();
								}
							}
							mResultSize = result.resultSize;
							setData(first);

							// One banner-display stat event is logged per banner seller in the
							// result.
							if(result.bannerSellerList != null) {
								for (BaseObject item : result.bannerSellerList) {
									BannerSeller banner = (BannerSeller) item;
									StatEvents.logShowBannerSellerInList();
								}
							}

							mMapSpaceRectMercator = result.space;
							logSearch(result.resultSize, result.idsToLog);
						},
						throwable -> {
							// Errors are shown only while an activity is attached.
							if (mActivity != null)
								showErrorLayout();
						});
	}
	
	/**
	 * If the error view is not yet in the hierarchy, its stub is made visible, which inflates it;
	 * later calls find the inflated view directly.
	 */
	private void showErrorLayout() {
		mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.GONE);
		if (mMainLayout.findViewById(R.id. realtyListError) == null)
			mMainLayout.findViewById(R.id.realtyListErrorStub).setVisibility(View.VISIBLE);
		else
			mMainLayout.findViewById(R.id.realtyListError).setVisibility(View.VISIBLE);

		mMainLayout.findViewById(R.id.btn_error).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SellerFragment.this.showProgress();
				// The retry is treated as a first load when no adapter has been set yet, so it
				// rebuilds the list instead of appending.
				loadAuthorizedEstates(mAccount, mListView.getAdapter() == null);
			}
		});

		String message = null;

		// The message depends on whether the activity reports a connection.
		if (((RealtyListActivity) mActivity).getConnectivity().isConnected())
			message = getString(R.string.error_message);
		else
			message = getString(R.string.error_message_no_connection);

		((TextView)mMainLayout.findViewById(R.id.error_message_text)).setText(message);
	}

	/**
	 * Reverses showErrorLayout: hides the list and error view and shows the progress indicator
	 * before a retry.
	 */
	private void showProgress() {
		mListView.setVisibility(View.GONE);
		mMainLayout.findViewById(R.id.list_loading_progress).setVisibility(View.VISIBLE);
		if (mMainLayout.findViewById(R.id. realtyListError) == null)
			mMainLayout.findViewById(R.id.realtyListErrorStub).setVisibility(View.GONE);
		else
			mMainLayout.findViewById(R.id.realtyListError).setVisibility(View.GONE);
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so callbacks arriving after destruction skip UI work.
		mActivity = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
			
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The toolbar has no menu items handled here.
		return false;
	}

	@Override
	public void onClick(View v) {
		// The only listener registered here is the toolbar's back arrow, so any click pops the
		// back stack.
		this.getFragmentManager().popBackStack();
	}


	/**
	 *
	 * Funkce provede logovani vysledku hledani.
	 *
	 */
	private void logSearch(int resultSize, String idsToLog) {
		// The search type is the first of district, gps or region that has logged values, checked
		// in that order; the page size 20 matches the per_page parameter used in
		// loadAuthorizedEstates.
		Filter filter = null;
		if(getActivity() != null && getActivity().getApplication() != null)
			filter = ((SrealityApplication)getActivity().getApplication()).getFilter();

		StringBuilder statSearchType = new StringBuilder();
		StringBuilder statSearchKey = new StringBuilder();

		String volbyStr = null;
		String gpsStr = null;
		String adresaStr = null;

		if(filter != null) {
			volbyStr = filter.getValuesToLog("locality_district_id");
			gpsStr = filter.getValuesToLog("gps");
			adresaStr = filter.getValuesToLog("region");
		}

		if (volbyStr != null) {
			statSearchType.append("volba");
			statSearchKey.append(volbyStr);
		} else if (gpsStr != null) {
			statSearchType.append("gps");
			statSearchKey.append(gpsStr);
		} else if (adresaStr != null) {
			statSearchType.append("adresa");
			statSearchKey.append(adresaStr);
		}

		// without a filter (e.g. fragment already detached) there is nothing to log
		if (filter == null)
			return;

		StatEvents.logSearch(
				filter.getValuesToLog("category_main_cb"),
				filter.getValuesToLog("category_type_cb"),
				statSearchKey.toString(),
				statSearchType.toString(),
				mCurrentPage,
				resultSize,
				20,
				filter.getValuesToLog("category_sub_cb"),
				filter.getSortToLog(getActivity()),
				idsToLog,
				true);
	}

}
