package cz.obrirel.lib_player;

import cz.obrirel.lib_player.spl.SuperPlaylist;

import java.util.HashMap;

/**
 * Media to be played by the player, created via {@link PlayerMediaBuilder}.
 */
public class PlayerMedia implements IPlayable {

    /**
     * Filled in only by setSpl(); build() always passes it null, so getSpl() is the way to get the
     * full playlist.
     */
    private SuperPlaylist mLimitedSpl;
    private SuperPlaylist mSpl;
    private String mIncompleteSplUrl;
    private String mSimpleUrl;
    private String mSubtitlesUri;
    /**
     * Long.MIN_VALUE marks a duration that is not known yet.
     */
    private long mDuration = Long.MIN_VALUE;
    /**
     * Set once the SPL "start" tracking event has gone out, so that event is sent only once per
     * media instance.
     */
    private boolean mStartNotified;
    private String mTitle;
    private String mDescription;
    private String mCaptionImageUrl;
    private String mThumbnailUrl;
    private Object mCustomData;
    /**
     * Holds the caller's map itself, so later changes to that map show up in this media.
     */
    private HashMap<String, Object> mCustomCastMetadata;
    private String mCastUrl;
    private ProductPlacement mProductPlacement;

    private PlayerMedia() {}

    @Override
    public String getSubtitlesUrl() {
        return mSubtitlesUri;
    }

    /**
     * {@link Object} for internal application usage related to media
     *
     * @param customData {@link Object} to be set to media
     */
    private void setCustomData(Object customData) {
        mCustomData = customData;
    }

    /**
     * @return custom data set to media, or {@code null}
     */
    public Object getCustomData() {
        return mCustomData;
    }

    /**
     * @return Returns also video duration, if known at time of needed. If it is not known, is {@link Long#MIN_VALUE}
     */
    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * Instance of logo that needs to be displayed in player view
     */
    void setProductPlacement(ProductPlacement placement) {
        mProductPlacement = placement;
    }

    /**
     * @return {@link ProductPlacement} of media, if set
     */
    public ProductPlacement getProductPlacement() {
        return mProductPlacement;
    }


    /**
     * @param duration long duration in ms
     */
    void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * @return Returns complete {@link SuperPlaylist} of video, or {@code null} if not available.
     */
    @Override
    public SuperPlaylist getSpl() {
        return mSpl;
    }

    /**
     * @param spl spl of media to be played
     */
    void setSpl(SuperPlaylist spl) {
        // An explicitly set incomplete URL is never overwritten here. The playlist's own URL is
        // copied only when none is set yet, and a null spl leaves the URL as it was.
        mSpl = spl;
        if (mIncompleteSplUrl == null && spl != null) {
            mIncompleteSplUrl = spl.getIncompleteUrl();
        }
    }

    /**
     * @return url of incomplete {@link SuperPlaylist}. Use #getSpl() for full properties
     */
    @Override
    public String getIncompleteSplUrl() {
        return mIncompleteSplUrl;
    }

    /**
     * @param splUrl url of spl to be played
     */
    private void setIncompleteSplUrl(String splUrl) {
        mIncompleteSplUrl = splUrl;
    }

    /**
     * @return true, if "start" event was already sent to SPL tracking
     */
    boolean hasStartNotified() {
        return mStartNotified;
    }

    /**
     * @param started if "start" event was sent to SPL tracking, set true not to send it again.
     */
    void setStartNotified(boolean started) {
        mStartNotified = started;
    }

    /**
     * @return simple url (backup url) for in case something fails with spl
     */
    @Override
    public String getSimpleUrl() {
        return mSimpleUrl;
    }

    /**
     * Simple url for backup purposes
     */
    public void setSimpleUrl(String simpleUrl) {
        mSimpleUrl = simpleUrl;
    }

    /**
     * @param subtitlesUri url of subtitles
     */
    @Override
    public void setSubtitlesUrl(String subtitlesUri) {
        mSubtitlesUri = subtitlesUri;
    }

    /**
     * @return title of Media
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title title of media
     */
    private void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return description of Media
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description description of media
     */
    private void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return thumbnail url of media
     */
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * @param thumbnailUrl url of media thumbnail
     */
    private void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    /**
     * @return small image url of media
     */
    public String getCaptionImageUrl() {
        return mCaptionImageUrl;
    }

