/*
 * Models an HLS master playlist. The constructor fetches the source through SimpleHttpClient and
 * parses it, unless the source is null or starts with "file". Once parsed, a fixed-quality request
 * picks a variant whose height fits the requested quality, stepping up to better qualities when
 * none fits, and relative variant URLs are resolved against the master's base URI.
 * getChunkUrlsForQuality also fetches the chosen media playlist and lists its URL, each distinct
 * key URL and every segment URL. Without a parsed master, the URL methods fall back to the raw
 * source.
 */
package cz.obrirel.lib_player.spl;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist.Variant;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist.Segment;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import cz.obrirel.lib_player.utils.SimpleHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Hls extends AbstractPlaylist {

    private final String mMasterSource;
    private HlsMasterPlaylist mMasterPlaylist;
    private ArrayList<QualityType> mQualities = new ArrayList<>();

    public Hls(String masterSource) {
        mMasterSource = masterSource;
        // Sources starting with "file" are not fetched, so mMasterPlaylist stays null,
        // isCompletelyInitialized returns false and the URL methods return the source as given.
        if (masterSource != null && !masterSource.startsWith("file")) {
            getMasterPlaylist();
        }
    }

    void setQualities(ArrayList<QualityType> qualities) {
        mQualities = qualities;
    }

    public HlsMasterPlaylist getHlsMasterPlaylist() {
        return mMasterPlaylist;
    }

    /**
     * Parse errors, including a NullPointerException, are printed and swallowed, which leaves
     * mMasterPlaylist null.
     */
    private void getMasterPlaylist() {
        InputStream masterInputStream = new SimpleHttpClient().get(mMasterSource);
        try {
            mMasterPlaylist = (HlsMasterPlaylist) new HlsPlaylistParser().parse(Uri.parse(mMasterSource), masterInputStream);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public SortedSet<QualityType> getAvailableQualities() {
        // Beyond AUTO, the injected qualities are offered only after the master playlist has been
        // parsed.
        SortedSet<QualityType> result = new TreeSet<>(QualityType.QT_COMPARATOR);
        result.add(QualityType.AUTO);
        if (mMasterPlaylist == null) {
            return result;
        }
        result.addAll(mQualities);
        return result;
    }

    /**
     * The last fitting variant in list order wins. With variants at 360, 720 and 1080, a P480
     * request returns the 360 URL. A P144 request matches nothing, so the loop retries with P240,
     * then P360, and returns the 360 URL. When the ladder ends, or for OTHER and AUTO,
     * getNextBetterQuality returns null and the method returns null.
     */
    private String getBestMatchForQuality(QualityType qualityType) {

        if (mMasterPlaylist == null) {
            return mMasterSource;
        } else if (qualityType == QualityType.AUTO) {
            // AUTO returns the master URL itself, which leaves variant switching to the player.
            return mMasterPlaylist.baseUri;
        } else {
            String bestMatch = null;
            QualityType currentQualityType = qualityType;
            while (currentQualityType != null) {
                for (Variant url : mMasterPlaylist.variants) {
                    if (url.format.height <= currentQualityType.getDefaultHeight()) {
                        String urlWithPath = getUrlWithPath(mMasterPlaylist == null ? mMasterSource : mMasterPlaylist.baseUri, url.url.toString());
                        bestMatch = urlWithPath;
                    }
                }
                if (bestMatch != null) {
                    return bestMatch;
                }
                currentQualityType = currentQualityType.getNextBetterQuality();
            }
        }
        return null;
    }

    private String getUrlWithPath(String masterUrl, String relativeUrl) {
        if (Uri.parse(relativeUrl).isAbsolute() || relativeUrl.startsWith("/")) {
            return UriUtil.resolve(masterUrl, relativeUrl);
        }
        Uri uri = Uri.parse(masterUrl);
        Uri.Builder newUri = uri.buildUpon();
        newUri.encodedQuery("");
        Uri.Builder newUriPath = newUri.encodedPath("");

        List<String> segments = uri.getPathSegments();
        // The loop stops one segment early, which drops the master file name.
        for (int i = 0; i < segments.size() - 1; i++) {
            newUriPath.appendEncodedPath(segments.get(i));
        }
        final String result = newUriPath.appendEncodedPath(relativeUrl).build().toString()
                .replaceAll("%2F", "/");
        return result;
    }

    /**
     * Returns null when there is no master or when the media playlist fails to parse. Unlike
     * getBestMatchForQuality, it defaults to the first variant and never steps up, so a request
     * below every variant height still gets the first variant. Then it fetches that variant's
     * media playlist.
     */
    public List<String> getChunkUrlsForQuality(QualityType qualityType) {
        if (mMasterPlaylist == null) {
            return null;
        }
        Variant bestQuality = mMasterPlaylist.variants.get(0);

        for (Variant url : mMasterPlaylist.variants) {
            if (url.format.height <= qualityType.getDefaultHeight()) {
                bestQuality = url;
            }
        }
        String urlWithPath = getUrlWithPath(mMasterPlaylist.baseUri, bestQuality.url.toString());
        InputStream mediaPlaylistInputStream = new SimpleHttpClient().get(urlWithPath);

        HlsMediaPlaylist mediaPlaylist;
        try {
            mediaPlaylist =
                    (HlsMediaPlaylist) new HlsPlaylistParser().parse(Uri.parse(urlWithPath), mediaPlaylistInputStream);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }

        final List<String> resultList = new ArrayList<>();

        // The media playlist URL comes first, ahead of the key and segment URLs.
        resultList.add(urlWithPath);

        Set<String> urlSet = new HashSet<>();
        // Each key URL is added once, just before the first segment that uses it. Duplicates are
        // detected on the raw key URI, while the stored value is the resolved one.
        for (Segment segment : mediaPlaylist.segments) {
            if (segment.fullSegmentEncryptionKeyUri != null && !urlSet.contains(segment.fullSegmentEncryptionKeyUri)) {
                resultList.add(getUrlWithPath(mediaPlaylist.baseUri, segment.fullSegmentEncryptionKeyUri));
                urlSet.add(segment.fullSegmentEncryptionKeyUri);
            }
            resultList.add(getUrlWithPath(mediaPlaylist.baseUri, segment.url));
        }

        return resultList;
    }

    /**
     * Uses the same selection as getChunkUrlsForQuality. A parsed master with at least one variant
     * is required, because mMasterPlaylist and variants.get(0) are used without checks.
     */
    public Variant getUrlForQuality(QualityType qualityType) {
        Variant theBestFit = mMasterPlaylist.variants.get(0);

        for (Variant url : mMasterPlaylist.variants) {
            if (url.format.height <= qualityType.getDefaultHeight()) {
                theBestFit = url;
            }
        }
        return theBestFit;
    }

    @Override
    public String getSourceUrlFixedQuality(QualityType qualityType) {
        return getBestMatchForQuality(qualityType);
    }

    @Override
    public String getSourceUrl() {
        // Returns the parsed base URI, or the source as given before or without parsing.
        return mMasterPlaylist == null ? mMasterSource : mMasterPlaylist.baseUri;
    }

    @Override
    public boolean isCompletelyInitialized() {
        return mMasterPlaylist != null;
    }

    @Override
    public PlaylistType getPlaylistType() {
        return PlaylistType.HLS;
    }

    @Override
    public String getContentType(QualityType qualityType) {
        // The value returned is "application/x-mpegurl", all lowercase.
        return "application/x-mpegURL".toLowerCase();
    }

    @Override
    public int getExoType(QualityType qualityType) {
        return C.TYPE_HLS;
    }

}
