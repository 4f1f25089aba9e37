/*
 * A radio row for choosing a video resolution; it fills the shared settings row with a label and
 * an info text, whose texts and colour can come from XML attributes or be set later.
 */
package cz.obrirel.lib_player.preferences.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.obrirel.lib_player.R;

public class ResolutionRadio extends SettingsRadio {
    /**
     * These fields are assigned by init during the superclass constructor; because they have no
     * initializers, they keep those values afterwards.
     */
    private TextView mLabelView;
    private TextView mInfoView;

    public ResolutionRadio(final Context ctx) {
        super(ctx);
    }

    public ResolutionRadio(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
    }

    public ResolutionRadio(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override
    protected View init(Context ctx, final AttributeSet attrs) {
        // The superclass inflates the whole row, including this class's content layout, so the
        // label and info views exist before they are looked up.
        View v = super.init(ctx, attrs);
        mLabelView = v.findViewById(R.id.dialog_resolution_label);
        mInfoView = v.findViewById(R.id.dialog_resolution_info);

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ResolutionRadio, 0, 0);
        try {
            if (a.hasValue(R.styleable.ResolutionRadio_qualityId)) {
                // The qualityId attribute fills the label, and qualityLabel fills the info view.
                String label = a.getString(R.styleable.ResolutionRadio_qualityId);
                mLabelView.setText(label);
            }

            if (a.hasValue(R.styleable.ResolutionRadio_qualityLabel)) {
                String info = a.getString(R.styleable.ResolutionRadio_qualityLabel);
                mInfoView.setText(info);
            }

            if (a.hasValue(R.styleable.ResolutionRadio_foregroundColor)) {
                // The colour is applied to both texts only when the attribute is set; otherwise
                // the layout's own colours stay.
                int color = a.getColor(R.styleable.ResolutionRadio_foregroundColor, ContextCompat.getColor(ctx,android.R.color.white));
                mLabelView.setTextColor(color);
                mInfoView.setTextColor(color);
            }
        } finally {
            a.recycle();
        }
        return v;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.settings_item_resolution;
    }

    public void setLabelText(String text) {
        // An empty label is hidden with INVISIBLE, so it still takes its space in the row.
        if (!text.isEmpty()) {
            mLabelView.setText(text);
            mLabelView.setVisibility(View.VISIBLE);
        } else {
            mLabelView.setVisibility(View.INVISIBLE);
        }
    }

    public void setInfoText(String text) {
        // Null or empty text hides the info view but keeps its space.
        if (text != null && !text.isEmpty()) {
            mInfoView.setText(text);
            mInfoView.setVisibility(View.VISIBLE);
        } else {
            mInfoView.setVisibility(View.INVISIBLE);
        }
    }
}
