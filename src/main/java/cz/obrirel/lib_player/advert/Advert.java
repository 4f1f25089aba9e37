package cz.obrirel.lib_player.advert;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import cz.obrirel.lib_player.IPlayable;
import cz.obrirel.lib_player.R;
import cz.obrirel.lib_player.spl.SuperPlaylist;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Represents a single advertisement video file and settings for its showing in a video
 */
public class Advert implements IPlayable {

    /**
     * Comparator used for sorting where Adverts with the lowest playtime will be used at first
     */
    static Comparator<Advert> PLAYTIME_COMPARATOR = new Comparator<Advert>() {
        @Override
        public int compare(Advert lhs, Advert rhs) {
            // null safety precautions
            if (lhs == null && rhs == null)
                return 0;
            else if (lhs == null)
                return 1;
            else if (rhs == null)
                return -1;
            else {
                // return time difference
                long lhsMs = lhs.getShowTime() + lhs.getShowAfterTime();
                // Sorts by showTime plus showAfterTime, with nulls last. Collections.sort is
                // stable, so adverts with equal sums keep the order they were added in. Example:
                // showTime 5000 with showAfterTime -1 gives 4999, which sorts before showTime 0
                // with showAfterTime 10000 (10000).
                long rhsMs = rhs.getShowTime() + rhs.getShowAfterTime();
                return (int) (lhsMs - rhsMs);
            }
        }
    };

    /**
     * A constant used to mark a fixed advertisement
     */
    public static final int FIXED_ADVERTISEMENT = -1;

    /**
     * AdvertManager.addAdverts keeps an advert only when at least one of mAdvertUri, mSpl or
     * mIncompleteSplUrl is set; empty strings count as unset.
     */
    private String mAdvertUri;
    private SuperPlaylist mSpl;
    private String mIncompleteSplUrl;
    private String mSubtitlesUrl;
    private long mSkippableAfter;
    /**
     * Long.MIN_VALUE stays only for adverts made by the constructors, until setDuration is called.
     * AdvertBuilder.build always calls setDuration, so its adverts start at 0 unless duration()
     * was given.
     */
    private long mDuration = Long.MIN_VALUE;
    private long mShowTime;
    private long mShowAfterTime;
    private Object mCustomData;

    private HashMap<String, Object> mCustomCastMetadata;
    private boolean mSkipNotified;

    /**
     * Used only by AdvertBuilder.build, which fills every field through the private setters.
     */
    private Advert() {
    }

    /**
     * Constructor for Advertisement class
     *
     * @param videoUri        URL of the advertisement video
     * @param skipableAfterMs Advertisement can be skipped after specified amount of milliseconds
     * @param playAtPositionMs The position in milliseconds where shall be the advertisement shown
     *                         If you want to display it as first, pass <i>0</i> or negative numbers.
     *                         Advertisements with same <i>playAtTimeMs</i> will be organized in order they were added.
     * @param customData      an arbitrary, optional custom data you can attach to the
     *                        Advertisement and retrieve later, after getting a callback from this Advertisement
     */
    public Advert(String videoUri, int skipableAfterMs, int playAtPositionMs, Object customData) {
        this.mAdvertUri = videoUri;
        this.mSkippableAfter = skipableAfterMs;
        this.mShowTime = playAtPositionMs;
        // This is -1, unlike the builder default of 0. AdvertManager treats only an exact 0 as "no
        // played-time limit", so here the played-time term still enters getTimeUntilAdvert, where
        // -1 minus the played time is always negative. willPlayPreroll never counts this advert.
        this.mShowAfterTime = -1;
        this.mCustomData = customData;
    }

    /**
     * Constructor for Advertisement class
     *
     * @param videoUri        URL of the advertisement video
     * @param skipableAfterMs Advertisement can be skipped after specified amount of milliseconds
     * @param playAtPositionMs The position in milliseconds where shall be the advertisement shown
     *                         If you want to display it as first, pass <i>0</i> or negative numbers.
     *                         Advertisements with same <i>playAtTimeMs</i> will be organized in order they were added.
     * @param playAfterMillis  The advertisement will be shown at earliest once specified time has elapsed.
     *                         <p>
     *                         If you set both time limiters (the position and the time elapsed limiter),
     *                         then the bigger one of the remaining times takes effect.
     * @param customData      an arbitrary, optional custom data you can attach to the
     *                        Advertisement and retrieve later, after getting a callback from this Advertisement
     */
    public Advert(String videoUri, int skipableAfterMs, int playAtPositionMs, int playAfterMillis, Object customData) {
        this.mAdvertUri = videoUri;
        this.mSkippableAfter = skipableAfterMs;
        this.mShowTime = playAtPositionMs;
        // The int arguments are widened to long and stored without any range check, so negative
        // values reach AdvertManager as given.
        this.mShowAfterTime = playAfterMillis;
        this.mCustomData = customData;
    }

