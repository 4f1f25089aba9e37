/*
 * Filter widget that shows one checkbox per filter value in a table and keeps the filter item's
 * selected values in step with the boxes. setFilterItem starts the build: getColumnCount inflates
 * and measures each checkbox and pre-checks the ones found in the passed values, calculateColumns
 * works out how many fit across the screen, and init splits the cells into centred rows. Each
 * check or uncheck goes through onSelectedItem, which rewrites the selected values on the filter
 * item and then notifies the listener.
 */
package cz.obrirel.sreality.filter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.obrirel.sreality.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiChoice extends TableLayout implements BaseFilterWidget {

	private FilterItem 					mFilterItem;
	private OnFilterItemClickListener 	mListener;
	private int 						mChildLayout;
	private String 						mFilterItemKey;
	private FilterValue[] 				mValues;
	private List<View> 					mViewList;

	public MultiChoice(Context context) {
		super(context);
	}

	public MultiChoice(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setFilterItem(FilterItem filterItem, final Object[] values) {
		mFilterItemKey = filterItem.getKey();
		mValues = filterItem.getValues();

		mFilterItem = filterItem;
		init(mValues, values);

	}

	protected boolean isValueSelected(FilterValue value) {
		return true;
	}
	
	/**
	 * Rebuilds the selected list by dropping this value and appending it again only when checked,
	 * so this value never appears twice; with a and b selected, checking c gives a, b, c, and
	 * unchecking a gives b.
	 */
	protected void onSelectedItem(int index, boolean b) {
		String[] values = mFilterItem.getSelectedValues();
		List<String> filterItemsList = new ArrayList<String>();

		if (values != null) {
			for (String string : values) {
				if (!string.equals(mValues[index].getValue())) {
					filterItemsList.add(string);
				}
			}
		}

		if (b) {
			filterItemsList.add(mValues[index].getValue());
		}
		mFilterItem.setSelectedValues(filterItemsList.toArray(new String[filterItemsList.size()]));

		if (mListener != null) {
			mListener.onFilterItemClick(mFilterItem, mValues[index], mFilterItem.getKey(), mValues[index].getValue(), index,b);
		}

	}
	
	public void onSelectedItem(FilterItem mFilterItem, FilterValue filterValue) {

	}

	public void onUnSelectedItem(FilterItem mFilterItem, FilterValue filterValue) {

	}

	/**
	 * Creates each cell as a wrapper layout holding a checkbox and adds it to mViewList, which
	 * init reads afterwards. The change listener is attached before selectView, so a pre-checked
	 * box already runs onSelectedItem and reports to the listener during setup.
	 */
	private int getColumnCount(final FilterValue[] mValues, Object[] values) {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		int[] itemSizes = new int[mValues.length];
		for (int i = 0; i < mValues.length; i++) {
			final int position = i;
			// inflate item
			LinearLayout linearLayout = (LinearLayout) inflate(getContext(), R.layout.filter_text_with_separator, null);

			final CheckBox checkBox = (CheckBox) inflate(getContext(), R.layout.filter_checkbox_layout, null);
			linearLayout.addView(checkBox);
			checkBox.setText(mValues[i].getName());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onSelectedItem(position, checkBox.isChecked());
				}
			});
			mViewList.add(linearLayout);
			// Measuring with unspecified specs gives the checkbox its natural width, which feeds
			// the column count.
			linearLayout.measure(0, 0);
			// get measured item size
			itemSizes[i] = getViewWidth(checkBox);
			selectView(checkBox, mValues[i].getValue(), values);
		}
		// calculate number of columns based on item sizes
		int columns = calculateColumns(itemSizes);
		columns = columns == 0 ? 1 : columns;
		// Adds one empty cell when the item count is odd and spans more than one row: five items
		// in two columns become six cells.
		if ((mViewList.size() % 2) != 0 && mViewList.size() > columns) {
			View view = layoutInflater.inflate(R.layout.filter_empty_item, this, false);
			mViewList.add(view);
		}
		return columns;
	}

	/**
	 * A null values array leaves every box unchecked; otherwise a box is checked when any passed
	 * value equals its value string.
	 */
	private void selectView(Checkable checkable, String value,
			Object[] values) {

		if(values == null) {
			return;
		}
		
		boolean selected = false;
		for (Object v : values) {
			if (v.equals(value)) {
				selected = true;
				break;
			}
		}
		
		checkable.setChecked(selected);
	}

	/**
	 * Adds the widths of the three widest items, or fewer if there are fewer, each plus 28dp of
	 * spacing, and counts the running sums that stay below the screen width less 28dp. At 1080px
	 * and density 3.0, 996px remain and padding is 84px, so widths 300, 250 and 200 give sums 384,
	 * 718 and 1002, which is two columns. An empty array returns 0, which the caller raises to 1.
	 */
	private int calculateColumns(int[] itemSizes) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
		int screenwidth = displaymetrics.widthPixels;
		// padding between items
		int padding = dpToPx(28);
		// layout padding
		screenwidth -= dpToPx(28);
		// sort array
		Arrays.sort(itemSizes);
		// number of largest items
		int largestItemSize = 3;
		largestItemSize = itemSizes.length < largestItemSize ? itemSizes.length : largestItemSize;
		int i;
		int length = itemSizes.length - 1;
		int sum = 0;
		int col = 0;
		for (i = length; largestItemSize + i > length; i--) {
			sum += itemSizes[i] + padding;
			if (sum < screenwidth) {
				col += 1;
			}
		}
		return col;
	}

	/**
	 * Starts a new centred row every columns cells; a zero width with weight 1 gives the cells in
	 * a row equal widths.
	 */
	private void init(FilterValue[] mValues, Object[] values) {
		mViewList = new ArrayList<View>();
		int columns = getColumnCount(mValues, values);
		TableRow row = null;
		for (int i = 0; i < mViewList.size(); i++) {
			if (i % columns == 0) {
				row = new TableRow(getContext());
				row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
				row.setGravity(Gravity.CENTER);
				this.addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.setMargins(7, 7, 7, 7);
			lp.weight = 1;
			lp.width = 0;
			row.addView(mViewList.get(i), lp);
		}
	}

	private int getTextWidth(String text, TextView textView) {
		Rect bounds = new Rect();
		Paint textPaint = textView.getPaint();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}

	/**
	 * Converts with the display density and rounds half up: 28dp at density 3.0 gives 84px.
	 */
	public int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		int px = Math.round(dp
				* (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
		px = (int) (density * dp + 0.5f);
		return px;
	}

	private int getViewWidth(View radioButton) {
		return radioButton.getMeasuredWidth();
	}

	@Override
	public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
		mListener = listener;
	}

	public String getSelectedValue() {
		return null;
	}

}
