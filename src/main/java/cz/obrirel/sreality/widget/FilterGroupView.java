/*
 * Linear layout for one filter group, built from an AnucStruct by inflating the group layout and
 * adding a text label made from the struct's name and key.
 */
package cz.obrirel.sreality.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.sreality.R;

public class FilterGroupView extends LinearLayout {
	private enum FilterGroupType {
		FGT_SIMPLE_CHOICE, FGT_MULTI_CHOICE, FGT_INTERVAL,
	}
	private FilterGroupType mType;
	private String mName;
	private String mKey;
	
	private String[] mSelectedValue;
	
	
	
	public FilterGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyleParameters(context, attrs);
	}

	public FilterGroupView(Context context) {
		super(context);
	}
	
	protected void addChild(View view) {
		super.addView(view);
	}
	
	public static FilterGroupView createFromAnucStruct(AnucStruct struct, Context context, LayoutInflater inflater) {
		// With both keys missing the label reads "default - default key"; each missing key falls
		// back separately.
		String name = struct.getString("name", "default") + " - " + struct.getString("key", "default key");
		// Inflated with a null parent, so the label gets no layout params until addChild attaches
		// it.
		TextView text = (TextView) inflater.inflate(R.layout.filter_text_item, null);
		text.setText(name);
		// The cast needs the root of filter_group_layout to be this class, otherwise a
		// ClassCastException is thrown.
		FilterGroupView view = (FilterGroupView) inflater.inflate(R.layout.filter_group_layout, null);
		view.addChild(text);
		return view;
		
	}
	
	private void readStyleParameters(Context context, AttributeSet attrs) {
	}
	

	/**
	 * Returns null for every group.
	 */
	public String selectedItemToString() {
		return null;
	}
	
}
