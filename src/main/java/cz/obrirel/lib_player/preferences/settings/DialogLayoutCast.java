/*
 * A settings panel that lists cast endpoints from ChromeCastManager as CastRadio rows and returns
 * the chosen index. initLayout runs from the parent constructor, inflates the layout and builds
 * one radio per endpoint, tagged with its list index. That index is shared by the radios,
 * setCurrentCastEndpoint, the toggle listener and the result. The builder then sets the color, the
 * listener and the current endpoint, and build() tints and wires the done button, which reports
 * the stored index.
 */
package cz.obrirel.lib_player.preferences.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.obrirel.lib_player.R;
import cz.obrirel.lib_player.cast.CastEndpoint;
import cz.obrirel.lib_player.cast.ChromeCastManager;

import java.util.List;

/**
 * Dialog for select cast device
 */
public class DialogLayoutCast extends DialogLayout {

    /**
     * Holds one CastRadio per endpoint, and each child's position equals its endpoint index.
     */
    private ViewGroup mRadioGroup;
    /**
     * Still 0 when publishRoutes runs during construction, so the first radio starts toggled until
     * setCurrentCastEndpoint moves the selection.
     */
    private int mCurrentEndpoint;
    /**
     * 0 while the radios are first built, so setColor has to recolor the existing children.
     */
    private int mColor;

    public DialogLayoutCast(Context context) {
        super(context);
    }

    public DialogLayoutCast(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void populateDialog() {

        Button doneButton = findViewById(R.id.dialog_button_done);

        Drawable btnDrawable = DrawableCompat.wrap(doneButton.getBackground());
        DrawableCompat.setTint(btnDrawable, mColor);
        doneButton.setBackground(DrawableCompat.unwrap(btnDrawable));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onFinish must come first, because finish passes the result to the listener and
                // then clears the reference.
                mIDialogListener.onFinish();
                // The result is the selected endpoint index, boxed as an Integer.
                finish(mCurrentEndpoint);
            }
        });
    }

    @Override
    protected void initLayout(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View layout = mInflater.inflate(R.layout.settings_layout_cast, this);

        mRadioGroup = layout.findViewById(R.id.dialog_cast_container);

        // Runs inside the parent constructor, before any builder setter can set the color or the
        // endpoint.
        publishRoutes();
    }

    /**
     * Sets the selected cast endpoint
     *
     * @param endpoint Cast endpoint to be selected
     */
    public void setCurrentCastEndpoint(int endpoint) {
        ViewGroup mCastContainer = findViewById(R.id.dialog_cast_container);

        for (int i = 0; i < mCastContainer.getChildCount(); i++) {
            CastRadio radio = (CastRadio) mCastContainer.getChildAt(i);

            // The position is treated as the endpoint index. For example, endpoint 2 toggles the
            // third radio and resets the rest. An index out of range resets every radio, but it is
            // still stored.
            if (i != endpoint) radio.reset();
            else radio.toggle();
        }

        mCurrentEndpoint = endpoint;
    }


    /**
     * Sets color to be used as the accent color, colors buttons and progress bars
     *
     * @param color New color
     */
    public void setColor(int color) {
        mColor = color;

        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            CastRadio item = (CastRadio) mRadioGroup.getChildAt(i);
            item.setColor(ContextCompat.getColor(getContext(), R.color.text_grey), color);
        }
    }

    /**
     * Builds the dialog's layout with given parameters
     */
    private void publishRoutes() {
        Context context = getContext();

        if (context == null) return;

        List<CastEndpoint> endpoints = ChromeCastManager.getInstance().getEndpoints();
        // A null list counts as empty, which leaves the container cleared.
        int endpLen = endpoints != null ? endpoints.size() : 0;

        mRadioGroup.removeAllViews();

        // One listener serves all radios and tells them apart by their tag.
        OnCastToggleListener listener = new OnCastToggleListener();

        for (int i = 0; i < endpLen; i++) {
            CastEndpoint endp = endpoints.get(i);

            CastRadio radio = (CastRadio) CastRadio.createViewFromCastEndpoint(context, endp);
            radio.setColor(ContextCompat.getColor(getContext(), R.color.text_grey), mColor);
            radio.setOnToggleListener(listener);
            // The index stored here is read back by OnCastToggleListener.
            radio.setTag(i);

            if (mCurrentEndpoint == i) {
                radio.toggle();
            }

            mRadioGroup.addView(radio);
        }
    }

    public static class DialogFragmentCastBuilder implements IDialogBuilder {

        DialogFragmentCastBuilder(Context context) {
            dialog = new DialogLayoutCast(context);
        }

        /**
         * Sets color to add in player
         * @param color Color to be used
         */
        public DialogFragmentCastBuilder setColor(int color) {
            dialog.setColor(color);
            return this;
        }

        /**
         * Sets listener for dialog events
         *
         * @param listener Listener for dialog events
         */
        public DialogFragmentCastBuilder setDialogListener(IDialogListener listener) {
            dialog.setDialogListener(listener);
            return this;
        }

        /**
         * Sets the endpoint that is currently selected
         *
         * @param endpoint Endpoint to be selected
         */
        public DialogFragmentCastBuilder setCurrentEndpoint(int endpoint) {
            dialog.setCurrentCastEndpoint(endpoint);
            return this;
        }

        @Override
        public DialogLayout build() {
            // Only the done button is set up here, because the radios already exist from
            // construction.
            dialog.populateDialog();

            return dialog;
        }

        final DialogLayoutCast dialog;
    }

    private class OnCastToggleListener implements CastRadio.OnToggleListener {

        @Override
        public boolean onToggle(View castRadio) {
            int index = (int) castRadio.getTag();

            // Every toggle is reported, even a tap on the endpoint that is already current.
            mIDialogListener.onSelectedIdx(index);

            // This returns true only when the selection changes, after all radios have been
            // re-synced to the new index.
            if (mCurrentEndpoint != index) {
                setCurrentCastEndpoint(index);
                return true;
            }

            return false;
        }
    }
}
