/*
 * Shows the localities of one selected region as a list of checkboxes with a select-all box, and
 * reports the user's choice through an OnFilterItemClickListener. setLocalityStruct supplies the
 * locality item, the region item, the selected ids and the region value, and clears the built
 * flag. The next onPageSelected then builds one row for each locality whose show condition matches
 * the region value. State comes back from a Bundle in onCreateView or onLoadInstanceState, and
 * filter items are looked up by key in the application-wide Filter. Confirming from the toolbar
 * reports every row, then the region itself, and then calls selectRegion on the parent
 * FilterMainFragment.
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

import cz.obrirel.sreality.R;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.widget.CustomFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterRegionFragment extends CustomFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Attached to every row checkbox; its onClick is empty, so a tap only toggles the box itself.
     */
    private class OnCustomClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    private OnCustomClickListener mClickListener = new OnCustomClickListener();

    /**
     * Handles the toolbar navigation (back arrow) click registered in onCreateOptionsMenu by
     * delegating to the activity's back handling.
     */
    @Override
    public void onClick(View view) {
        getActivity().onBackPressed();
    }


    /**
     * The visible title is set on the parent's toolbar in onCreateOptionsMenu instead.
     */
    @Override
    public String getTitle() {
        return null;
    }


    /**
     * Item whose values are the localities listed as rows, and the item whose key is reported for
     * each row on confirm.
     */
    private FilterItem mData;
    /**
     * Region name taken in setLocalityStruct; it is not saved to the Bundle, so it is null after
     * recreation.
     */
    private String mTitle;


    private OnFilterItemClickListener mListener;


    /**
     * Parsed from the region value, so setLocalityStruct throws NumberFormatException if that
     * value is not an integer string.
     */
    private int mMapId = -1;


    /**
     * Ids that start out checked when rows are built; Arrays.asList gives a fixed-size list, which
     * is only read here with contains.
     */
    private List<String> mSelectedValues;
    /**
     * Its getValue is matched against each locality's show-condition value and reported as the
     * region on confirm.
     */
    private FilterValue mRegionSelectedValue;
    private LinearLayout mRegionLayout;
    private CheckBox mSelectAll;

    private FilterItem mRegionFilterItem;
    private LayoutInflater mInflater;
    private View mMainLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the view and get views
        mInflater = inflater;

        // Keys are passed to getLinkedFilterItem without the null and empty checks that
        // onLoadInstanceState makes.
        if (savedInstanceState != null) {
            Filter filter = ((SrealityApplication) getFragment().getActivity().getApplication()).getFilter();
            {
                String dataKey = savedInstanceState.getString("dataKey");
                mData = filter.getLinkedFilterItem(dataKey);
                String regionFilterKey = savedInstanceState.getString("regionFilterKey");
                mRegionFilterItem = filter.getLinkedFilterItem(regionFilterKey);
            }
            mRegionSelectedValue = savedInstanceState.getParcelable("value");
            String[] selectedValues = savedInstanceState.getStringArray("selected");
            // A missing array becomes an empty list, so the contains checks in onPageSelected
            // still work.
            mSelectedValues = selectedValues != null ? Arrays.asList(selectedValues) : new ArrayList<String>();
        }

        // Inflated without a parent, so the container's layout params are not applied.
        mMainLayout = inflater.inflate(R.layout.fragment_region_layout, null);
        mRegionLayout = (LinearLayout) mMainLayout.findViewById(R.id.regions_layout);
        mSelectAll = (CheckBox) mMainLayout.findViewById(R.id.select_region_all);

        return mMainLayout;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mRegionSelectedValue != null) {
            outState.putParcelable("value", mRegionSelectedValue);
        }
        // Read from the live checkboxes rather than mSelectedValues, so unconfirmed ticks survive
        // recreation.
        String[] selected = getSelected();
        if (selected != null) {
            outState.putStringArray("selected", selected);
        }
        if (mData != null)
            outState.putString("dataKey", mData.getKey());
        if (mRegionFilterItem != null)
            outState.putString("regionFilterKey", mRegionFilterItem.getKey());

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the values of checked rows in row order, null before the view exists, and an empty
     * array when nothing is checked. Each row's first child is expected to be a CheckBox tagged
     * with its FilterValue, as onPageSelected builds it.
     */
    private String[] getSelected() {
        if (mRegionLayout == null) {
            return null;
        }
        List<String> selectedList = new ArrayList<>();

        ViewGroup localityLayoutsContainer = mRegionLayout;
        for (int i = 0; i < localityLayoutsContainer.getChildCount(); i++) {
            ViewGroup localLL = (ViewGroup) localityLayoutsContainer.getChildAt(i);
            View childAt = localLL.getChildAt(0);
            if (childAt instanceof CheckBox) {
                FilterValue localValue = (FilterValue) childAt.getTag();
                if (((CheckBox) childAt).isChecked()) {
                    selectedList.add(localValue.getValue());
                }
            }
        }
        return selectedList.toArray(new String[selectedList.size()]);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Rows are built once per setLocalityStruct call, since that call clears the flag.
        if (mAlreadyCreatedLayout)
            return;


        // Clears earlier rows so a new region does not add to the old list.
        mRegionLayout.removeAllViews();

        // found counts shown rows and checked counts those that start ticked. For example, 3 shown
        // and 3 in mSelectedValues ticks select-all; 0 shown leaves it unticked.
        int found = 0;
        int checked = 0;
        if (mData != null)
            for (FilterValue localityChildVal : mData.getValues()) {

                // A locality gets a row only when its show-condition value equals the selected
                // region's value.
                if (mRegionSelectedValue.getValue().equals(localityChildVal.getShowConditionValue())) { // hide not selected cities

                    // create layout for region list
                    View localityCommuterLL = mInflater.inflate(R.layout.filter_region_checkbox_layout, null);
                    // set text and add click listener
                    CheckBox localityCommuterCheck = (CheckBox) localityCommuterLL.findViewById(R.id.region_checkbox);

                    boolean checkedF = mSelectedValues.contains(localityChildVal.getValue());

                    localityCommuterCheck.setChecked(checkedF);
                    if (checkedF) {
                        ++checked;
                    }


                    ++found;
                    localityCommuterCheck.setChecked(mSelectedValues.contains(localityChildVal.getValue()));
                    // The tag lets getSelected and the confirm handlers map a checkbox back to its
                    // FilterValue.
                    localityCommuterCheck.setTag(localityChildVal);
                    localityCommuterCheck.setOnClickListener(mClickListener);
                    localityCommuterCheck.setText(localityChildVal.getName());
                    mRegionLayout.addView(localityCommuterLL);
                }
            }


        // The listener is removed first so that setting the initial state does not run the
        // cascade, which would overwrite every row.
        mSelectAll.setOnCheckedChangeListener(null);
        mSelectAll.setChecked(found != 0 && (checked == found));

        // Ticking select-all checks and disables every row so none can be unticked alone.
        // Unticking it unchecks and re-enables them all.
        mSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewGroup localityLayoutsContainer = mRegionLayout;
                for (int i = 0; i < localityLayoutsContainer.getChildCount(); i++) {
                    ViewGroup localLL = (ViewGroup) localityLayoutsContainer.getChildAt(i);
                    View childAt = localLL.getChildAt(0);
                    if (childAt instanceof CheckBox) {
                        childAt.setEnabled(!isChecked);
                        ((CheckBox) childAt).setChecked(isChecked);
                    }
                }
            }
        });
        // The listener is attached after the initial setChecked, so when the box is ticked the
        // rows must be locked here.
        if (found != 0 && (checked == found)) {
            ViewGroup localityLayoutsContainer = mRegionLayout;

            for (int i = 0; i < localityLayoutsContainer.getChildCount(); i++) {
                ViewGroup localLL = (ViewGroup) localityLayoutsContainer.getChildAt(i);
                localLL.getChildAt(0).setEnabled(false);
            }
        }

        // Marks the rows as built for the guard at the top of this method.
        mAlreadyCreatedLayout = true;
    }

    /**
     * Unlike onCreateView, missing or empty keys keep the current items. A missing "selected"
     * array leaves the selection empty.
     */
    @Override
    public void onLoadInstanceState(Bundle savedInstanceState) {
        super.onLoadInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Filter items are resolved by key in the application-wide Filter, which must still
            // hold them.
            Filter filter = ((SrealityApplication) getFragment().getActivity().getApplication()).getFilter();

            {
                String dataKey = savedInstanceState.getString("dataKey");
                if (dataKey != null && !dataKey.isEmpty())
                    mData = filter.getLinkedFilterItem(dataKey);
                String regionFilterKey = savedInstanceState.getString("regionFilterKey");
                if (regionFilterKey != null && !regionFilterKey.isEmpty())
                    mRegionFilterItem = filter.getLinkedFilterItem(regionFilterKey);

            }
            // Unlike the keys above, a missing value overwrites the field with null.
            mRegionSelectedValue = savedInstanceState.getParcelable("value");
            String[] values = savedInstanceState.getStringArray("selected");
            mSelectedValues = values != null ? Arrays.asList(values) : new ArrayList<String>();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Appends " kraj" to the region name; the title is empty when mTitle is null.
        getFragment().getToolBar().setTitle(mTitle != null ? mTitle + " kraj" : "");
        // Clears the menu before inflating so items from earlier pages or calls do not pile up.
        getFragment().getToolBar().getMenu().clear();
        getFragment().getToolBar().inflateMenu(R.menu.filter_region_menu);
        getFragment().getToolBar().setOnMenuItemClickListener(this);
        getFragment().getToolBar().setNavigationOnClickListener(this);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After reporting, the parent, which must be a FilterMainFragment, is told to select the
        // region even when no listener is set.
        if (id == R.id.action_select) {
            if (mListener != null) {
                int checked = 0;
                ViewGroup localityLayoutsContainer = mRegionLayout;
                for (int i = 0; i < localityLayoutsContainer.getChildCount(); i++) {
                    ViewGroup localLL = (ViewGroup) localityLayoutsContainer.getChildAt(i);
                    View childAt = localLL.getChildAt(0);
                    if (childAt instanceof CheckBox) {
                        FilterValue localValue = (FilterValue) childAt.getTag();
                        // Each row is reported as chosen when its own box or select-all is ticked;
                        // the 0 argument is passed unchanged.
                        mListener.onFilterItemClick(mData, localValue, mData.getKey(), localValue.getValue(), 0, ((CheckBox) childAt).isChecked() || mSelectAll.isChecked());
                        if (((CheckBox) childAt).isChecked()) {
                            checked++;
                        }
                    }
                }
                // The region counts as chosen when select-all is ticked or at least one row is
                // checked. For example, 2 of 5 rows gives true and 0 of 5 gives false.
                mListener.onFilterItemClick(mRegionFilterItem, mRegionSelectedValue, mRegionFilterItem.getKey(), mRegionSelectedValue.getValue(), 0, mSelectAll.isChecked() || checked > 0);
            }
            ((FilterMainFragment) getFragment()).selectRegion();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        mListener = listener;
    }


    /**
     * Must run before the page is shown. The region value is used at once for the title and
     * mMapId, so it must not be null.
     */
    public void setLocalityStruct(FilterItem regionFilterItem, FilterItem data,
                                  String[] ids,
                                  FilterValue parcelable) {
        mAlreadyCreatedLayout = false;
        mData = data;
        // A null ids array gives an empty selection.
        mSelectedValues = ids != null ? Arrays.asList(ids) : new ArrayList<String>();
        mRegionFilterItem = regionFilterItem;
        mRegionSelectedValue = parcelable;
        mTitle = mRegionSelectedValue.getName();
        mMapId = Integer.valueOf(mRegionSelectedValue.getValue());
    }

    /**
     * Toolbar path for the same confirm action, registered in onCreateOptionsMenu, and it reports
     * rows the same way.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_select) {
            if (mListener != null) {
                int checked = 0;
                ViewGroup localityLayoutsContainer = mRegionLayout;
                for (int i = 0; i < localityLayoutsContainer.getChildCount(); i++) {
                    ViewGroup localLL = (ViewGroup) localityLayoutsContainer.getChildAt(i);
                    View childAt = localLL.getChildAt(0);
                    if (childAt instanceof CheckBox) {
                        FilterValue localValue = (FilterValue) childAt.getTag();
                        mListener.onFilterItemClick(mData, localValue, mData.getKey(), localValue.getValue(), 0, ((CheckBox) childAt).isChecked() || mSelectAll.isChecked());
                        if (((CheckBox) childAt).isChecked()) {
                            localValue.getValue();
                            mRegionLayout.getChildCount();
                            checked++;
                        }
                    }
                }
                // Here the region report is skipped when no region item is set, for example after
                // a restore that found no key.
                if(mRegionFilterItem != null)
                    mListener.onFilterItemClick(mRegionFilterItem, mRegionSelectedValue, mRegionFilterItem.getKey(), mRegionSelectedValue.getValue(), 0, mSelectAll.isChecked() || checked > 0);
            }
            ((FilterMainFragment) getFragment()).selectRegion();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the inflated root view reference when the view is torn down.
        mMainLayout = null;
    }
}
