/*
 * Base row for settings dialogs: it inflates a shared radio layout into itself, places the
 * subclass's content layout inside its content container, and applies divider attributes from XML.
 * Clicking anywhere on the row asks the OnToggleListener whether to toggle, and only a true answer
 * selects the row and toggles its radio button. reset and setColor let the owner clear the row and
 * tint the button for its checked and unchecked states.
 */
package cz.obrirel.lib_player.preferences.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import cz.obrirel.lib_player.R;

/**
 * A settings item layout with a radio button, a content area and a divider.
 */
public abstract class SettingsRadio extends RelativeLayout implements View.OnClickListener {
    /**
     * The radio button of this item
     */
    private AppCompatRadioButton mRadioButton;

    /**
     * Decides on each click whether the row toggles; with no listener set, clicks do nothing.
     */
    private OnToggleListener mToggleListener;

    public SettingsRadio(final Context ctx) {
        super(ctx);
        // init runs inside the constructor, so overrides of init and getContentLayout run before
        // the subclass's own field initializers and constructor body.
        init(ctx, null);
    }

    public SettingsRadio(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx, attrs);
    }

    public SettingsRadio(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx, attrs);
    }

    protected View init(final Context ctx, final AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        // Inflating with this as root attaches the shared layout to the row and returns the row
        // itself.
        View v = layoutInflater.inflate(R.layout.settings_layout_radio, this);
        ViewGroup layout = v.findViewById(R.id.dialog_content_container);
        // The subclass supplies this layout, which is inflated into the content container and
        // attached to it.
        layoutInflater.inflate(getContentLayout(), layout);

        mRadioButton = (AppCompatRadioButton) v.findViewById(R.id.dialog_radio);
        View divider = v.findViewById(R.id.dialog_divider);

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.SettingsRadio, 0, 0);
        try {
            if (a.hasValue(R.styleable.SettingsRadio_dividerVisible)) {
                int visibility;
                // A false value hides the divider with GONE so it takes no space; without the
                // attribute, the layout's own visibility stays.
                boolean dividerVisible = a.getBoolean(R.styleable.SettingsRadio_dividerVisible, true);
                if (dividerVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                divider.setVisibility(visibility);
            }
            if (a.hasValue(R.styleable.SettingsRadio_dividerColor)) {
                int color = a.getColor(R.styleable.SettingsRadio_dividerColor, Color.WHITE);
                divider.setBackgroundColor(color);
            }
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading an
            // attribute throws.
            a.recycle();
        }

        // The whole row reacts to clicks, not just the radio button.
        setOnClickListener(this);

        return v;
    }

    protected abstract int getContentLayout();

    public void setColor (int disabled, int enabled) {
        // State lists match from top to bottom, so an unchecked button takes the disabled colour
        // and a checked one the enabled colour.
        ColorStateList s = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked},
                },
                new int[] {
                        disabled,
                        enabled
                }
        );
        mRadioButton.setSupportButtonTintList(s);
    }

    /**
     * Resets the view to its initial state.
     */
    public void reset() {
        setSelected(false);
        mRadioButton.setSelected(false);
        mRadioButton.setChecked(false);
        mRadioButton.setEnabled(false);
        mRadioButton.setEnabled(true);
    }

    /**
     * Marks the view as selected and toggles its radio button.
     */
    public void toggle() {
        setSelected(true);
        mRadioButton.setSelected(true);
        // RadioButton.toggle only checks an unchecked button and leaves a checked one checked.
        mRadioButton.toggle();
    }

    public void setOnToggleListener(OnToggleListener listener) {
        mToggleListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mToggleListener != null) {
            // The listener's return value decides; false leaves the row as it is.
            if (mToggleListener.onToggle(v)) {
                toggle();
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when the view is clicked.
     */
    public interface OnToggleListener {
        /**
         * Called when the view is clicked.
         *
         * @param v     The clicked view.
         * @return True if view should toggle
         */
        boolean onToggle(View v);
    }
}
