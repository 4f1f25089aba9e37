/*
 * Lets the user pick a project locality on one page of a ViewPager, either by typing into a search
 * view that lists location suggestions or by tapping one of the region tiles built from the
 * filter's "locality_region_id" item. Choosing a suggestion stores the query as the first selected
 * value of the "region" filter item and reports an encoded title, with optional entity id and
 * type, to the OnFilterItemClickListener. The region tiles fade out while suggestions are listed
 * and fade back in when the query empties or is cleared. List and scroll positions are kept in
 * fields when the page is deselected and in the saved bundle, then reapplied once, on the first
 * layout after onCreateView. setOnFilterItemClickListener must be called before any selection,
 * because every selection path calls mListener without a null check.
 */
package cz.obrirel.sreality.fragment;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.SearchView;
import cz.telsavan.search.Suggestion;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.LocationSuggestAdapter;
import cz.obrirel.sreality.adapter.LocationSuggestProvider;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.net.BaseTask;
import cz.obrirel.sreality.search.LocationSuggest;
import cz.obrirel.sreality.widget.CustomFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class ProjectFilterLocalityFragment extends CustomFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Root view inflated in onCreateView and set to null in onDestroyView; while it is null,
     * setLocalityStruct only stores the data.
     */
    private View mMainLayout;
    private ListView mListView;

    /**
     * Fetches location suggestions for typed text; results come back through
     * InternalSearchListener.onSuggestionsFound.
     */
    private LocationSuggestProvider mProvider;
    private SearchView mSearchView;
    private BaseTask mTask;
    private ViewPager mPager;
    /**
     * Filter passed to the constructor; the suggestion-list click path reads its "region" item,
     * while the search view callbacks read the application-wide Filter instead.
     */
    private ProjectFilter mFilter;
    private OnFilterItemClickListener mListener;
    /**
     * The "locality_region_id" filter item; each of its values becomes one tappable region tile.
     */
    private FilterItem mData;
    /**
     * First visible list position, paired with mTop (its pixel offset below the top padding),
     * replayed through setSelectionFromTop.
     */
    private int mIndex;
    private int mTop;
    /**
     * View state saved from the scroll view hierarchy, restored before mScrollX and mScrollY are
     * applied.
     */
    private SparseArray<Parcelable> mHistory;
    private int mScrollX;
    private int mScrollY;

    /**
     * The pager is kept so a suggestion pick can jump back to page 0.
     */
    public ProjectFilterLocalityFragment(ProjectFilter pFilter, ViewPager pPager){
        mFilter = pFilter;
        mPager = pPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainLayout = View.inflate(getActivity(), R.layout.filter_project_locality_layout, null);
        mListView = mMainLayout.findViewById(R.id.suggest_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only LocationSuggest rows react; any other row type is ignored.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof LocationSuggest) {
                    LocationSuggest suggest = (LocationSuggest) item;
                    if (getActivity() != null) {
                        // The keyboard is hidden before the page changes so it does not stay over
                        // the next page.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    }
                    // Without a "region" item nothing is reported and the pager stays on this
                    // page.
                    FilterItem filterItem = mFilter.getLinkedFilterItem("region");
                    if (filterItem != null) {
                        String[] values = filterItem.getSelectedValues();
                        // A null selection gets a fresh one-slot array; an existing array keeps
                        // its other entries and only slot 0 is overwritten.
                        if (values == null){
                            values = new String[1];
                        }
                        // The typed query, not the suggestion title, becomes the stored selection
                        // text; the title goes into the reported value below.
                        values[0] = mSearchView.getQuery();
                        filterItem.setSelectedValues(values);

                        // The value sent is the URL-encoded title followed by optional entity
                        // parameters. For example, "Praha 5" with id 10 becomes
                        // "Praha+5&region_entity_id=10". If encoding throws, the raw title is
                        // used.
                        String site = suggest.getTitle();
                        try {
                            site = URLEncoder.encode(suggest.getTitle(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The id and entityType strings are appended as they are, without URL
                        // encoding; a missing key simply leaves its parameter out.
                        if (suggest.getStruct() != null) {
                            if (suggest.getStruct().containsKey("id")) {
                                site += "&region_entity_id=" + suggest.getStruct().getString("id", "");
                            }

                            if (suggest.getStruct().containsKey("entityType")) {
                                site += "&region_entity_type=" + suggest.getStruct().getString("entityType", "");
                            }
                        }

                        // The final true marks a real selection; the clear path reports an empty
                        // value with false.
                        mListener.onFilterItemClick(filterItem, null, filterItem.getKey(), site, 0, true);
                        // Passing false switches to page 0 without the smooth-scroll animation.
                        mPager.setCurrentItem(0, false);
                    }
                }
            }
        });

        mSearchView = (SearchView) mMainLayout.findViewById(R.id.locality_search_view);
        mProvider = new LocationSuggestProvider(getSrealityApplication());
        mProvider.setSuggestionProviderListener(new InternalSearchListener());

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query is reported raw, with no URL encoding and no entity
                // parameters, and the pager is left unchanged.
                SrealityApplication application = (SrealityApplication) getActivity().getApplication();
                Filter filter = application.getFilter();

                FilterItem filterItem = filter.getLinkedFilterItem("region");
                mListener.onFilterItemClick(filterItem, null, filterItem.getKey(), query, 0, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Non-empty text starts a suggestion lookup whose results reach
                // InternalSearchListener.onSuggestionsFound; empty text fades the region tiles
                // back in.
                if (newText.length() > 0) {
                    mProvider.suggest(newText, "112");
                } else {
                    showRegions();
                }
                return true;
            }

            @Override
            public void onQueryCleared(boolean isCancel) {
                // Clearing reports an empty value with false, brings back the tiles and hides the
                // suggestion list.
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                SrealityApplication application = (SrealityApplication) getActivity().getApplication();
                Filter filter = application.getFilter();
                FilterItem filterItem = filter.getLinkedFilterItem("region");
                mListener.onFilterItemClick(filterItem, null, filterItem.getKey(), "", 0, false);

                showRegions();
                // Dropping the adapter makes the next onSuggestionsFound build a new
                // LocationSuggestAdapter instead of refilling the old one.
                mListView.setAdapter(null);
                mListView.setVisibility(View.GONE);
            }

            @Override
            public void onQueryTextFocusCleared() {

            }

            @Override
            public void onBackKeyClear() {

            }
        });
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionsFound(String query, List<Suggestion> foundSuggestions) {
                return false;
            }

            @Override
            public void onSuggestionClick(String query, Suggestion suggestion) {
                // Missing coordinates default to 0.0 and are narrowed to float before the map
                // location is built.
                float latitude = (float) ((LocationSuggest) suggestion).getStruct().getDouble("latitude", 0.0);
                float longtitude = (float) ((LocationSuggest) suggestion).getStruct().getDouble("longitude", 0.0);

                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }

                SrealityApplication application = (SrealityApplication) getActivity().getApplication();
                Filter filter = application.getFilter();

                // Same reporting steps as the list click above, except that this path reads the
                // application-wide Filter and does not change the pager page.
                FilterItem filterItem = filter.getLinkedFilterItem("region");
                if (filterItem != null) {
                    String[] values = filterItem.getSelectedValues();
                    if (values == null){
                        values = new String[1];
                    }
                    // Here too the query, not the suggestion title, is stored as the selected
                    // text.
                    values[0] = query;
                    filterItem.setSelectedValues(values);
                    String titleEncoded = suggestion.getTitle();
                    try {
                        titleEncoded = URLEncoder.encode(suggestion.getTitle(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (suggestion instanceof LocationSuggest) {
                        LocationSuggest locationSuggestion = (LocationSuggest) suggestion;
                        if (locationSuggestion.getStruct() != null) {
                            if (locationSuggestion.getStruct().containsKey("id")) {
                                titleEncoded += "&region_entity_id=" + locationSuggestion.getStruct().getString("id", "");
                            }

                            if (locationSuggestion.getStruct().containsKey("entityType")) {
                                titleEncoded += "&region_entity_type=" + locationSuggestion.getStruct().getString("entityType", "");
                            }
                        }
                    }
                    mListener.onFilterItemClick(filterItem, null, filterItem.getKey(), titleEncoded, 0, true);
                }

                // The map distance fragment opens even when no "region" item exists; the hosting
                // activity must be a RealtyListActivity for this cast to succeed.
                AnuLocation location = AnuLocation.createLocationFromWGS(latitude, longtitude, 0);
                ((RealtyListActivity) getActivity()).showMapDistanceFragment(location);
            }
        });

        // mMainLayout is already set at this point, so setLocalityStruct both stores mData and
        // builds the tiles.
        if (getActivity() != null) {
            final Filter filter = ((SrealityApplication) getActivity().getApplication()).getFilter();
            if (filter != null) {
                setLocalityStruct(filter);
            }
        }

        // Removing existing children first keeps exactly one tile per value, even right after
        // setLocalityStruct has filled the layout.
        if (mData != null) {
            LinearLayout layout = (LinearLayout) mMainLayout.findViewById(R.id.filter_locality_item_layout);
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }
            // Tiles are added in the order of the item's values.
            Iterator<FilterValue> iterator = java.util.Arrays.asList(mData.getValues()).iterator();
            while (iterator.hasNext()){
                final FilterValue value = iterator.next();

                View filterItemView = View.inflate(getActivity(), R.layout.filter_locality_list_item, null);
                filterItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.setLocalityRegion(mData, value);
                    }
                });

                String name = value.getName();
                // Each value must parse as a long, and REGION_IMAGES needs an entry for its text
                // form; for example "010" parses to 10, so the key "10" is looked up.
                long id = Long.valueOf(value.getValue());
                int imageResId = RealtyListActivity.REGION_IMAGES.get(String.valueOf(id));

                ((TextView) filterItemView.findViewById(R.id.locality_name)).setText(name);
                ((ImageView) filterItemView.findViewById(R.id.locality_image)).setImageResource(imageResId);

                layout.addView(filterItemView);
            }
        }

        // Restore list and scroll positions once the layout is measured
        mMainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on the first layout, when the list and scroll view have sizes, so the saved
                // position can be applied; removing the listener at the end stops later layouts
                // from snapping back.
                mListView.setSelectionFromTop(mIndex, mTop);
                mListView.setVisibility(View.VISIBLE);
                ScrollView scroll = (ScrollView) mMainLayout.findViewById(R.id.locality_scrollview_layout);
                if (scroll != null) {
                    // Hierarchy state is restored before scrollTo, so the explicit scroll offset
                    // is the one that remains.
                    if (mHistory != null) {
                        scroll.restoreHierarchyState(mHistory);
                    }
                }
                scroll.scrollTo(mScrollX, mScrollY);
                scroll.setVisibility(View.VISIBLE);
                mMainLayout.removeOnLayoutChangeListener(this);
            }
        });

        return mMainLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        // The view may already be destroyed, so scroll and list state are saved only when they
        // exist.
        ScrollView scroll = mMainLayout == null ? null : (ScrollView) mMainLayout.findViewById(R.id.locality_scrollview_layout);
        if (scroll != null) {
            pOutState.putInt("scrollX", scroll.getScrollX());
            pOutState.putInt("scrollY", scroll.getScrollY());

            SparseArray<Parcelable> array = new SparseArray<>();
            scroll.saveHierarchyState(array);
            pOutState.putSparseParcelableArray("history", array);
        }
        if (mListView != null) {
            int index = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            // The offset is measured from the top padding; for example a first child at top -30
            // with padding 8 gives -38, which setSelectionFromTop turns back into the same partial
            // scroll.
            int top = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
            pOutState.putInt("localityIndex", index);
            pOutState.putInt("localityTop", top);
        }

        super.onSaveInstanceState(pOutState);
    }

    @Override
    public void onLoadInstanceState(Bundle pSavedInstanceState) {
        super.onLoadInstanceState(pSavedInstanceState);

        if (pSavedInstanceState != null) {
            mIndex = pSavedInstanceState.getInt("localityIndex", 0);
            mTop = pSavedInstanceState.getInt("localityTop", 0);
            mHistory = pSavedInstanceState.getSparseParcelableArray("history");
            mScrollX = pSavedInstanceState.getInt("scrollX", 0);
            mScrollY = pSavedInstanceState.getInt("scrollY", 0);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The title is set on the toolbar directly, and the menu is cleared so this page adds no
        // items; navigation clicks go to onClick.
        getFragment().getToolBar().setTitle(R.string.txt_screen_title_choose_location);
        getFragment().getToolBar().getMenu().clear();
        getFragment().getToolBar().setOnMenuItemClickListener(this);
        getFragment().getToolBar().setNavigationOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setLocalityStruct(Filter filter){
        // The item is stored before the view check, so a later onCreateView can build the tiles
        // from it; when the view exists, the filter must contain a "locality_region_id" item.
        mData = filter.getLinkedFilterItem("locality_region_id");
        if (mMainLayout == null) {
            return;
        }

        LinearLayout layout = (LinearLayout) mMainLayout.findViewById(R.id.filter_locality_item_layout);
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
        Iterator<FilterValue> iterator = java.util.Arrays.asList(mData.getValues()).iterator();
        while (iterator.hasNext()){
            final FilterValue value = iterator.next();

            View filterItemView = View.inflate(getActivity(), R.layout.filter_locality_list_item, null);
            // Each tile reports the whole locality item together with its own value.
            filterItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.setLocalityRegion(mData, value);
                }
            });

            String name = value.getName();
            // As in onCreateView, the value must be numeric and must have an image entry.
            long id = Long.valueOf(value.getValue());
            int imageResId = RealtyListActivity.REGION_IMAGES.get(String.valueOf(id));

            ((TextView) filterItemView.findViewById(R.id.locality_name)).setText(name);
            ((ImageView) filterItemView.findViewById(R.id.locality_image)).setImageResource(imageResId);

            layout.addView(filterItemView);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Used as the toolbar navigation listener, so the navigation button acts like the back
        // key.
        getActivity().onBackPressed();
    }

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        mListener = listener;
    }

    private List<FilterItem> getLocalityList(AnucStruct struct){
        if (struct == null) {
            return null;
        }
        AnucArray jsonArray = struct.getArray("filters", null);
        if (jsonArray == null) {
            return null;
        }
        AnucStruct localityStruct = null;
        for (int i = 0; i < jsonArray.getLength(); i++) {
            if (FilterItem.createFromAnucStruct(jsonArray.getStruct(i)).getKey().equals("locality_region_id")) {
                localityStruct = jsonArray.getStruct(i);
            }
        }
        if (localityStruct == null) {
            return null;
        }
        localityStruct.getArray("values", null);
        return null;
    }

    private void hideRegions() {
        // Always starts from full opacity, so a repeated call restarts the fade; GONE is set on
        // end or cancel so the hidden tiles no longer take up layout space.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mMainLayout.findViewById(R.id.filter_locality_sliding_layout), "alpha", 1.0F, 0.0F);
        alpha.setDuration(450);
        alpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mMainLayout.findViewById(R.id.filter_locality_sliding_layout).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mMainLayout.findViewById(R.id.filter_locality_sliding_layout).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        alpha.start();
    }

    private void showRegions() {
        // Visibility is set at the start so the fade-in can be seen; on cancel the layout is still
        // made visible, though its alpha may be partial.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mMainLayout.findViewById(R.id.filter_locality_sliding_layout), "alpha", 0.0F, 1.0F);
        alpha.setDuration(450);
        alpha.addListener(new Animator.AnimatorListener() {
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
        alpha.start();
    }

    @Override
    public void onPageDeselected() {
        super.onPageDeselected();

        // Positions are copied into the fields so that a view recreated later restores them
        // through the first-layout listener.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        if (mMainLayout != null) {
            ScrollView scroll = (ScrollView) mMainLayout.findViewById(R.id.locality_scrollview_layout);
            if (scroll != null) {
                mHistory = new SparseArray<>();
                scroll.saveHierarchyState(mHistory);
                mScrollX = scroll.getScrollX();
                mScrollY = scroll.getScrollY();
            }

            // mListView is non-null here because onDestroyView clears it together with
            // mMainLayout.
            mIndex = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            mTop = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());
        }
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();

        if (mSearchView != null) {
            // Syncs the search text with the application filter's "region" value; a null or empty
            // value shows an empty query, and false means the query is not submitted.
            String query = ((SrealityApplication) getActivity().getApplication()).getFilter().getSelectedValue("region");
            if (query == null || query.isEmpty()) {
                mSearchView.setQuery("", false);
            } else {
                mSearchView.setQuery(query, false);
            }
        }
    }

    @Override
    public void onPageResetSetting() {
        super.onPageResetSetting();

        // Zeroing the fields makes the next restore start at the top with no hierarchy state.
        mIndex = 0;
        mTop = 0;
        mHistory = null;
        mScrollX = 0;
        mScrollY = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // View references are dropped so late callbacks, such as onSuggestionsFound, see null and
        // skip their work.
        mListView = null;
        mSearchView = null;
        mMainLayout = null;
    }

    @Override
    public String getTitle() {
        // Returns no title; the screen title is set on the toolbar in onCreateOptionsMenu instead.
        return null;
    }

    /**
     * Shows each FilterValue by name, inflating a new filter_text_item for every row and drop-down
     * entry without reusing convertView; the layout root must be a TextView.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<FilterValue> {

        public CustomSpinnerAdapter(Context context, int resource, FilterValue[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FilterValue value = getItem(position);
            View view = View.inflate(getContext(), R.layout.filter_text_item, null);
            ((TextView) view).setText(value.getName());
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            FilterValue value = getItem(position);
            View view = View.inflate(getContext(), R.layout.filter_text_item, null);
            ((TextView) view).setText(value.getName());
            return view;
        }
    }

    /**
     * Receives suggestion results from mProvider; the clear and back-key handlers bring the region
     * tiles back and hide the list.
     */
    private class InternalSearchListener implements SearchView.OnQueryTextListener, AbstractSuggestionProvider.SuggestionProviderListener,
            ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }

        @Override
        public void onQueryCleared(boolean isBackCancel) {
            showRegions();
            mListView.setVisibility(View.GONE);
        }

        @Override
        public void onQueryTextFocusCleared() {

        }

        @Override
        public void onBackKeyClear() {
            showRegions();
            mListView.setVisibility(View.GONE);
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            return true;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            return true;
        }

        @Override
        public void onSuggestionsFound(String query, List<Suggestion> foundSuggestions) {
            // Results can arrive after onDestroyView, when there is no list left to fill.
            if (mListView == null) {
                return;
            }
            mListView.setVisibility(View.VISIBLE);
            // The adapter is either null, after a clear or before the first results, or the
            // LocationSuggestAdapter created below.
            LocationSuggestAdapter adapter = (LocationSuggestAdapter) mListView.getAdapter();

            // Old rows are always cleared; with zero results the list stays visible but empty and
            // the tiles are not faded back in, for example three results followed by none leaves
            // an empty list.
            if (adapter != null) {
                adapter.clear();
            }
            if (foundSuggestions.size() > 0) {
                hideRegions();
                if (adapter == null) {
                    adapter = new LocationSuggestAdapter(getActivity(), 0, foundSuggestions);
                    mListView.setAdapter(adapter);
                } else {
                    adapter.addAll(foundSuggestions);
                }
            }
        }
    }
}
