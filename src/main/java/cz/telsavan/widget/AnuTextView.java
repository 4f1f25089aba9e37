/*
 * Extends TextView with copy-on-long-press and a callback that reports whether the laid-out text
 * was cut short. After setSelectable(true), a long click puts the whole text on the clipboard and
 * shows a toast. After each layout, if an OnEllipsizedListener is set, the line count and the last
 * line's ellipsis decide which of its two methods is called.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.ClipboardManager;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class AnuTextView extends TextView implements View.OnLongClickListener {

    /**
     * Set only by setSelectable, and decides whether a long click copies.
     */
    private boolean mSelectableText = false;

    private OnEllipsizedListener mOnEllipsizedListener;

    public AnuTextView(Context context) {
        super(context);
        init(context);
    }

    public AnuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnuTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    private void init(Context context) {
        // Keeps selection on when the attributes already enabled it; the view registers itself as
        // its own long-click listener in every case.
        if (isTextSelectable()) {
            setTextIsSelectable(true);
        }
        setOnLongClickListener(this);
    }

    public void setSelectable(boolean selectable) {
        setTextIsSelectable(selectable);
        mSelectableText = selectable;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mSelectableText) {
            ClipboardManager clipboardManager = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(getText());
            Toast.makeText(v.getContext(), R.string.txt_string_copy, Toast.LENGTH_LONG).show();
        }
        // The long click is consumed only when copying is enabled.
        return mSelectableText;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mOnEllipsizedListener != null) {
            Layout layout = getLayout();
            int lines = layout.getLineCount();
            // Nothing is reported when there are no lines. Text counts as cut when there are more
            // lines than maxLines or the last line has ellipsized characters; for example,
            // maxLines 2 with two full lines and no ellipsis gives onNoEllipsized.
            if (lines > 0) {
                if (lines > getMaxLines() || layout.getEllipsisCount(lines - 1) > 0) {
                    mOnEllipsizedListener.onEllipsized(this);
                } else {
                    mOnEllipsizedListener.onNoEllipsized(this);
                }
            }
        }
    }

    public void setOnEllipsizedListener(OnEllipsizedListener onEllipsizedListener) {
        mOnEllipsizedListener = onEllipsizedListener;
    }

    public interface OnEllipsizedListener {

        void onEllipsized(AnuTextView textView);

        void onNoEllipsized(AnuTextView textView);
    }
}
