/*
 * Builds a list of property categories from the category item of the application's filter and
 * inserts an extra Projects row at the place the blended array gives. A category tap writes the
 * value into the shared filter and opens the filter screen. The Projects row opens the project
 * filter instead. The rows can only be built after onCreateView has set mMainLayout.
 * mAlreadyCreatedLayout keeps onResume from building them twice on one view, and onDestroyView
 * clears it so that the next view is filled again.
 */
package cz.obrirel.sreality.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;

public class FilterCategoryFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    private OnFilterItemClickListener mListener;

    private Toolbar mToolBar;

    /**
     * Set once the rows are appended; cleared in onDestroyView.
     */
    private boolean mAlreadyCreatedLayout = false;

    private LinearLayout mMainLayout;

    private LayoutInflater mInflater;

    /**
     * Category-value index before which the Projects row goes; Integer.MAX_VALUE means the counter
     * never matches, so no Projects row is added.
     */
    private int mProjectIndex;

    private String mProjectTitle;

    /**
     * Category item linked to category_main_cb; it is null until setCategoryFilterItem runs and
     * again after onDestroyView.
     */
    private FilterItem mFilterItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;

        View layout = inflater.inflate(R.layout.fragment_category_filter_layout, null);

        mMainLayout = (LinearLayout) layout.findViewById(R.id.filter_category_item_layout);

        mToolBar = (Toolbar) layout.findViewById(R.id.toolbar);
        int id = (int) getResources().getDimension(R.dimen.StatusBarHeigh);
        /*This toolbar draw under the StatusBar. Because of StatusBar is transparent.*/
        mToolBar.setPadding(0, id, 0, 0);

        mToolBar.setTitle(R.string.txt_screen_title_property);

        mToolBar.getMenu().clear();

        mToolBar.setBackgroundColor(getResources().getColor(R.color.seznam_red));
        /* Set click listener */
        mToolBar.setOnMenuItemClickListener(this);

        // A tap on the back arrow reaches onClick, which hands it to the activity's back handling.
        mToolBar.setNavigationOnClickListener(this);

        mToolBar.setNavigationIcon(R.drawable.ic_arrow_back);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds a fixed entry before the superclass call, so the saved bundle always holds at least
        // one key.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each time the options menu is created, the title, empty menu, red background and
        // listeners are applied again through getToolBar, so mToolBar must already be set by
        // onCreateView.
        this.getToolBar().setTitle(R.string.txt_screen_title_property);

        this.getToolBar().getMenu().clear();

        this.getToolBar().setBackgroundColor(getResources().getColor(R.color.seznam_red));
        /* Set click listener */
        this.getToolBar().setOnMenuItemClickListener(this);

        this.getToolBar().setNavigationOnClickListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set category filter item.
     *
     * @param filter filter
     */
    public void setCategoryFilterItem(Filter filter) {

        // The rows are built only when a view exists and this item is found; otherwise the call
        // only stores the item.
        mFilterItem = filter.getLinkedFilterItem("category_main_cb");

        if (mMainLayout != null) {
            if (mFilterItem != null) {
                //Get ITEMS array.
                AnucArray blendedArray = filter.getBlendedArray();

                // With no blended array, no Projects row is inserted.
                mProjectIndex = Integer.MAX_VALUE;

                if (blendedArray != null) {

                    // When no entry has type projects, the index stays at the array length, so the
                    // Projects row appears only if there are more category values than entries.
                    mProjectIndex = blendedArray.getLength();

                    for (int i = 0; i < blendedArray.getLength(); i++) {
                        AnucStruct struct = blendedArray.getStruct(i);
                        // The equals call is on the literal, so a null type is simply skipped; if
                        // several entries match, the last one sets both index and title.
                        if (struct != null && "projects".equals(struct.getString("type"))) {
                            mProjectIndex = i;
                            // The title falls back to Projekty when the struct has no title.
                            mProjectTitle = struct.getString("title", "Projekty");
                        }
                    }
                }
                createCategoryLayout();
            }
        }
    }

    private void createCategoryLayout() {

        FilterValue[] items = mFilterItem.getValues();

        // i counts category values only, not the inserted Projects row. For example, with projects
        // at blended index 2, the Projects row is added before the third value, and that value
        // still gets finalI 2.
        int i = 0;

        for (final FilterValue value : items) {

            /* Insert Projects item at its position in Category list */
            if (i == mProjectIndex) {

                // The Projects row reuses the category row layout but gets its own icon and click
                // action.
                final View projectItem = mInflater.inflate(R.layout.category_filter_item, null);

                TextView categoryName = (TextView) projectItem.findViewById(R.id.category_name);

                categoryName.setText(mProjectTitle);

                ImageView icon = (ImageView) projectItem.findViewById(R.id.category_icon);

                icon.setImageDrawable(mInflater.getContext().getResources().getDrawable(R.drawable.f_projekty));

                projectItem.setOnClickListener(v -> {
                    // The click can arrive after the fragment has been detached, so the activity
                    // is checked first.
                    if (getActivity() != null)
                        ((RealtyListActivity) getActivity()).showProjectFilterFragment();
                });

                mMainLayout.addView(projectItem);

            }

            final int finalI = i;

            final View v = mInflater.inflate(R.layout.category_filter_item, null);

            TextView categoryName = (TextView) v.findViewById(R.id.category_name);

            categoryName.setText(value.getName());

            // Writes the chosen value into the shared filter before opening the filter screen, so
            // that screen sees the new category.
            v.setOnClickListener(v12 -> {
                // Update filter and save position in current filter category.
                onFilterItemClick(mFilterItem, value, mFilterItem.getKey(), value.getValue(), finalI, true);

                if (getActivity() != null)
                    ((RealtyListActivity) getActivity()).showFilterFragment(true);
            });

            ImageView icon = (ImageView) v.findViewById(R.id.category_icon);

            // The icon is chosen by the value string; values other than 1 to 5 keep whatever icon
            // the layout sets.
            if ("1".equals(value.getValue())) {
                icon.setImageDrawable(mInflater.getContext().getResources().getDrawable(R.drawable.f_byty));
            } else if ("2".equals(value.getValue())) {
                icon.setImageDrawable(mInflater.getContext().getResources().getDrawable(R.drawable.f_domy));
            } else if ("3".equals(value.getValue())) {
                icon.setImageDrawable(mInflater.getContext().getResources().getDrawable(R.drawable.f_pozemky));
            } else if ("4".equals(value.getValue())) {
                icon.setImageDrawable(mInflater.getContext().getResources().getDrawable(R.drawable.f_komercni));
            } else if ("5".equals(value.getValue())) {
                icon.setImageDrawable(mInflater.getContext().getResources().getDrawable(R.drawable.f_ostatni));
            }

            mMainLayout.addView(v);
            i++;
        }

        // Marks the view as filled, so onResume won't append the rows a second time.
        mAlreadyCreatedLayout = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no view there is nowhere to add rows.
        if (mMainLayout == null) {
            return;
        }

        // Rows are appended with addView, so a second build on the same view would duplicate every
        // row.
        if (mAlreadyCreatedLayout) {
            return;
        }

        // Reads the filter held by the application, the same object that onFilterItemClick later
        // changes.
        SrealityApplication app = (SrealityApplication) getActivity().getApplication();
        Filter application_filter = app.getFilter();

        if (application_filter != null) {
            setCategoryFilterItem(application_filter);
        }
    }

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        mListener = listener;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mMainLayout = null;
        mFilterItem = null;
        mInflater = null;
        // With this reset, a newly created view gets its rows rebuilt in the next onResume.
        mAlreadyCreatedLayout = false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Always returns false, so toolbar menu clicks are never consumed here.
        boolean isValid = false;

        return isValid;
    }

    @Override
    public void onClick(View v) {
        getActivity().onBackPressed();
    }


    @Override
    public Toolbar getToolBar() {
        return mToolBar;
    }

    public String getTitle() {
        return null;
    }

    /**
     * Update filter state and save last selected item position with every possibility of FilterItem
     *
     * @param filterItem    changed filter item
     * @param filterValue   changed value
     * @param key           changed key
     * @param value         changed values
     * @param pos           filter item's row position
     * @param lastClickItem
     */
    private void onFilterItemClick(final FilterItem filterItem, final FilterValue filterValue, final String key,
                                   final String value, final int pos, final boolean lastClickItem) {

        // The filter comes from the application, so other screens that read it from there see the
        // change.
        Filter filter = ((SrealityApplication) getActivity().getApplication()).getFilter();
        /* RESET OLD RESULTS */
        filter.getLastSearchMap().clear();

        /* Category */
        if (FilterItem.FilterItemId.FII_CATEGORY_SIMPLECHOICE.key.equals(filterItem.getType())) {
            // For the category simple-choice type, the clicked value becomes the only selected
            // main category and category_type_cb is set to 1; for other types nothing changes
            // beyond clearing the last search map.
            filter.addSelectedValues("category_main_cb", new String[]{value});
            filter.addSelectedValues("category_type_cb", new String[]{"1"});
        }
        /* Buy or lease */
        else if (FilterItem.FilterItemId.FII_TYPE_SIMPLECHOICE.key.equals(filterItem.getType())) {
        }
    }
}
