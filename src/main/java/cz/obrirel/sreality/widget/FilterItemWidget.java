/*
 * Abstract base for clickable, checkable filter text items: subclasses supply the click handling
 * and the Checkable state and can report changes through the listener in the protected field.
 */
package cz.obrirel.sreality.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

public abstract class FilterItemWidget extends TextView implements View.OnClickListener, Checkable {
protected OnFilterItemCheckedChangeListener mListener;
	
	
	public FilterItemWidget(Context context) {
		super(context);
	}
	public FilterItemWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FilterItemWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnFilterItemCheckedChangeListener(OnFilterItemCheckedChangeListener listener) {
		mListener = listener;
	}
	
	/**
	 * Default for subclasses that don't override it: null.
	 */
	public String selectedItemToString() {
		return null;
	}
	
	/**
	 * Both callbacks take the view and its new checked state; this class calls neither, so
	 * subclasses decide when each fires.
	 */
	public interface OnFilterItemCheckedChangeListener {
		public boolean onFilterItemCheckedChange(View v, boolean checked);
		public boolean onFilterItemChecked(View v, boolean checked);
	}
	
}