    /**
     * Constructor for Advertisement class, playAtPositionMs will be set to 0
     *
     * @param videoUri        URL of the advertisement video
     * @param skipableAfterMs Advertisement can be skipped after specified amount of milliseconds
     * @param customData      an arbitrary, optional custom data you can attach to the
     *                        Advertisement and retrieve later, after getting a callback from this Advertisement
     */
    public Advert(String videoUri, int skipableAfterMs, Object customData) {
        this.mAdvertUri = videoUri;
        this.mSkippableAfter = skipableAfterMs;
        // With showTime 0 and showAfterTime -1, getTimeUntilAdvert returns -1 minus the played
        // time, so the advert is due at once. It is still not a preroll for willPlayPreroll, which
        // needs both values to be exactly 0.
        this.mShowTime = 0;
        this.mShowAfterTime = -1;
        this.mCustomData = customData;
    }

    /**
     * Builds a MediaInfo object from this advertisement for casting
     *
     * @param context a context
     * @return MediaInfo object
     */
    public MediaInfo buildMediaInfo(final Context context) {

        com.google.android.gms.cast.MediaMetadata media =
                new com.google.android.gms.cast.MediaMetadata(
                        com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);

        media.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE,
                context.getResources().getString(R.string.cz_obrirel_lib_player_video_advert_label));
        media.putString(com.google.android.gms.cast.MediaMetadata.KEY_STUDIO,
                context.getString(R.string.cz_obrirel_lib_player_company_name));

        // Custom entries are written after title and studio, so a key such as KEY_TITLE replaces
        // the resource value. Only String, Double, Integer and Calendar values are copied. Other
        // types, such as Long or Float, and null values are skipped without notice.
        HashMap<String, Object> custom = getCustomCastMetadata();

        if (custom != null) {
            for (String key : custom.keySet()) {
                Object customData = custom.get(key);
                if (customData instanceof String) {
                    media.putString(key, (String) customData);
                } else if (customData instanceof Double) {
                    media.putDouble(key, (double) customData);
                } else if (customData instanceof Integer) {
                    media.putInt(key, (int) customData);
                } else if (customData instanceof Calendar) {
                    media.putDate(key, (Calendar) customData);
                }
            }
        }

        // Stream type and content type are the same for every advert, whatever the URI points to.
        return new MediaInfo.Builder(mAdvertUri)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(media)
                .build();
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * Set duration
     */
    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    @Override
    public String getSubtitlesUrl() {
        return mSubtitlesUrl;
    }

    @Override
    public void setSubtitlesUrl(String subtitlesUrl) {
        // AdvertManager overwrites this with the URL handed back by SubtitleJsonSource once
        // subtitles are ready.
        mSubtitlesUrl = subtitlesUrl;
    }

    /**
     * Set url shown in the PlayerView
     *
     * @param advertUri uri of the advert
     */
    private void setAdvertUri(String advertUri) {
        mAdvertUri = advertUri;
    }

    /**
     * Returns the custom data you set into this Advertisement, if any, or null
     *
     * @return the custom data you set into this Advertisement, if any, or null
     */
    public Object getCustomData() {
        return mCustomData;
    }

    /**
     * Returns the loaded SuperPlaylist of this Advertisement
     *
     * @return the SuperPlaylist, if it has been set to this Advertisement, or null
     */
    @Override
    public SuperPlaylist getSpl() {
        return mSpl;
    }

    /**
     * Sets the SPL for this Advertisement object
     *
     * @param spl a built SuperPlaylist
     */
    void setSpl(SuperPlaylist spl) {
        // Package-private so AdvertManager can attach the SPL once it has been built from
        // mIncompleteSplUrl.
        mSpl = spl;
    }

