/*
 * Turns a playable item into an ExoPlayer MediaSource. For items with a SuperPlaylist it picks a
 * quality from the VideoConfig, takes that quality's URL and stream type, and builds an SS, DASH,
 * HLS or progressive MP4 source. An optional SubRip subtitle track is merged in. Two pairs of HTTP
 * and general data source factories are built once in the constructor, one pair reporting to the
 * bandwidth meter and one not. The DRM session manager set beforehand is attached to each source
 * built afterwards.
 */
package cz.obrirel.lib_player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import cz.obrirel.lib_player.config.VideoConfig;
import cz.obrirel.lib_player.spl.AbstractPlaylist;
import cz.obrirel.lib_player.spl.QualityType;
import cz.obrirel.lib_player.spl.SuperPlaylist;

/**
 * Builds sources for all other stuff that needs playing.
 * @see PlayerView
 */
public class SourceBuilder {

    private static final String CS = "cs";
    /**
     * Data source factory whose transfers feed the bandwidth meter; used for media chunks,
     * progressive files, HLS and subtitles.
     */
    private final DefaultDataSourceFactory mMediaDataSourceFactoryBandwidth;
    /**
     * Unmetered data source factory; used only for SS and DASH manifests, so manifest loads do not
     * feed the bandwidth meter.
     */
    private final DefaultDataSourceFactory mMediaDataSourceFactory;
    private final HttpDataSource.Factory mHttpFactory;
    private final HttpDataSource.Factory mHttpFactoryBandwidth;
    private final Handler mHandler;
    private DrmSessionManager mDrmSessionManager;

    SourceBuilder(Context context, Handler handler, DefaultBandwidthMeter defaultBandwidthMeter) {
        // The HTTP factories must be built first, because buildDataSourceFactory reads these final
        // fields and would otherwise receive null.
        mHttpFactory = buildHttpDataSourceFactory(context, null);
        mHttpFactoryBandwidth = buildHttpDataSourceFactory(context, defaultBandwidthMeter);

        mMediaDataSourceFactory = buildDataSourceFactory(context, null);
        mMediaDataSourceFactoryBandwidth = buildDataSourceFactory(context, defaultBandwidthMeter);

        mHandler = handler;
    }

    /**
     * Returns AUTO, a fixed quality, or null when the item has no SuperPlaylist or lists no
     * qualities. Without AUTO, the loop keeps the last quality in the set's iteration order whose
     * height fits the limit, or the first one if none after it fits. For example, with heights
     * 360, 480 and 720 in that order and a limit of 480, 360 is taken, then 480 replaces it and
     * 720 is skipped.
     */
    public static QualityType selectQualityForMedia(IPlayable media, VideoConfig config){
        SuperPlaylist spl = media.getSpl();
        QualityType defaultQuality = QualityType.P360;
        QualityType qualityToPlay = null;

        SuperPlaylist keySpl = media.getSpl();
        if (keySpl != null) {
            int qualityHeight = config.getMaxCurrentQuality().getDefaultHeight();
            // AUTO is kept only when the playlist offers adaptive HLS or DASH; otherwise a fixed
            // quality must be chosen.
            if (config.getMaxCurrentQuality() == QualityType.AUTO &&
                    (spl.hasPlaylistType(AbstractPlaylist.PlaylistType.HLS) ||
                            spl.hasPlaylistType(AbstractPlaylist.PlaylistType.DASH))) {
                qualityToPlay = QualityType.AUTO;
            } else {
                if (spl.getAvailableQualities() != null && !spl.getAvailableQualities().isEmpty()) {
                    // A height of 0 from the configured maximum falls back to the P360 default
                    // height as the limit.
                    if (qualityHeight == 0) {
                        qualityHeight = defaultQuality.getDefaultHeight();
                    }

                    for (QualityType quality : spl.getAvailableQualities()) {
                        // The null check makes the first quality the starting pick even when it is
                        // taller than the limit.
                        if (qualityToPlay == null || quality.getDefaultHeight() <= qualityHeight) {
                            qualityToPlay = quality;
                        }
                    }

                    if (qualityToPlay == null) {
                        qualityToPlay = spl.getAvailableQualities().first();
                    }

                    // While casting, the highest available quality is used
                    if (config.getCastingRoute() != 0) {
                        qualityToPlay = spl.getAvailableQualities().last();
                    }
                }
            }
        }

        return qualityToPlay;
    }

