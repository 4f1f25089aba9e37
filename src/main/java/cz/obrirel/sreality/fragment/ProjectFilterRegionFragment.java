/*
 * Shows one checkbox row for each district of a chosen region in the project search filter, and
 * writes the checked districts back into the filter's last search map. setLocalityStruct supplies
 * the district item, the region item, the chosen region value and the preselected values.
 * onCreateView and setLocalityStruct both build a row for each district whose show-condition value
 * equals the region's value. A select-all box checks and disables every row. Confirming from the
 * toolbar joins the checked values with "|", passes them and then the region value through
 * onFilterItemClick, which edits the map held by ProjectFilter, and returns the pager to page 0.
 */
package cz.obrirel.sreality.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cz.obrirel.sreality.R;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.widget.CustomFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Choice of region for Projects filter.
 */
public class ProjectFilterRegionFragment extends CustomFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener, OnFilterItemClickListener {

    /**
     * Pager that holds this page; confirming a choice moves it back to item 0.
     */
    private ViewPager mPager;

    /**
     * Listener attached to every district checkbox. Its body is empty, so a tap only toggles the
     * box, and the selection is read back from the views later.
     */
    private class OnCustomClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Only tested for null before confirming; the filter map is edited by this fragment's own
     * onFilterItemClick, not through this listener.
     */
    private OnFilterItemClickListener mListener;
    private OnCustomClickListener mClickListener = new OnCustomClickListener();
    /**
     * mData is the district item whose values become rows; mRegionFilterItem is the region item,
     * and mRegionSelectedValue is its chosen value, which decides which districts are shown.
     */
    private FilterItem mData, mRegionFilterItem;
    private String mTitle;
    private LayoutInflater mInflater;
    private LinearLayout mRegionLayout;
    private View mMainLayout;
    private CheckBox mSelectAll;
    /**
     * Values to pre-check when rows are built; when built by Arrays.asList the list is fixed-size
     * and only read.
     */
    private List<String> mSelectedValues;
    private FilterValue mRegionSelectedValue;

    /**
     * Resolves filter items from saved keys and holds the search map that confirming edits.
     */
    private ProjectFilter mFilter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        // Only keys were saved, so both items are looked up again in mFilter; a missing array
        // becomes an empty list so the contains calls below still work.
        if (savedInstanceState != null) {
            String dataKey = savedInstanceState.getString("dataKey");
            mData = mFilter.getLinkedFilterItem(dataKey);

            dataKey = savedInstanceState.getString("regionFilterKey");
            mRegionFilterItem = mFilter.getLinkedFilterItem(dataKey);

            mRegionSelectedValue = savedInstanceState.getParcelable("value");
            String[] selectedArray = savedInstanceState.getStringArray("selected");
            mSelectedValues = selectedArray == null ? new ArrayList<>() : Arrays.asList(selectedArray);
        }

        mMainLayout = inflater.inflate(R.layout.fragment_region_layout, null);
        mRegionLayout = mMainLayout.findViewById(R.id.regions_layout);
        int selected = 0;
        int count = 0;
        // Example: with region value "10" and districts whose show-condition values are "10", "10"
        // and "11", two rows are built.
        if(mData != null) {
            FilterValue[] values = mData.getValues();
            for(FilterValue item : values) {
                if (mRegionSelectedValue.getValue().equals(item.getShowConditionValue())) {
                    View checkboxLayout = mInflater.inflate(R.layout.filter_region_checkbox_layout, null);

                    CheckBox checkBox = checkboxLayout.findViewById(R.id.region_checkbox);
                    // selected counts pre-checked rows and count counts all built rows; together
                    // they set the starting select-all state.
                    boolean checked = mSelectedValues.contains(item.getValue());
                    checkBox.setChecked(checked);
                    if (checked) selected++;
                    count++;


                    checkBox.setChecked(mSelectedValues.contains(item.getValue()));
                    // The FilterValue is kept as the tag so getSelected, the confirm handlers and
                    // onFilterItemClick can read each row's value back from its view.
                    checkBox.setTag(item);
                    checkBox.setOnClickListener(mClickListener);
                    checkBox.setText(item.getName());
                    mRegionLayout.addView(checkboxLayout);


                }
            }
        }