    /**
     * Returns the builder URL of the SPL that can be used to build this Advertisement
     *
     * @return the builder URL of the SPL that can be used to build this Advertisement
     */
    @Override
    public String getIncompleteSplUrl() {
        return mIncompleteSplUrl;
    }

    /**
     * Sets the incomplete SPL URL to be built so this Advertisement can be used
     *
     * @param incompleteSplUrl URL used to create the SPL
     */
    private void setIncompleteSplUrl(String incompleteSplUrl) {
        mIncompleteSplUrl = incompleteSplUrl;
    }

    /**
     * Sets the custom data
     *
     * @param customData Anything you want to hold in this Advert object. You will receive
     *                   it back with {@link IAdListener}
     */
    private void setCustomData(Object customData) {
        mCustomData = customData;
    }

    /**
     * Returns the URL that was provided to this advertisement, or null if none was provided.
     *
     * @return the URL or null
     */
    @Override
    public String getSimpleUrl() {
        return mAdvertUri;
    }

    /**
     * Returns the value that you set as the skippableAfterMs parameter to the consructor
     *
     * @return the value that you set as the skippableAfterMs parameter to the consructor
     */
    public long getSkippableAfter() {
        return mSkippableAfter;
    }

    /**
     * Setter for skiipableAfter
     *
     * @param skippableAfter
     */
    private void setSkippableAfter(long skippableAfter) {
        mSkippableAfter = skippableAfter;
    }

    /**
     * Returns the value that you set as playAtPositionMs parameter to the consructor
     *
     * @return the value that you set as playAtPositionMs parameter to the consructor
     */
    public long getShowTime() {
        return mShowTime;
    }

    /**
     * Setter for show time
     *
     * @param showTime
     */
    private void setShowTime(long showTime) {
        mShowTime = showTime;
    }

    /**
     * Returns the value that you set as playAfterTimeMs parameter to the consructor
     *
     * @return the value that you set as playAfterTimeMs parameter to the consructor
     */
    public long getShowAfterTime() {
        return mShowAfterTime;
    }

    /**
     * Setter for show after time
     *
     * @param showAfterTime
     */
    private void setShowAfterTime(long showAfterTime) {
        mShowAfterTime = showAfterTime;
    }

    /**
     * Returns the custom metadata map which is applied immediately after creating Media metadata
     * objects, so any field from that object can be overridden
     *
     * @return custom metadata map to apply to Media metadata objects
     */
    public HashMap<String, Object> getCustomCastMetadata() {
        // Returns the stored map itself, so changes made by the caller show up in the next
        // buildMediaInfo.
        return mCustomCastMetadata;
    }

    /**
     * Sets the custom metadata map which is applied immediately after creating Media metadata
     * objects, so any field from that object can be overridden eg {@link MediaMetadata#KEY_TITLE}
     *
     * @param customCastMetadata custom metadata map to apply to Media metadata objects
     */
    private void setCustomCastMetadata(HashMap<String, Object> customCastMetadata) {
        mCustomCastMetadata = customCastMetadata;
    }

    /**
     * @return if user was notified about skippable state
     */
    boolean isSkipNotified() {
        // AdvertManager only ever sets this to true, so the flag stays set on this object.
        return mSkipNotified;
    }

    /**
     * Marks the advert as advert which has its SkipNotified flag set to {@code true}
     *
     * @param skipNotified {@code true} if user was already notified about skippable state
     */
    void setSkipNotified(boolean skipNotified) {
        mSkipNotified = skipNotified;
    }

    /**
     * Offers the builder design pattern for Advertisement object's creation
     */
    public static class AdvertBuilder {
        /**
         * Defaults are 0 for every number and null for every reference. Each build() makes a new
         * Advert, but the SPL, custom data and metadata map objects are shared between the adverts
         * built.
         */
        private String mIncompleteSplUrl;
        private SuperPlaylist mSpl;
        private String mAdvertUri;
        private String mSubtitlesUrl;
        private long mSkippableAfter;
        private long mDuration;
        private long mShowTime;
        private long mShowAfterTime;
        private Object mCustomData;
        private HashMap<String, Object> mCustomCastMetadata;