    /**
     * @param captionImageUrl small low-res image of media
     */
    private void setCaptionImageUrl(String captionImageUrl) {
        mCaptionImageUrl = captionImageUrl;
    }

    /**
     * @return Map of custom metadata to be passed to cast
     */
    public HashMap<String, Object> getCustomCastMetadata() {
        return mCustomCastMetadata;
    }

    /**
     * @param customCastMetadata Map of custom metadata to be passed to cast
     */
    private void setCustomCastMetadata(HashMap<String, Object> customCastMetadata) {
        mCustomCastMetadata = customCastMetadata;
    }

    /**
     * @return cast dedicated url for media
     */
    public String getCastUrl() {
        return mCastUrl;
    }

    /**
     * @param castUrl cast dedicated url for media
     */
    private void setCastUrl(String castUrl) {
        mCastUrl = castUrl;
    }


    /**
     * Every field left unset reaches the media as null, or as {@link Long#MIN_VALUE} for the duration.
     */
    public static class PlayerMediaBuilder {

        private String mIncompleteSplUrl;
        private SuperPlaylist mSpl;
        private String mSubtitlesUri;
        private String mTitle;
        private String mDescription;
        private String mCaptionImageUrl;
        private String mThumbnailUrl;
        private String mSimpleUrl;
        private Object mCustomData;
        private HashMap<String, Object> mCustomCastMetadata;
        private String mCastUrl;
        private ProductPlacement mProductPlacement;
        private long mDuration = Long.MIN_VALUE;

        public PlayerMediaBuilder simpleUrl(String simpleUrl) {
            mSimpleUrl = simpleUrl;
            return this;
        }

        public PlayerMediaBuilder splUrl(String splUrl) {
            mIncompleteSplUrl = splUrl;
            return this;
        }

        public PlayerMediaBuilder spl(SuperPlaylist spl) {
            mSpl = spl;
            return this;
        }

        public PlayerMediaBuilder subtitlesUrl(String subtitlesUri) {
            mSubtitlesUri = subtitlesUri;
            return this;
        }

        public PlayerMediaBuilder title(String title) {
            mTitle = title;
            return this;
        }

        public PlayerMediaBuilder description(String description) {
            mDescription = description;
            return this;
        }

        public PlayerMediaBuilder captionImageUrl(String captionImageUrl) {
            mCaptionImageUrl = captionImageUrl;
            return this;
        }

        public PlayerMediaBuilder thumbnailUrl(String thumbnailUrl) {
            mThumbnailUrl = thumbnailUrl;
            return this;
        }

        public PlayerMediaBuilder castUrl(String castUrl) {
            mCastUrl = castUrl;
            return this;
        }

        public PlayerMediaBuilder duration(long duration) {
            mDuration = duration;
            return this;
        }

        public PlayerMediaBuilder customData(Object customData) {
            mCustomData = customData;
            return this;
        }

        public PlayerMediaBuilder customCastMetadata(HashMap<String, Object> customCastMetadata) {
            mCustomCastMetadata = customCastMetadata;
            return this;
        }

        public PlayerMediaBuilder productPlacement(ProductPlacement productPlacement) {
            mProductPlacement = productPlacement;
            return this;
        }

        public PlayerMedia build() {
            PlayerMedia media = new PlayerMedia();
            // This must run before setSpl(). setSpl() fills the incomplete URL from the playlist
            // only when it is still null, so in this order a URL given through splUrl() wins. In
            // the reverse order a null splUrl would wipe the playlist's URL.
            media.setIncompleteSplUrl(mIncompleteSplUrl);
            media.setSpl(mSpl);
            media.setSimpleUrl(mSimpleUrl);
            media.setSubtitlesUrl(mSubtitlesUri);
            media.setTitle(mTitle);
            media.setCastUrl(mCastUrl);
            media.setDescription(mDescription);
            media.setCaptionImageUrl(mCaptionImageUrl);
            media.setThumbnailUrl(mThumbnailUrl);
            media.setCustomData(mCustomData);
            media.setCustomCastMetadata(mCustomCastMetadata);
            // Always called, so the media's duration is whatever the builder holds.
            media.setDuration(mDuration);
            media.setProductPlacement(mProductPlacement);

            return media;
        }
    }

}
