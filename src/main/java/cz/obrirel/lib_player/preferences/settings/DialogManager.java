/*
 * Shows either a video-quality settings dialog or a cast-target dialog inside a shared container
 * view, and acts as the preference and cast changer for a PlayerView. A click callback first tags
 * the container with a request code, and repaintSetting reads that tag to choose which builder to
 * inflate, then stretches the container to full height and makes it clickable. The user's pending
 * pick is a single index shared by both dialogs; it is recorded as the user picks and fed back
 * when a dialog is rebuilt, and saveState and restoreState carry it across activity recreation. A
 * dialog result or hideDialog shrinks the container back, resets the active marker and notifies
 * the matching listener.
 */
package cz.obrirel.lib_player.preferences.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cz.obrirel.lib_player.PlayerView;
import cz.obrirel.lib_player.preferences.ICastChangedListener;
import cz.obrirel.lib_player.preferences.ICastChanger;
import cz.obrirel.lib_player.preferences.IPreferenceChangedListener;
import cz.obrirel.lib_player.preferences.IPreferenceChanger;
import cz.obrirel.lib_player.spl.QualityType;

import java.lang.ref.WeakReference;
import java.util.Set;

public class DialogManager implements IPreferenceChanger, ICastChanger {
    /**
     * These request codes are stored as the container's tag, so repaintSetting and hideDialog can
     * tell which dialog is open.
     */
    public static final int REQUEST_VIDEO_QUALITY = 13;
    public static final int REQUEST_VIDEO_CAST = 17;

    /**
     * The activity is held weakly so the manager does not keep it alive; get() returns null once
     * it is collected, and that value goes straight to the builders.
     */
    private final WeakReference<Activity> mActRef;
    private final ViewGroup mDialogContainer;
    /**
     * Holds the index picked in the open dialog but not yet confirmed, or -1 for none. The quality
     * dialog reads it as a QualityType ordinal and the cast dialog as an endpoint.
     */
    private int mSelectedResolutionIdx = -1;
    private IPreferenceChangedListener mPreferenceChangedListener;
    private ICastChangedListener mCastChangedListener;
    private int mColor;
    /**
     * Set to 0 when no dialog is shown, 1 for the quality dialog and 2 for the cast dialog.
     */
    private int mActive;