        mSelectAll = mMainLayout.findViewById(R.id.select_region_all);
        // Checking select-all checks and disables every row; unchecking unchecks and re-enables
        // them all, so turning it off clears the whole selection.
        mSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewGroup viewGroup = mRegionLayout;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    // Each child of the region layout is an inflated row whose first child is
                    // expected to be the checkbox; the instanceof test skips anything else.
                    View v = ((ViewGroup) mRegionLayout.getChildAt(i)).getChildAt(0);
                    if (v instanceof CheckBox) {
                        v.setEnabled(!isChecked);
                        ((CheckBox) v).setChecked(isChecked);
                    }
                }
            }
        });

        // Checked only when at least one row exists and all are checked: 3 of 3 gives checked, 0
        // of 0 gives unchecked. The listener is already attached, so a change to checked also
        // disables the rows.
        mSelectAll.setChecked(count != 0 && selected == count);
        return mMainLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Items are saved by key only and are resolved back through mFilter on restore.
        if (mRegionSelectedValue != null)  {
            outState.putParcelable("value", mRegionSelectedValue);
        }
        // Checked values come from the views, so changes made after the rows were built are kept;
        // with no view yet the key is left out.
        String[] selected = getSelected();
        if (selected != null) outState.putStringArray("selected", selected);
        if (mData != null)  outState.putString("dataKey", mData.getKey());
        if (mRegionFilterItem != null) outState.putString("regionFilterKey", mRegionFilterItem.getKey());
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the checked rows' values in row order, an empty array when none are checked, and
     * null when no view has been built.
     */
    private String[] getSelected() {
        if (mRegionLayout == null) return null;

        List<String> selected = new ArrayList<>();
        for (int i = 0; i < mRegionLayout.getChildCount(); i++) {
            View v = ((ViewGroup) mRegionLayout.getChildAt(i)).getChildAt(0);
            if (v instanceof CheckBox) {
                FilterValue filterValue = (FilterValue) v.getTag();
                if (((CheckBox)v).isChecked()) selected.add(filterValue.getValue());
            }
        }
        return selected.toArray(new String[selected.size()]);
    }



    /**
     * Unlike onCreateView, skips missing or empty keys, and leaves mSelectedValues null when no
     * array was saved.
     */
    @Override
    public void onLoadInstanceState(Bundle savedInstanceState) {
        super.onLoadInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            String dataKey = savedInstanceState.getString("dataKey");
            if (dataKey != null && !dataKey.isEmpty()) mData = mFilter.getLinkedFilterItem(dataKey);
            dataKey = savedInstanceState.getString("regionFilterKey");
            if (dataKey != null && !dataKey.isEmpty()) mRegionFilterItem = mFilter.getLinkedFilterItem(dataKey);
            mRegionSelectedValue = savedInstanceState.getParcelable("value");
            String[] selected = savedInstanceState.getStringArray("selected");
            mSelectedValues = selected == null ? null : Arrays.asList(selected);

        }
    }

    /**
     * The filter and pager must be given here because restoring state and confirming both use
     * them.
     */
    ProjectFilterRegionFragment(ProjectFilter filter, ViewPager pager) {
        mPager = pager;
        mFilter = filter;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The title is the region name followed by " kraj", or empty before setLocalityStruct has
        // set a name.
        getFragment().getToolBar().setTitle(mTitle != null ? mTitle + " kraj" : "");

        // The host's toolbar menu is cleared before this page's menu is inflated, so no items from
        // other pages remain; this fragment takes both menu and navigation clicks.
        getFragment().getToolBar().getMenu().clear();
        getFragment().getToolBar().inflateMenu(R.menu.filter_region_menu);
        getFragment().getToolBar().setOnMenuItemClickListener(this);
        getFragment().getToolBar().setNavigationOnClickListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Same confirm flow as onMenuItemClick, but switches back to page 0 without animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            if (mListener != null) {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                // A separator follows each checked value unless its row is the last: rows A, B, C
                // with A and C checked give "A|C", with A and B checked give "A|B|"; the later
                // split drops the trailing empty piece.
                for (int i = 0; i < mRegionLayout.getChildCount(); i++) {
                    View v = ((ViewGroup) mRegionLayout.getChildAt(i)).getChildAt(0);
                    if (v instanceof CheckBox) {
                        FilterValue filterValue = (FilterValue) v.getTag();
                        if (((CheckBox)v).isChecked()) {
                            sb.append(filterValue.getValue());
                            if (i < mRegionLayout.getChildCount() - 1) sb.append("|");
                            count++;
                        }
                    }
                }

                // The district call runs first and replaces this region's districts; the region
                // call then adds the region value when select-all is on or any row is checked, and
                // removes it otherwise.
                onFilterItemClick(mData, null, mData.getKey(), sb.toString(), 0, !sb.toString().isEmpty() || mSelectAll.isChecked());
                onFilterItemClick(mRegionFilterItem, mRegionSelectedValue, mRegionFilterItem.getKey(), mRegionSelectedValue.getValue(), 0, mSelectAll.isChecked() ||  count > 0);
            }
            mPager.setCurrentItem(0, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        mListener = listener;
    }

    /**
     * selectedValue must not be null because its name becomes the title. With a view present the
     * rows are rebuilt at once; otherwise onCreateView builds them from these fields.
     */
    public void setLocalityStruct(FilterItem regionFilter, FilterItem data, String selected[], FilterValue selectedValue) {
        mData = data;
        mSelectedValues = selected == null ? new ArrayList<>() : Arrays.asList(selected);
        mRegionFilterItem = regionFilter;
        mRegionSelectedValue = selectedValue;
        mTitle = mRegionSelectedValue.getName();

        if (mMainLayout != null && mData != null) {
            // Old rows are dropped and select-all is reset, so its new state is worked out only
            // from the rebuilt rows.
            mRegionLayout.removeAllViews();
            mSelectAll.setChecked(false);
            int selectCount = 0;
            int count = 0;
            FilterValue[] values = mData.getValues();
            for (FilterValue item : values) {
                if (mRegionSelectedValue.getValue().equals(item.getShowConditionValue())) {
                    View checkboxLayout = mInflater.inflate(R.layout.filter_region_checkbox_layout, null);

                    CheckBox checkBox = checkboxLayout.findViewById(R.id.region_checkbox);
                    boolean checked = mSelectedValues.contains(item.getValue());
                    checkBox.setChecked(checked);
                    if (checked) selectCount++;
                    count++;


                    checkBox.setTag(item);
                    checkBox.setOnClickListener(mClickListener);
                    checkBox.setText(item.getName());
                    mRegionLayout.addView(checkboxLayout);
                }
            }
            // setChecked fires the listener only when the state changes. The loop below also
            // disables the rows explicitly.
            mSelectAll.setChecked(count != 0 && selectCount == count);
            if (count != 0 && selectCount == count) {
                for (int i = 0; i < mRegionLayout.getChildCount(); i++) {
                    View v = ((ViewGroup) mRegionLayout.getChildAt(i)).getChildAt(0);
                    v.setEnabled(false);
                }
            }
        }
    }

    /**
     * Toolbar menu handler for the confirm item; it animates back to page 0 and passes any other
     * item to the options-menu handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            if (mListener != null) {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                for (int i = 0; i < mRegionLayout.getChildCount(); i++) {
                    View v = ((ViewGroup) mRegionLayout.getChildAt(i)).getChildAt(0);
                    if (v instanceof CheckBox) {
                        FilterValue filterValue = (FilterValue) v.getTag();
                        if (((CheckBox)v).isChecked()) {
                            sb.append(filterValue.getValue());
                            if (i < mRegionLayout.getChildCount() - 1) sb.append("|");
                            count++;
                        }
                    }
                }
                onFilterItemClick(mData, null, mData.getKey(), sb.toString(), 0, !sb.toString().isEmpty() || mSelectAll.isChecked());
                onFilterItemClick(mRegionFilterItem, mRegionSelectedValue, mRegionFilterItem.getKey(), mRegionSelectedValue.getValue(), 0, mSelectAll.isChecked() ||  count > 0);
            }
            mPager.setCurrentItem(0, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Left empty; this fragment does not act on this listener callback.
     */
    @Override
    public void setLocalityRegion(FilterItem data, FilterValue value) {

    }

    @Override
    public void onLocalityItemmClick() {

    }

    @Override
    public void selectRegion(FilterItem regionFilterItem, FilterValue regionFilterValue) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the layout makes setLocalityStruct skip rebuilding rows while no view exists.
        mMainLayout = null;
    }

    @Override
    public void onClick(View v) {
        // The toolbar navigation icon acts as a back press on the host activity.
        getActivity().onBackPressed();
    }

    @Override
    public void onFilterItemClick(FilterItem filterItem, FilterValue filterValue, String dimension, String value, int position, boolean check) {
        // The search map from the filter is edited here and then set back with setLastSearchMap.
        Map<String, String[]>  map = this.mFilter.getLastSearchMap();

        List<String> newValues;
        // dimension is the item's key; existing values are copied into a growable list before
        // editing.
        String[] values = map.get(dimension);
        if (values == null) {
            newValues = new ArrayList<>();
        } else {
            newValues = new ArrayList<>(Arrays.asList(values));
        }
        // A district choice replaces other locality keys in the search map. The districts shown
        // for this region are replaced by the checked ones, without duplicates.
        if(FilterItem.FilterItemId.FII_DISTRICT_MULTICHOICE.key.equals(filterItem.getType())) {
            map.remove("gps");
            map.remove("region");
            map.remove("region_entity_id");
            map.remove("region_entity_type");
            map.remove("locality_country_id");
            values = value.split("\\|");
            if (mRegionLayout != null) {
                for (int i = 0; i < mRegionLayout.getChildCount(); i++) {
                    View v = ((ViewGroup) mRegionLayout.getChildAt(i)).getChildAt(0);
                    // Example: map values ["1","2","5"], rows for districts 1 and 2, and value "2"
                    // checked: removing the row values leaves ["5"], and adding the checked value
                    // gives ["5","2"].
                    if (v instanceof CheckBox) newValues.removeAll(Collections.singleton(((FilterValue) v.getTag()).getValue()));
                }
            }
            if (check) {
                for (String stringValue : values) {
                    if (!newValues.contains(stringValue)) newValues.add(stringValue);
                }
            }
        } else if (FilterItem.FilterItemId.FII_REGION_MULTICHOICE.key.equals(filterItem.getType())) {
            // A region value is added once when check is true and removed when it is false.
            if(check) {
                if (!newValues.contains(value)) {
                    newValues.add(value);
                }
            }
            else {
                if (newValues.contains(value)) {
                    newValues.remove(value);
                }
            }
         }


        // An empty result removes the key instead of storing an empty array.
        if (newValues.size() == 0) {
            map.remove(dimension);
        } else {
            map.put(dimension, newValues.toArray(new String[newValues.size()]));
        }
        mFilter.setLastSearchMap(map);
    }

    /**
     * Left empty; no count is requested from this page.
     */
    @Override
    public void onGetCout() {

    }
}
