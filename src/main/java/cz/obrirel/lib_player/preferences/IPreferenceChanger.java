package cz.obrirel.lib_player.preferences;

import cz.obrirel.lib_player.spl.QualityType;

import java.util.Set;

/**
 * Simple preference changer that listen for user actions and allows to modify playback by the preferences selected by
 * user.
 */
public interface IPreferenceChanger {

    /**
     * Called when user pressed settings button
     *
     * @param quality           current selected quality of played video
     * @param listQuality       supported qualities
     * @param subtitlesOn       flag if subtitles currently active
     * @param isSubtitlesOnline flag if subtitles are currently available
     */
    void onSettingsClicked(QualityType quality, Set<QualityType> listQuality, boolean subtitlesOn,
                           boolean isSubtitlesOnline);

    /**
     * Sets listener for preferences changes
     *
     * @param listener listener
     */
    void setPreferenceChangedListener(IPreferenceChangedListener listener);
}
