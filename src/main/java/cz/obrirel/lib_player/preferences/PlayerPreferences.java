/*
 * Static getters and setters over one private SharedPreferences file, each pair sharing a key. The
 * setters write with apply, so a change shows at once in memory and is saved to disk in the
 * background.
 */
package cz.obrirel.lib_player.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import cz.obrirel.lib_player.spl.QualityType;

/** The player's settings, kept across runs: video quality, data saving, casting route and subtitles. */
public final class PlayerPreferences {

    private static final String NAME = "cz.obrirel.lib_player";
    private static final String KEY_QUALITY = "videoQuality";
    private static final String KEY_BANDWIDTH_LIMIT = "bandwidthLimit";
    private static final String KEY_CASTING_ROUTE = "castingRoute";
    private static final String KEY_SUBTITLES = "subtitles";

    private PlayerPreferences() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static QualityType getCurrentVideoQuality(Context context) {
        // Stored as the enum name and read back with valueOf. AUTO comes back when nothing is
        // saved, and a stored name that is not a QualityType constant throws
        // IllegalArgumentException.
        return QualityType.valueOf(preferences(context).getString(KEY_QUALITY, QualityType.AUTO.name()));
    }

    public static void setCurrentVideoQuality(Context context, QualityType quality) {
        preferences(context).edit().putString(KEY_QUALITY, quality.name()).apply();
    }

    public static boolean hasBandwidthLimit(Context context) {
        // Defaults to false when unset, as do subtitles.
        return preferences(context).getBoolean(KEY_BANDWIDTH_LIMIT, false);
    }

    public static void setBandwidthLimit(Context context, boolean limit) {
        preferences(context).edit().putBoolean(KEY_BANDWIDTH_LIMIT, limit).apply();
    }

    public static int getCurrentCastingRoute(Context context) {
        // 0 when no route has been saved.
        return preferences(context).getInt(KEY_CASTING_ROUTE, 0);
    }

    public static void setCurrentCastingRoute(Context context, int route) {
        preferences(context).edit().putInt(KEY_CASTING_ROUTE, route).apply();
    }

    public static boolean getSubtitlesEnabled(Context context) {
        return preferences(context).getBoolean(KEY_SUBTITLES, false);
    }

    /**
     * Writes the same key that getSubtitlesEnabled reads.
     */
    public static void setSubtitelsEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_SUBTITLES, enabled).apply();
    }
}
