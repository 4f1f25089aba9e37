/*
 * Filter widget that shows one radio button per filter value in a table and keeps a single button
 * checked. The buttons sit in separate table cells, so this exclusivity is kept by hand:
 * mCurrentSelectedView holds the checked button, mLastSelectedView holds the one it replaced, and
 * onSelectedItem unchecks the previous button whenever another is picked. The layout follows the
 * same steps as MultiChoice, from setFilterItem to init through getColumnCount and
 * calculateColumns, but pads every row up to the column count with empty cells.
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
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.obrirel.sreality.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleChoice extends TableLayout implements BaseFilterWidget {

	private FilterItem 					mFilterItem;
	private OnFilterItemClickListener 	mListener;
	/**
	 * The button that was checked before the current one; the callback fired when it is unchecked
	 * is recognised through this field and ignored.
	 */
	private Checkable 					mLastSelectedView;
	private Checkable 					mCurrentSelectedView;
	private String 						mFilterItemKey;
	private FilterValue[] 				mValues;
	private List<View> 					mViewList;

	public SingleChoice(Context context) {
		super(context);
	}

	public SingleChoice(Context context, AttributeSet attrs) {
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
	 * When a different button arrives, it becomes current and the old one is unchecked, which
	 * fires the old button's listener with false; the check in getColumnCount's listener drops
	 * that call. The selected values become just this value only while the current button is
	 * checked; an unchecked current button leaves them as they were.
	 */
	public void onSelectedItem(int index, Checkable checkable) {
		if(checkable != mCurrentSelectedView) {
			mLastSelectedView = mCurrentSelectedView;
			mCurrentSelectedView = checkable;
			if(mLastSelectedView != null) {
				mLastSelectedView.setChecked(false);
			}
		}

		List<String> filterItemsList = new ArrayList<String>();
		if(mCurrentSelectedView.isChecked()) {
			filterItemsList.add(mValues[index].getValue());
			mFilterItem.setSelectedValues(filterItemsList.toArray(new String[filterItemsList.size()]));
		}

		if (mListener != null) {
			mListener.onFilterItemClick(mFilterItem, mValues[index],
					mFilterItem.getKey(), mValues[index].getValue(), index,
					checkable.isChecked());
		}
	}

	private int getColumnCount(final FilterValue[] mValues, Object[] values) {

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		int[] itemSizes = new int[mValues.length];
		for (int i = 0; i < mValues.length; i++) {
			final int position = i;
			// inflate item
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.filter_text_with_separator, null, false);

			final RadioButton checkBox = (RadioButton) inflate(getContext(),
					R.layout.filter_radiobutton_layout, null);
			linearLayout.addView(checkBox);
			checkBox.setText(mValues[i].getName());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// ignore unchecking of the previously selected button
					if(!isChecked) {
						// Only the button that was just replaced matches here; an unchecked
						// current button still reaches onSelectedItem.
						if(mLastSelectedView == buttonView && mLastSelectedView != mCurrentSelectedView) {
							return;
						}
					}
					onSelectedItem(position, checkBox);
				}
			});
			mViewList.add(linearLayout);
			linearLayout.measure(0, 0);
			// get measured item size
			itemSizes[i] = getViewWidth(checkBox);
			// Runs after the listener is attached, so checking a preselected button goes through
			// onSelectedItem and is reported.
			selectView(checkBox, mValues[i].getValue(), values);	
		}
		// calculate number of columns based on item sizes
		int columns = calculateColumns(itemSizes);
		columns = columns == 0 ? 1 : columns;

		// Pads with empty cells until the count is a multiple of the column count, but only when
		// there is more than one row: seven items in three columns become nine cells.
		while ((mViewList.size() % columns) != 0 && mViewList.size() > columns) {
			View view = layoutInflater.inflate(R.layout.filter_empty_item,
					this, false);
			mViewList.add(view);
		}

		return columns;
	}

	/**
	 * Only the first button that matches a passed value is checked; once mCurrentSelectedView is
	 * set, the remaining buttons are left untouched.
	 */
	private void selectView(Checkable checkable, String value, Object[] values) {
		if(values == null || mCurrentSelectedView != null) {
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
		
		if(selected) {
			mCurrentSelectedView = checkable;
		}
	}

	/**
	 * Same rule as in MultiChoice but over the four widest items, so there are at most four
	 * columns: running sums of width plus 28dp are counted while they stay below the screen width
	 * less 28dp.
	 */
	private int calculateColumns(int[] itemSizes) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager window = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		window.getDefaultDisplay().getMetrics(metrics);

		int screenwidth = metrics.widthPixels;

		// padding between items
		int padding = dpToPx(28);
		// layout padding
		screenwidth -= dpToPx(28);

		// sort array
		Arrays.sort(itemSizes);

		// number of largest items
		int largestItemSize = 4;
		largestItemSize = itemSizes.length < largestItemSize ? itemSizes.length
				: largestItemSize;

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

	private void init(FilterValue[] mValues, Object[] values) {
		mViewList = new ArrayList<View>();

		int columns = getColumnCount(mValues, values);
		TableRow row = null;

		for (int i = 0; i < mViewList.size(); i++) {

			// A new centred row begins every columns cells, and each cell is weighted 1.
			if ((i % columns) == 0) {

				row = new TableRow(getContext());
				row.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
				row.setGravity(Gravity.CENTER);
				this.addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
			}
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.setMargins(7, 7, 7, 7);
			lp.weight = 1;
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
	 * Converts with the display density and rounds half up: 28dp at density 2.0 gives 56px.
	 */
	public int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		int px = Math.round(dp
				* (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
		px = (int) (density * dp + 0.5f);
		return px;
	}

	@Override
	public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
		mListener = listener;
	}

	private int getViewWidth(View radioButton) {
		return radioButton.getMeasuredWidth();
	}

	public String getSelectedValue() {
		return null;
	}

}
