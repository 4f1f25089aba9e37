/*
 * Defines the common contract for every playlist kind (offered qualities, a URL per quality, MIME
 * type and ExoPlayer type) and builds Google Cast MediaInfo objects for a PlayerMedia. The static
 * builder uses an explicit URL or the media's simple URL and infers the MIME type from the URL's
 * last path segment. The instance builder asks the subclass instead, through
 * getSourceUrlFixedQuality and getContentType. Both builders fill the same metadata and attach one
 * English SubRip subtitle track. combineUrlParts resolves a relative part against a base URL for
 * callers inside the package.
 */
package cz.obrirel.lib_player.spl;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;

import cz.obrirel.lib_player.PlayerMedia;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

public abstract class AbstractPlaylist {
    public enum PlaylistType {HLS, MP4, DASH, SUPER}

    /**
     * Subclasses order this set with QualityType.QT_COMPARATOR, so entries sharing a default
     * height (OTHER and AUTO, both 0) count as one.
     */
    public abstract SortedSet<QualityType> getAvailableQualities();

    /**
     * Returns the URL to play for the requested quality, or null when there is none; each subclass
     * decides how to fall back when that exact quality is missing.
     */
    public abstract String getSourceUrlFixedQuality(QualityType qualityType);

    public abstract String getSourceUrl();

    /**
     * The cast is needed because a bare null would be ambiguous between the String overload and
     * the QualityType instance method; a null URL makes the static builder use the media's simple
     * URL.
     */
    public static MediaInfo buildMediaInfo(PlayerMedia media) {
        return buildMediaInfo(media, (String) null);
    }

    /**
     * Returns null when both the given URL and media.getSimpleUrl() are null, and throws
     * IllegalStateException when the URL's last path segment is not a recognised stream type.
     */
    public static MediaInfo buildMediaInfo(PlayerMedia media, String url) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, media.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.getDescription());
        // The studio is always set to a fixed string, whatever the media is.
        mediaMetadata.putString(MediaMetadata.KEY_STUDIO, "Seznam.cz, a.s.");
        String thumbnailUrl = media.getThumbnailUrl();
        if (thumbnailUrl != null) {
            mediaMetadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));
        }

        // Each custom entry is copied with the setter that matches its runtime type; values of any
        // other type are skipped.
        HashMap<String, Object> customCastMetadata = media.getCustomCastMetadata();
        if (customCastMetadata != null) {
            for (String key : customCastMetadata.keySet()) {
                Object obj = customCastMetadata.get(key);
                if (obj instanceof String) {
                    mediaMetadata.putString(key, (String) obj);
                } else if (obj instanceof Double) {
                    mediaMetadata.putDouble(key, (Double) obj);
                } else if (obj instanceof Integer) {
                    mediaMetadata.putInt(key, (Integer) obj);
                } else if (obj instanceof Calendar) {
                    mediaMetadata.putDate(key, (Calendar) obj);
                }
            }
        }

        // An explicit URL takes precedence over the media's own simple URL.
        if (url == null) {
            url = media.getSimpleUrl();
        }

        if (url == null) {
            return null;
        }

        // This single text track with id 1 is attached unconditionally, using whatever subtitle
        // URL the media reports.
        MediaTrack textTrackEnglish = new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT)
                .setName("Subtitle")
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setContentId(media.getSubtitlesUrl())
                .setContentType("application/x-subrip")
                .setLanguage("en")
                .build();

        List<MediaTrack> tracks = new ArrayList<>();
        tracks.add(textTrackEnglish);

        String ending = Uri.parse(url).getLastPathSegment();

        int type = Util.inferContentType(ending);
        String contentType;
        switch (type) {
            case C.TYPE_SS:
                contentType = "application/vnd.ms-sstr+xml";
                break;
            case C.TYPE_DASH:
                contentType = "application/dash+xml";
                break;
            case C.TYPE_HLS:
                contentType = "application/x-mpegURL";
                break;
            // ExoPlayer reports unrecognised extensions as TYPE_OTHER; only a ".mp4" ending is
            // accepted here, and any other ending, such as ".webm", throws.
            case C.TYPE_OTHER:
                if (Uri.parse(url).getLastPathSegment().endsWith(".mp4")) {
                    contentType = "video/mp4";
                } else {
                    throw new IllegalStateException("Unsupported type");
                }
                break;
            default:
                throw new IllegalStateException("Unsupported type");
        }
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMetadata(mediaMetadata)
                .setMediaTracks(tracks)
                .build();
    }

    /**
     * Builds the same metadata and subtitle track as the static builder, but takes the URL and
     * MIME type from the subclass for this quality, so no extension check or exception happens
     * here. Returns null when the subclass has no URL for that quality.
     */
    public MediaInfo buildMediaInfo(PlayerMedia media, QualityType type) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, media.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.getDescription());
        mediaMetadata.putString(MediaMetadata.KEY_STUDIO, "Seznam.cz, a.s.");
        String thumbnailUrl = media.getThumbnailUrl();
        if (thumbnailUrl != null) {
            mediaMetadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));
        }

        HashMap<String, Object> customCastMetadata = media.getCustomCastMetadata();
        if (customCastMetadata != null) {
            for (String key : customCastMetadata.keySet()) {
                Object obj = customCastMetadata.get(key);
                if (obj instanceof String) {
                    mediaMetadata.putString(key, (String) obj);
                } else if (obj instanceof Double) {
                    mediaMetadata.putDouble(key, (Double) obj);
                } else if (obj instanceof Integer) {
                    mediaMetadata.putInt(key, (Integer) obj);
                } else if (obj instanceof Calendar) {
                    mediaMetadata.putDate(key, (Calendar) obj);
                }
            }
        }

        String url = getSourceUrlFixedQuality(type);

        if (url == null) {
            return null;
        }

        MediaTrack textTrackEnglish = new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT)
                .setName("Subtitle")
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setContentId(media.getSubtitlesUrl())
                .setContentType("application/x-subrip")
                .setLanguage("en")
                .build();

        List<MediaTrack> tracks = new ArrayList<>();
        tracks.add(textTrackEnglish);

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(getContentType(type))
                .setMetadata(mediaMetadata)
                .setMediaTracks(tracks)
                .build();
    }

    public abstract PlaylistType getPlaylistType();

    static String combineUrlParts(String baseUrl, String relativePart) throws MalformedURLException {
        if (baseUrl == null && relativePart != null) {
            return relativePart;
        }
        URL url = new URL(baseUrl);
        URL urlWithPath = new URL(url, relativePart);
        return urlWithPath.toString();
    }

    /**
     * Hls ties this to having a parsed master playlist; Dash and Mp4Playlist always return true.
     */
    public abstract boolean isCompletelyInitialized();

    public abstract String getContentType(QualityType qualityType);

    /**
     * Returns the ExoPlayer C.TYPE_* constant for the given quality; the subclasses shown return
     * one fixed constant each.
     */
    public abstract int getExoType(QualityType qualityType);
}
