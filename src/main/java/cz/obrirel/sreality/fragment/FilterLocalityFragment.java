/*
 * Lets the user pick a locality for a search filter through a country spinner, a grid of regions
 * built from the filter's "locality_region_id" item, a search box with location suggestions, and a
 * line with the address of the device's current position. When the page is selected, createLayout
 * wires the suggestion provider and the search and list listeners once per created view, then
 * fills the regions and spinner from the application's filter. The user's choices go out through
 * the OnFilterItemClickListener. Scroll positions of the list and scroll view are cached on
 * deselection or in saved state and restored on the first layout after creation. The current
 * position is turned into an address by an HTTP request whose subscription is kept in mDisposable
 * and cancelled on deselection or when a newer request starts.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.Suggestion;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.LocationSuggestAdapter;
import cz.obrirel.sreality.adapter.LocationSuggestProvider;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.search.LocationSuggest;
import cz.obrirel.sreality.widget.CustomFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FilterLocalityFragment extends CustomFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener,
RealtyListActivity.ILocationChangedListener {
	/**
	 * Search view for locality.
	 */
	private SearchView mSearchView;

	/**
	 * Interface for choising values for filter.
	 */
	private OnFilterItemClickListener mListener;

	/**
	 * Instance of data class.
	 */
	private FilterItem mData;

	/**
	 * Main ui layout.
	 */
	private View mMainLayout;

	/**
	 * List view with suggestions.
	 */
	private ListView mProvinceListView;

	/**
	 * Cached first visible position of suggestion list.
	 */
	private int mLocalityIndex;

	/**
	 * Cached top offset of first visible item of suggestion list.
	 */
	private int mLocalityTop;

	/**
	 * Cached hierarchy state of locality scroll view.
	 */
	private SparseArray<Parcelable> mLocality;

	/**
	 * Cached value of scroll x position.
	 */
	private int mScrollX;

	/**
	 * Cached value of scroll y position.
	 */
	private int mScrollY;

	/**
	 * Cached last selected position.
	 */
	private int lastSelectedPos = 0;

	/**
	 * Instance of adapter for region search.
	 */
	private LocationSuggestAdapter mAdapter;

	/**
	 * Instance of provider for region search.
	 */
	private LocationSuggestProvider mProvider;

	/**
	 * Running request for address of current location.
	 */
	private Disposable mDisposable;

	/**
	 * State of view.
	 */
	private boolean mAlreadyLayoutCreated = false;

	/**
	 * Only inflates the header layout without a parent and caches the list view and search view.
	 * Listeners and content are attached later by createLayout when the page is selected, so these
	 * references must exist before that call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mMainLayout = View.inflate(getActivity(), R.layout.filter_locality_list_header, null);
		mProvinceListView = (ListView) mMainLayout.findViewById(R.id.suggest_listview);
		mSearchView = (SearchView) mMainLayout.findViewById(R.id.locality_search_view);

		return mMainLayout;
	}

	/**
	 * Writes the scroll view's x/y offsets and view hierarchy state, plus the list's first visible
	 * position and its top offset, under the keys that onLoadInstanceState reads back. Nothing is
	 * written once the view has been destroyed and mMainLayout is null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mMainLayout != null) {
			// scrollview.
			ScrollView mScrollView;
			mScrollView = (ScrollView) mMainLayout.findViewById(R.id.locality_scrollview_layout);

			int index = 0;
			int top = 0;
			if (mScrollView != null) {
				outState.putInt("scrollX", mScrollView.getScrollX());
				outState.putInt("scrollY", mScrollView.getScrollY());

				SparseArray<Parcelable> history = new SparseArray<>();
				mScrollView.saveHierarchyState(history);
				outState.putSparseParcelableArray("history", history);
			}

			// If the list view is missing, index and top stay 0 and are still saved, so a restore
			// always finds both keys.
			if (mProvinceListView != null) {
				index = mProvinceListView.getFirstVisiblePosition();
				View v = mProvinceListView.getChildAt(0);
				// The offset is measured from the list's top padding so that setSelectionFromTop
				// can later put the row back at the same pixel offset. For example, a first child
				// at top 20 with padding 8 saves 12. An empty list has no child 0 and saves 0.
				top = (v == null) ? 0 : v.getTop() - mProvinceListView.getPaddingTop();
			}
			outState.putInt("localityIndex", index);
			outState.putInt("localityTop", top);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Only fills the cached fields. They reach the views through the one-shot layout listener that
	 * createLayout registers. Missing keys default to 0. A missing "history" leaves mLocality
	 * null, and the scroll view hierarchy is then not restored.
	 */
	@Override
	public void onLoadInstanceState(Bundle savedInstanceState) {
		super.onLoadInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mLocalityIndex = savedInstanceState.getInt("localityIndex", 0);
			mLocalityTop = savedInstanceState.getInt("localityTop", 0);
			mLocality = savedInstanceState.getSparseParcelableArray("history");

			mScrollX = savedInstanceState.getInt("scrollX", 0);
			mScrollY = savedInstanceState.getInt("scrollY", 0);
		}
	}

	/**
	 * Returns no title. The screen title goes on the parent fragment's toolbar in
	 * onCreateOptionsMenu.
	 */
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The toolbar menu is emptied when this fragment becomes its listener, so no item is handled
	 * here. Returning false leaves the click unconsumed.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	/**
	 * Takes over the parent fragment's toolbar: it sets the title, clears the menu and sends menu
	 * and navigation clicks to this fragment. Navigation clicks end in onClick, which acts as
	 * back.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getFragment().getToolBar().setTitle(R.string.txt_screen_title_choose_location);
		getFragment().getToolBar().getMenu().clear();
		getFragment().getToolBar().setOnMenuItemClickListener(this);
		getFragment().getToolBar().setNavigationOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Set data for locality from filter.
	 *
	 * @param filter data from filter.
	 */
	public void setLocalityStruct(Filter filter) {

		// mData is stored even when no view exists yet, so the region grid can still be built from
		// it once createLayout runs.
		mData = filter.getLinkedFilterItem("locality_region_id");
		if (mMainLayout == null) {
			return;
		}

		// Old region rows are removed before one row is added per region value, so repeated calls
		// do not duplicate rows.
		LinearLayout layout = (LinearLayout) mMainLayout.findViewById(R.id.filter_locality_item_layout);
		if (layout.getChildCount() > 0) {
			layout.removeAllViews();
		}
		for (final FilterValue item : mData.getValues()) {
			View v = View.inflate(getActivity(), R.layout.filter_locality_list_item, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap hands the region item and the tapped value to the listener.
					// setOnFilterItemClickListener must have been called before any tap.
					mListener.setLocalityRegion(mData, item);
				}
			});

			String name = item.getName();
			// The value is parsed to a long and turned back into text, so "07" looks up "7" in
			// REGION_IMAGES. A non-numeric value makes Long.valueOf throw NumberFormatException.
			long id = Long.valueOf(item.getValue());
			int image = RealtyListActivity.REGION_IMAGES.get(String.valueOf(id));
			TextView nameText = (TextView) v.findViewById(R.id.locality_name);
			nameText.setText(name);
			ImageView imageView = (ImageView) v.findViewById(R.id.locality_image);
			imageView.setImageResource(image);
			layout.addView(v);
		}
		/* Create country spinner */
		final FilterItem countryItem = filter.getLinkedFilterItem("locality_country_id");
		// The spinner is set up only when the filter has a country item. Otherwise only the region
		// grid is built.
		if (countryItem != null) {

			final Spinner spinner = (Spinner) mMainLayout.findViewById(R.id.region_spinner);
			CustomSpinnerAdapter mAdapter = new CustomSpinnerAdapter(getActivity(), 0, countryItem.getValues());
			spinner.setAdapter(mAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner's shown entry is recoloured on each selection. The adapter
					// inflates a fresh view for every call, so an earlier colour does not carry
					// over.
					TextView selectedView = (TextView) parent.getChildAt(0);
					if (selectedView != null) {
						selectedView.setTextColor(getResources().getColor(R.color.seznam_red));
					}

					// A selection of the position already held in lastSelectedPos returns here.
					// The listener and the suggestion provider therefore run only when the country
					// actually changes.
					if (lastSelectedPos != position) {
						lastSelectedPos = position;
					} else {
						return;
					}
					Adapter adapter = spinner.getAdapter();
					FilterValue value = (FilterValue) adapter.getItem(position);
					// mProvider is created in createLayout, so this path needs createLayout to
					// have started before a user selection arrives.
					mListener.selectRegion(countryItem, value);
					// For country value "112", the region grid is shown while the query is empty.
					// Otherwise the grid is hidden and suggestions are fetched for that country.
					// Any other country always hides the grid and re-runs suggestions for the
					// current query with the new country value.
					if ("112".equals(value.getValue())) {
						if (mSearchView.getQuery().isEmpty()) {
							showRegions();
						} else {
							hideRegions();
							mProvider.suggest(mSearchView.getQuery(), value.getValue());
						}
					} else {
						hideRegions();
						mProvider.suggest(mSearchView.getQuery(), value.getValue());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			/* Select country from the last search of filter */
			String[] countries = (String[]) filter.getLastSearchMap().get("locality_country_id");
			if (countries != null) {
				FilterValue[] countryValues = countryItem.getValues();
				int i = 0;
				for (FilterValue v : countryValues) {
					if (v.getValue().equals(countries[0])) {
						if ("112".equals(v.getValue())) {
							showRegions();
						} else {
							hideRegions();
						}
						// lastSelectedPos is updated together with the selection, so the spinner's
						// own callback for this position stops at the equality check.
						spinner.setSelection(i);
						lastSelectedPos = i;
						break;
					}
					i++;
				}
			} else {
				// Without an earlier country choice, index 1 is selected, which requires the
				// country item to hold at least two values.
				spinner.setSelection(1);
				lastSelectedPos = 1;
			}
		}
	}

	/**
	 * In the shown code only the toolbar navigation button is registered to this listener, so any
	 * click means going back.
	 */
	@Override
	public void onClick(View v) {
		getActivity().onBackPressed();
	}

	/**
	 * The activity calls this while the fragment is registered, that is, from onPageSelected until
	 * onPageDeselected or a successful lookup. Each update starts a new address lookup.
	 */
	@Override
	public void onLocationChanged(AnuLocation location) {
		setLocation(location);
	}

	/**
	 * Set listener for filters.
	 *
	 * @param listener instance of listener which is set.
	 */
	public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Look up locality regions in data.
	 *
	 * @param struct data.
	 * @return always null.
	 */
	private List<FilterItem> getLocalityList(AnucStruct struct) {

		if (struct == null) {
			return null;
		}

		AnucStruct locality = null;
		AnucArray filters = struct.getArray("filters", null);
		if (filters != null) {
			for (int i = 0; i < filters.getLength(); i++) {
				FilterItem item = FilterItem.createFromAnucStruct(filters.getStruct(i));
				if (item.getKey().equals("locality_region_id")) { // Default key for locality
					locality = filters.getStruct(i);
				}
			}
		}

		if (locality == null) {
			return null;
		}

		locality.getArray("values", null);

		return null;
	}

	/**
	 * Builds a one-line address from the lookup result. With a non-empty street the form is
	 * "street houseNumber/streetNumber, municipality", and streetNumber is added only after a
	 * house number. For example, street "Main", houseNumber "12", streetNumber "3" and
	 * municipality "Town" give "Main 12/3, Town". Without a street the form is "municipality
	 * houseNumber, district". Keys that are absent stay null and are skipped by the length checks.
	 * A null result gives "".
	 */
	private String getLocation(AnucStruct result) {
		String location = "";
		if (result != null) {
			String districtStr = null;
			String houseNumber = null;
			String municipality = null;
			String street = null;
			String streetNumber = null;

			if (result.containsKey("district")) {
				districtStr = result.getString("district", null);
			}
			if (result.containsKey("houseNumber")) {
				houseNumber = result.getString("houseNumber", null);
			}
			if (result.containsKey("municipality")) {
				municipality = result.getString("municipality", null);
			}
			if (result.containsKey("street")) {
				street = result.getString("street", null);
			}
			if (result.containsKey("streetNumber")) {
				streetNumber = result.getString("streetNumber", null);
			}
			if (street != null && street.length() != 0) {
				// street, house number, municipality
				location = location + street;

				if (houseNumber != null && houseNumber.length() > 0) {
					if (location.length() > 0) {
						location = location + " ";
					}
					location = location + houseNumber;

					if (streetNumber != null && streetNumber.length() > 0) {
						location = location + "/" + streetNumber;
					}
				}
				if (municipality != null && municipality.length() > 0) {
					if (location.length() > 0) {
						location = location + ", ";
					}
					location = location + municipality;
				}
			} else {
				// municipality, house number, district
				location = location + municipality;

				if (houseNumber != null && houseNumber.length() > 0) {
					if (location.length() > 0) {
						location = location + " ";
					}
					location = location + houseNumber;
				}
				if (districtStr != null && districtStr.length() > 0) {
					if (location.length() > 0) {
						location = location + ", ";
					}
					location = location + districtStr;
				}
			}
		}
		return location;
	}

	/**
	 * Hide list of regions.
	 */
	private void hideRegions() {
		ObjectAnimator anim;
		// Fades the region area from opaque to transparent over 450 ms, then sets it GONE so it no
		// longer takes space. The end and cancel callbacks check mMainLayout because the view may
		// be destroyed before the animation ends. mMainLayout itself must be non-null when this is
		// called.
		anim = ObjectAnimator.ofFloat(mMainLayout.findViewById(R.id.filter_locality_sliding_layout), "alpha", 1f, 0f);
		anim.setDuration(450);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (mMainLayout != null) {
					mMainLayout.findViewById(R.id.filter_locality_sliding_layout).setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				if (mMainLayout != null) {
					mMainLayout.findViewById(R.id.filter_locality_sliding_layout).setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		anim.start();
	}

	/**
	 * Show regions.
	 */
	private void showRegions() {
		ObjectAnimator anim;
		// The area is made VISIBLE when the animation starts, so the fade from 0 to 1 can be seen.
		// A cancel makes it visible too, so an interrupted fade-in does not leave it GONE.
		anim = ObjectAnimator.ofFloat(mMainLayout.findViewById(R.id.filter_locality_sliding_layout), "alpha", 0f, 1f);
		anim.setDuration(450);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				mMainLayout.findViewById(R.id.filter_locality_sliding_layout).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				mMainLayout.findViewById(R.id.filter_locality_sliding_layout).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		anim.start();
	}

	/**
	 * Cancels a pending address lookup, caches the scroll view hierarchy and the list position the
	 * same way onSaveInstanceState does, and stops location updates to this fragment. The cached
	 * values are applied only by the layout listener that createLayout adds once per created view.
	 */
	@Override
	public void onPageDeselected() {
		super.onPageDeselected();
		if (mDisposable != null) {
			mDisposable.dispose();
			mDisposable = null;
		}
		if (mMainLayout != null) {
			ScrollView mScrollView;
			mScrollView = (ScrollView) mMainLayout.findViewById(R.id.locality_scrollview_layout);
			if (mScrollView != null) {
				mLocality = new SparseArray<>();
				mScrollView.saveHierarchyState(mLocality);
			}

			// The list is not null-checked here because it is set and cleared together with
			// mMainLayout in onCreateView and onDestroyView.
			mLocalityIndex = mProvinceListView.getFirstVisiblePosition();
			View v = mProvinceListView.getChildAt(0);
			mLocalityTop = (v == null) ? 0 : v.getTop() - mProvinceListView.getPaddingTop();
		}
		((RealtyListActivity) getActivity()).removeLocationListener(this);
	}

	/**
	 * Builds the layout on the first selection after the view exists, then registers for location
	 * updates. It puts the stored "region" text into the search box, or empties it, and starts an
	 * address lookup if the activity already knows a position.
	 */
	@Override
	public void onPageSelected() {
		super.onPageSelected();

		if (mMainLayout != null) {
			createLayout();
		}

		((RealtyListActivity)getActivity()).addLocationListener(this);
		if (mSearchView != null) {
			String text = ((SrealityApplication) getActivity().getApplication()).getFilter().getSelectedValue("region");
			if (text != null && !text.isEmpty()) {
				mSearchView.setQuery(text, false);
			} else {
				mSearchView.setQuery("", false);
			}
		}

		if (getActivity() != null) {
			setLocation();
		}
	}

	/**
	 * Drops every cached scroll value, so the next restoring layout pass starts the list and
	 * scroll view at the top.
	 */
	@Override
	public void onPageResetSetting() {
		super.onPageResetSetting();
		mLocalityIndex = 0;
		mLocalityTop = 0;
		mLocality = null;

		mScrollX = 0;
		mScrollY = 0;
	}

	/**
	 * Releases the view references and resets mAlreadyLayoutCreated, so the next created view gets
	 * its listeners and content from createLayout again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mProvinceListView = null;
		mSearchView = null;
		mMainLayout = null;

		mAlreadyLayoutCreated = false;
	}

	/**
	 * Resolve address of given location and show it as current location.
	 * @param location value of location.
	 */
	private void setLocation(final AnuLocation location) {

		// The endpoint takes longitude first, then latitude, joined by "|". For example, longitude
		// 14.4 and latitude 50.1 give ".../mobile_gps_location/14.4|50.1".
		String url = AnucDefine.URL + "/cs/v2/mobile_gps_location/" + location.getLongitude() + "|" + location.getLatitude();
		SrealityApplication application = getSrealityApplication();
		if (application == null) {
			return;
		}

		// The previous lookup is disposed first, so only the newest response can update the view.
		if (mDisposable != null) {
			mDisposable.dispose();
		}
		// The request runs on the io scheduler, must return HTTP 200, and is parsed from JSON into
		// a struct that is delivered on the main thread. doFinally clears mDisposable on success,
		// error or disposal. The error handler does nothing, so on failure the progress bar stays
		// as it is.
		mDisposable = OkHttpRx.get(application.getAuthorizedHttpClient(), url)
				.map(OkHttpRxExtensions.checkHttpStatus200())
				.map(OkHttpRx.asJsonObject())
				.map(JsonAnucStruct::fromJsonObject)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally(() -> mDisposable = null)
				.subscribe(result -> {
					// Formatting happens before the view check, so the text is ready for both the
					// label and the click handler.
					final String currentLocation = getLocation(result);
					if (mMainLayout != null) {
						mMainLayout.findViewById(R.id.current_location_progressbar).setVisibility(View.GONE);
						mMainLayout.findViewById(R.id.current_location).setVisibility(View.VISIBLE);
						((TextView) mMainLayout.findViewById(R.id.current_location)).setText(currentLocation);
						// A tap switches the parent to its first page and opens the map at this
						// position. It also records the position as "latitude|longitude" with the
						// address text and reports the same string to the listener as a "gps"
						// value. This key puts latitude first, unlike the request URL.
						mMainLayout.findViewById(R.id.current_location).setOnClickListener(v -> {

							((FilterMainFragment)getFragment()).setMainFilterPage(0);
							AnuLocation position = AnuLocation.createLocationFromWGS((float) location.getLatitude(), (float) location.getLongitude(), 0);
							((RealtyListActivity)getActivity()).showMapDistanceFragment(position);
							((SrealityApplication)getActivity().getApplication()).addLocality(String.valueOf(location.getLatitude()) + "|" + String.valueOf(location.getLongitude()), currentLocation);
							mListener.onFilterItemClick(null, null, "gps", String.valueOf(location.getLatitude()) + "|" + String.valueOf(location.getLongitude()), 0, true);
						});
					}
					// After one successful lookup the fragment stops listening, so the shown
					// address stays until the page is selected again.
					if (getActivity() != null) {
						((RealtyListActivity) getActivity()).removeLocationListener(this);
					}
				}, error -> {
				});
	}

	/**
	 * Set current location.
	 */
	private void setLocation() {
		// Uses the activity's last known position, so the fragment must be hosted by
		// RealtyListActivity. Without a position nothing is requested, and the lookup waits for
		// onLocationChanged.
		RealtyListActivity activity = ((RealtyListActivity) getActivity());
		AnuLocation location = activity.getCurrentLocation();
		if (location == null) {
			return;
		}
		setLocation(location);
	}

	/**
	 * Search listener for region search.
	 */
	private class InternalSearchListener
		implements SearchView.OnQueryTextListener, AbstractSuggestionProvider.SuggestionProviderListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

		/**
		 * The query callbacks here only return true. Real query handling is done by the listener
		 * that createLayout sets on the search view. This class serves as the suggestion
		 * provider's listener.
		 */
		@Override
		public boolean onQueryTextSubmit(String query) {
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			return true;
		}

		@Override
		public void onQueryCleared(boolean fromUser) {
			// Clearing brings the region grid back and hides the suggestion list. Both clear paths
			// behave the same.
			showRegions();
			mProvinceListView.setVisibility(View.GONE);
		}

		@Override
		public void onBackKeyClear() {
			showRegions();
			mProvinceListView.setVisibility(View.GONE);
		}

		@Override
		public void onQueryTextFocusCleared() {
		}

		/**
		 * Results refill the list. The current adapter is cleared first, so an empty result leaves
		 * a visible but empty list and the regions untouched. A non-empty result hides the regions
		 * and either creates the adapter on first use or adds to the existing one. Results that
		 * arrive after the view is destroyed are dropped.
		 */
		@Override
		public void onSuggestionsFound(String query, List<Suggestion> suggestions) {

			if (mProvinceListView == null) {
				return;
			}
			mProvinceListView.setVisibility(View.VISIBLE);
			LocationSuggestAdapter adapter = (LocationSuggestAdapter) mProvinceListView.getAdapter();
			if (adapter != null) {
				adapter.clear();
			}
			if (suggestions.size() > 0) {
				hideRegions();
				if (adapter == null) {
					adapter = new LocationSuggestAdapter(getActivity(), 0, suggestions);
					mProvinceListView.setAdapter(adapter);
				} else {
					adapter.addAll(suggestions);
				}
			}
		}

		/**
		 * Group and child clicks are consumed with no action.
		 */
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			return true;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			return true;
		}

	}

	/**
	 * Holder class for locality cache data.
	 */
	private class LocalityHolder {
		public ImageView localityImage;
		public TextView localityName;
		public LinearLayout country_layout;
	}

	
	/**
	 * Adapter for locality data.
	 */
	private class LocalityAdapter extends ArrayAdapter<Object> {
		public LocalityAdapter(Context context, int resource, Object[] objects) {
			super(context, resource, objects);


		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);

			LocalityHolder holder;
			if (convertView != null) {
				holder = (LocalityHolder) convertView.getTag();
			} else {
				convertView = View.inflate(getContext(), R.layout.filter_locality_list_item, null);
				holder = new LocalityHolder();
				holder.localityName = (TextView) convertView.findViewById(R.id.locality_name);
				holder.localityImage = (ImageView) convertView.findViewById(R.id.locality_image);
				convertView.setTag(holder);
			}
			FilterValue itemSrealityLocality = (FilterValue) item;
			String name = itemSrealityLocality.getName();
			long id = Long.valueOf(itemSrealityLocality.getValue());
			int image = RealtyListActivity.REGION_IMAGES.get(String.valueOf(id));

			holder.localityName.setText(name);
			holder.localityImage.setImageResource(image);
			return convertView;
		}
	}

	/**
	 * Runs once per created view, guarded by mAlreadyLayoutCreated. It creates the suggestion
	 * provider, attaches the list, query and suggestion listeners, fills the regions and spinner,
	 * and registers a one-shot layout listener that restores cached scroll state. It needs the
	 * views from onCreateView, so callers check mMainLayout first.
	 */
	private void createLayout() {

		if (mAlreadyLayoutCreated) {
			return;
		}

		/** Add adapter for suggestions */
		mProvider = new LocationSuggestProvider(getSrealityApplication());
		mProvider.setSuggestionProviderListener(new InternalSearchListener());

		mAdapter = new LocationSuggestAdapter(getActivity(), 0, new ArrayList<>());
		// Tapping a listed suggestion switches the parent to its first page and shows the map at
		// the suggestion's coordinates, using 0 for missing ones. It then hides the keyboard and
		// stores the current query as the first selected value of the "region" item, reusing its
		// array or creating a one-element one.
		mProvinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof LocationSuggest) {
					LocationSuggest suggestion = (LocationSuggest)item;
					float lat = (float)suggestion.getStruct().getDouble("latitude", 0);
					float lon = (float)suggestion.getStruct().getDouble("longitude", 0);

					((FilterMainFragment)getFragment()).setMainFilterPage(0);
					AnuLocation location = AnuLocation.createLocationFromWGS(lat, lon, 0);
					((RealtyListActivity)getActivity()).showMapDistanceFragment(location);

					if (getActivity() != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
					}

					FilterItem locality = ((SrealityApplication)getActivity().getApplication()).getFilter().getLinkedFilterItem("region");
					if (locality != null) {
						String[] text;
						text = locality.getSelectedValues();
						if (text == null) {
							text = new String[1];
						}
						text[0] = mSearchView.getQuery();
						locality.setSelectedValues(text);

						String q = suggestion.getTitle();
						// The title is URL-encoded as UTF-8. If encoding throws, q keeps the plain
						// title.
						try {
							q = URLEncoder.encode(suggestion.getTitle(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						String query = q;
						if (suggestion.getStruct() != null) {
							if (suggestion.getStruct().containsKey("id")) {
								query += "&region_entity_id=" + suggestion.getStruct().getString("id", "");
							}
							if (suggestion.getStruct().containsKey("entityType")) {
								suggestion.getStruct().getString("entityType", "");
							}
						}
					}
				}
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// An empty submit resets the screen as a clear does: it hides the keyboard, drops
				// the suggestion adapter, shows the regions only for country "112" and hides the
				// list. In every case the query is then reported as the "region" item's value with
				// the last flag true.
				if (query.length() == 0) {
					if (getActivity() != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
					}
					mProvinceListView.setAdapter(null);
					Spinner spinner = mMainLayout.findViewById(R.id.region_spinner);
					// The country is read back from the spinner through lastSelectedPos, so the
					// spinner adapter from setLocalityStruct must already be set.
					FilterValue value = (FilterValue) spinner.getAdapter().getItem(lastSelectedPos);
					if ("112".equals(value.getValue())) {
						showRegions();
					}
					mProvinceListView.setVisibility(View.GONE);
				}
				FilterItem filterLocality = ((SrealityApplication) getActivity().getApplication()).getFilter().getLinkedFilterItem("region");
				mListener.onFilterItemClick(filterLocality, null, filterLocality.getKey(), query, 0, true);
				return true;
			}

			// Every text change asks the provider for suggestions for the selected country, and
			// results return through InternalSearchListener.onSuggestionsFound. Empty text also
			// resets the list and regions as an empty submit does.
			@Override
			public boolean onQueryTextChange(String newText) {

				Spinner spinner = mMainLayout.findViewById(R.id.region_spinner);
				FilterValue value = (FilterValue) spinner.getAdapter().getItem(lastSelectedPos);
				mProvider.suggest(newText, value.getValue());
				if (newText.length() == 0) {
					if (getActivity() != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
					}
					mProvinceListView.setAdapter(null);
					if ("112".equals(value.getValue())) {
						showRegions();
					}

					mProvinceListView.setVisibility(View.GONE);
				}
				return true;
			}

			// Clearing reports an empty "region" value with the last flag false, where submit
			// passes true. It then resets the list and region grid.
			@Override
			public void onQueryCleared(boolean fromUser) {
				if (getActivity() != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				}
				FilterItem filterLocality = ((SrealityApplication) getActivity().getApplication()).getFilter().getLinkedFilterItem("region");
				mListener.onFilterItemClick(filterLocality, null, filterLocality.getKey(), "", 0, false);
				mProvinceListView.setAdapter(null);
				Spinner spinner = mMainLayout.findViewById(R.id.region_spinner);
				FilterValue value = (FilterValue) spinner.getAdapter().getItem(lastSelectedPos);
				if ("112".equals(value.getValue())) {
					showRegions();
				}
				mProvinceListView.setVisibility(View.GONE);
			}

			@Override
			public void onBackKeyClear() {
			}

			@Override
			public void onQueryTextFocusCleared() {
			}
		});

		mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionsFound(String query, List<Suggestion> suggestions) {
				return false;
			}

			// The suggestion is cast to LocationSuggest directly, so the search view must deliver
			// only that type. The query becomes the first "region" selected value when that item
			// exists, and the map opens at the suggestion's coordinates either way.
			@Override
			public void onSuggestionClick(String query, Suggestion suggestion) {
				LocationSuggest item = (LocationSuggest)suggestion;
				float lat = (float)item.getStruct().getDouble("latitude", 0);
				float lon = (float)item.getStruct().getDouble("longitude", 0);

				if (getActivity() != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				}

				FilterItem locality = ((SrealityApplication) getActivity().getApplication()).getFilter().getLinkedFilterItem("region");
				if (locality != null) {
					String[] text;
					text = locality.getSelectedValues();
					if (text == null) {
						text = new String[1];
					}
					text[0] = query;
					locality.setSelectedValues(text);
					String q = suggestion.getTitle();
					try {
						q = URLEncoder.encode(suggestion.getTitle(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					String gq = q;
					if (suggestion instanceof LocationSuggest) {
						LocationSuggest sug = (LocationSuggest)suggestion;
						if (sug.getStruct() != null) {
							if (sug.getStruct().containsKey("id")) {
								gq += "&region_entity_id=" + sug.getStruct().getString("id", "");
							}
							if (sug.getStruct().containsKey("entityType")) {
								sug.getStruct().getString("entityType", "");
							}
						}
					}
				}
				AnuLocation location = AnuLocation.createLocationFromWGS(lat, lon, 0);
				((RealtyListActivity)getActivity()).showMapDistanceFragment(location);

			}
		});

		// setLocalityStruct also sets mData, which the block below reads.
		if (getActivity() != null) {
			SrealityApplication application = (SrealityApplication) getActivity().getApplication();
			Filter filter = application.getFilter();
			if (filter != null) {
				setLocalityStruct(filter);
			}
		}

		// Rebuilds the region rows from mData in the same way setLocalityStruct does. Clearing
		// first keeps exactly one row per value.
		if (mData != null) {

			LinearLayout layout = (LinearLayout) mMainLayout.findViewById(R.id.filter_locality_item_layout);
			if (layout.getChildCount() > 0) {
				layout.removeAllViews();
			}
			for (final FilterValue item : mData.getValues()) {
				View v = View.inflate(getActivity(), R.layout.filter_locality_list_item, null);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.setLocalityRegion(mData, item);
					}
				});

				String name = item.getName();
				long id = Long.valueOf(item.getValue());
				int image = RealtyListActivity.REGION_IMAGES.get(String.valueOf(id));
				TextView nameText = (TextView) v.findViewById(R.id.locality_name);
				nameText.setText(name);
				ImageView imageView = (ImageView) v.findViewById(R.id.locality_image);
				imageView.setImageResource(image);
				layout.addView(v);
			}

		}
		// On the first layout change, this restores the list position and the scroll view state
		// and offsets, then removes itself, so later layouts do not undo the user's scrolling. The
		// values come from onLoadInstanceState or onPageDeselected, or are 0 after
		// onPageResetSetting or when nothing was cached.
		mMainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				mProvinceListView.setSelectionFromTop(mLocalityIndex, mLocalityTop);
				mProvinceListView.setVisibility(View.VISIBLE);
				ScrollView mScrollView;
				mScrollView = (ScrollView) mMainLayout.findViewById(R.id.locality_scrollview_layout);
				if (mScrollView != null && mLocality != null) {
					mScrollView.restoreHierarchyState(mLocality);
				}

				mScrollView.scrollTo(mScrollX, mScrollY);
				mScrollView.setVisibility(View.VISIBLE);
				mMainLayout.removeOnLayoutChangeListener(this);
			}
		});
		mAlreadyLayoutCreated = true;
	}

	/**
	 * Shows each country value's name in a text item, both in the closed spinner and in the
	 * drop-down. Both methods inflate a new view on every call instead of reusing convertView.
	 * Because both views are overridden, the resource id passed to the superclass is not used for
	 * inflation.
	 */
	public class CustomSpinnerAdapter extends ArrayAdapter<FilterValue> {
		public CustomSpinnerAdapter(Context context, int resource, FilterValue[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(final int position, final View convertView,
							final ViewGroup parent) {
			View v;
			FilterValue country = getItem(position);

			//init views
			v = View.inflate(getContext(), R.layout.filter_text_item, null);
			// The text item layout's root must itself be a TextView, since it is cast directly.
			TextView text = (TextView) v;
			text.setText(country.getName());
			return v;
		}

		@Override
		public View getDropDownView(final int position, final View convertView,
									final ViewGroup parent) {
			View v;
			FilterValue country = getItem(position);

			//init views
			v = View.inflate(getContext(), R.layout.filter_text_item, null);
			TextView text = (TextView) v;
			text.setText(country.getName());
			return v;
		}
	}
}
