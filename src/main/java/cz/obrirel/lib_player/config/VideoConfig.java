package cz.obrirel.lib_player.config;

import android.content.Context;
import android.util.DisplayMetrics;

import cz.obrirel.lib_player.preferences.PlayerPreferences;
import cz.obrirel.lib_player.spl.QualityType;

import java.lang.ref.WeakReference;

/**
 * Class managing the current configuration for videos in the player
 */
public class VideoConfig {

    /**
     * Constructor
     *
     * @param context context
     * @param quality quality
     */
    public VideoConfig(Context context, QualityType quality) {
        // The device cap is computed once here and never updated; a later rotation or display
        // change does not alter it.
        mMaxQuality = getMaxQualityForDevice(context);
        this.mQuality = quality;

        // Route and subtitle flags are read from preferences only here. The setters below write
        // both the field and the preference.
        mCastingRoute = PlayerPreferences.getCurrentCastingRoute(context);
        mSubtitlesEnabled = PlayerPreferences.getSubtitlesEnabled(context);

        mContextRef = new WeakReference<>(context);
    }

    /**
     * Gets maximal quality supported by device
     * @param context
     * @return max quality
     */
    public static QualityType getMaxQualityForDevice(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Uses the shorter side so the result does not depend on orientation: 1080x2340 and
        // 2340x1080 both give 1080.
        int maxDimension = Math.min(metrics.widthPixels, metrics.heightPixels);

        return QualityType.getQualityFromHeight(maxDimension);
    }

    /**
     * True if the subtitles are enabled
     *
     * @return true if the subtitles are enabled
     */
    public boolean isSubtitlesEnabled() {
        return mSubtitlesEnabled;
    }

    /**
     * Set to true if you want to enable subtitles
     *
     * @param newSubtiles true if you want to enable subtitles
     */
    public void setSubtitlesEnabled(boolean newSubtiles) {
        this.mSubtitlesEnabled = newSubtiles;
        // If the context has been collected, only the in-memory flag changes and nothing is
        // persisted.
        if (mContextRef.get() != null) PlayerPreferences.setSubtitelsEnabled(mContextRef.get(), newSubtiles);
    }

    private int mVideoQualityIndex;

    /**
     * @return presently selected maximal quality relative to the user choice and device capability
     */
    public QualityType getMaxCurrentQuality() {
        return getMaxQualityIndexRelative(mQuality);
    }

    /**
     * @return max quality supported by display
     */
    public QualityType getMaxDeviceQuality() {
        return mMaxQuality;
    }

    /**
     * @return Returns capped quality if the quality video is higher than the device's max and the video is played
     * locally
     */
    private QualityType getMaxQualityIndexRelative(QualityType quality) {

        // A null quality is treated as AUTO.
        if (quality == null) quality = QualityType.AUTO;

        QualityType capped = quality;
        // Any quality whose default height is at least the device maximum's is replaced by the
        // device maximum, including an equal one.
        if (getMaxDeviceQuality() != null &&
                (quality.getDefaultHeight() >= getMaxDeviceQuality().getDefaultHeight())) {

            capped = getMaxDeviceQuality();
        }

        // The device's display limits the quality only when playing locally
        return !isRemote() ? capped : quality;
    }

    /**
     * Sets new quality
     *
     * @param quality quality
     *
     * @return True if original max og current quality is different than the new one
     */
    public boolean compareSetNewQuality(QualityType quality) {
        // Compares effective (capped) qualities and must run before mQuality is overwritten.
        // Locally, switching between two qualities both above the device cap returns false, but
        // the new choice is still stored.
        final boolean ret = getMaxQualityIndexRelative(quality) != getMaxCurrentQuality();
        this.mQuality = quality;

        if (mContextRef.get() != null) PlayerPreferences.setCurrentVideoQuality(mContextRef.get(), quality);
        return ret;
    }


    /**
     * @param endpoint New casting route to use
     */
    public void setCastingRoute(int endpoint)  {
        mCastingRoute = endpoint;
        if (mContextRef.get() != null) PlayerPreferences.setCurrentCastingRoute(mContextRef.get(), endpoint);
    }

    /**
     * @return Currently used casting route
     */
    public int getCastingRoute() {
        // Reads the persisted route rather than mCastingRoute, as another player's config may have
        // set it; the field stands in once the context is gone.
        return mContextRef.get() != null ? PlayerPreferences.getCurrentCastingRoute(mContextRef.get()) : mCastingRoute;
    }

    /**
     * @return True if we're not playing video on local device but e.g. chromecast
     */
    public boolean isRemote() {
        // Route 0 means the local device; any other value counts as remote.
        return mCastingRoute != 0;
    }


    /**
     * @return index of video quality as a integer, min 0
     */
    public int getVideoQualityIndex() {
        return mVideoQualityIndex;
    }

    private int mCastingRoute;
    private boolean mSubtitlesEnabled;
    private QualityType mQuality;
    private final QualityType mMaxQuality;

    // WeakRef is need to preven leaks
    private final WeakReference<Context> mContextRef;

}
