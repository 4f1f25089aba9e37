package cz.obrirel.lib_player.spl;

import android.net.Uri;

import org.json.JSONObject;

/** One MP4 file of a super playlist: its quality and URL ("url", absolute, or relative to the playlist in v2). */
public class Mp4 implements Comparable<Mp4> {

    private final QualityType mQualityType;
    private final String mUrl;

    public Mp4(String masterUrl, QualityType qualityType, JSONObject json) {
        mQualityType = qualityType;
        String url = json.optString("url");
        mUrl = masterUrl == null || Uri.parse(url).isAbsolute() ? url : resolve(masterUrl, url);
    }

    public Mp4(QualityType qualityType, JSONObject json) {
        this(null, qualityType, json);
    }

    private static String resolve(String base, String relative) {
        try {
            return new java.net.URL(new java.net.URL(base), relative).toString();
        } catch (java.net.MalformedURLException e) {
            return relative;
        }
    }

    public QualityType getQualityType() {
        return mQualityType;
    }

    public String getUrl() {
        return mUrl;
    }

    /** From the lowest quality to the highest. */
    @Override
    public int compareTo(Mp4 other) {
        return Integer.compare(mQualityType.getDefaultHeight(), other.mQualityType.getDefaultHeight());
    }
}
