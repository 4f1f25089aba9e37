/*
 * Horizontal single-choice filter widget: setFilterItem inflates one checkable item per
 * FilterValue and preselects matching values. When an item is touched, onSelectedItem unchecks the
 * previous item, stores the new value as the only selection on the shared FilterItem and notifies
 * the listener. mCurrentSelectedView is the state that keeps just one item checked, and the item
 * widgets ask it through onFilterItemChecked.
 */
package cz.obrirel.sreality.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import cz.obrirel.sreality.R;
import cz.obrirel.sreality.widget.FilterItemWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Horizontalni switcher, vybirajici z moznych hodnot filterItemu.
 */
public class HorizontalSwitcher extends LinearLayout implements BaseFilterWidget {

    private String mFilterItemKey;
	private List<View> mViewList;
	private Checkable mCurrentSelectedView;
	private FilterValue[] mValues;
    private FilterItem mFilterItem;
    private int mChildLayout;

    private OnFilterItemClickListener mListener;

    public HorizontalSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalSwitcher(Context context) {
        super(context);
    }

    @Override
    public void setFilterItem(FilterItem filterItem, Object[] selectedSpec) {
        mFilterItemKey = filterItem.getKey();
        mValues        = filterItem.getValues();
        mFilterItem    = filterItem;

        init(mValues, selectedSpec);
    }

    @Override
    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        this.mListener = listener;
    }

    protected boolean isValueSelected(FilterValue value) {

        return true;
    }

    // Vstup do filtru pro vyber jedne polozky. Tato metoda je key metodou pro pridavani elementu
    // filteru!
    public boolean onSelectedItem(int position, Checkable view) {


        // Prekresleni spravneho filtru, ktery je zaskrtnuty
        if (view != mCurrentSelectedView) {

            // Unchecks the previously chosen item so that at most one stays checked.
            if (mCurrentSelectedView != null) {
                mCurrentSelectedView.setChecked(false);
            }

            mCurrentSelectedView = view;
        }

        // The FilterItem is updated only when the view is checked; unchecking leaves the previous
        // selection stored.
        List<String> selected = new ArrayList<String>();

        // Kontroluje zda View je zaskrtnuta, jestli jo ne nepridava element filteru
        if (mCurrentSelectedView.isChecked()) {

            selected.add(mValues[position].getValue());
            mFilterItem.setSelectedValues(selected.toArray(new String[selected.size()]));
        }

        // Aktualizuje seznam filter elementu
        if (mListener != null && view.isChecked()) {
            // The listener hears only selections, never the unchecking of an item.
            mListener.onFilterItemClick(mFilterItem, mValues[position], mFilterItem.getKey(),
                    mValues[position].getValue(), position, view.isChecked());
        }

        return true;
    }

    public String getSelectedValue() {

        return null;
    }

    /**
     * Acts only while nothing is chosen yet; the first view whose value is in selectedSpec becomes
     * the current one.
     */
    private void selectView(Checkable view, String value, String[] selectedSpec) {
        if (selectedSpec != null && mCurrentSelectedView == null) {

            boolean checked = false;
            for (String s: selectedSpec) {
                if (s.equals(value)) {
                    checked = true;
                    break;
                }
            }

            view.setChecked(checked);

            if (checked) {
                mCurrentSelectedView = view;
            }
        }
    }

    /**
     * Without a preselection, the value "1" is chosen by default. If several values match, each is
     * checked and the last one becomes mCurrentSelectedView.
     */
    private void init(final FilterValue[] filterValues, Object[] selectedSpec) {

        mViewList = new ArrayList<View>();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        List<Object> defaultSelectedValues;
        if (selectedSpec != null) {
            defaultSelectedValues = new ArrayList<Object>(Arrays.asList(selectedSpec));
        } else {
            defaultSelectedValues = new ArrayList<Object>();
        }

        // Pokud neni nic vybrano, vybere se hodnota "1".
        if (defaultSelectedValues.size() == 0) {
        	defaultSelectedValues.add("1");
        }

        for (int position = 0; position < filterValues.length; position++) {
                View view = inflater.inflate(R.layout.filter_tab_switcher_item,  this, false);
                final FilterItemWidget textView     = (FilterItemWidget) view.findViewById(R.id.checkable_text);
                // Each listener captures its own position, so a touch reports the right value
                // index.
                final int currentPosition = position;

                textView.setText(filterValues[currentPosition].getName());
                textView.setOnFilterItemCheckedChangeListener(new FilterItemWidget.OnFilterItemCheckedChangeListener() {

                    @Override
                    public boolean onFilterItemCheckedChange(View buttonView,
                            boolean isChecked) {

                        return onSelectedItem(currentPosition, textView);
                    }

                    @Override
                    public boolean onFilterItemChecked(View view,
                            boolean isChecked) {

                        // The item counts as checked only while it is the widget's current
                        // selection.
                        return mCurrentSelectedView == view;
                    }
                });

                // contains uses equals, so preselected entries must be Strings equal to the value;
                // an Integer 1 would not match "1".
                if (defaultSelectedValues.contains(filterValues[currentPosition].getValue())) {

                    textView.setChecked(true);
                    mCurrentSelectedView = textView;
                }

                addView(view);
        }

    }

}
