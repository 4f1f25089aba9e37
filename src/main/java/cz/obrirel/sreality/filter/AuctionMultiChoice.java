/*
 * Filter widget with a single checkbox for the first value of a FilterItem, expected in the
 * inflated layout under filter_auction_checkbox. setFilterItem binds the item and wires the box.
 * Each check change rewrites the item's selected values and then reports the value to the
 * registered listener. The selection lives in the shared FilterItem, so other code reading
 * getSelectedValues sees the change at once.
 */
package cz.obrirel.sreality.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cz.obrirel.sreality.R;

import java.util.ArrayList;
import java.util.List;

public class AuctionMultiChoice extends LinearLayout implements BaseFilterWidget {

    private String mFilterItemKey;

	private FilterValue[] mValues;

    private FilterItem mFilterItem;

    private OnFilterItemClickListener mListener;

    public AuctionMultiChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuctionMultiChoice(Context context) {
        super(context);
    }

    /**
     * Rebuilds the selection from the item's current values and adds the value at position back
     * only when the inverted flag is true. Example: selection ["a","b"], value "b", isChecked
     * false gives ["a","b"]; isChecked true gives ["a"].
     */
    protected void onSelectedItem(int position, boolean isChecked) {

        boolean checked = !isChecked;

        String[] selectedValues = mFilterItem.getSelectedValues();
        List<String> selected = new ArrayList<String>();

        // Keep every selected value except the toggled one; it is added back below when checked.
        if (selectedValues != null) {
            for (String s : selectedValues) {
                if (!s.equals(mValues[position].getValue())) {
                    selected.add(s);
                }
            }
        }

        if (checked) {
            selected.add(mValues[position].getValue());
        }

        mFilterItem.setSelectedValues(selected.toArray(new String[selected.size()]));

        if (mListener != null) {
            mListener.onFilterItemClick(mFilterItem, mValues[position], mFilterItem.getKey(),
                    mValues[position].getValue(), position, checked);
        }
    }

    @Override
    public void setFilterItem(FilterItem filterItem, Object[] selectedSpec) {

        mFilterItemKey = filterItem.getKey();
        mValues = filterItem.getValues();
        mFilterItem = filterItem;
        init(mValues, selectedSpec);
    }

    @Override
    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Only filterValues[0] is shown, so the array must hold at least one value. The listener is
     * attached before selectView, so a state change made there already runs through
     * onSelectedItem.
     */
    private void init(final FilterValue[] filterValues, Object[] selectedSpec) {

        final CheckBox box = (CheckBox) findViewById(R.id.filter_auction_checkbox);
        box.setText(filterValues[0].getName());
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSelectedItem(0, box.isChecked());
            }
        });

        selectView(box, filterValues[0].getValue(), selectedSpec);
    }

    /**
     * The box's state depends only on whether selectedSpec is null: checked when null, unchecked
     * otherwise.
     */
    private void selectView(Checkable view, String value, Object[] selectedSpec) {
        if (selectedSpec == null) {
            view.setChecked(true);
        } else {
            view.setChecked(false);
        }
    }
}
