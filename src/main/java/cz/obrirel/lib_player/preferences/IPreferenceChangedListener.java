package cz.obrirel.lib_player.preferences;

import cz.obrirel.lib_player.spl.QualityType;

/**
 * Callback for changing of preferences
 */
public interface IPreferenceChangedListener {

    /**
     * Called when needed to return control to video player state
     */
    void onFinished();

    /**
     * Called when different quality was selected
     *
     * @param quality Newly selected qualityNum
     */
    void onVideoQualityChanged(QualityType quality);

    /**
     * Called when subtitles availability changed
     *
     * @param isOn true if are subtitles on
     */
    void onSubtitlesToggled(boolean isOn);
}