        /**
         * For advertisement to be taken from the SPL created using specified URL
         *
         * @param advertSplUrl URL used to create the SPL of this advertisement.
         * @return this builder
         */
        public AdvertBuilder splUrl(String advertSplUrl) {
            mIncompleteSplUrl = advertSplUrl;
            return this;
        }

        /**
         * For advertisement to be already built and ready SPL to be taken from.
         *
         * @param advertSpl Ready SPL for this advertisement
         * @return this builder
         */
        public AdvertBuilder spl(SuperPlaylist advertSpl) {
            mSpl = advertSpl;
            return this;
        }

        /**
         * Url shown in the PlayerView
         *
         * @param videoUri uri of the advert
         * @return this builder
         */
        public AdvertBuilder url(String videoUri) {
            mAdvertUri = videoUri;
            return this;
        }

        /**
         * Uri pointing to defined subtitles file
         *
         * @param subtitlesUrl uri of subtitles file
         * @return this builder
         */
        public AdvertBuilder subtitlesUrl(String subtitlesUrl) {
            this.mSubtitlesUrl = subtitlesUrl;
            return this;
        }

        /**
         * @param skippableAfterMs Advertisement can be skipped after specified amount of milliseconds
         * @return this builder
         */
        public AdvertBuilder skippableAfter(int skippableAfterMs) {
            mSkippableAfter = skippableAfterMs;
            return this;
        }

        /**
         * @param playAtPositionMs The position in milliseconds where shall be the advertisement shown
         *                         If you want to display it as first, pass <i>0</i> or negative numbers.
         *                         Advertisements with same <i>playAtTimeMs</i> will be organized in order they were added.
         *                         <p>
         *                         Default is <i>0</i>
         * @return this builder
         */
        public AdvertBuilder showTime(long playAtPositionMs) {
            // Left at 0 together with showAfterPlayedTime, this makes the advert a preroll for
            // AdvertManager.willPlayPreroll.
            mShowTime = playAtPositionMs;
            return this;
        }

        /**
         * @param durationMs Advert duration
         *
         * @return this builder
         */
        public AdvertBuilder duration(long durationMs) {
            this.mDuration = durationMs;
            return this;
        }

        /**
         * @param playAfterMs The advertisement will be shown at earliest once specified time has elapsed.
         *                    <p>
         *                    If you set both time limiters (the position and the time elapsed limiter),
         *                    then the bigger one of the remaining times takes effect.
         *                    <p>
         *                    Default is <i>0</i>
         * @return this builder
         */
        public AdvertBuilder showAfterPlayedTime(long playAfterMs) {
            // The default of 0 makes getTimeUntilAdvert ignore the played-time limit. The
            // constructors use -1 instead.
            mShowAfterTime = playAfterMs;
            return this;
        }

        /**
         * @param customData arbitrary custom data you can attach and retrieve later
         * @return this builder
         */
        public AdvertBuilder customData(Object customData) {
            mCustomData = customData;
            return this;
        }

        /**
         * Sets the custom metadata map which is applied immediately after creating Media metadata
         * objects, so any field from that object can be overridden eg {@link MediaMetadata#KEY_TITLE}
         *
         * @param customCastMetadata custom metadata map to apply to Media metadata objects
         * @return this builder
         */
        public AdvertBuilder customCastMetadata(HashMap<String, Object> customCastMetadata) {
            // The map is kept by reference, not copied.
            mCustomCastMetadata = customCastMetadata;
            return this;
        }

        /**
         * Builds the Advertisement object with all settings set in this builder
         *
         * @return the Advertisement
         */
        public Advert build() {
            Advert advert = new Advert();
            advert.setIncompleteSplUrl(mIncompleteSplUrl);
            advert.setSpl(mSpl);
            advert.setAdvertUri(mAdvertUri);
            advert.setSubtitlesUrl(mSubtitlesUrl);
            advert.setSkippableAfter(mSkippableAfter);
            advert.setShowTime(mShowTime);
            advert.setShowAfterTime(mShowAfterTime);
            advert.setCustomData(mCustomData);
            // Always called, so builder-made adverts never keep Long.MIN_VALUE as their duration.
            advert.setDuration(mDuration);
            advert.setCustomCastMetadata(mCustomCastMetadata);
            return advert;
        }
    }
}
