package cz.obrirel.sreality.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tab of a switcher (layout filter_tab_switcher_item): a tap asks the listener whether the change is accepted,
 * and the tab is shown selected while checked.
 */
public class CheckableFilterItemWidget extends FilterItemWidget {

    private boolean mChecked;

    public CheckableFilterItemWidget(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public CheckableFilterItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setSelected(checked);
    }

    /** Checked while the listener says this is the selected tab. */
    @Override
    public boolean isChecked() {
        return mListener == null ? mChecked : mListener.onFilterItemChecked(this, mChecked);
    }

    @Override
    public void toggle() {
        if (mListener == null || mListener.onFilterItemCheckedChange(this, !mChecked)) {
            setChecked(!mChecked);
        }
    }
}
