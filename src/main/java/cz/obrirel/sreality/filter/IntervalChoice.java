/*
 * Filter row for a numeric range typed into two text fields, the lower bound in the first and the
 * upper bound in the second. Each edit in either field builds a "lower|upper" string from both
 * fields, fills an empty side from the filter item's defaults, and hands the string to the
 * registered listener. After the edit the field is rewritten with spaces between thousands.
 * setFilterItem must run before the user types, because both watchers read mFilterItem; it can
 * also prefill the fields and show a checkbox for a single inline switch item, whose toggles are
 * reported on their own as "1" or "0".
 */
package cz.obrirel.sreality.filter;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.obrirel.sreality.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class IntervalChoice extends LinearLayout implements BaseFilterWidget {

	private FilterItem 					mFilterItem;
	private OnFilterItemClickListener 	mListener;
	private EditText 					mFirst;
	private EditText 					mSecond;
	private CheckBox 					mCheckbox;
	/**
	 * The filter item's own values, read as default bounds only when there are exactly two: index
	 * 0 for the lower end, index 1 for the upper.
	 */
	private FilterValue[] 				mDefaultValue;

	public IntervalChoice(Context context) {
		super(context);
		init();
	}

	public IntervalChoice(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IntervalChoice(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Runs from every constructor, so it executes before setFilterItem; the watchers read
	 * mFilterItem and mListener only when the text changes, not when they are attached.
	 */
	private void init() {
		// inflate layout
		inflate(getContext(), R.layout.filter_item_interval_layout, this);
		mFirst = (EditText) findViewById(R.id.interval_first_edit);
		mSecond = (EditText) findViewById(R.id.interval_second_edit);

		// single inline switch item is shown as a checkbox
		if (mFilterItem != null && mFilterItem.getInlineFilterItem() != null && mFilterItem.getInlineFilterItem().length == 1) {
			final FilterItem item = mFilterItem.getInlineFilterItem()[0];
			if (item.getType() == "switch") {
				findViewById(R.id.interval_checkbox_layout).setVisibility(View.VISIBLE);
				mCheckbox = (CheckBox) findViewById(R.id.interval_chechbox);
				mCheckbox.setText(Html.fromHtml("X<sup>2</sup>"));
				mCheckbox.setTag(item);
				mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						FilterItem filterItem = (FilterItem) mCheckbox.getTag();
						mListener.onFilterItemClick(filterItem, null, filterItem.getKey(), isChecked ? "1" : "0", 0, isChecked);
					}
				});
			}
		}

		// Lower-bound watcher: reports the range on each change, then regroups the digits once the
		// change is applied.
		mFirst.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				FilterValue[] values = mFilterItem.getValues();
				if (mListener != null) {
					String secondValue = mSecond.getText().toString().length() == 0 ? "" : mSecond.getText().toString().replaceAll(" ", "");
					String firstValue = s.toString().length() == 0 ? s.toString() : s.toString().replaceAll(" ", "");
					String secondDefValue = "";
					if (mDefaultValue != null && mDefaultValue.length == 2) {
						secondDefValue = mDefaultValue[1].getValue();
					}
					// The upper side falls back to the second default, or to an empty string when
					// there are not two defaults; "1 000" with an empty upper field and defaults 0
					// and 5000 gives "1000|5000". The last argument tells the listener whether a
					// lower bound is set.
					String key = secondValue.toString().length() > 0 ? firstValue + "|" + secondValue : firstValue + "|" + secondDefValue;
					mListener.onFilterItemClick(mFilterItem, values[0], mFilterItem.getKey(),
							key, 0, firstValue.length() > 0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					symbols.setGroupingSeparator(' ');
					DecimalFormat numberFormat = new DecimalFormat("###,###,###,###", symbols);
					String formated = "";
					try {
						// Grouping uses a space, so "12345" becomes "12 345"; text that does not
						// parse as a long, including values beyond its range, leaves an empty
						// string.
						formated = numberFormat.format(Long.valueOf(s.toString().replaceAll(" ", "")));
					} catch (NumberFormatException e) {
						// unparsable input leaves the field empty
					}
					// The watcher detaches itself while replacing the text, so its own setText
					// does not trigger it again, then moves the cursor to the end.
					mFirst.removeTextChangedListener(this);
					mFirst.setText(formated);
					mFirst.setSelection(mFirst.getText().length());
					mFirst.addTextChangedListener(this);
				}
			}
		});

		// Upper-bound watcher; here firstValue holds this field's text and secondValue the lower
		// field's, so the key is still ordered lower|upper.
		mSecond.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				FilterValue[] values = mFilterItem.getValues();
				if (mListener != null) {
					String firstValue = s.toString().length() == 0 ? s.toString() : s.toString().replaceAll(" ", "");
					String secondValue = mFirst.getText().toString().length() == 0 ? "" : mFirst.getText().toString().replaceAll(" ", "");
					String secondValueDef = "0";
					if (mDefaultValue != null && mDefaultValue.length == 2) {
						secondValueDef = mDefaultValue[0].getValue();
					}
					// An empty lower field takes the first default, or "0" when there are not two
					// defaults: an empty lower field with "2 000 000" gives "0|2000000".
					String key = secondValue.length() > 0 ? secondValue + "|" + firstValue : secondValueDef + "|" + firstValue;
					mListener.onFilterItemClick(mFilterItem, values[0], mFilterItem.getKey(),
							key, 0, firstValue.length() > 0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					symbols.setGroupingSeparator(' ');
					DecimalFormat numberFormat = new DecimalFormat("###,###,###,###", symbols);
					String value = "";
					try {
						value = numberFormat.format(Long.valueOf(s.toString().replaceAll(" ", "")));
					} catch (NumberFormatException e) {
						// unparsable input leaves the field empty
					}
					mSecond.removeTextChangedListener(this);
					mSecond.setText(value);
					mSecond.setSelection(mSecond.getText().length());
					mSecond.addTextChangedListener(this);
				}
			}
		});
	}

	/**
	 * Prefills a field from the passed values unless the item has at least two values and the
	 * passed one equals that side's default. Prefilling goes through the text watchers, so a
	 * listener that is already registered receives the prefilled range.
	 */
	@Override
	public void setFilterItem(FilterItem filterItem, Object[] values) {
		mFilterItem = filterItem;
		FilterValue[] 	filterValues = mFilterItem.getValues();
		mDefaultValue = filterValues;
		if (values != null && values.length > 0 && (filterValues == null || filterValues.length <= 1 || !values[0].equals(filterValues[0].getValue()))) {
			mFirst.setText(String.valueOf(values[0]));
		}
		
		if (values != null && values.length > 1) {
			if (filterValues == null || filterValues.length <= 1 || !values[1].equals(filterValues[1].getValue())) {
				mSecond.setText(String.valueOf(values[1]));
			}
		}
		TextView titleTv = (TextView) findViewById(R.id.interval_title);
		titleTv.setText(mFilterItem.getName());
		
		// single inline switch item is shown as a checkbox
		if (mFilterItem != null && mFilterItem.getInlineFilterItem() != null && mFilterItem.getInlineFilterItem().length == 1) {
			FilterItem item = mFilterItem.getInlineFilterItem()[0];
			if ("switch".equals(item.getType())) {
				findViewById(R.id.interval_checkbox_layout).setVisibility(View.VISIBLE);
				mCheckbox = (CheckBox) findViewById(R.id.interval_chechbox);
				mCheckbox.setText(item.getName());
				mCheckbox.setTag(item);
				mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						FilterItem filterItem = (FilterItem) mCheckbox.getTag();
						mListener.onFilterItemClick(filterItem, null, filterItem.getKey(), isChecked ? "1" : "0", 0, isChecked);
					}
				});
			}
		}
	}

	@Override
	public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Replaces the title that was set from the filter item's name.
	 */
	public void setTitle(String title) {
		TextView titleTv = (TextView) findViewById(R.id.interval_title);
		titleTv.setText(title);
	}
}
