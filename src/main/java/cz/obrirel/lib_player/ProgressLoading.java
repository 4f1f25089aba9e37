/*
 * Shows an indeterminate loading wheel. Each constructor inflates the progress layout into this
 * LinearLayout and tints the wheel with the accent colour; setColor can replace that tint later.
 */
package cz.obrirel.lib_player;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

class ProgressLoading extends LinearLayout {

    private ProgressBar mLoadingProgressWheel;

    public ProgressLoading(Context context) {
        super(context);
        init(context);
    }

    public ProgressLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor calls this, so the wheel field is set before setColor can use it.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.progress, this);

        mLoadingProgressWheel = findViewById(R.id.wheelie);
        setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    void setColor(@ColorInt int color) {
        // SRC_ATOP paints the colour only where the drawable is already opaque, so the wheel keeps
        // its shape.
        mLoadingProgressWheel.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