    /**
     * Returns null when the item is null or no URL can be found. Without a SuperPlaylist, the
     * simple URL is used and the stream type is inferred from its extension.
     */
    public MediaSource buildMediaSource(IPlayable mediaToLoad, VideoConfig config) {
        if (mediaToLoad == null) {
            return null;
        }

        Uri sourceUri;
        String sourceUrl;
        // Sentinel meaning the stream type is unknown; the private builder then infers it from the
        // URI.
        int exoType = Integer.MIN_VALUE;
        final SuperPlaylist spl = mediaToLoad.getSpl();

        if (mediaToLoad.getSpl() != null) {
            QualityType qualityToPlay = selectQualityForMedia(mediaToLoad, config);
            sourceUrl = spl.getSourceUrlFixedQuality(qualityToPlay);
            exoType = spl.getExoType(qualityToPlay);
        } else {
            sourceUrl = mediaToLoad.getSimpleUrl();
        }

        if (sourceUrl != null) {
            sourceUri = Uri.parse(sourceUrl);
            MediaSource src = buildMediaSource(sourceUri, exoType, null);
            MediaSource subtitleSource = buildSubtitleMediaSource(mediaToLoad
                    .getSubtitlesUrl());
            // Subtitles are merged as a separate track, so the main source is returned alone when
            // there is no subtitle URL.
            return subtitleSource == null ? src : new MergingMediaSource(src, subtitleSource);
        } else {
            return null;
        }
    }

    /**
     * Builds a forced SubRip track tagged with the CS language code and an unset duration, or
     * returns null when no URL is given.
     */
    private MediaSource buildSubtitleMediaSource(String subtitlesUrl) {
        // Build the subtitle MediaSource.
        MediaSource subtitleSource = null;
        if (subtitlesUrl != null) {

            Uri subtitleUri = Uri.parse(subtitlesUrl);
            subtitleSource = new SingleSampleMediaSource.Factory(mMediaDataSourceFactoryBandwidth).createMediaSource(
                    new MediaItem.Subtitle(subtitleUri, MimeTypes.APPLICATION_SUBRIP, CS, C.SELECTION_FLAG_FORCED),
                    C.TIME_UNSET);
        }
        return subtitleSource;
    }

    /**
     * When no type is known, an override extension is prefixed with a dot before inference;
     * otherwise the URI's last path segment is used. Any type other than SS, DASH, HLS or an MP4
     * file throws IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, int type, String overrideExtension) {

        if (type == Integer.MIN_VALUE) {
            String lastPathSegment = uri.getLastPathSegment();
            String extension = TextUtils.isEmpty(overrideExtension) ? lastPathSegment : "." + overrideExtension;

            type = Util.inferContentType(extension);
        }

        switch (type) {
            case C.TYPE_OTHER:
                // Inference gives TYPE_OTHER for plain files, so only a path ending in .mp4 is
                // accepted for progressive playback.
                if (!uri.getLastPathSegment().endsWith(".mp4")) {
                    throw new IllegalStateException("Unsupported type");
                } else {
                    return new ProgressiveMediaSource.Factory(mMediaDataSourceFactoryBandwidth,
                            new DefaultExtractorsFactory()).setDrmSessionManager(mDrmSessionManager).createMediaSource(MediaItem.fromUri(uri));
                }
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mMediaDataSourceFactoryBandwidth),
                        mMediaDataSourceFactory).setDrmSessionManager(mDrmSessionManager).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mMediaDataSourceFactoryBandwidth),
                        mMediaDataSourceFactory).setDrmSessionManager(mDrmSessionManager).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mMediaDataSourceFactoryBandwidth).setDrmSessionManager(mDrmSessionManager)
                        .createMediaSource(MediaItem.fromUri(uri));
            default:
                throw new IllegalStateException("Unsupported type");
        }
    }

    /** The DRM of the content (null for none), given to every media source built after. */
    void setDrmSessionManager(DrmSessionManager drmSessionManager) {
        mDrmSessionManager = drmSessionManager;
    }

    /**
     * Passing true gives the factory that reports to the bandwidth meter.
     */
    HttpDataSource.Factory getHttpSourceFactory(boolean bandwidth) {
        return bandwidth ? mHttpFactoryBandwidth : mHttpFactory;
    }

    private DefaultDataSourceFactory buildDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        // The metered general factory wraps the metered HTTP factory and the unmetered one wraps
        // the unmetered HTTP factory, so metering stays consistent.
        return new DefaultDataSourceFactory(context, bandwidthMeter, bandwidthMeter != null ? mHttpFactoryBandwidth : mHttpFactory);
    }

    private DefaultHttpDataSourceFactory buildHttpDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        // A null meter gives an HTTP factory whose transfers are not measured.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "Player"), bandwidthMeter);
    }
}
