package cz.obrirel.lib_player.preferences.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.obrirel.lib_player.R;
import cz.obrirel.lib_player.preferences.IPreferenceChangedListener;
import cz.obrirel.lib_player.preferences.PlayerPreferences;
import cz.obrirel.lib_player.spl.QualityType;
import cz.obrirel.lib_player.utils.SimpleHttpClient;

import java.util.Set;

public class DialogLayoutSetting extends DialogLayout {
    /**
     * Bundle keys for the result passed to onResult by Confirmation.
     */
    public static final String EXTRA_FROM_USER = "extra_from_user";
    public static final String EXTRA_IS_SUBTITLES_ON = "extra_is_subtitles_on";
    public static final String EXTRA_SELECTED_QUALITY = "extra_selected_quality";


    public DialogLayoutSetting(Context context) {
        super(context);
    }

    public DialogLayoutSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogLayoutSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public class Confirmation implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();

            QualityType qualityTypeToSend = null;
            if (mQualities != null) {
                for (QualityType qual : mQualities) {

                    // Compares by identity. If the current quality is not among mQualities, or
                    // mQualities is null, AUTO is sent.
                    if (qual == mCurrentQualityNum) {
                        qualityTypeToSend = qual;
                    }
                }
            }

            // Quality is sent as an enum ordinal, so receivers depend on QualityType keeping its
            // constant order.
            b.putInt(EXTRA_SELECTED_QUALITY, qualityTypeToSend == null ? QualityType.AUTO.ordinal() : qualityTypeToSend.ordinal());
            b.putBoolean(EXTRA_IS_SUBTITLES_ON, mIsSubtitlesEnabled);
            b.putBoolean(EXTRA_FROM_USER, mFromUser);

            // onFinish is delivered before finish passes the bundle to onResult and clears the
            // listener.
            if (mIDialogListener != null) mIDialogListener.onFinish();