    public DialogManager(Activity activity, ViewGroup dialogContainer, PlayerView playerView) {
        mDialogContainer = dialogContainer;
        mActRef = new WeakReference<>(activity);
        // Registering here sends the player's settings and cast clicks to onSettingsClicked and
        // onCastClicked.
        playerView.setPreferenceChangerImpl(this);
        playerView.setCastChangerImpl(this);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int isActive() {
        return mActive;
    }

    @Override
    public void setPreferenceChangedListener(IPreferenceChangedListener listener) {
        mPreferenceChangedListener = listener;
    }

    @Override
    public void setCastChangedListener(ICastChangedListener listener) {
        mCastChangedListener = listener;
    }

    @Override
    public void onCastClicked(int currentEndpoint) {
        if (mDialogContainer != null) {
            // The tag must be set before repaintSetting runs, because it picks the dialog from the
            // tag.
            mDialogContainer.setTag(REQUEST_VIDEO_CAST);
        }
        // The quality arguments play no part in the cast dialog, so nulls and false are passed.
        repaintSetting(null, null, false, false, currentEndpoint);
    }


    @Override
    public void onSettingsClicked(QualityType currentQuality, Set<QualityType> available, boolean isSubtitlesEnabled, boolean isSubtitlesAvailable) {
        if (mDialogContainer != null) {
            mDialogContainer.setTag(REQUEST_VIDEO_QUALITY);
        }
        repaintSetting(currentQuality, available, isSubtitlesEnabled, isSubtitlesAvailable, 0);
    }

    private DialogLayout.IDialogBuilder createDialogCastBuilder(int currentEndpoint) {
        DialogLayoutCast.DialogFragmentCastBuilder builder = new DialogLayoutCast.DialogFragmentCastBuilder(mActRef.get());
        builder
                .setCurrentEndpoint(currentEndpoint)
                .setColor(mColor)
                .setDialogListener(new DialogLayout.IDialogListener() {
                    @Override
                    public void onSelectedIdx(int idx) {
                        mSelectedResolutionIdx = idx;
                    }

                    @Override
                    public void onFinish() {
                        mCastChangedListener.onFinished();
                    }

                    // Integer
                    @Override
                    public void onResult(Object result) {
                        // Clearing the pending pick makes the next cast dialog start again from
                        // the player's current endpoint.
                        mSelectedResolutionIdx = -1;
                        mCastChangedListener.onCastChanged((Integer) result);
                        mDialogContainer.setClickable(false);
                        // Undoes the full-height, clickable state that repaintSetting set while
                        // the dialog was open.
                        mDialogContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mActive = 0;
                    }
                })
        ;

        return builder;
    }

    private void repaintSetting(QualityType currentQuality, Set<QualityType> available, boolean isSubtitlesEnabled, boolean isSubtitlesAvailable, int currentEndpoint) {
        if (mDialogContainer != null) {
            mDialogContainer.setClickable(true);
            // While a dialog is open, the container is clickable and spans its parent's height.
            mDialogContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            Integer request = (Integer)mDialogContainer.getTag();
            // A missing tag becomes MIN_VALUE, which matches no request code, so the quality
            // dialog is built.
            int tag = request != null ? request : Integer.MIN_VALUE;
            DialogLayout.IDialogBuilder builder;
            if (tag == REQUEST_VIDEO_CAST) {
                    // A pending pick takes priority over the player's endpoint. For example, after
                    // restoreState sets it to 3, the cast dialog reopens at 3 whatever
                    // currentEndpoint is.
                    int endpoint = mSelectedResolutionIdx != -1
                                    ? mSelectedResolutionIdx
                                    : currentEndpoint
                    ;
                    builder = createDialogCastBuilder(endpoint);
                    mActive = 2;
            } else {
                mActive = 1;
                builder = createDialogSettingBuilder(currentQuality, available, isSubtitlesEnabled, isSubtitlesAvailable);
            }

            if (builder != null) {
                // Previous dialog views are removed so only the newly built dialog is shown.
                mDialogContainer.removeAllViews();
                mDialogContainer.addView(builder.build());
            }
        }
    }

    public Bundle saveState() {
        Bundle outState = new Bundle();
        // Only the pending pick is saved; the request tag and the active marker are not.
        outState.putInt("selected", mSelectedResolutionIdx);
        return outState;
    }

    public void restoreState(Bundle savedInstanceState) {
        // Falls back to -1, meaning no pending pick, when the bundle lacks the key.
        mSelectedResolutionIdx = savedInstanceState.getInt("selected", -1);
    }

    public void hideDialog() {
        mSelectedResolutionIdx = -1;
        mDialogContainer.removeAllViews();
        mDialogContainer.setClickable(false);
        mDialogContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mActive = 0;
        Integer tag = (Integer)mDialogContainer.getTag();
        // Listeners are notified only for a known request tag; an untagged container notifies
        // none.
        switch (tag != null ? tag : Integer.MIN_VALUE) {
            case REQUEST_VIDEO_QUALITY: {
                mPreferenceChangedListener.onFinished();
            }; break;

            case REQUEST_VIDEO_CAST: {
                mCastChangedListener.onFinished();
            }; break;
        }
    }

    private DialogLayout.IDialogBuilder createDialogSettingBuilder(QualityType quality, Set<QualityType> available, boolean subtitlesEnabled, boolean subtitlesAvailable) {
        DialogLayoutSetting.DialogFragmentSettingBuilder builder = new DialogLayoutSetting.DialogFragmentSettingBuilder(mActRef.get());
        // With a current quality, a pending pick takes priority over its ordinal; with no quality,
        // index 0 is used. For example, quality ordinal 2 with no pick gives 2, while a pending
        // pick of 1 gives 1.
        int selectedQualityIdx = quality != null
                ? mSelectedResolutionIdx != -1
                    ? mSelectedResolutionIdx
                    : quality.ordinal()
                : 0;
        QualityType[] array = QualityType.values();
        // A negative index falls back to the first QualityType.
        QualityType qualityType = selectedQualityIdx >= 0
                ? array[selectedQualityIdx]
                : array[0];

        builder
                .setQualities(available)
                .setSubtitlesAvailable(subtitlesAvailable)
                .setSubtitlesEnabled (subtitlesEnabled)
                .setColor(mColor)
                .setFromUser(mSelectedResolutionIdx != -1)
                .setSelectedQuality(qualityType)
                .setPreferenceChangerListener(mPreferenceChangedListener)
                .setDialogListener(new DialogLayout.IDialogListener() {
                    @Override
                    public void onSelectedIdx(int idx) {
                        mSelectedResolutionIdx = idx;
                    }

                    @Override
                    public void onFinish() {
                        mPreferenceChangedListener.onFinished();
                    }

                    @Override
                    public void onResult(Object result) {
                        mSelectedResolutionIdx = -1;
                        Bundle b = (Bundle)result;
                        boolean fromUser = b.getBoolean("extra_from_user", false);
                        int selectedIdx = b.getInt("extra_selected_quality", 0);
                        // The bundle's index is a QualityType ordinal and defaults to the first
                        // type.
                        QualityType type = QualityType.values()[selectedIdx];

                        // The listener hears of a quality change only when the dialog reports that
                        // the user chose it.
                        if (fromUser) {
                            mPreferenceChangedListener.onVideoQualityChanged(type);
                        }
                        mDialogContainer.setClickable(false);
                        mDialogContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mActive = 0;
                    }
                })
        ;

        return builder;
    }
}
