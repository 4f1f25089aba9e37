/*
 * Hosts a three-page filter editor in a pager that is moved only by calls in this class, and
 * forwards lifecycle, options-menu and back-press events to the pager adapter and the current
 * page. The inner listener takes item clicks from every page, edits the last search map of the
 * application-wide Filter according to the item type, then rebuilds or recounts the first page.
 * Page changes run through onPageSelected, which deselects the old page, selects and possibly
 * resets the new one, and hands it the menu. The reset flag and current position are saved in the
 * state bundle and read back in onCreate, so a recreated view reopens on the saved page.
 */
package cz.obrirel.sreality.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.FilterFragmentPageAdapter;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.widget.CustomFragment;
import cz.obrirel.sreality.widget.NonSwipeViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Fragment obsahujici fragmenty pro vice upresnujici nastaveni filtru
 */
public class FilterMainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * One listener instance is shared by all three pages; createAdapter hands it to each.
     */
    private FilterItemClickListener mListener = new FilterItemClickListener();
	private LayoutInflater mInflater;
	private Filter mFilter;
	private Bundle mSave;
	private Toolbar mToolBar;

	/**
	 * Flag ktery indikuje zda-li se maj u pagerovskych dat filtru nastavit
	 * defaultni hodnoty, nebo se maj pony pouzit ty sas nastavene.
	 */
	private boolean mResetFilter = true;
	private static final boolean VIEW_PAGER_ANIMATION_ENABLED = true;
	
	private NonSwipeViewPager mPager;
	/**
	 * Page that receives options-menu and selection callbacks; set in onCreateView and replaced in
	 * onPageSelected.
	 */
	private CustomFragment mCurrentPage;
	/**
	 * Pozice ktera se ma zobrazit po vytvoreni view.
	 */
	private int mStartIndex = 0;
	/**
	 * Position the posted runnable in onCreateView jumps to; onPause, setImageViewLoader and
	 * setMainFilterPage overwrite it.
	 */
	private int mCurrentPosition = mStartIndex;
	private ImageViewLoader mImageViewLoader;
	private FilterFragmentPageAdapter mPagerAdapter;
	/**
	 * Menu and inflater are kept from onCreateOptionsMenu so inflateOptionsMenu can pass them to a
	 * page after a page change; both are null before the first menu creation.
	 */
	private Menu mMenu;
	private MenuInflater mMenuInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mResetFilter = savedInstanceState.getBoolean("reset", true);			
			// A saved reset flag of false yields start index 1, which also becomes the fallback
			// when no current position was saved.
			mStartIndex = mResetFilter ? 0 : 1;
			mCurrentPosition = savedInstanceState.getInt("currentPos", mStartIndex);
		}
		mSave = savedInstanceState;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mInflater = inflater;
		View returnedView = inflater.inflate(R.layout.viewpager_layout, null);
		mPager = (NonSwipeViewPager) returnedView.findViewById(R.id.viewpager);
		mToolBar = (Toolbar) returnedView.findViewById(R.id.toolbar);
		mToolBar.setOnMenuItemClickListener(null);
		mToolBar.setNavigationOnClickListener(null);
		mToolBar.setNavigationIcon(R.drawable.ic_arrow_back);
		// Top padding equal to the status bar dimension pushes the toolbar content below the
		// status bar.
		int statusBarHeight = (int) getResources().getDimension(R.dimen.StatusBarHeigh);
		mToolBar.setPadding(0, statusBarHeight, 0, 0);
		SrealityApplication app = (SrealityApplication) getActivity().getApplication();
		Filter temp = app.getFilter();
		// The pager stays invisible until the posted runnable has moved it to mCurrentPosition
		// without animation.
		mPager.setVisibility(View.INVISIBLE);
		mPager.setOffscreenPageLimit(1);
		// Without a filter in the application no adapter is attached here; setImageViewLoader can
		// attach one later because it checks for a missing adapter.
		if(temp != null) {
			// An adapter left from an earlier view creation is reused; only onDestroy clears it,
			// so a new one is built after that.
			if(mPagerAdapter == null) {
				mPagerAdapter = (FilterFragmentPageAdapter) createAdapter(savedInstanceState);
			}			
			mPager.setAdapter(mPagerAdapter);
			// The change listener is attached only after the initial jump, so that jump does not
			// trigger it; onPageSelected is called by hand instead, and the reset flag is dropped
			// once the first page has been shown.
			mPager.post(new Runnable() {				
				@Override
				public void run() {
					mPager.setCurrentItem(mCurrentPosition, false);
					mPager.setVisibility(View.VISIBLE);
					mResetFilter = false;
					onPageSelected(mCurrentPosition);
					mPager.setOnPageChangeListener(FilterMainFragment.this);
				}
			});
			// Set before the runnable runs so that inflateOptionsMenu below already targets the
			// page that will be shown.
			mCurrentPage = (CustomFragment) mPagerAdapter.getFragment(mCurrentPosition);
			
		}
		inflateOptionsMenu();
		return returnedView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			if(mPagerAdapter != null){
				mPagerAdapter.onSaveInstanceState(savedInstanceState);
			}
			if(mPager != null){
				// With a live pager the real current item is saved and reset is stored as false,
				// so onCreate restores with start index 1 as fallback.
				savedInstanceState.putBoolean("reset", false);				
				savedInstanceState.putInt("currentPos", mPager.getCurrentItem());
			} else {
				savedInstanceState.putBoolean("reset", mResetFilter);
				savedInstanceState.putInt("currentPos", mCurrentPosition);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mPagerAdapter != null){
			mPagerAdapter.onResume();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(mPagerAdapter != null){
			mPagerAdapter.onStart();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mPagerAdapter != null) {
			mPagerAdapter.onDestroyView();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mPagerAdapter != null) {
			mPagerAdapter.onDestroy();
		}
		// References are cleared so the next onCreateView builds a fresh adapter and pages.
		mResetFilter = true;
		mPager = null;
		mPagerAdapter = null;
		mCurrentPage = null;
		mToolBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mPagerAdapter != null){
			// Remembers the adapter's position of the current page so a rebuilt view returns to
			// it.
			mCurrentPosition = mPagerAdapter.getItemPosition(mCurrentPage);
			mPagerAdapter.onPause();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if(mCurrentPage != null){
			mCurrentPage.onPrepareOptionsMenu(menu);
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		mMenuInflater = inflater;
		// The page menu is created here only once the view inflater exists; otherwise
		// inflateOptionsMenu creates it after onCreateView.
		if(mCurrentPage != null && mMenu != null && mInflater != null){
			mCurrentPage.onCreateOptionsMenu(menu, inflater);	
			super.onCreateOptionsMenu(menu, inflater);
		}				
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		if (mCurrentPage != null) {
			// The current page gets the item first; the superclass sees it only when the page did
			// not consume it.
			consumed  = mCurrentPage.onOptionsItemSelected(item);
		}
		if (consumed) {
			return consumed;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Called from onCreateView and onPageSelected; mMenu and mMenuInflater may still be null on
	 * the first call and are passed on as they are.
	 */
	private void inflateOptionsMenu() {
		if(mCurrentPage != null){
			mCurrentPage.onPrepareOptionsMenu(mMenu);
			mCurrentPage.onCreateOptionsMenu(mMenu, mMenuInflater);
		}		
	}

	/**
	 * Resets the shown position to 0 and, if the view exists but has no adapter yet, builds one
	 * without saved state and attaches it.
	 */
	public void setImageViewLoader(ImageViewLoader imageViewLoader, boolean resetFilter, Filter filter) {
		mImageViewLoader = imageViewLoader;
		mResetFilter = resetFilter;
		mFilter = filter;
		mCurrentPosition = 0;
		mStartIndex = 0;
		if(mPager != null && mPager.getAdapter() == null && mPagerAdapter == null) {
			mPagerAdapter = (FilterFragmentPageAdapter) createAdapter(null);
			mPager.setAdapter(mPagerAdapter);
		} 
	}

	/**
	 * Metoda vytvori adapter pro viewpager, vytvori vsechny fragmenty
	 * Jsou nastavene synchronizace mezi jednotlivymi fragmenty.
	 *
	 * @return - vytvoreny adapter
	 */
	private PagerAdapter createAdapter(Bundle savedInstanceState) {
		// Pages are added in the order FilterFragment, FilterLocalityFragment,
		// FilterRegionFragment; the rest of the class addresses them as positions 0, 1 and 2.
		FilterFragmentPageAdapter pagerAdapter = new FilterFragmentPageAdapter(mInflater);
		FilterFragment fragment1 = new FilterFragment();
		fragment1.setOnFilterItemClickListener(mListener);
		fragment1.setFragment(FilterMainFragment.this);
		pagerAdapter.addFragment(fragment1);
		FilterLocalityFragment fragment2 = new FilterLocalityFragment();
		fragment2.setOnFilterItemClickListener(mListener);
		fragment2.setFragment(FilterMainFragment.this);
		pagerAdapter.addFragment(fragment2);
		FilterRegionFragment fragment3 = new FilterRegionFragment();
		fragment3.setOnFilterItemClickListener(mListener);
		fragment3.setFragment(FilterMainFragment.this);
		pagerAdapter.addFragment(fragment3);
		// Saved adapter state is loaded only after all three pages have been added.
		if(savedInstanceState != null){
			pagerAdapter.onLoadInstanceState(savedInstanceState);
		}
		return pagerAdapter;
	}

	/**
	 * Rebuilds the first page from the application filter, then animates back to page 0.
	 */
	public void selectRegion() {
		CustomFragment f = mPagerAdapter.getFragment(0);
		if (f instanceof FilterFragment) {
			SrealityApplication app = (SrealityApplication) getActivity().getApplication();
			final Filter filter = app.getFilter();
			((FilterFragment) f).createFilterLayout(filter, filter.getMainCb(), filter.getMainType());
		}

        mPager.setCurrentItem(0, true);
    }

    /**
	 * Implementace listeneru, na interakce mezi jednotlivymy fragmenty filteru
	 */
	public class FilterItemClickListener implements OnFilterItemClickListener {

        @Override
        public void onFilterItemClick(FilterItem item, FilterValue iValue, String mapKey, String valueToPutIntoKey, int pagerTab, boolean shouldAdd) {

            // The filter is read from the application on every click, so mFilter follows it;
            // without a filter the click is ignored.
            mFilter = ((SrealityApplication) getActivity().getApplication()).getFilter();
			if(mFilter == null){
				return;
			}
            // The stored array is copied into a mutable list; the map itself is edited in place
            // and then set back on the filter.
            Map<String, String[]> filterMap = mFilter.getLastSearchMap();
            String[] value = filterMap.get(mapKey);
            List<String> list;
            if (value == null) {
                list = new ArrayList<>();
            } else {
                list = new ArrayList<>(Arrays.asList(value));
            }

			// Only category and type single choices set reset, which makes the first page jump,
			// reset and rebuild below.
			boolean reset = false;
            if(item != null){
                if(FilterItem.FilterItemId.FII_CATEGORY_SIMPLECHOICE.key.equals(item.getType())){
                    // A category click empties the whole map before category_type_cb is set to 1;
                    // if mapKey is category_type_cb and shouldAdd is true, the put below replaces
                    // that 1 with the chosen value.
                    filterMap.clear();
                    if(shouldAdd){
                        list.clear();
                        list.add(valueToPutIntoKey);
                    }
                    filterMap.put("category_type_cb", new String[]{"1"});
					reset = true;
                } else if(FilterItem.FilterItemId.FII_TYPE_SIMPLECHOICE.key.equals(item.getType())){
                    // A type choice replaces only this key's value and leaves the other keys in
                    // place.
                    if(shouldAdd){
                        list.clear();
                        list.add(valueToPutIntoKey);
                    }
					reset = true;
                } else if(FilterItem.FilterItemId.FII_SIMPLECHOICE.key.equals(item.getType())){
                    // A simple choice holds at most one value; removing empties the list, which
                    // drops the key below.
                    if(shouldAdd){
                        list.clear();
                        list.add(valueToPutIntoKey);
                    } else {
                        list.clear();
                    }
                } else if(FilterItem.FilterItemId.FII_MULTICHOICE.key.equals(item.getType()) ||
                        FilterItem.FilterItemId.FII_REGION_MULTICHOICE.key.equals(item.getType())){
                    // Multichoice toggles one value without creating duplicates; removing a value
                    // that is absent changes nothing.
                    if(shouldAdd){
                        if(!list.contains(valueToPutIntoKey)){
                            list.add(valueToPutIntoKey);
                        }
                    } else {
                        if(list.contains(valueToPutIntoKey)){
                            list.remove(valueToPutIntoKey);
                        }
                    }
                } else if(FilterItem.FilterItemId.FII_DISTRICT_MULTICHOICE.key.equals(item.getType())) {
					// District choices drop the gps, region and country keys; values come
					// pipe-separated, so "12|15" adds 12 and 15 as separate entries.
					filterMap.remove("gps");
					filterMap.remove("region");
					filterMap.remove("region_entity_id");
					filterMap.remove("region_entity_type");
					filterMap.remove("locality_country_id");
                    String[] districts = valueToPutIntoKey.split("\\|");
                    if(shouldAdd){
                        for (String district : districts) {
                            if (!list.contains(district)) {
                                list.add(district);
                            }
                        }
                    } else {
                        for (String district : districts) {
                            list.remove(district);
                        }
                    }
                } else if(FilterItem.FilterItemId.FII_INTERVAL.key.equals(item.getType())){
                    // An interval replaces the list with the pipe-separated parts, e.g.
                    // "1000|5000" gives two entries; String.split drops trailing empty parts, so
                    // "1000|" gives just "1000".
                    list.clear();
                    String[] interval = valueToPutIntoKey.split("\\|");
					if (shouldAdd) {
						for (String i : interval) {
							list.add(i);
						}
					}
                } else if(FilterItem.FilterItemId.FII_SWITCH.key.equals(item.getType())){
                    // A switch stores one value when on and none when off.
                    list.clear();
                    if(shouldAdd){
                        list.add(valueToPutIntoKey);
                    }
                } else if(FilterItem.FilterItemId.FII_LOCALITYSEARCH.key.equals(item.getType())){
					// A locality search replaces the stored value and drops the gps, district and
					// country keys.
					filterMap.remove("gps");
					filterMap.remove("locality_district_id");
					filterMap.remove("locality_country_id");
                    list.clear();
                    if(shouldAdd){
                        list.add(valueToPutIntoKey);
                    }
                }
            } else {
				// With no item, all district and region keys are dropped and the pipe-separated
				// values replace the list, or empty it when removing.
				filterMap.remove("locality_district_id");
				filterMap.remove("region");
				filterMap.remove("locality_country_id");
				filterMap.remove("region_entity_id");
				filterMap.remove("region_entity_type");
				filterMap.remove("locality_region_id");
                list.clear();
                String[] values = valueToPutIntoKey.split("\\|");
                if(shouldAdd){
                    for (String district : values) {
                        list.add(district);
                    }
                }
            }

            // An empty list removes the key, so no empty array is ever stored.
            if(list.size() == 0){
                filterMap.remove(mapKey);
            } else{
                filterMap.put(mapKey, list.toArray(new String[list.size()]));
            }

            mFilter.setLastSearchMap(filterMap);


			// The first page reacts only when it is a FilterFragment: a reset jumps back to it and
			// rebuilds its layout.
			CustomFragment fragment = (CustomFragment) mPagerAdapter.getFragment(0);
			if (fragment instanceof FilterFragment) {
				if (reset) {
					mPager.setCurrentItem(0, true);
					fragment.onPageResetSetting();
					((FilterFragment)fragment).createFilterLayout(mFilter, mFilter.getMainCb(), mFilter.getMainType());
				}
				// The count is refreshed in every case except removing a value from an item whose
				// key is category_type_cb.
				if (item == null || !"category_type_cb".equals(item.getKey()) || shouldAdd) {
					((FilterFragment)fragment).getCount();
				}
			}
		}

		@Override
		public void onLocalityItemmClick() {
            // Position 1 is the locality page added second in createAdapter.
            mPager.setCurrentItem(1, true);
        }

		@Override
		public void setLocalityRegion(FilterItem item, FilterValue iValue) {
			// The region page gets the clicked item, the linked district item and its current
			// values before the pager moves to position 2.
			CustomFragment fragment = (CustomFragment) mPagerAdapter.getFragment(2);
			if(fragment instanceof FilterRegionFragment && mFilter != null){
				FilterItem district = mFilter.getLinkedFilterItem("locality_district_id");
				String[] districtValue = (String[]) mFilter.getLastSearchMap().get("locality_district_id");
				((FilterRegionFragment) fragment).setLocalityStruct(item, district, districtValue, iValue);
			}
			mPager.setCurrentItem(2, true);
		}

		@Override
		public void selectRegion(FilterItem item, FilterValue iValue) {
            // Uses mFilter as last set by onFilterItemClick or setImageViewLoader rather than
            // reading it from the application.
            if(mFilter == null){
                return;
            }
			Map<String, String[]> filterMap = mFilter.getLastSearchMap();
			String[] value = filterMap.get(item.getKey());
			List<String> list;
			if (value == null) {
				list = new ArrayList<>();
			} else {
				list = new ArrayList<>(Arrays.asList(value));
			}
			filterMap.remove("locality_district_id");
			filterMap.remove("region");
			filterMap.remove("region_entity_id");
			filterMap.remove("region_entity_type");
			filterMap.remove("gps");
			filterMap.remove("locality_region_id");

			// The key always ends up with exactly the chosen value, since the list holds one entry
			// after the add, so the put branch below is always taken.
			list.clear();
			list.add(iValue.getValue());

			if(list.size() == 0){
				filterMap.remove(item.getKey());
			} else{
				filterMap.put(item.getKey(), list.toArray(new String[list.size()]));
			}
			mFilter.setLastSearchMap(filterMap);

			// The first page is rebuilt from the application filter so it shows the newly chosen
			// region.
			CustomFragment fragment = (CustomFragment) mPagerAdapter.getFragment(0);
			if (fragment instanceof FilterFragment) {
				SrealityApplication app = (SrealityApplication) getActivity().getApplication();
				final Filter filter = app.getFilter();
				((FilterFragment) fragment).createFilterLayout(filter, filter.getMainCb(), filter.getMainType());
			}
		}

		@Override
		public void onGetCout() {
			// Asks the first page to recompute its count when it is a FilterFragment.
			CustomFragment fragment = (CustomFragment) mPagerAdapter.getFragment(0);
			if (fragment instanceof FilterFragment) {
				((FilterFragment)fragment).getCount();
			}
		}
    }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mPager != null) {
			// Redraws the pager on every scroll step.
			mPager.invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The old page's position is read before mCurrentPage is replaced; the keyboard is hidden
		// and the old page deselected only when the position really changed.
		int lastPage = mPager.getAdapter().getItemPosition(mCurrentPage);
		if (mCurrentPage != null && position != lastPage) {
			hideKeyboard();
			mCurrentPage.onPageDeselected();
		}
		mCurrentPage = mPagerAdapter.getItemOnPosition(position);
		// A page is reset only when moving forward, e.g. from 0 to 1, but not when coming back
		// from 2 to 1.
		if(lastPage < position){
			mCurrentPage.onPageResetSetting();
		}
		mCurrentPage.onPageSelected();
		inflateOptionsMenu();
	}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	private void hideKeyboard() {
		// The keyboard is hidden only when some view in the activity holds focus.
		View v = getActivity().getCurrentFocus();
		if (v != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onBackPressed() {
		int currentPage = mPager.getCurrentItem();
		// Back moves one page left; on page 0 it returns false so the caller handles it.
		if (currentPage > 0) {
			mPager.setCurrentItem(currentPage - 1, true);
			return true;
		}
		return false;

	}

	public void setMainFilterPage(int index) {
		// Takes effect the next time the view is built, because the posted runnable in
		// onCreateView reads this field.
		mCurrentPosition = index;
	}

	@Override
	public Toolbar getToolBar() {
		// Null after onDestroy, which clears the reference.
		return mToolBar;
	}
}