            finish(b);

        }
    }


    /**
     * Sets color to be used as accent color. Used for painting buttons and progress bars
     *
     * @param color Newly set color
     */
    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Sets qualities we want to show in UI
     *
     * @param qualities Qualities to show
     */
    public void setQualities(Set<QualityType> qualities) {
        this.mQualities = qualities;
    }

    /**
     * Flag if we changed the quality on purpose (through UI) or by the service we are casting to
     *
     * @param fromUser True if the quality was changed by user interaction via UI
     */
    public void setFromUser(boolean fromUser) {
        this.mFromUser = fromUser;
    }

    /**
     * Sets listeners for dialog events
     *
     * @param listener Listener for dialog events
     */
    public void setPreferenceChangerListener(IPreferenceChangedListener listener) {
        mSubListener = listener;
    }

    /**
     * Sets flag to enable or disable subtitles in case the playback can have subtitles
     *
     * @param isEnabled True if subtitles are enabled
     */
    public void setSubtitlesEnabled(boolean isEnabled) {
        this.mIsSubtitlesEnabled = isEnabled;
    }

    /**
     * @param isAvailable True if there are any subtitles available for the media
     */
    public void setSubtitlesAvailable(boolean isAvailable) {
        this.mIsSubtitlesAvailable = isAvailable;

        int visibility = isAvailable ? VISIBLE : GONE;
        // No null check here because initLayout has already looked the view up during
        // construction.
        mMiscLabel.setVisibility(visibility);

        if (mMiscDivider != null) mMiscDivider.setVisibility(visibility);

        if (mSubtitlesSwitch != null) mSubtitlesSwitch.setVisibility(visibility);
    }

    /**
     * Create dialog from set values
     */
    public void populateDialog() {

        // Order matters: a ColorStateList uses the first matching state set. The negated attribute
        // matches whenever the switch is unchecked.
        int[][] sStates = {

                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        };
        int[] sDColor = {ContextCompat.getColor(getContext(), R.color.text_grey), mColor};
        // Alpha 128 of 255 draws the tracks at about half opacity in both states.
        int[] sTrColor = {ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.text_grey), 128),
                ColorUtils.setAlphaComponent(mColor, 128)};

        ColorStateList dTints = new ColorStateList(sStates, sDColor);
        ColorStateList trTints = new ColorStateList(sStates, sTrColor);

        // Color switches
        Drawable d = DrawableCompat.wrap(mSubtitlesSwitch.getThumbDrawable());
        DrawableCompat.setTintList(d, dTints);
        d = DrawableCompat.wrap(mSubtitlesSwitch.getTrackDrawable());
        DrawableCompat.setTintList(d, trTints);

        d = DrawableCompat.wrap(mBandwidthSaveSwitch.getThumbDrawable());
        DrawableCompat.setTintList(d, dTints);
        d = DrawableCompat.wrap(mBandwidthSaveSwitch.getTrackDrawable());
        DrawableCompat.setTintList(d, trTints);

        //Setup view
        createQualitySelector((ViewGroup) findViewById(R.id.dialog_resolution_container));

        if (mMiscLabel != null && mSubtitlesSwitch != null) {
            if (mIsSubtitlesAvailable) {
                mMiscLabel.setVisibility(VISIBLE);

                // The state is set before the listener is attached, so the initial value does not
                // trigger onSubtitlesToggled.
                mSubtitlesSwitch.setChecked(mIsSubtitlesEnabled);
                mSubtitlesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mIsSubtitlesEnabled = isChecked;

                        IPreferenceChangedListener listener = mSubListener;
                        if (listener != null){
                            listener.onSubtitlesToggled(isChecked);
                        }
                    }
                });

            } else {
                mMiscLabel.setVisibility(GONE);
            }
        }

        if (mBandwidthSaveSwitch != null) {
            // Checked state comes from the stored bandwidth preference, and is set before the
            // listener is attached.
            mBandwidthSaveSwitch.setChecked(PlayerPreferences.hasBandwidthLimit(getContext().getApplicationContext()));

            mBandwidthSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The preference is written only while a preference-changed listener is set.
                    if (DialogLayoutSetting.this.mSubListener != null) {
                        PlayerPreferences.setBandwidthLimit(getContext().getApplicationContext(), isChecked);
                    }
                }
            });

            // When mQualities is null the switch keeps its visibility.
            if (mQualities != null && !mQualities.contains(QualityType.AUTO)) {
                // Without auto quality among the offered ones the switch is hidden
                mBandwidthSaveSwitch.setVisibility(View.GONE);
            }
        }

        Confirmation l = new Confirmation();
        mConfirm.setOnClickListener(l);

        Drawable btnDrawable = DrawableCompat.wrap(mConfirm.getBackground());
        DrawableCompat.setTint(btnDrawable, mColor);
        mConfirm.setBackground(DrawableCompat.unwrap(btnDrawable));
    }

    @Override
    protected void initLayout(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View layout = mInflater.inflate(R.layout.settings_layout_resolution, this);

        mMiscLabel = findViewById(R.id.dialog_video_miscellaneous);
        mMiscDivider = findViewById(R.id.dialog_video_miscellaneous_divider);
        mSubtitlesSwitch = findViewById(R.id.dialog_subtitles_switch);

        mBandwidthSaveSwitch = findViewById(R.id.dialog_bandwidth_switch);

        // Hidden when SimpleHttpClient reports that no data connection is possible. Nothing shown
        // here makes it visible again.
        if (!SimpleHttpClient.canConnectViaData(getContext().getApplicationContext())) {
            mBandwidthSaveSwitch.setVisibility(GONE);
        }

        mConfirm = layout.findViewById(R.id.dialog_button_done);
    }

    /**
     * Creates a quality selector and adds it to the dialog
     *
     * @param group Where we want to put the list
     */
    private void createQualitySelector(ViewGroup group) {
        if (mQualities == null) return;

        OnQualityToggleListener listener = new OnQualityToggleListener();

        // With more than one quality, null entries are skipped. With exactly one, its radio is
        // selected regardless of mCurrentQualityNum.
        boolean showUnknownSpinners = mQualities.size() == 1;

        for (QualityType n : mQualities) {
            if (!showUnknownSpinners && n == null) continue;

            final ResolutionRadio radio = new ResolutionRadio(group.getContext());

            radio.setLabelText(n.getLabelString(group.getContext()));
            radio.setInfoText(n.getPString());
            radio.setTag(n);

            radio.setOnToggleListener(listener);
            radio.setColor(ContextCompat.getColor(getContext(), R.color.text_grey), mColor);

            // Tag and current quality are compared by identity.
            if (radio.getTag() == mCurrentQualityNum || showUnknownSpinners) {
                radio.toggle();
            }
            group.addView(radio);
        }
    }

    /**
     * Sets the selected quality in player
     *
     * @param quality  Selected quality
     * @param userSetQuality True if user set the quality
     */
    public void setQuality(QualityType quality, boolean userSetQuality) {
        // Becomes true when the user set the quality, and stays true once set.
        this.mFromUser = this.mFromUser || userSetQuality;

        ViewGroup mQualityContainer = findViewById(R.id.dialog_resolution_container);

        for (int i = 0; i < mQualityContainer.getChildCount(); i++) {
            ResolutionRadio radio = (ResolutionRadio) mQualityContainer.getChildAt(i);

            // Every radio except the one tagged with this quality is reset.
            if (radio.getTag() != quality) radio.reset();
            else radio.toggle();
        }

        this.mCurrentQualityNum = quality;
    }


    private class OnQualityToggleListener implements ResolutionRadio.OnToggleListener {

        @Override
        public boolean onToggle(View quality) {
            QualityType q = (QualityType) quality.getTag();

            // Only a changed quality is applied and reported, as its ordinal; returning false
            // means nothing changed.
            if (mCurrentQualityNum != q) {
                setQuality(q, true);

                if (mIDialogListener != null) mIDialogListener.onSelectedIdx(q.ordinal());
                return true;
            }

            return false;
        }
    }


    private Set<QualityType> mQualities;

    private AppCompatButton mConfirm;
    private SwitchCompat mSubtitlesSwitch;
    private SwitchCompat mBandwidthSaveSwitch;
    private View mMiscLabel;
    private View mMiscDivider;

    IPreferenceChangedListener mSubListener;

    private boolean mIsSubtitlesEnabled;
    private boolean mIsSubtitlesAvailable;
    private boolean mFromUser;
    private QualityType mCurrentQualityNum;
    private int mColor;


    /**
     * Builder for creating dialog for user selecting resolutions and other options
     */
    @SuppressWarnings("unused")
    public static class DialogFragmentSettingBuilder implements IDialogBuilder {

        DialogFragmentSettingBuilder(Context context) {
            dialog = new DialogLayoutSetting(context);
        }

        /**
         * Sets color for accent objects (buttons, progress bars, etc.)
         *
         * @param color New color
         */
        public DialogFragmentSettingBuilder setColor(int color) {
            dialog.setColor(color);
            return this;
        }

        /**
         * Flag if we changed the quality on purpose (through UI) or by the service we are casting to
         *
         * @param fromUser True if the quality was changed by user interaction via UI
         */
        DialogFragmentSettingBuilder setFromUser(boolean fromUser) {
            dialog.setFromUser(fromUser);
            return this;
        }

        /**
         * Sets allowed qualities to show
         *
         * @param qualities List of allowed qualities presented to the user in dialog
         */
        DialogFragmentSettingBuilder setQualities(Set<QualityType> qualities) {
            dialog.setQualities(qualities);
            return this;
        }

        /**
         * Sets listeners for dialog events
         *
         * @param listener Listener for dialog events
         */
        DialogFragmentSettingBuilder setPreferenceChangerListener(IPreferenceChangedListener listener) {
            dialog.setPreferenceChangerListener(listener);
            return this;
        }

        /**
         * Sets the quality selected from UI to be used for subsequent processes, etc.
         *
         * @param qualityType Quality type used in UI
         */
        DialogFragmentSettingBuilder setSelectedQuality(QualityType qualityType) {
            // A null quality leaves mCurrentQualityNum unset, so confirming without a choice sends
            // AUTO.
            if (qualityType != null) {
                dialog.setQuality(qualityType, false);
            }
            return this;
        }

        /**
         * Sets if the subtitles should be enabled or disabled
         *
         * @param enabled True if subtitles should be enabled
         */
        DialogFragmentSettingBuilder setSubtitlesEnabled(boolean enabled) {
            dialog.setSubtitlesEnabled(enabled);
            return this;
        }

        /**
         * Sets if subities should be available. If they are not, subtitles settings will not be displayed
         *
         * @param available True if subtitles should be shown
         */
        DialogFragmentSettingBuilder setSubtitlesAvailable(boolean available) {
            dialog.setSubtitlesAvailable(available);
            return this;
        }

        /**
         * Sets listener for dialog events
         *
         * @param listener Listener for dialog events
         */
        DialogFragmentSettingBuilder setDialogListener(IDialogListener listener) {
            dialog.setDialogListener(listener);
            return this;
        }

        @Override
        public DialogLayout build() {
            dialog.populateDialog();
            return dialog;
        }

        final DialogLayoutSetting dialog;
    }
}
