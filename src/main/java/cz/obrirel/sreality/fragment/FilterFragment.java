/*
 * Shows the property search filter as a list of per-item widgets, with a footer button that starts
 * the search. createFilterLayout builds the list adapter. It first fetches the filter definition
 * from /cs/v2/filters when the application holds none, and otherwise requests a matching-estate
 * count from /cs/v2/estates/count. The filter lives on SrealityApplication and is shared with this
 * fragment's mFilter. getView builds one widget per filter item, including locality chips; their
 * clear buttons edit the filter's last-search map and ask for a new count. The mAlreadyCreated
 * flag limits the adapter to one build per page selection, and scroll position is carried across
 * page switches and instance-state saves.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.FilterItemAdapter;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.filter.AuctionMultiChoice;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.HorizontalSwitcher;
import cz.obrirel.sreality.filter.IntervalChoice;
import cz.obrirel.sreality.filter.MultiChoice;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.filter.SingleChoice;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.widget.CustomFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Listens for toolbar menu clicks (the read-filter action) and for the toolbar navigation click,
 * which acts as a back press.
 */
public class FilterFragment extends CustomFragment
					         implements androidx.appcompat.widget.Toolbar.OnMenuItemClickListener, android.view.View.OnClickListener {

	private android.widget.Button mSearchBtn;
	/**
	 * Latest count from the count request; it starts at 0, so searching is refused until a
	 * positive count arrives.
	 */
	private long mCount;
	private android.widget.ListView mList;
	private OnFilterItemClickListener mListener;
	private android.view.View mParentLayout;
	private Filter mFilter;
	private android.view.View mProgress;
	/**
	 * In-flight filter and count requests; each is disposed before a new one starts and cleared in
	 * doFinally.
	 */
	private Disposable mFilterDisposable;
	private Disposable mCountDisposable;

	/**
	 * Main category and type passed to Filter.getFilterItems; both default to "1".
	 */
	private String mMainCb = "1";
	private String mMainType = "1";

	/**
	 * Pixel offset and index of the first visible list row, applied when the adapter is next set.
	 */
	private int mTop;

	private int mIndex;

	/**
	 * Set once an adapter is built; createFilterLayout returns at once while it is true, and page
	 * deselection, reset and view destruction clear it.
	 */
	private boolean mAlreadyCreated = false;

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		mParentLayout = inflater.inflate(R.layout.fragment_filter_layout, null);
		mParentLayout.findViewById(R.id.loading_progress).setPadding(0, 0, 0, 0);
		mParentLayout.findViewById(R.id.filter_item_list).setPadding(0, 0, 0, 0);
		mProgress = mParentLayout.findViewById(R.id.loading_progress);

		// The footer with the search button is added here, before createFilterLayout sets any
		// adapter on the list.
		android.view.View view = inflater.inflate(R.layout.list_filter_footer, null);
		mSearchBtn = view.findViewById(R.id.show_estates);
		mSearchBtn.setOnClickListener(v -> {
			hideSoftKeyboard();
			// A count of zero, including the initial value before any count response, shows a
			// toast instead of searching.
			if (mCount > 0) {
				((RealtyListActivity)getActivity()).searchNewEstates();
			} else {
				showNoEstatesToast();
			}
		});
		mList = mParentLayout.findViewById(R.id.filter_item_list);
		mList.addFooterView(view);

		return mParentLayout;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The read-filter action hides the keyboard, then searches or toasts according to mCount;
		// other items go to the superclass handler.
		switch(item.getItemId()) {
			case R.id.action_read_filter :
				hideSoftKeyboard();
				if (mCount > 0) {
					((RealtyListActivity)getActivity()).searchNewEstates();
				} else {
					showNoEstatesToast();
				}
				break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Toolbar navigation click, registered in onCreateOptionsMenu.
		getActivity().onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mList != null) {
			// Stores the first visible row and its offset below the list padding; for example, a
			// child top of 40 with padding 8 saves top 32, and an empty list saves 0.
			int index = mList.getFirstVisiblePosition();
			View v = mList.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
			outState.putInt("top", top);
			outState.putInt("index", index);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLoadInstanceState(Bundle savedInstanceState) {
		super.onLoadInstanceState(savedInstanceState);
		// Restored values take effect only when createFilterLayout next sets an adapter.
		if (savedInstanceState != null) {
			mIndex = savedInstanceState.getInt("index", 0);
			mTop = savedInstanceState.getInt("top", 0);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The title comes from the selected main category. The menu is cleared before inflating,
		// so repeated calls do not stack duplicate items.
		getFragment().getToolBar().setTitle(generateToolBarTitle());
		getFragment().getToolBar().getMenu().clear();
		getFragment().getToolBar().inflateMenu(R.menu.filter_menu);
		getFragment().getToolBar().setOnMenuItemClickListener(this);
		getFragment().getToolBar().setNavigationOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Same outcome as the toolbar action, but without hiding the keyboard.
			case R.id.action_read_filter : if (mCount > 0) {
										((RealtyListActivity)getActivity()).searchNewEstates();
									} else {
										showNoEstatesToast();
									}
									break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void readFilter() {
		SrealityApplication app = getSrealityApplication();

		// Disposing the earlier request means only the latest response replaces the filter.
		if (mFilterDisposable != null) {
			mFilterDisposable.dispose();
			mFilterDisposable = null;
		}

		String url = AnucDefine.URL + "/cs/v2/filters";
		// Any earlier request is disposed first, so only the latest response replaces the filter.
		// Errors are logged, and the list stays as it was.
		mFilterDisposable = OkHttpRx.get(app.getAuthorizedHttpClient(), url)
				.map(OkHttpRxExtensions.checkHttpStatus200())
				.map(OkHttpRx.asJsonObject())
				.map(JsonAnucStruct::fromJsonObject)
				.map(Filter::createFromAnucStruct)
				// Unregister the disposable
				.doFinally(() -> mFilterDisposable = null)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(filter -> {
					// The fetched filter is stored on the application, which createFilterLayout
					// and getCount read. The layout is then built with the filter's own main
					// category and type.
					mFilter = filter;
					if (getActivity() != null) {
						((SrealityApplication)getActivity().getApplication()).setFilter(mFilter);
						createFilterLayout(mFilter.getMainCb(), mFilter.getMainType());
					}
				}, error -> Log.e("FilterFragment", "Failed to get filter: " + error.getLocalizedMessage(), error));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling the view references makes later callbacks such as setCount and
		// createFilterLayout skip UI work. Clearing the flag lets the next view rebuild the list.
		mParentLayout = null;
		mList = null;
		mProgress = null;
		mSearchBtn = null;
		mAlreadyCreated = false;
	}

	public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Stores the given filter and types, with a null type defaulting to "1". The two-argument
	 * overload then replaces mFilter with the application's filter.
	 */
	public void createFilterLayout(Filter filter, String mainCb, String mainType) {
		mFilter = filter;
		mMainCb = mainCb;

		if (mainType == null) {
			mainType = "1";
		}
		mMainType = mainType;
		createFilterLayout(mainCb, mainType);
	}

	public void createFilterLayout(String mainCb, String mainType) {
		if (mAlreadyCreated) {
			return;
		}

		// With no application filter, readFilter fetches one and calls back here once it loads;
		// otherwise only the count is refreshed.
		if (getActivity() != null) {
			mFilter = ((SrealityApplication)getActivity().getApplication()).getFilter();
			if (mFilter == null) {
				readFilter();
			} else {
				getCount();
			}
		}
		// Types are stored even when the list does not exist yet, so a later call without a view
		// still has them.
		mMainType = mainType;
		mMainCb = mainCb;

		// Before onCreateView or after onDestroyView there is no list, so nothing is built.
		if (mList == null) {
			return;
		}

		if (getActivity() != null) {
			// mProgress and mParentLayout are set and cleared together with mList, so they are
			// non-null here.
			hideProgress();
			mFilter = ((SrealityApplication)getActivity().getApplication()).getFilter();
			if (mFilter != null) {
				// Every locality-related item is taken out of the sequence, and a missing key
				// gives null, which removes nothing here. Only locality_region_id is put back, at
				// position 3, where getView renders it as the locality button.
				Map<String, FilterItem> items = mFilter.getFilterItems(mMainCb, mMainType);
				LinkedList<FilterItem> socList = new LinkedList<FilterItem>(items.values());
				socList.remove(items.get("locality_country_id"));
				socList.remove(items.get("distance"));
				socList.remove(items.get("region"));
				socList.remove(items.get("locality_district_id"));
				socList.remove(items.get("locality_region_id"));
				// The locality item is shown at a fixed position
				FilterItem localityItem = items.get("locality_region_id");
				if (localityItem != null) {
					// For example, with remaining items A, B, C, D the list becomes A, B, C,
					// locality, D. This needs at least three other items, since LinkedList.add
					// takes an index from 0 to the size.
					socList.add(3, localityItem);
				}

				FilterItemAdapter adapter = new FilterItemAdapter(getActivity(), 0, socList, mFilter, mListener);
				mList.setAdapter(adapter);
				// Scroll is restored only when a nonzero position was saved or recorded.
				if (mIndex > 0 || mTop > 0) {
					mList.setSelectionFromTop(mIndex, mTop);
				}
				// The flag is set only when a filter existed; otherwise a later call, such as from
				// readFilter, builds the list.
				mAlreadyCreated = true;
			}
		}
	}

	/**
	 * Picks a widget by item type and fills it with the selected values in value. It returns null
	 * for singlechoice locality keys and for types that match no branch, unless the key is
	 * locality_region_id.
	 */
	public View getView(FilterItem filterItem, String []value) {
		View view = null;


		if (filterItem.getType().equals("multichoice")) {
			//TODO make different condition
			if ("no_auction".equals(filterItem.getKey())) {
				view = View.inflate(getActivity(), R.layout.filter_multichoice_item, null);
				AuctionMultiChoice choice = (AuctionMultiChoice)view.findViewById(R.id.multichoice);
				TextView title = (TextView)view.findViewById(R.id.multichoice_title);
				title.setVisibility(View.GONE);
				choice.setFilterItem(filterItem, value);
				choice.setOnFilterItemClickListener(mListener);
			} else {
				view = View.inflate(getActivity(), R.layout.filter_multichoice_item, null);
				MultiChoice choice = (MultiChoice)view.findViewById(R.id.multichoice);
				TextView title = (TextView)view.findViewById(R.id.multichoice_title);
				title.setText(filterItem.getName());
				choice.setFilterItem(filterItem, value);
				choice.setOnFilterItemClickListener(mListener);
			}
		} else if (filterItem.getType().equals("type_singlechoice")) {
			view = (LinearLayout)View.inflate(getActivity(), R.layout.horizontal_switcher_layout, null);
			HorizontalSwitcher switcher = (HorizontalSwitcher)view.findViewById(R.id.filter_horizontal_switcher);
			// Values are passed through unchanged, except that category_type_cb with no value
			// defaults to {"1"}.
			if (!(value == null && "category_type_cb".equals(filterItem.getKey()))) {
				switcher.setFilterItem(filterItem, value);
			} else {
				switcher.setFilterItem(filterItem, new String[]{"1"});
			}
			switcher.setOnFilterItemClickListener(mListener);
		} else if (filterItem.getType().equals("singlechoice") || filterItem.getType().equals("category_singlechoice")) {
			String key = filterItem.getKey();
			// These locality keys get no widget of their own, because the locality button item
			// covers them.
			if (!key.equals("locality_country_id") && !key.equals("distance") && !key.equals("locality_region_id") && !key.equals("region")) {
				view = View.inflate(getActivity(), R.layout.filter_singlechoice_item, null);
				SingleChoice choice = (SingleChoice)view.findViewById(R.id.singlechoice);
				TextView title = (TextView)view.findViewById(R.id.multichoice_title);
				title.setText(filterItem.getName());
				choice.setFilterItem(filterItem, value);
				choice.setOnFilterItemClickListener(mListener);
			}
		} else if (filterItem.getType().equals("interval")) {
			view = View.inflate(getActivity(), R.layout.filter_interval_item, null);
			// The inflated root of the interval layout is itself the IntervalChoice.
			IntervalChoice choice = (IntervalChoice)view;
			choice.setFilterItem(filterItem, value);
			choice.setOnFilterItemClickListener(mListener);
		} else if (filterItem.getKey().equals("locality_region_id")) {
			view = View.inflate(getActivity(), R.layout.filter_button_layout, null);
			view.findViewById(R.id.select_locality_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onLocalityItemmClick();
				}
			});

			String []values;
			// Each location stored in the last-search map becomes a chip in the selected-locality
			// layout. A chip's clear button removes its keys from the map and requests a new
			// count.
			Map<String, String[]> lastSearch = mFilter.getLastSearchMap();

			values = lastSearch.get("region");
			if (values != null) {
				final LinearLayout layout = (LinearLayout)view.findViewById(R.id.selected_locality_layout);
				final View child = View.inflate(getActivity(), R.layout.selected_location_filter_item_layout, null);
				child.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						layout.removeView(child);
						removeRegion();
						getCount();
					}
				});
				// The stored region name is URL-decoded, and only the part before the first '&' is
				// shown; for example, "Praha&x" shows "Praha". The distance value is shown in km.
				String name = values[0];
				try {
					name = URLDecoder.decode(name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				((TextView) child.findViewById(R.id.region)).setText(name.split("&")[0]);
				values = lastSearch.get("distance");
				((TextView) child.findViewById(R.id.location)).setText("v okolí " + values[0] + "km");
				layout.addView(child);
			}


			// A gps entry is named through the application's locality lookup. While no name is
			// known, a progress view replaces the region and distance texts.
			values = lastSearch.get("gps");
			if (values != null) {
				final LinearLayout layout = (LinearLayout)view.findViewById(R.id.selected_locality_layout);
				final View child = View.inflate(getActivity(), R.layout.selected_location_filter_item_layout, null);
				child.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						layout.removeView(child);
						removeGps();
						getCount();
					}
				});

				// The lookup key joins the first two gps values; for example, 50.1 and 14.4 give
				// "50.1|14.4".
				String key = values[0] + "|" + values[1];
				String name = ((SrealityApplication)getActivity().getApplication()).getLocality(key);
				if (name != null) {
					try {
						name = URLDecoder.decode(name, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					((TextView) child.findViewById(R.id.region)).setText(name.split("&")[0]);
					values = lastSearch.get("distance");
					((TextView) child.findViewById(R.id.location)).setText("v okolí " + values[0] + "km");
					((TextView) child.findViewById(R.id.region)).setVisibility(View.VISIBLE);
					((TextView) child.findViewById(R.id.location)).setVisibility(View.VISIBLE);
					child.findViewById(R.id.progress).setVisibility(View.GONE);
				} else {
					((TextView) child.findViewById(R.id.region)).setVisibility(View.GONE);
					((TextView) child.findViewById(R.id.location)).setVisibility(View.GONE);
					child.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				}
				layout.addView(child);
			}


			values = lastSearch.get("locality_country_id");
			// The country chip always shows the fixed text "region" with an empty location line,
			// and decoding that plain string leaves it unchanged.
			String districtName = "region";
			if (values != null) {
				final LinearLayout layout = (LinearLayout)view.findViewById(R.id.selected_locality_layout);
				final View child = View.inflate(getActivity(), R.layout.selected_location_filter_item_layout, null);
				child.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						layout.removeView(child);
						removeRegionSelection();
						getCount();
					}
				});
				try {
					districtName = URLDecoder.decode(districtName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				((TextView) child.findViewById(R.id.region)).setText(districtName);
				((TextView) child.findViewById(R.id.location)).setText("");
				layout.addView(child);

			}


			// Maps a parent locality value to its chip, so that districts sharing a parent are
			// merged into one chip.
			Map<String, View> lastSearchCache = new HashMap<>();
			if (lastSearch != null) {
				values = lastSearch.get("locality_district_id");
				if (values != null) {
					//scheme localityRegionName, [childLocalityRegionName]
					final LinearLayout layout = (LinearLayout)view.findViewById(R.id.selected_locality_layout);
					for (int i = 0; i < values.length; i++) {
						String districtId = values[i];
						// Each district's show-condition key and value name its parent group. The
						// first district of a group inflates the chip, titles it with the group's
						// name and tags it with a Bundle holding that key and value.
						FilterValue filterValue = mFilter.getLinkedFilterItem("locality_district_id").getValue(districtId);
						String localityGroupName = filterValue.getShowConditionValue();
						View localityItem = lastSearchCache.get(localityGroupName);
						final View capturedView;
						if (localityItem == null) {
							capturedView = View.inflate(getActivity(), R.layout.selected_location_filter_item_layout, null);
							layout.addView(capturedView);
							FilterValue localityGroupFilterValue = mFilter.getLinkedFilterItem(filterValue.getShowConditionKey()).getValue(filterValue.getShowConditionValue());
							((TextView)capturedView.findViewById(R.id.region)).setText(localityGroupFilterValue.getName());
							lastSearchCache.put(filterValue.getShowConditionValue(), capturedView);
							Bundle bundle = new Bundle();
							bundle.putString(filterValue.getShowConditionKey(), filterValue.getShowConditionValue());
							capturedView.setTag(bundle);
						} else {
							capturedView = localityItem;
						}
						// District names build up on the location line; for example, A then B
						// gives "A, B".
						String regionText = ((TextView)capturedView.findViewById(R.id.location)).getText().toString();
						if ("".equals(regionText)) {
							regionText = filterValue.getName();
						} else {
							regionText = regionText + ", " + filterValue.getName();
						}
						((TextView)capturedView.findViewById(R.id.location)).setText(regionText);
						// District ids build up in the tag as a comma list; for example, 12 then
						// 34 gives "12,34". removeLocality splits this list again.
						Bundle tag = (Bundle)capturedView.getTag();
						String localityId = tag.getString("locality_district_id");
						if (localityId == null) {
							localityId = filterValue.getValue();
						} else {
							localityId = localityId + "," + filterValue.getValue();
						}
						tag.putString("locality_district_id", localityId);
						// The listener is replaced on each pass, but it reads the tag only at
						// click time, so it sees every id added to the chip.
						capturedView.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle tag = (Bundle)capturedView.getTag();
								// removeLocality reads the group id from the tag under
								// locality_region_id, which is the key this chip's show condition
								// must have used.
								removeLocality(tag);
								layout.removeView(capturedView);
								getCount();
							}
						});
					}
				}
			}

		}

		return view;
	}

	/**
	 * Removes only the country entry. The chip's own listener then removes the view and refreshes
	 * the count.
	 */
	public void removeRegionSelection() {
		this.mFilter.getLastSearchMap().remove("locality_country_id");
	}

	/**
	 * The distance entry is removed along with the region entries, because the region chip
	 * displays it.
	 */
	public void removeRegion() {
		Map<String, String []> lastSearch = mFilter.getLastSearchMap();
		lastSearch.remove("region");
		lastSearch.remove("region_entity_id");
		lastSearch.remove("region_entity_type");
		lastSearch.remove("distance");
	}

	/**
	 * The distance entry also goes with gps, matching the gps chip that displays it.
	 */
	public void removeGps() {
		Map<String, String []> lastSearchMap = mFilter.getLastSearchMap();
		lastSearchMap.remove("gps");
		lastSearchMap.remove("distance");
	}

	/**
	 * Footer text uses the plural resource chosen by the count cast to int; for example, 5 selects
	 * the form for five with 5 filled in.
	 */
	public void setCount(long count, long auctionCount) {
		mCount = count;
		if (mSearchBtn != null && getActivity() != null) {
			Resources resources = getActivity().getResources();
			String text = resources.getQuantityString(R.plurals.estates_count_show, (int)mCount, (int)mCount);
			mSearchBtn.setText(text);
		}
	}

	public void getCount() {
		SrealityApplication app = getSrealityApplication();
		// Nothing is requested until the application holds a filter. The query string comes from
		// the filter's selected values.
		if (app != null && app.getFilter() != null) {
			if (mCountDisposable != null) {
				mCountDisposable.dispose();
				mCountDisposable = null;
			}

			String url = AnucDefine.URL + "/cs/v2/estates/count" + app.getFilter().selectedValuesToString();
			mCountDisposable = OkHttpRx.get(app.getAuthorizedHttpClient(), url)
					.map(OkHttpRxExtensions.checkHttpStatus200())
					.map(OkHttpRx.asJsonObject())
					.map(JsonAnucStruct::fromJsonObject)
					// Unregister the disposable
					.doFinally(() -> mCountDisposable = null)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> {
						// Missing result_size or result_size_auction fields count as "0".
						final long count = Long.valueOf(result.getString("result_size", "0"));
						final long auctionCount = Long.valueOf(result.getString("result_size_auction", "0"));
						setCount(count, auctionCount);
					}, error -> Log.e("FilterFragment", "Failed to get count: " + error.getLocalizedMessage(), error));
		}
	}

	private void removeLocality(Bundle tag) {
		String localityGroupId = tag.getString("locality_region_id");
		String locs = tag.getString("locality_district_id");
		// Removes the group selection, then each district id from the comma list stored by
		// getView.
		String []localityIds = locs.split(",");
		mFilter.removeSelectedValue("locality_region_id", localityGroupId);
		for (String localityId : localityIds) {
			mFilter.removeSelectedValue("locality_district_id", localityId);
		}
	}

	private void hideProgress() {
		mProgress.setVisibility(View.GONE);
		mParentLayout.findViewById(R.id.filter_item_list).setVisibility(View.VISIBLE);
	}

	private void showNoEstatesToast() {
		Toast.makeText(getActivity(), "Zadanému filtru neodpovídá žádný inzerát.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getTitle() {
		return null;
	}

	/**
	 * Falls back to "Filtry" unless the selected category_main_cb value has a matching
	 * FilterValue, whose name is then used.
	 */
	private String generateToolBarTitle() {
		String title = "Filtry";

		if (mFilter == null) {
			mFilter = ((SrealityApplication) getActivity().getApplication()).getFilter();
		}
		if (mFilter != null) {
			FilterItem filterItem = mFilter.getLinkedFilterItem("category_main_cb");
			if (filterItem != null) {
				FilterValue filterValue = filterItem.getValue(mFilter.getSelectedValue("category_main_cb"));
				if (filterValue != null) {
					title = filterValue.getName();
				}
			}
		}

		return title;
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// With a known filter, the list is rebuilt from the filter's current main category and
		// type. mAlreadyCreated was cleared on deselection, so the build goes ahead.
		if (mFilter != null) {
			mMainCb = mFilter.getMainCb();
			mMainType = mFilter.getMainType();

			createFilterLayout(mMainCb, mMainType);
		}
	}

	@Override
	public void onPageResetSetting() {
		super.onPageResetSetting();
		// Clearing the flag and scroll values makes the next build start at the top.
		mAlreadyCreated = false;
		mIndex = 0;
		mTop = 0;
	}

	@Override
	public void onPageDeselected() {
		super.onPageDeselected();
		if (mList != null) {
			// Records the scroll position the same way as onSaveInstanceState, so reselecting the
			// page restores it.
			mIndex = mList.getFirstVisiblePosition();
			View v = mList.getChildAt(0);
			mTop = (v == null) ? 0 : v.getTop() - mList.getPaddingTop();
		}
		if (mFilterDisposable != null) {
			// Disposing also runs the request's doFinally, which clears the field.
			mFilterDisposable.dispose();
		}
		mAlreadyCreated = false;
	}

	private void hideSoftKeyboard() {
		if (getActivity() != null) {
			// Without a focused view there is no window token to pass, so nothing is hidden.
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
}
