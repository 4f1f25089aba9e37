/*
 * Builds a composite playlist from an SPL JSON description that can hold an MP4, an HLS and a DASH
 * sub-playlist, and passes playback queries on to one of them. The URL-based factories add a
 * filter, a version, a type and a bandwidth flag to the base URL and download the result on a
 * background thread; the downloaded JSON is then parsed on a further thread. The JSON factory
 * skips the download. Results reach the caller only through ISplListener, as onSplReady or
 * onSplFail. Queries such as getSourceUrl pick a sub-playlist through getPreferredPlaylist and
 * return null, or Integer.MIN_VALUE for getExoType, when none fits.
 */
package cz.obrirel.lib_player.spl;

import android.content.Context;

import cz.obrirel.lib_player.preferences.PlayerPreferences;
import cz.obrirel.lib_player.utils.SimpleHttpClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperPlaylist extends AbstractPlaylist {
    /**
     * Version number written into the completed URL; JSON whose "v" equals this value has its
     * sub-playlist URLs combined with mIncompleteUrl.
     */
    private static final int SPL_VERSION = 2;
    private static final String SPL_FILTER = "spl2";
    private static final String SUB_PL_TYPE = "VOD";

    /** Whether the bandwidth limit applies (limit set and not on Wi-Fi) */
    private boolean mBandwidthLimit;

    /** SPL URL without the filter/version/type suffix */
    private String mIncompleteUrl;

    /** List of different playlists, each containing single manifest, from one SPL */
    private final ArrayList<AbstractPlaylist> mPlaylists = new ArrayList<>();

    /** Version of SPL taken from JSON, needed for backward compatibility */
    private int mSplVersion = 0;

    /**
     * Dispatches to the blocking or the background variant; in both cases the outcome arrives only
     * through the listener, possibly on a worker thread.
     */
    public static void createInstance(final Context context, String splUrl, boolean sync, ISplListener listener) {
        if(sync) {
            createInstanceSync(context, splUrl, listener);
        } else {
            createInstance(context, splUrl, listener);
        }
    }

    /**
     * Creates superList asynchronously from the given URL.
     */
    private static void createInstance(final Context context, String splUrl, ISplListener listener) {
        SuperPlaylist playlist = new SuperPlaylist();
        // Must be set before initFromUrl because makeUrlComplete reads it for the trailing flag;
        // it is true only when a limit preference exists and the device is not on Wi-Fi.
        playlist.mBandwidthLimit = PlayerPreferences.hasBandwidthLimit(context) && !SimpleHttpClient.isWifi(context);
        // Kept as the base for resolving relative sub-playlist URLs in version 2 JSON.
        playlist.mIncompleteUrl = splUrl;
        playlist.initFromUrl(splUrl, listener);
    }

    /**
     * Creates superList synchronously
     *
     * @param context context
     * @param splUrl url to construct superList from
     * @param listener listener
     */
    private static void createInstanceSync(final Context context, String splUrl, ISplListener listener) {
        SuperPlaylist playlist = new SuperPlaylist();
        playlist.mBandwidthLimit = PlayerPreferences.hasBandwidthLimit(context) && !SimpleHttpClient.isWifi(context);
        playlist.mIncompleteUrl = splUrl;
        playlist.initFromUrlSync(splUrl, listener);
    }



    /** Creates super playlist from a complete SPL JSON. */
    public static void createInstance(JSONObject splJson, ISplListener listener) {
        // On this path mIncompleteUrl stays null, and mBandwidthLimit keeps its default of false.
        new SuperPlaylist().initFromJSON(splJson, listener);
    }

    /** Initialize super playlist from JSON */
    private void initFromJSON(final JSONObject splJson, final ISplListener listener) {
        // Parsing runs on its own thread, so the listener is called from that thread, at most
        // once: onSplFail with the returned exception, or onSplReady with this playlist.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception err = constructFromJson(splJson);

                if (err != null) {
                    if (listener != null) {
                        listener.onSplFail(err);
                    }
                    return;
                }

                if (listener != null) {
                    listener.onSplReady(SuperPlaylist.this);
                }
            }

        }).start();
    }

    /** Initialize super playlist at concrete URL */
    private void initFromUrl(final String incompleteUrl, final ISplListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String splUrl = makeUrlComplete(incompleteUrl);

                if (splUrl == null) {
                    if (listener != null) {
                        listener.onSplFail(new IllegalStateException("Complete splUrl is null"));
                    }
                }

                // Downloads the string of SPL description
                String splResponse;
                try {
                    // Blocking download that reads the whole body into a string; a null body ends
                    // with onSplFail and no parsing.
                    splResponse = SimpleHttpClient.convertInputStreamToString(new SimpleHttpClient().get(splUrl));
                    if (splResponse == null) {
                        if (listener != null) {
                            listener.onSplFail(new IllegalStateException("SplResponse is null"));
                        }
                        return;
                    }

                    // Malformed text throws JSONException and goes to the catch; a valid object is
                    // handed to initFromJSON, which parses on yet another thread.
                    JSONObject splJSON = new JSONObject(splResponse);
                    // Tries to parse complete description as JSON
                    initFromJSON(splJSON, listener);
                } catch (IOException | JSONException e) {
                    // Download and JSON syntax errors are reported as a failure.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onSplFail(e);
                    }
                }
            }

        }).start();
    }

    /** Initialize super playlist at concrete URL, blocking until the download is done */
    private void initFromUrlSync(final String incompleteUrl, final ISplListener listener) {
        // Single count released in the finally block, so the caller is unblocked after success, a
        // null response or an exception alike.
        final CountDownLatch lock = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String splUrl = makeUrlComplete(incompleteUrl);

                // Downloads the string of SPL description
                String splResponse;
                try {
                    splResponse = SimpleHttpClient.convertInputStreamToString(new SimpleHttpClient().get(splUrl));
                    if (splResponse == null) {
                        if (listener != null) {
                            listener.onSplFail(new IllegalStateException("SplResponse is null"));
                        }
                        return;
                    }

                    JSONObject splJSON = new JSONObject(splResponse);
                    // Tries to parse complete description as JSON
                    initFromJSON(splJSON, listener);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onSplFail(e);
                    }
                } finally {
                    lock.countDown();
                }
            }

        }).start();
        try {
            // Waits only for the download and the hand-off; the parse and the listener call
            // started by initFromJSON may still run after this method returns.
            lock.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it, then returns without waiting
            // any longer.
            Thread.currentThread().interrupt();
        }
    }

    /** Initialize super playlist with JSON attributes */
    private Exception constructFromJson(JSONObject json) {
        // Fills mPlaylists and reports problems by returning the exception instead of throwing it;
        // null means success.
        try {
            // getInt throws when "v" is missing or not numeric, and that exception is returned as
            // the error.
            mSplVersion = json.getInt("v");
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONObject mp4 = data.optJSONObject("mp4");
                if (mp4 != null) {
                    // Version 1 passes only the JSON and version 2 also passes the base URL; any
                    // other version adds no MP4 sub-playlist.
                    switch (mSplVersion) {
                        case 1:
                            mPlaylists.add(new Mp4Playlist(mp4));
                            break;
                        case SPL_VERSION:
                            mPlaylists.add(new Mp4Playlist(mIncompleteUrl, mp4));
                            break;
                    }
                }
            }


            JSONObject pls = json.optJSONObject("pls");
            if (pls != null) {
                JSONObject hlsJson = pls.optJSONObject("hls");
                if (hlsJson != null) {
                    Hls hls = null;

                    // optString gives an empty string when "url" is absent, so construction is
                    // still attempted.
                    String hlsUrl = hlsJson.optString("url");

                    switch (mSplVersion) {
                        case 1:
                            hls = new Hls(hlsUrl);
                            break;
                        case 2:
                            // Version 2 URLs are relative and are joined to the base SPL URL.
                            hls = new Hls(combineUrlParts(mIncompleteUrl, hlsUrl));
                            break;
                    }

                    if (hls != null) {
                        // Qualities come from the keys of the "qualities" object; a missing object
                        // gives an empty list.
                        hls.setQualities(getQualitiesFromJSON(hlsJson.optJSONObject("qualities")));
                        mPlaylists.add(hls);
                    }
                }

                JSONObject dashJson = pls.optJSONObject("dash");
                if (dashJson != null) {
                    Dash dash = null;
                    String dashUrl = dashJson.optString("url");

                    switch (mSplVersion) {
                        case 1:
                            dash = new Dash(dashUrl);
                            break;
                        case 2:
                            dash = new Dash(combineUrlParts(mIncompleteUrl, dashUrl));
                            break;
                    }
                    if (dash != null) {
                        dash.setQualities(getQualitiesFromJSON(dashJson.optJSONObject("qualities")));
                        mPlaylists.add(dash);
                    }
                }
            }

            // A description with neither block is a failure, but one whose blocks yield no
            // playlists, for example an unknown version, succeeds with an empty list.
            if (data == null && pls == null) {
                return new JSONException(json.toString());
            }

        } catch (JSONException | MalformedURLException e) {
            return e;
        }

        return null;
    }
    
    /** Returns array of QualityType from concrete pl attr */
    private ArrayList<QualityType> getQualitiesFromJSON(JSONObject jQualities) {
        // Only the keys are read, in the JSON iterator's order; keys that map to QualityType.OTHER
        // are dropped.
        ArrayList<QualityType> qualities = new ArrayList<>();

        if (jQualities != null) {
            Iterator<String> keysIterator = jQualities.keys();
            while (keysIterator.hasNext()) {
                String quality = keysIterator.next();
                QualityType qt = QualityType.getQualityType(quality);
                if (qt != QualityType.OTHER) {
                    qualities.add(qt);
                }
            }
        }

        return qualities;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sub-playlist chooser according to given type of playlist
    ///////////////////////////////////////////////////////////////////////////
    public boolean isBandwidthLimited() {
        return mBandwidthLimit;
    }

    @Override
    public String getSourceUrlFixedQuality(QualityType qualityType) {
        AbstractPlaylist subpl = getPreferredPlaylist(qualityType);

        if (subpl != null) {
            return subpl.getSourceUrlFixedQuality(qualityType);
        }

        return null;
    }

    @Override
    public String getSourceUrl() {
        AbstractPlaylist subpl = getPreferredPlaylist(QualityType.AUTO);

        if (subpl != null) {
            return subpl.getSourceUrl();
        }

        return null;
    }

    @Override
    public boolean isCompletelyInitialized() {
        // Starts true, so an empty mPlaylists counts as fully initialized, while a single
        // uninitialized sub-playlist makes the result false.
        boolean res = true;
        for (AbstractPlaylist plst : mPlaylists) {
            res &= plst.isCompletelyInitialized();
        }

        return res;
    }

    @Override
    public String getContentType(QualityType qt) {
        String contentType = null;

        AbstractPlaylist subpl = getPreferredPlaylist(qt);

        if (subpl != null) {
            contentType = subpl.getContentType(qt);
        }

        return contentType;
    }

    @Override
    public int getExoType(QualityType qt) {
        // Sentinel returned when no sub-playlist is chosen.
        int exoType = Integer.MIN_VALUE;

        AbstractPlaylist subpl = getPreferredPlaylist(qt);

        if (subpl != null) {
            exoType = subpl.getExoType(qt);
        }

        return exoType;
    }

    /** Returns resolution list for stored playlists */
    @Override
    public SortedSet<QualityType> getAvailableQualities() {
        // Union over all sub-playlists, sorted and deduplicated by QT_COMPARATOR.
        SortedSet<QualityType> qualities = new TreeSet<>(QualityType.QT_COMPARATOR);

        for (AbstractPlaylist pl : mPlaylists) {
            qualities.addAll(pl.getAvailableQualities());
        }

        return qualities;
    }

    @Override
    public PlaylistType getPlaylistType() {
        return PlaylistType.SUPER;
    }

    public boolean hasPlaylistType(PlaylistType type) {
        return getPlaylist(type) != null;
    }

    public AbstractPlaylist getPlaylist(PlaylistType type) {
        // Returns the first match in the order playlists were added, which constructFromJson does
        // as MP4, then HLS, then DASH.
        for(AbstractPlaylist pl : mPlaylists) {
            if(pl.getPlaylistType() == type) {
                return pl;
            }
        }

        return null;
    }

    /** Returns preferred playlist, which is a decision based on quality settings */
    private AbstractPlaylist getPreferredPlaylist(QualityType qualityType) {
        /*
         * The first present playlist type, in the order HLS, MP4, DASH, is used
         * if it offers the requested quality. Otherwise HLS is used when present.
         */
        if (hasPlaylistType(PlaylistType.HLS)) {
            // Example: HLS offers AUTO and 720p and 1080p is requested, so this test fails but the
            // fallback below still returns HLS; with only MP4 present and lacking the quality, the
            // result is null.
            if (getPlaylist(PlaylistType.HLS).getAvailableQualities().contains(qualityType)) {
                return getPlaylist(PlaylistType.HLS);
            }
        } else if (hasPlaylistType(PlaylistType.MP4)) {
            if (getPlaylist(PlaylistType.MP4).getAvailableQualities().contains(qualityType)) {
                return getPlaylist(PlaylistType.MP4);
            }
        } else if (hasPlaylistType(PlaylistType.DASH)) {
            if (getPlaylist(PlaylistType.DASH).getAvailableQualities().contains(qualityType)) {
                return getPlaylist(PlaylistType.DASH);
            }
        }

        // Reached when the first present type lacks the requested quality.
        if (hasPlaylistType(PlaylistType.HLS)) {
            return getPlaylist(PlaylistType.HLS);
        }

        return null;
    }


    public String getIncompleteUrl() {
        return mIncompleteUrl;
    }

    /** Provides spl/rg/isBandwidthLimited concat */
    private String makeUrlComplete(String incompleteUrl) {
        // Never null; the flag is 1 when mBandwidthLimit is set, for example "...spl2,2,VOD,1".
        return incompleteUrl +
                SPL_FILTER + "," +
                SPL_VERSION + "," +
                SUB_PL_TYPE + "," +
                (mBandwidthLimit ? 1 : 0);
    }
}
