/*
 * Holds progressive MP4 renditions, one Mp4 entry each, built from a JSON object keyed by quality
 * labels such as "720p", or from a ready list. Entries are sorted by Mp4's natural ordering, and
 * getSourceUrl takes the last entry, so that ordering decides the default URL. A quality lookup
 * first tries an exact match. Otherwise it takes the last entry whose height does not exceed the
 * request, and failing that the first entry.
 */
package cz.obrirel.lib_player.spl;

import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Mp4Playlist extends AbstractPlaylist {
    private ArrayList<Mp4> mEntities = new ArrayList<>();

    public Mp4Playlist(String masterUrl, JSONObject root) {
        @SuppressWarnings("unchecked")
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Only object-valued keys become entries, and unknown labels map to OTHER. A
                // JSONException is caught per key, so one bad key does not stop the rest.
                if (root.get(key) instanceof JSONObject) {
                    QualityType qualityType = QualityType.getQualityType(key);
                    mEntities.add(new Mp4(masterUrl, qualityType, root.optJSONObject(key)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(mEntities);
    }

    /**
     * Sorts the caller's list in place and keeps it by reference.
     */
    public Mp4Playlist(ArrayList<Mp4> entities) {
        mEntities = entities;
        Collections.sort(mEntities);
    }

    public Mp4Playlist(JSONObject root) {
        @SuppressWarnings("unchecked")
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (root.get(key) instanceof JSONObject) {
                    QualityType qualityType = QualityType.getQualityType(key);
                    mEntities.add(new Mp4(qualityType, root.optJSONObject(key)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(mEntities);
    }

    @Override
    public SortedSet<QualityType> getAvailableQualities() {
        // AUTO is not added here, unlike in Hls and Dash, and several OTHER entries collapse into
        // one because they share height 0.
        TreeSet<QualityType> types = new TreeSet<>(QualityType.QT_COMPARATOR);
        for (Mp4 mp4 : mEntities) {
            types.add(mp4.getQualityType());
        }
        return types;
    }

    @Override
    public String getSourceUrlFixedQuality(QualityType qualityType) {
        // AUTO means the default URL, which is the last sorted entry.
        if (qualityType == QualityType.AUTO) {
            return getSourceUrl();
        } else if (getAvailableQualities().contains(qualityType)) {
            for (Mp4 mp4 : mEntities) {
                if (mp4.getQualityType() == qualityType) {
                    return mp4.getUrl();
                }
            }
        } else {
            // With entries in list order 360 then 720, a P480 request returns the 360 URL; a P240
            // request fits no entry and falls back to the first entry.
            String theBestFit = null;
            for (Mp4 mp4 : mEntities) {
                if (mp4.getQualityType().getDefaultHeight() <= qualityType.getDefaultHeight()) {
                    theBestFit = mp4.getUrl();
                }
            }
            if (theBestFit != null) {
                return theBestFit;
            } else if (!mEntities.isEmpty()) {
                return mEntities.get(0).getUrl();
            }
        }
        return null;
    }

    @Override
    public String getSourceUrl() {
        // Returns null for an empty playlist.
        return mEntities.isEmpty() ? null : mEntities.get(mEntities.size() - 1).getUrl();
    }

    @Override
    public PlaylistType getPlaylistType() {
        return PlaylistType.MP4;
    }

    @Override
    public boolean isCompletelyInitialized() {
        return true;
    }

    @Override
    public String getContentType(QualityType qualityType) {
        return "video/mp4";
    }

    @Override
    public int getExoType(QualityType qualityType) {
        return C.TYPE_OTHER;
    }
}
