/*
 * Wraps a single DASH manifest URL and returns that same URL for every quality, so the manifest
 * itself carries all renditions. The qualities offered for selection come from a list injected
 * through setQualities within the package.
 */
package cz.obrirel.lib_player.spl;

import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

public class Dash extends AbstractPlaylist {

    private final String mUrl;
    private ArrayList<QualityType> mQualities = new ArrayList<>();

    public Dash(String url) {
        mUrl = url;
    }

    @Override
    public String getSourceUrlFixedQuality(QualityType qualityType) {
        return mUrl;
    }

    @Override
    public String getSourceUrl() {
        return mUrl;
    }

    @Override
    public SortedSet<QualityType> getAvailableQualities() {
        // AUTO is always present; the injected qualities are added only when a URL exists, and an
        // OTHER entry would compare equal to AUTO at height 0 and be dropped.
        SortedSet<QualityType> result = new TreeSet<>(QualityType.QT_COMPARATOR);
        result.add(QualityType.AUTO);
        if (mUrl == null) {
            return result;
        } else {
            result.addAll(mQualities);
        }
        return result;
    }

    @Override
    public PlaylistType getPlaylistType() {
        return PlaylistType.DASH;
    }

    /**
     * Keeps the caller's list by reference, replacing the empty default.
     */
    void setQualities(ArrayList<QualityType> qualities) {
        mQualities = qualities;
    }

    @Override
    public boolean isCompletelyInitialized() {
        return true;
    }

    @Override
    public String getContentType(QualityType qualityType) {
        return "application/dash+xml";
    }

    @Override
    public int getExoType(QualityType qualityType) {
        return C.TYPE_DASH;
    }
}
