/*
 * Plays main media and adverts on two separate ExoPlayer instances inside one layout, each drawing
 * onto its own surface view, and swaps which surface is visible as adverts start and finish.
 * setMedia resets state and waits for two readiness signals through a count-down latch (subtitle
 * conversion, then the playlist fetch or an immediate signal), after which both players are built
 * and prepared on the main handler. A repeating timer posts ticks to that handler, which reports
 * progress, skippability and elapsed-part hits to the internal listener and feeds the advert
 * manager. Casting goes through a shared Cast instance: starting it pauses both local players, and
 * stopping it resumes the matching local player at the cast position. release saves play flags,
 * window indexes and positions so that onResume or resumePlaying can rebuild both players and seek
 * back.
 */
package cz.obrirel.lib_player;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.advert.AdvertManager;
import cz.obrirel.lib_player.cast.Cast;
import cz.obrirel.lib_player.cast.IChromeCastListener;
import cz.obrirel.lib_player.config.VideoConfig;
import cz.obrirel.lib_player.preferences.ICastChangedListener;
import cz.obrirel.lib_player.preferences.ICastChanger;
import cz.obrirel.lib_player.preferences.IPreferenceChangedListener;
import cz.obrirel.lib_player.preferences.IPreferenceChanger;
import cz.obrirel.lib_player.preferences.PlayerPreferences;
import cz.obrirel.lib_player.spl.AbstractPlaylist;
import cz.obrirel.lib_player.spl.ISplListener;
import cz.obrirel.lib_player.spl.QualityType;
import cz.obrirel.lib_player.spl.SuperPlaylist;
import cz.obrirel.lib_player.sub.SubtitleJsonSource;
import cz.obrirel.lib_player.utils.SimpleHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Implements TextOutput so that both players deliver their subtitle cues to onCues, which passes
 * them on to the controls for drawing.
 */
@SuppressLint("ViewConstructor")
public class PlayerView extends RelativeLayout implements TextOutput {

    /**
     * Message codes handled by mMainHandler and sent from the 500 ms timer: VIDEO_TIC drives
     * main-media progress and part counting, ADVERT_TIC drives advert progress, skippability and
     * advert part counting.
     */
    private static final int VIDEO_TIC = 1;
    private static final int ADVERT_TIC = 2;
    /**
     * Fixed at construction: true only below Android N and only when the caller prefers a
     * TextureView. It picks which pair of layout views the two players draw into.
     */
    private final boolean mUseTextureView;
    private final int mAccentColor;
    private ControlView mControls;
    /**
     * Play-when-ready value applied when the main player is built; setMedia, pausePlaying, rewind
     * and release update it so that a rebuilt player resumes or stays paused as it was.
     */
    private boolean mShouldAutoPlay;
    /**
     * Advert counterpart of mShouldAutoPlay; setMedia sets it only when a preroll will play, so
     * the advert player starts and the main player waits.
     */
    private boolean mShouldAutoPlayAdvert;
    private SurfaceManager.ISurface mSurfaceView;
    /**
     * Read when the matching player is built, and attached only when its view reports that a
     * surface is already available.
     */
    Surface mSurface;
    Surface mAdvertSurface;
    /**
     * True when the last window of the latest timeline is not dynamic. It decides whether a
     * rebuilt player seeks back to the saved position, and its inverse is passed as the
     * reset-state argument to prepare.
     */
    private boolean mIsTimelineStatic;
    private boolean mIsAdvertTimelineStatic;
    /**
     * Set whenever the main player needs a fresh MediaSource (new player, new media, playback
     * error). It is cleared only after prepare runs with a non-null source, so a failed build is
     * tried again on the next call.
     */
    private boolean mPlayerNeedsSource;
    private boolean mAdvertNeedsSource;
    private VideoConfig mVideoConfig;

    /**
     * Window index and reusable Window saved at release, so that a rebuilt main player can seek
     * back into the same window.
     */
    private int mPlayerWindowIndex;
    private Timeline.Window mPlayerWindow;
    private int mAdvertWindowIndex;
    private Timeline.Window mAdvertWindow;
    /**
     * Position at which the last elapsed part of the main media was counted. Ticks measure the gap
     * from it, a seek moves it to the new position, and setMedia resets it to zero.
     */
    private long mLastInterval;
    private long mLastAdInterval;
    /**
     * Raised by an error from either player and checked by onConnectionEstablished, which then
     * re-prepares both players; setMedia and release clear it.
     */
    private boolean mErrorInterrupt;

    /**
     * Handler bound to the looper of the thread that builds the view. It receives the tick
     * messages and runs the posted click, readiness and timer work.
     */
    private Handler mMainHandler;

    /**
     * Both players are built with the same track selector and bandwidth meter from
     * initializeExoIfNeeded.
     */
    SimpleExoPlayer mAdvertPlayer;
    SimpleExoPlayer mVideoPlayer;

    /**
     * Header pairs built by setDrm and copied onto the licence callback in buildDrmSessionManager;
     * null when none were given.
     */
    private Map<String, String> mKeyRequestProperties;
    private Timer mTimer;

    /**
     * An advert is current once the controls have switched to it, and pending while it is prepared
     * but not yet shown. Either one being set makes isAdvertShown true.
     */
    Advert mCurrentAdvert;
    Advert mPendingAdvert;

    private String mDrmScheme;
    private String mDrmLicenceUrl;
    private SourceBuilder mSourceBuilder;
    private AdvertManager mAdvertManager;
    private IPreferenceChanger mPreferenceChanger;
    private ICastChanger mCastChanger;
    private SurfaceManager.ISurface mAdvertSurfaceView;
    private Cast mCast;
    private PlayerMedia mPlayerMedia;
    /**
     * Quality chosen while an advert was on screen; showVideoAfterAdvert applies it to the main
     * media and then clears it.
     */
    private QualityType mNewQualityAfterAdvert = null;
    private MappingTrackSelector mTrackSelector;
    private DefaultBandwidthMeter mBandwidthMeter;

    /**
     * Gate for the two readiness signals of each setMedia call. With a count of one, the first
     * maybePostReady call only counts down, and the second posts the player preparation.
     */
    private CountDownLatch mMediaLatch = new CountDownLatch(1);
    private DrmSessionManager mDrmSessionManager;

    /**
     * Passed to the first cast start and then cleared, so every later cast start from this view
     * passes false.
     */
    protected boolean mResetCast = true; //needs reset when casting starts
    /**
     * Length in milliseconds of one counted part of the main media. setVideoPartTime takes
     * seconds, so 15 becomes 15000.
     */
    private long mVideoHitPartTime = 10000; //10 s default
    private long mAdHitPartTime = 5000; //5 s default
    /**
     * Saved resume position, or C.TIME_UNSET to start from the window's default position. setMedia
     * maps a start position of 0 to TIME_UNSET.
     */
    private long mVideoPosition;
    private long mAdvertPosition;
    /**
     * Created with reset-on-disconnect off, so a cast connection lost before any media has loaded
     * leaves the casting route untouched.
     */
    private final IChromeCastListener mCastListener = new ChromeCastListener(false);

    /**
     * Receives events from both players together with a flag naming the player that fired. Every
     * state change is ignored while casting or while preparing to cast.
     */
    private final ExoPlayerEventListener mEventListener = new ExoPlayerEventListener() {

        @Override
        void onPlayerStateChanged(boolean isAdvert, boolean isEnded, int playbackState) {
            if (mCast.isCasting() || mCast.isPreparingToCast()) {
                return;
            }

            // Only the player that matches what is on screen drives the loading indicator, so an
            // advert buffering in the background does not cover the video with a spinner.
            if (playbackState == ExoPlayer.STATE_BUFFERING) {
                if (isAdvert == isAdvertShown()) {
                    mControls.toggleLoading(true);
                }
            }
            if (playbackState == ExoPlayer.STATE_READY) {
                if (isAdvert == isAdvertShown()) {
                    mControls.toggleLoading(false);
                }
                // An advert becoming ready records its duration and, when it is the one on screen,
                // is switched to.
                if (isAdvert) {
                    if (isAdvertShown()) {
                        if (mAdvertPlayer != null) {
                            getCurrentAdvert().setDuration(mAdvertPlayer.getDuration());
                            showAdvert();
                        }
                    }
                } else {
                    if (mVideoPlayer != null) {
                        mPlayerMedia.setDuration(mVideoPlayer.getDuration());
                        // When a preroll is due, the main player becoming ready acts as the
                        // trigger: the first advert is prepared at position 0, the play state is
                        // toggled through the controls, and the advert surface is brought forward.
                        if (mAdvertManager.willPlayPreroll()) {
                            mAdvertManager.prepareNextAdvertIfNeeded(0, true);
                            mControls.playOrPause();
                            toggleSurfaces(true);
                        } else if (isPlayingVideo() && !isAdvertShown() && !mPlayerMedia.hasStartNotified()) {
                            mPlayerMedia.setStartNotified(true);
                            mInternalListener.onVideoStarted(mPlayerMedia);
                        }
                    }
                }
            }
            if (playbackState == ExoPlayer.STATE_ENDED) {
                if (!isAdvert) {
                    if (mVideoPlayer != null) {
                        // At the end, the remainder since the last counted part is reported when
                        // it is shorter than one part. For example, duration 95000 with the last
                        // hit at 90000 and a part of 10000 gives tillEnd 5000, which is reported.
                        // Zeroing the marker stops a repeated ENDED state from reporting again.
                        long tillEnd = mVideoPlayer.getDuration() - mLastInterval;
                        if (mLastInterval != 0 && tillEnd < mVideoHitPartTime) {
                            mLastInterval = 0;//to prevent multiple notifies
                            mInternalListener.onVideoPartPlayed(mPlayerMedia, mVideoPlayer.getCurrentPosition(), tillEnd);
                        }
                    }
                } else {
                    if (mAdvertPlayer != null) {
                        long tillEnd = mAdvertPlayer.getDuration() - mLastAdInterval;
                        if (mLastAdInterval != 0 && tillEnd < mAdHitPartTime) {
                            mLastAdInterval = 0;//to prevent multiple notifies
                            mInternalListener.onAdvertPartPlayed(getCurrentAdvert(), mAdvertPlayer.getCurrentPosition(), tillEnd);
                        }
                    }
                }

                // An advert's finish is reported only when the event marks it as ended, while the
                // main media's finish is reported on every ENDED state.
                if (isAdvert && isEnded) {
                    mInternalListener.onAdvertFinished(getCurrentAdvert());
                } else if (!isAdvert) {
                    mInternalListener.onVideoFinished(mPlayerMedia);
                }
            }
        }

        @Override
        void onTimelineChanged(boolean isAdvert, Timeline timeline, Object manifest) {
            if (isAdvert) {
                // The last window decides the value. A null or empty timeline counts as not
                // static, so no saved position is restored on the next rebuild.
                mIsAdvertTimelineStatic = timeline != null && timeline.getWindowCount() > 0 && !timeline.getWindow(timeline.getWindowCount() - 1, mAdvertWindow).isDynamic;
            } else {
                mIsTimelineStatic = timeline != null && timeline.getWindowCount() > 0 && !timeline.getWindow(timeline.getWindowCount() - 1, mPlayerWindow).isDynamic;
            }
        }

        @Override
        void onLoadingChanged(boolean isAdvert, boolean isLoading) {

        }

        @Override
        void onPlayerError(boolean isAdvert, ExoPlaybackException e) {
            // An error from either player marks both for a new source, so onConnectionEstablished
            // and the next initialize calls prepare them again.
            mPlayerNeedsSource = true;
            mAdvertNeedsSource = true;
            mErrorInterrupt = true;
        }

        @Override
        void onPositionDiscontinuity(boolean isAdvert) {
        }
    };
    /**
     * Wraps the external listener set through setEventListener. The overrides add the view-side
     * reactions: swapping surfaces, opening the settings and cast dialogs, starting or stopping
     * casting, and part counting.
     */
    private final InternalPlayerListenerImpl mInternalListener = new InternalPlayerListenerImpl() {
        @Override
        public void onVideoStarted(PlayerMedia playerMedia) {
            super.onVideoStarted(playerMedia);
            // Once the main media starts, the main surface is shown and the advert surface is
            // hidden.
            toggleSurfaces(false);
        }

        @Override
        public void onSettingsClicked() {
            super.onSettingsClicked();
            openSettings();
        }

        @Override
        public void onCastClicked() {
            super.onCastClicked();
            openCast();
        }

        @Override
        public void onVideoSeek(PlayerMedia media, long oldPosition, long newPosition) {
            super.onVideoSeek(media, oldPosition, newPosition);
            // A seek restarts part counting at the new position for whichever media is on screen,
            // so the next tick measures from there and does not count the jump.
            if (isAdvertShown()) {
                mLastAdInterval = newPosition;
            } else {
                mLastInterval = newPosition;
            }
        }

        @Override
        public void onCastRouteChanged(int castingRoute) {
            super.onCastRouteChanged(castingRoute);
            // Route 0 means local playback; any other route starts casting.
            if (castingRoute != 0) {
                startCasting();
            } else {
                stopCasting();
            }
        }

        @Override
        public void onAdvertSkipped(Advert advert, long position) {
            if (mAdvertPlayer != null) {
                // Measured as the current position minus the last counted part. A remainder
                // shorter than one part is reported; for example, a skip at 7000 after a hit at
                // 5000 with a 5000 part reports 2000.
                long tillEnd = mAdvertPlayer.getCurrentPosition() - mLastAdInterval;
                if (tillEnd < mAdHitPartTime) {
                    mLastAdInterval = 0;//to prevent multiple notifies
                    mInternalListener.onAdvertPartPlayed(advert, mAdvertPlayer.getCurrentPosition(), tillEnd);
                }
            }
            // The external listener hears of the skip before the view switches back to the main
            // media.
            super.onAdvertSkipped(advert, position);
            showVideoAfterAdvert(advert);
        }

        @Override
        public void onAdvertStarted(Advert advert, long position) {
            // Part counting for a new advert starts from zero.
            mLastAdInterval = 0;
            showAdvert();
            super.onAdvertStarted(advert, position);
        }

        @Override
        public void onAdvertFinished(Advert advert) {
            // The view switches back to the main media first, and only then is the external
            // listener told that the advert finished.
            showVideoAfterAdvert(advert);
            super.onAdvertFinished(advert);
        }
    };


    /**
     * Inflates the player layout through init. A zero icon resource leaves the app_logo view as
     * the layout defines it; otherwise the icon is set and the view made visible.
     */
    PlayerView(Context context, boolean preferTextureView, @ColorInt int color, @DrawableRes int appIcon) {
        super(context);
        mUseTextureView = Build.VERSION.SDK_INT < Build.VERSION_CODES.N && preferTextureView;
        mAccentColor = color;
        init(context);
        if (appIcon != 0) {
            ImageView appIconView = (ImageView) findViewById(R.id.app_logo);
            appIconView.setImageResource(appIcon);
            appIconView.setVisibility(VISIBLE);
        }
    }

    /**
     * Converts seconds to milliseconds for the main media's part length; 20 gives 20000.
     */
    void setVideoPartTime(int time) {
        mVideoHitPartTime = time * 1000;
    }

    /**
     * Converts seconds to milliseconds for the advert part length; 5 gives 5000.
     */
    void setAdvertPartTime(int time) {
        mAdHitPartTime = time * 1000;
    }

    /**
     * Order matters here. The handler must exist before SourceBuilder receives it,
     * initializeExoIfNeeded must create the bandwidth meter before SourceBuilder takes it, and the
     * controls must be found before initCast hands them the Cast instance. At this point no DRM
     * scheme can be set yet, so the shared pieces are built without DRM.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.player, this);
        mShouldAutoPlay = true;
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Both branches read from the Cast instance while that media is being cast, and
                // from the local player otherwise. The buffered position is taken only locally and
                // stays 0 while casting.
                switch (msg.what) {
                    case VIDEO_TIC:
                        long videoCurrent = 0;
                        long videoTotal = 0;
                        if (mCast.isCastingVideo()) {
                            videoCurrent = mCast.getPosition();
                        } else if (mVideoPlayer != null) {
                            videoCurrent = mVideoPlayer.getCurrentPosition();
                        }
                        if (mCast.isCastingVideo()) {
                            videoTotal = mCast.getDuration();
                        } else if (mVideoPlayer != null) {
                            videoTotal = mVideoPlayer.getDuration();
                        }
                        long seekWindow = 0;
                        if (!mCast.isCastingVideo() && mVideoPlayer != null) {
                            seekWindow = mVideoPlayer.getBufferedPosition();
                        }

                        // Nothing is reported until setMedia has supplied media.
                        if (mPlayerMedia != null) {
                            mInternalListener.onVideoProgress(mPlayerMedia, videoCurrent, seekWindow);

                            if (mAdvertPlayer != null && mAdvertManager != null) {
                                mAdvertManager.onVideoProgress(videoCurrent);
                            }

                            mControls.toggleProductPlacementIfNeeded(mPlayerMedia.getProductPlacement(), videoTotal, videoCurrent);

                            // A part is counted each time playback moves more than one part past
                            // the last hit. A gap of up to one part plus a second counts as normal
                            // playback, and a larger gap moves the marker without reporting. With
                            // a 10000 part and last hit 0, a tick at 10400 reports 10400; a jump
                            // to 30000 only moves the marker.
                            long lastInterval = videoCurrent - mLastInterval;
                            if (lastInterval > mVideoHitPartTime) {
                                mLastInterval = videoCurrent;
                                if (lastInterval < mVideoHitPartTime + 1000) { //check if not seeked
                                    mInternalListener.onVideoPartPlayed(mPlayerMedia, videoCurrent, lastInterval);
                                }
                            }
                        }
                        break;
                    case ADVERT_TIC:
                        long currentPosition = 0;
                        long seekWindow2 = 0;
                        if (mCast.isCastingAdvert()) {
                            currentPosition = mCast.getPosition();
                        } else if (mAdvertPlayer != null) {
                            currentPosition = mAdvertPlayer.getCurrentPosition();
                        }

                        if (!mCast.isCastingAdvert() && mAdvertPlayer != null) {
                            seekWindow2 = mAdvertPlayer.getBufferedPosition();
                        }
                        // Subtitles are hidden on every advert tick.
                        mControls.toggleSubtitles(false);

                        if (mAdvertPlayer != null && mAdvertManager != null) {
                            Advert advert = getCurrentAdvert();
                            mInternalListener.onAdvertProgress(advert, currentPosition, seekWindow2);

                            if (advert != null) {
                                // A negative skippable-after value means the advert is never
                                // announced as skippable. Otherwise the notice fires once per
                                // advert, with the advert manager recording that it has been sent.
                                long playableFrom = getCurrentAdvert().getSkippableAfter();

                                if (currentPosition > playableFrom && playableFrom >= 0 && !mAdvertManager.advertHasSkippableNotified(advert)) {
                                    mAdvertManager.setAdvertSkippableNotified(advert);
                                    mInternalListener.onAdvertCanBeSkipped(advert);
                                }
                            }

                            // Same part rule as for the main media, using the advert part length;
                            // e.g. a 5000 part, last hit 0 and a tick at 5300 reports 5300.
                            long lastInterval2 = currentPosition - mLastAdInterval;
                            if (lastInterval2 > mAdHitPartTime) {
                                mLastAdInterval = currentPosition;
                                if (lastInterval2 < mAdHitPartTime + 1000) { //check if not seeked
                                    mInternalListener.onAdvertPartPlayed(advert, currentPosition, lastInterval2);
                                }
                            }
                        }
                        break;
                }
            }
        };
        // Builds the shared bandwidth meter and track selector now so that SourceBuilder below
        // receives the meter.
        initializeExoIfNeeded();
        mSourceBuilder = new SourceBuilder(getContext(), mMainHandler, mBandwidthMeter);
        mVideoConfig = new VideoConfig(getContext(), PlayerPreferences.getCurrentVideoQuality(getContext()));

        mPlayerWindow = new Timeline.Window();
        mAdvertWindow = new Timeline.Window();

        mControls = (ControlView) findViewById(R.id.controls);
        mControls.setPlayerReference(this);
        mControls.setAccentColor(mAccentColor);
        // The texture and surface variants are separate views in the layout, and only the chosen
        // pair is wired to the players.
        mSurfaceView = mUseTextureView ? (VideoTextureView) findViewById(R.id.video_view) : (VideoSurfaceView) findViewById(R.id.video_view2);
        mAdvertSurfaceView = mUseTextureView ? (VideoTextureView) findViewById(R.id.advert_view) : (VideoSurfaceView) findViewById(R.id.advert_view2);
        // The show or hide is posted so it runs after the click returns. While loading, a tap
        // neither shows nor hides the controls, but the click is still reported to the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mControls != null && !mControls.isLoading() && !mControls.isVisible()) {
                            mControls.show();
                        } else if (mControls != null && !mControls.isLoading() && mControls.isVisible()) {
                            mControls.hide();
                        }
                    }
                });
                mInternalListener.onPlayerSurfaceClicked();
            }
        });
        mAdvertManager = new AdvertManager(this, mSourceBuilder);

        initCast();

        // In television UI mode the on-screen controls are hidden entirely.
        UiModeManager uiModeManager = (UiModeManager)getContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            mControls.setVisibility(GONE);
        }

        mControls.toggleSubtitles(mVideoConfig.isSubtitlesEnabled());
    }

    private void initCast() {
        // Cast is a shared instance obtained with this view's listener and the application
        // context. Device search is skipped in television UI mode.
        mCast = Cast.getInstance(getContext().getApplicationContext(), mCastListener);
        //pass to controls, buttons
        mControls.setCast(mCast);
        UiModeManager uiModeManager = (UiModeManager)getContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            mCast.search();
        }
    }

    /**
     * openSettings calls this changer without checking for null, so it must be set before settings
     * can be opened.
     */
    public void setPreferenceChangerImpl(IPreferenceChanger changer) {
        this.mPreferenceChanger = changer;
    }

    /**
     * openCast does nothing while no changer is set.
     */
    public void setCastChangerImpl(ICastChanger changer) {
        this.mCastChanger = changer;
    }

    /**
     * Cancels the tick timer first so that no tick reads a released player. Each player's play
     * flag, window index and position are then saved, but a window that cannot be seeked keeps the
     * position at TIME_UNSET. After that the player is released and its reference cleared, so
     * onResume can rebuild both players in the same state.
     */
    void release() {
        SubtitleJsonSource.clearSubtitles(PlayerView.this, mPlayerMedia);
        //stop GUI update
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        if (mVideoPlayer != null) {
            // A stop is reported only if the player was set to play when released.
            if (isPlayingVideo()) {
                mInternalListener.onVideoPlaybackStopped(mPlayerMedia, mVideoPlayer.getCurrentPosition());
            }
            mShouldAutoPlay = mVideoPlayer.getPlayWhenReady();
            mPlayerWindowIndex = mVideoPlayer.getCurrentWindowIndex();
            mVideoPosition = C.TIME_UNSET;
            Timeline timeline = mVideoPlayer.getCurrentTimeline();
            Timeline.Window window = timeline != null && !timeline.isEmpty() ? timeline.getWindow(mPlayerWindowIndex, mPlayerWindow) : null;
            if (timeline != null && !timeline.isEmpty() && window != null && window.isSeekable) {
                mVideoPosition = mVideoPlayer.getCurrentPosition();
            }
            mVideoPlayer.release();
            mVideoPlayer = null;
            mTrackSelector = null;
        }

        if (mAdvertPlayer != null) {
            if (isPlayingAdvert()) {
                mInternalListener.onAdvertPlaybackStopped(getCurrentAdvert(), mAdvertPlayer.getCurrentPosition());
            }
            mShouldAutoPlayAdvert = mAdvertPlayer.getPlayWhenReady();
            mAdvertWindowIndex = mAdvertPlayer.getCurrentWindowIndex();
            mAdvertPosition = C.TIME_UNSET;
            Timeline timeline = mAdvertPlayer.getCurrentTimeline();
            Timeline.Window window = timeline != null && !timeline.isEmpty() ? timeline.getWindow(mAdvertWindowIndex, mAdvertWindow) : null;
            if (timeline != null && !timeline.isEmpty() && window != null && window.isSeekable) {
                mAdvertPosition = mAdvertPlayer.getCurrentPosition();
            }
            mAdvertPlayer.release();
            mAdvertPlayer = null;
            mTrackSelector = null;
        }
        // Tells the advert manager that no advert is prepared any more, since its player is gone.
        if(mAdvertManager != null)
            mAdvertManager.setAdvertPrepared(null);
        mErrorInterrupt = false;
        mCast.stopSearch();
    }

    /**
     * Builds the advert player before the main player, the same order maybePostReady uses; players
     * that still exist are left alone.
     */
    void onResume() {
        if (mAdvertPlayer == null) initializeAdvertPlayer();
        if (mVideoPlayer == null) initializePlayer();
    }

    void onConnectionLost() {
        //nothing
    }


    /**
     * Pauses whichever player is set to play through the controls and forces the other one off.
     * The autoplay flags are then arranged so that the paused media is the one that resumes.
     * Returns true only for a local pause; while casting, the cast is toggled and false is
     * returned.
     */
    boolean pausePlaying() {
        if (isPlayingVideo()) {
            mControls.playOrPause();
            mAdvertPlayer.setPlayWhenReady(false);
            mShouldAutoPlay = true;
            mShouldAutoPlayAdvert = false;
            return true;
        } else  if (isPlayingAdvert()) {
            mControls.playOrPause();
            mVideoPlayer.setPlayWhenReady(false);
            mShouldAutoPlay = false;
            mShouldAutoPlayAdvert = true;
            return true;
        } else if (mCast.isPlaying()) {
            mCast.playOrPause();
        }
        return false;
    }

    /**
     * Rebuilds any released player, then toggles play through the controls unless either player is
     * already set to play. Returns whether it toggled.
     */
    boolean resumePlaying() {
        if (mAdvertPlayer == null) initializeAdvertPlayer();
        if (mVideoPlayer == null) initializePlayer();
        if (isPlayingVideo() || isPlayingAdvert()) {
            //already playing
            return false;
        }
        mControls.playOrPause();
        return true;
    }

    /**
     * Seeks whichever media is on screen, locally or on the cast device, and reports the new
     * progress right away instead of waiting for the next tick. While casting, the cast position
     * is reported as both the current and the buffered position.
     */
    void seekToPosition(long position) {
        // The position is clamped to 0 and to the duration of the shown media, when it is known.
        if (position < 0) position = 0;
        else if (getCurrentMedia() != null && getCurrentMedia().getDuration() != Long.MIN_VALUE
                && position > getCurrentMedia().getDuration()) position = getCurrentMedia().getDuration();

        if (mCast.isCasting()) {
            mCast.seekTo(position);
            if (!isAdvertShown()) {
                mInternalListener.onVideoProgress(mPlayerMedia, mCast.getPosition(), mCast.getPosition());
            } else {
                mInternalListener.onAdvertProgress(mCurrentAdvert, mCast.getPosition(), mCast.getPosition());
            }
        } else {
            // Local seeks go to the main player unless an advert is shown; when the main player is
            // gone, the advert player takes the seek instead.
            if (mVideoPlayer != null && !isAdvertShown()) {
                mVideoPlayer.seekTo(position);
                mInternalListener.onVideoProgress(mPlayerMedia, mVideoPlayer.getCurrentPosition(), mVideoPlayer.getBufferedPosition());
            } else if (mAdvertPlayer != null) {
                mAdvertPlayer.seekTo(position);
                mInternalListener.onAdvertProgress(mCurrentAdvert, mAdvertPlayer.getCurrentPosition(), mAdvertPlayer.getBufferedPosition());
            }
        }
    }

    /**
     * The same internal listener also serves as the controls' skip listener, so a skip from the
     * controls goes through onAdvertSkipped with its part counting and surface switch.
     */
    void setEventListener(IPlayerEvents listener) {
        mInternalListener.setExternalListener(listener);
        mControls.setAdSkipListener(mInternalListener);
    }

    /**
     * Properties arrive as a flat key, value, key, value array. For example, {"A","1","B"} yields
     * only A=1 because a trailing odd entry is dropped, and fewer than two entries clear them. The
     * DRM manager built from these values is created only when initializeExoIfNeeded finds no
     * meter or selector, as after release.
     */
    void setDrm(String drmScheme, String licenceUrl, String[] keyRequestProperties) {
        mDrmScheme = drmScheme;
        mDrmLicenceUrl = licenceUrl;
        if (keyRequestProperties == null || keyRequestProperties.length < 2) {
            mKeyRequestProperties = null;
        } else {
            mKeyRequestProperties = new HashMap<>();
            for (int i = 0; i < keyRequestProperties.length - 1; i+=2) {
                mKeyRequestProperties.put(keyRequestProperties[i], keyRequestProperties[i+1]);
            }
        }
    }

    /**
     * Builds the pieces shared by both players: the optional DRM session manager, a fresh
     * bandwidth meter, and an adaptive track selector with a maximum video bitrate of 5200000 on
     * Wi-Fi and 1000000 otherwise. If the DRM scheme is unsupported, the method returns early and
     * the meter and selector are not created.
     */
    private void initializeExoIfNeeded() {
        if (mBandwidthMeter == null || mTrackSelector == null) {
            UUID drmSchemeUuid = mDrmScheme != null ? UUID.fromString(mDrmScheme) : null;
            mDrmSessionManager = null;
            if (drmSchemeUuid != null) {
                try {
                    mDrmSessionManager = buildDrmSessionManager();
                } catch (UnsupportedDrmException e) {
                    e.printStackTrace();
                    return;
                }
            }
            mBandwidthMeter = new DefaultBandwidthMeter();
            int maxBitrate = SimpleHttpClient.isWifi(getContext().getApplicationContext()) ? 5200000 : 1000000;
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(10000, 25000, 25000, 0.75f);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(getContext(), videoTrackSelectionFactory);
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoBitrate(maxBitrate));
            mTrackSelector = trackSelector;
        }
    }

    /**
     * Works in two phases. Building runs only when no player exists and attaches the view,
     * listeners, saved position, autoplay flag and a new tick timer. Preparation runs separately
     * whenever a source is needed and media has been set, so a call with an existing player can
     * still load new media.
     */
    private void initializePlayer() {
        if (mVideoPlayer == null) {
            initializeExoIfNeeded();
            mSourceBuilder.setDrmSessionManager(mDrmSessionManager);
            mVideoPlayer = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(mTrackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(mBandwidthMeter).build();
            // Starts with a 16:9 ratio for the view.
            mSurfaceView.setVideoWidthHeightRatio(16f / 9);
            if (mSurfaceView instanceof TextureView) {
                TextureView view = (TextureView) mSurfaceView;
                mVideoPlayer.setVideoTextureView(view);
            } else if (mSurfaceView instanceof SurfaceView) {
                SurfaceView view = (SurfaceView) mSurfaceView;
                mVideoPlayer.setVideoSurfaceView(view);
            }
            // The false flag marks this SurfaceManager as the main one; the advert player's
            // manager is created with true.
            SurfaceManager videoListener = new SurfaceManager(this, false);
            mSurfaceView.setSurfaceTextureListener(videoListener);
            mSurfaceView.setSurfaceCallbacks(videoListener);
            if (mSurfaceView.isAvailable()) {
                mVideoPlayer.setVideoSurface(mSurface);
            }
            mControls.setPlayer(mVideoPlayer);
            mEventListener.setVideoPlayer(mVideoPlayer);
            mVideoPlayer.addTextOutput(PlayerView.this);
            //get last position
            if (mIsTimelineStatic) {
                if (mVideoPosition == C.TIME_UNSET) {
                    mVideoPlayer.seekToDefaultPosition(mPlayerWindowIndex);
                } else {
                    mVideoPlayer.seekTo(mPlayerWindowIndex, mVideoPosition);
                }
            }
            mVideoPlayer.setPlayWhenReady(mShouldAutoPlay);
            mPlayerNeedsSource = true;

            // A new timer is created each time the player is built; release cancels and purges it.
            mTimer = new Timer();
            // Every 500 ms the check is posted to mMainHandler, the only thread the players may be
            // read on, and all UI and listener work happens there. A tick is sent only for a
            // player that is playing locally or being cast, and only once its position or the
            // cast position is past zero.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mMainHandler.post(() -> {
                    if (mVideoPlayer != null && (mVideoPlayer.getCurrentPosition() != 0 || mCast.getPosition() != 0)) {
                        if (mCast.isCastingVideo() || isPlayingVideo()) {
                            mMainHandler.sendEmptyMessage(VIDEO_TIC);
                        }
                    }
                    if (mAdvertPlayer != null && (mAdvertPlayer.getCurrentPosition() != 0 || mCast.getPosition() != 0)) {
                        if (mCast.isCastingAdvert() || isPlayingAdvert()) {
                            mMainHandler.sendEmptyMessage(ADVERT_TIC);
                        }
                    }
                    });
                }
            }, 0, 500);
        }

        // The reset-position argument is true only when no resume position is saved, and
        // reset-state is true for dynamic timelines. A build failure is reported as a media error
        // and leaves the source flag set, so a later call tries again.
        if (mPlayerNeedsSource && mPlayerMedia != null) {
            try {
                MediaSource mediaSource = mSourceBuilder.buildMediaSource(mPlayerMedia, mVideoConfig);
                if (mediaSource != null) {
                    mVideoPlayer.prepare(mediaSource, mVideoPosition == C.TIME_UNSET, !mIsTimelineStatic);
                    mPlayerNeedsSource = false;
                }
            } catch (Exception e) {
                mInternalListener.onMediaError(mPlayerMedia, null, e);
            }
        }
    }

    /**
     * Mirrors initializePlayer for the advert player, but without its own timer; the main player's
     * timer also sends the advert ticks. The new player is handed to the advert manager.
     */
    private void initializeAdvertPlayer() {
        if (mAdvertPlayer == null) {
            initializeExoIfNeeded();
            mAdvertPlayer = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(mTrackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(mBandwidthMeter).build();
            mAdvertSurfaceView.setVideoWidthHeightRatio(16f / 9);
            if (mAdvertSurfaceView instanceof TextureView) {
                TextureView view = (TextureView) mAdvertSurfaceView;
                mAdvertPlayer.setVideoTextureView(view);
            } else if (mAdvertSurfaceView instanceof SurfaceView) {
                SurfaceView view = (SurfaceView) mAdvertSurfaceView;
                mAdvertPlayer.setVideoSurfaceView(view);
            }
            SurfaceManager advertListener = new SurfaceManager(this, true);
            mAdvertSurfaceView.setSurfaceTextureListener(advertListener);
            mAdvertSurfaceView.setSurfaceCallbacks(advertListener);
            if (mAdvertSurfaceView.isAvailable()) {
                mAdvertPlayer.setVideoSurface(mAdvertSurface);
            }
            mControls.setAdvertPlayer(mAdvertPlayer);
            mEventListener.setAdvertPlayer(mAdvertPlayer);
            mAdvertPlayer.addTextOutput(PlayerView.this);
            //get last position
            if (mIsAdvertTimelineStatic) {
                if (mAdvertPosition == C.TIME_UNSET) {
                    mAdvertPlayer.seekToDefaultPosition(mAdvertWindowIndex);
                } else {
                    mAdvertPlayer.seekTo(mAdvertWindowIndex, mAdvertPosition);
                }
            }
            mAdvertPlayer.setPlayWhenReady(mShouldAutoPlayAdvert);
            mAdvertNeedsSource = true;
            if(mAdvertManager != null)
                mAdvertManager.setAdvertPlayer(mAdvertPlayer);
        }

        // With a preroll due, the advert manager prepares the first advert itself, autoplaying it
        // only when the main media should autoplay. Otherwise the current or pending advert, if
        // any, is prepared directly.
        if (mAdvertNeedsSource) {
            if (mAdvertManager != null && mAdvertManager.willPlayPreroll()) {
                mAdvertManager.prepareNextAdvertIfNeeded(0, mShouldAutoPlay);
            } else {
                if (getCurrentAdvert() != null) {
                    try {
                        MediaSource mediaSource = mSourceBuilder.buildMediaSource(getCurrentAdvert(), getCurrentConfig());
                        if (mediaSource != null) {
                            mAdvertPlayer.prepare(mediaSource, mAdvertPosition == C.TIME_UNSET, !mIsAdvertTimelineStatic);
                            mAdvertNeedsSource = false;
                        }
                    } catch (Exception e) {
                        mInternalListener.onMediaError(null, getCurrentAdvert(), e);
                    }
                }
            }
        }
    }

    /**
     * Forgets the saved position and turns autoplay off for both players before the controls
     * rewind.
     */
    void rewind() {
        mVideoPosition = C.TIME_UNSET;
        mShouldAutoPlay = false;
        mShouldAutoPlayAdvert = false;
        if (mControls != null) mControls.rewind();
    }

    public VideoConfig getCurrentConfig() {
        return mVideoConfig;
    }

    /**
     * Either a current or a pending advert counts as shown, so an advert counts as shown while it
     * is still being prepared.
     */
    boolean isAdvertShown() {
        return mCurrentAdvert != null || mPendingAdvert != null;
    }

    public void setAdvertPending(Advert advert) {
        mPendingAdvert = advert;
    }

    void setCurrentAdvert(Advert currentAdvert) {
        mCurrentAdvert = currentAdvert;
    }

    /**
     * Requires media to have been set by setMedia.
     */
    void setProductPlacement(ProductPlacement productPlacement) {
        mPlayerMedia.setProductPlacement(productPlacement);
        mControls.preparePPLogo(productPlacement);
    }

    /**
     * Ignores null media. Resets part counters, the error flag, the adverts and the players'
     * positions, then swaps in the new media and marks both players for new sources. Preparation
     * itself waits for the two readiness signals described at maybePostReady.
     */
    void setMedia(PlayerMedia media, List<Advert> adverts, boolean shouldPlay, long startPosition) {
        if (media == null) return;
        // Each call starts a fresh gate for its two readiness signals.
        mMediaLatch = new CountDownLatch(1);

        mControls.toggleProductPlacementIfNeeded(null, media.getDuration(), startPosition);
        mControls.preparePPLogo(media.getProductPlacement());
        mLastInterval = 0;
        mLastAdInterval = 0;
        mControls.toggleLoading(true);
        mErrorInterrupt = false;

        // The controls toggle only when the current play state differs from the requested one; for
        // example, playing with shouldPlay false toggles once, to pause.
        boolean shouldSwitch = (isPlayingVideo() || isPlayingAdvert()) != shouldPlay;
        if (shouldSwitch) mControls.playOrPause();

        mVideoPosition = startPosition == 0 ? C.TIME_UNSET : startPosition;
        mAdvertPosition = startPosition == 0 ? C.TIME_UNSET : startPosition;
        this.setCurrentAdvert(null);
        mAdvertManager.resetTime();
        mAdvertManager.clearAdverts();
        // Adverts are scheduled against position 0, and the preroll check below uses the list just
        // added.
        mAdvertManager.addAdverts(adverts, 0, shouldPlay);
        final boolean prerollPlayable = mAdvertManager.willPlayPreroll();

        // When a preroll will play, the advert player autoplays and the main player waits. For
        // example, shouldPlay true with a preroll gives false for video and true for advert, and
        // without a preroll the opposite.
        mShouldAutoPlay = shouldPlay && !prerollPlayable;
        mShouldAutoPlayAdvert = shouldPlay && prerollPlayable;

        if (mVideoPlayer != null) {
            if (startPosition == 0) mVideoPlayer.seekToDefaultPosition(mPlayerWindowIndex);
            mVideoPlayer.setPlayWhenReady(mShouldAutoPlay);
        }

        if (mAdvertPlayer != null) {
            if (startPosition == 0) mAdvertPlayer.seekToDefaultPosition(mAdvertWindowIndex);
            mAdvertPlayer.setPlayWhenReady(mShouldAutoPlayAdvert);
        }
        // Subtitles of the previous media are cleared before the new media replaces it.
        SubtitleJsonSource.clearSubtitles(PlayerView.this, mPlayerMedia);
        mPlayerMedia = media;
        mInternalListener.setPlayerMedia(mPlayerMedia);
        mPlayerNeedsSource = true;
        mAdvertNeedsSource = true;


        if (mCast == null) {
            initCast();
        }
        if (mVideoConfig == null) {
            mVideoConfig = new VideoConfig(getContext(), PlayerPreferences.getCurrentVideoQuality(getContext()));
        }

        // A saved casting route at or beyond the number of known endpoints falls back to route 0,
        // local playback.
        if (mCast != null && mVideoConfig.getCastingRoute() >= mCast.getEndpoints().size()) {
            mVideoConfig.setCastingRoute(0);
            mControls.showCaptionWhenCasting(null, false);
        }

        mCast.setCastPending(mVideoConfig.getCastingRoute() != 0);

        // The subtitle callback supplies the first readiness signal after storing the converted
        // subtitle URL.
        SubtitleJsonSource.saveSubtitlesAsSubripIfNeeded(PlayerView.this, mPlayerMedia, new SubtitleJsonSource.ISubsReady() {
            @Override
            public void onSubsReady(String url) {
                mPlayerMedia.setSubtitlesUrl(url);
                maybePostReady();
            }
        });

        // The second signal comes from the playlist fetch when only an incomplete playlist URL is
        // known, and immediately otherwise. A failed fetch still signals when a simple URL exists;
        // if not, the failure is reported and preparation does not start.
        if (mPlayerMedia.getSpl() == null && mPlayerMedia.getIncompleteSplUrl() != null) {
            SuperPlaylist.createInstance(getContext().getApplicationContext(), mPlayerMedia.getIncompleteSplUrl(), false, new ISplListener() {
                @Override
                public void onSplReady(SuperPlaylist spl) {
                    if (spl == null) {
                        mInternalListener.onMediaError(mPlayerMedia, null, new IllegalStateException("Spl null"));
                        return;
                    }
                    mPlayerMedia.setSpl(spl);
                    maybePostReady();
                }

                @Override
                public void onSplFail(Exception e) {
                    if (mPlayerMedia.getSpl() == null && mPlayerMedia.getSimpleUrl() != null) {
                        maybePostReady();
                    } else {
                        mInternalListener.onMediaError(mPlayerMedia, null, e);
                    }
                }
            });
        } else {
            maybePostReady();
        }
    }

    /**
     * Synchronized so the count check and the count-down happen as one step. The posted work runs
     * on the main handler in order: bandwidth check, advert player, main player, then casting if a
     * cast is running or a route is saved.
     */
    private synchronized void maybePostReady() {
        if (mMediaLatch.getCount() <= 0) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkBandwidthLimit();
                    initializeAdvertPlayer();
                    initializePlayer();
                    if (mCast.isCasting() || mVideoConfig.getCastingRoute() != 0) {
                        startCasting();
                    }
                }
            });
        } else {
            mMediaLatch.countDown();
        }
    }

    /**
     * Only an actual change is saved and announced; the internal listener then starts casting, or
     * stops it for route 0.
     */
    private void setCastingRoute(int route) {
        if (route != mVideoConfig.getCastingRoute()) {
            mVideoConfig.setCastingRoute(route);
            mInternalListener.onCastRouteChanged(route);
        }
    }

    /**
     * Grabs the frame from whichever surface matches what isAdvertShown reports.
     */
    Bitmap getCurrentFrame() {
        if (isAdvertShown()) {
            return mAdvertSurfaceView.getBitmap();
        } else {
            return mSurfaceView.getBitmap();
        }
    }

    /**
     * Returns null below API 18 or when no scheme is set. Licence requests go through the source
     * builder's HTTP factory, with each saved key request property added to them.
     */
    private DrmSessionManager buildDrmSessionManager() throws UnsupportedDrmException {
        if (Util.SDK_INT < 18) {
            return null;
        }
        UUID drmSchemeUuid = mDrmScheme != null ? UUID.fromString(mDrmScheme) : null;
        if (drmSchemeUuid != null) {
            HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(mDrmLicenceUrl, mSourceBuilder.getHttpSourceFactory(false));
            if (mKeyRequestProperties != null) {
                for (java.util.Map.Entry<String, String> property : mKeyRequestProperties.entrySet()) {
                    drmCallback.setKeyRequestProperty(property.getKey(), property.getValue());
                }
            }
            return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmSchemeUuid, FrameworkMediaDrm.DEFAULT_PROVIDER).build(drmCallback);
        }
        return null;
    }

    /**
     * Playing here means set to play when ready, so a player that is buffering or not yet prepared
     * also counts.
     */
    boolean isPlayingVideo() {
        return mVideoPlayer != null && mVideoPlayer.getPlayWhenReady();
    }

    boolean isPlayingAdvert() {
        return mAdvertPlayer != null && mAdvertPlayer.getPlayWhenReady();
    }

    /**
     * Schedules against the main player's current position, or 0 when there is no player, and
     * passes whether the video is playing.
     */
    void addAdvert(Advert advert) {
        mAdvertManager.addAdvert(advert,mVideoPlayer == null ? 0 : mVideoPlayer.getCurrentPosition(), isPlayingVideo());
    }

    /**
     * Posted to the main looper so it can be called from player callbacks. Exactly one of the two
     * surfaces is left visible, and subtitles follow the config unless casting.
     */
    private void toggleSurfaces(final boolean advert) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCast.isCasting()) {
                    mControls.toggleSubtitles(mVideoConfig.isSubtitlesEnabled());
                }
                mAdvertSurfaceView.setVisibility(advert ? VISIBLE : GONE);
                mSurfaceView.setVisibility(!advert ? VISIBLE : GONE);
            }
        });
    }

    /**
     * Clears both advert slots first, so isAdvertShown is false before a deferred quality change
     * runs through setVideoQuality on the main media. When the advert was being cast, the cast
     * moves on to the main media.
     */
    private void showVideoAfterAdvert(Advert advert) {
        mCurrentAdvert = null;
        mPendingAdvert = null;

        mControls.switchToVideo();
        if (mCast.isCastingAdvert()) {
            mControls.toggleLoading(true);
            mControls.showCaptionWhenCasting(mPlayerMedia.getCaptionImageUrl(), true);
            mCast.resumeCastingVideoAfterAdvert(advert);
            mControls.updateAll();
        }
        toggleSurfaces(false);
        // The advert player needs a new source before it can play the next advert.
        mAdvertNeedsSource = true;
        if (mNewQualityAfterAdvert != null) {
            setVideoQuality(mNewQualityAfterAdvert);
            mControls.hide();
            mNewQualityAfterAdvert = null;
        }
    }

    /**
     * Makes the given advert current, drops any pending one, and switches the controls to it.
     */
    public void switchToAdvert(Advert advert) {
        mCurrentAdvert = advert;
        mPendingAdvert = null;
        mControls.switchToAdvert(advert);
    }

    /**
     * Promotes the pending advert to current. With nothing pending, the existing current advert,
     * if any, is shown again.
     */
    public void switchToCurrentAdvert() {
        if (mPendingAdvert != null) mCurrentAdvert = mPendingAdvert;
        mPendingAdvert = null;
        if (mCurrentAdvert != null) mControls.switchToAdvert(mCurrentAdvert);
    }

    /**
     * Prefers the current advert, then the pending one, and returns null when neither is set.
     */
    public Advert getCurrentAdvert() {
        return mCurrentAdvert != null ? mCurrentAdvert : mPendingAdvert != null ? mPendingAdvert : mCurrentAdvert;
    }

    /**
     * The advert surface comes forward only when the advert player is set to play. The controls
     * switch to the advert only while the main media plays locally or on the cast device.
     */
    private void showAdvert() {
        if (mAdvertPlayer != null && mAdvertPlayer.getPlayWhenReady()) {
            toggleSurfaces(true);
        }
        if (isPlayingVideo() || mCast.isCastingVideo()) {
            switchToCurrentAdvert();
        }
    }

    /**
     * The cast position wins while casting. Locally, the player of the shown media is read, so
     * that player must exist.
     */
    protected long getPosition() {
        if (mCast.isCasting()) {
            return mCast.getPosition();
        } else {
            if (isAdvertShown()) {
                return mAdvertPlayer.getCurrentPosition();
            } else {
                return mVideoPlayer.getCurrentPosition();
            }
        }
    }

    /**
     * A changed quality reloads the same media by calling setMedia with the future adverts, the
     * current position and the current play state. While casting, or without media, nothing is
     * reloaded.
     */
    private void setVideoQuality(QualityType qualityType) {
        if (mVideoConfig.compareSetNewQuality(qualityType) && mPlayerMedia != null && !mCast.isCasting()) {
            List<Advert> list = new ArrayList<>();
            list.addAll(mAdvertManager.getFutureAdverts());
            long position = getPosition();
            setMedia(mPlayerMedia, list, isPlayingVideo() || isPlayingAdvert(), position);
        }
    }

    /**
     * Runs only with a playlist and AUTO as the maximum quality. The limit applies when the
     * preference is on, a network is available and it is not Wi-Fi. When that differs from the
     * playlist's current limit, the playlist is fetched again and the main player is re-prepared
     * at its current position.
     */
    private void checkBandwidthLimit() {
        if (mPlayerMedia == null || mPlayerMedia.getSpl() == null || mVideoConfig.getMaxCurrentQuality() != QualityType.AUTO)
            return;

        final boolean testValue = PlayerPreferences.hasBandwidthLimit(getContext().getApplicationContext()) &&
                SimpleHttpClient.isNetworkAvailable(getContext()) &&
                !SimpleHttpClient.isWifi(getContext().getApplicationContext());
        if (mPlayerMedia.getSpl().isBandwidthLimited() != testValue) {
            if (mPlayerMedia.getIncompleteSplUrl() != null) {
                SuperPlaylist.createInstance(getContext().getApplicationContext(), mPlayerMedia.getIncompleteSplUrl(), false, new ISplListener() {
                    @Override
                    public void onSplReady(SuperPlaylist spl) {
                        if (spl == null) {
                            mInternalListener.onMediaError(mPlayerMedia, null, new IllegalStateException("Spl null"));
                            return;
                        }
                        mPlayerMedia.setSpl(spl);
                        MediaSource mediaSource = mSourceBuilder.buildMediaSource(mPlayerMedia, mVideoConfig);
                        if (mediaSource != null) {
                            if (mVideoPlayer != null) {
                                // The position is captured before prepare and sought to
                                // afterwards, so the reload continues where playback was.
                                long currentPosition = mVideoPlayer.getCurrentPosition();
                                mVideoPlayer.prepare(mediaSource, false, !mIsTimelineStatic);
                                mVideoPlayer.seekTo(currentPosition);
                                mPlayerNeedsSource = false;
                            }
                        }
                    }

                    @Override
                    public void onSplFail(Exception e) {
                        mInternalListener.onMediaError(mPlayerMedia, null, e);
                    }
                });
            }
        }
    }

    IPlayable getCurrentMedia() {
        return isAdvertShown() ? getCurrentAdvert() : mPlayerMedia;
    }

    /**
     * For HLS playlists the quality is derived from the height of the video format the player
     * reports; otherwise the configured maximum quality is returned.
     */
    QualityType getActiveQuality() {
        if (isAdvertShown()) {
            if (getCurrentAdvert().getSpl() != null &&
                    getCurrentAdvert().getSpl().hasPlaylistType(AbstractPlaylist.PlaylistType.HLS)) {
                return QualityType.getQualityFromHeight(mVideoPlayer.getVideoFormat().height);
            } else {
                return getCurrentConfig().getMaxCurrentQuality();
            }
        }
        // The main media needs an HLS playlist, a player and a known video format before the
        // height can be read.
        boolean hlsMediaAvailable = mPlayerMedia.getSpl() != null &&
                mPlayerMedia.getSpl().hasPlaylistType(AbstractPlaylist.PlaylistType.HLS) &&
                mVideoPlayer != null && mVideoPlayer.getVideoFormat() != null;
        if (hlsMediaAvailable) {
            return QualityType.getQualityFromHeight(mVideoPlayer.getVideoFormat().height);
        } else {
            return getCurrentConfig().getMaxCurrentQuality();
        }
    }

    /**
     * Acts only after a player error. Both players get fresh sources without resetting position,
     * and each failure is reported separately so one does not stop the other.
     */
    void onConnectionEstablished() {
        if (mErrorInterrupt) {
            try {
                MediaSource mediaSource = mSourceBuilder.buildMediaSource(getCurrentAdvert(), getCurrentConfig());
                if (mediaSource != null) {
                    mAdvertPlayer.prepare(mediaSource, false, !mIsAdvertTimelineStatic);
                    mAdvertNeedsSource = false;
                }
            } catch (Exception e) {
                mInternalListener.onMediaError(null, getCurrentAdvert(), e);
            }
            try {
                MediaSource mediaSource = mSourceBuilder.buildMediaSource(mPlayerMedia, mVideoConfig);
                if (mediaSource != null) {
                    mVideoPlayer.prepare(mediaSource, false, !mIsTimelineStatic);
                    mPlayerNeedsSource = false;
                }
            } catch (Exception e) {
                mInternalListener.onMediaError(mPlayerMedia, null, e);
            }
        }
    }

    /**
     * A change of network type can change the bandwidth limit, so the playlist limit is checked
     * again.
     */
    void onConnectionTypeChanged() {
        checkBandwidthLimit();
    }

    /**
     * Cues from either player go straight to the controls; hiding them during adverts is left to
     * the tick and toggleSubtitles.
     */
    @Override
    public void onCues(List<Cue> cues) {
        mControls.setSubtitleCues(cues);
    }

    /**
     * Goes through the internal listener so that part counting, the external notice and the switch
     * back to video all happen.
     */
    void skipAdvert(Advert advert, long position) {
        mInternalListener.onAdvertSkipped(advert, position);
    }

    /**
     * Registers the dialog's listener first, then opens the dialog with the current route; a
     * chosen route goes through setCastingRoute.
     */
    protected void openCast() {
        if (mCastChanger != null) {
            mCastChanger.setCastChangedListener(new ICastChangedListener() {
                @Override
                public void onFinished() {
                    mInternalListener.onDialogClosed(17);
                }

                @Override
                public void onCastChanged(int castingRoute) {
                    setCastingRoute(castingRoute);
                }
            });
            mCastChanger.onCastClicked(getCurrentConfig().getCastingRoute());
        }
    }

    /**
     * Acts only on a real change: the config is updated, the controls are told, and the listener
     * is notified.
     */
    protected void toggleSubtitles(boolean turnedOn) {
        if (mVideoConfig.isSubtitlesEnabled() != turnedOn) {
            mVideoConfig.setSubtitlesEnabled(turnedOn);
            mControls.toggleSubtitles(turnedOn);
            mInternalListener.onSubtitlesChanged(turnedOn);
        }
    }

    /**
     * While an advert is shown, the choice is deferred until the main media returns. The change is
     * announced to the listener right away in both cases.
     */
    protected void setQuality(QualityType qualityType) {
        if (isAdvertShown()) {
            mNewQualityAfterAdvert = qualityType;
        } else {
            setVideoQuality(qualityType);
            mControls.hide();
        }
        mInternalListener.onQualityChanged(qualityType);
    }

    /**
     * Registers the dialog listener, then offers the playlist's qualities; for local playback the
     * list is trimmed to those no taller than the device maximum. Without a playlist the set is
     * null, and subtitles can only be offered when a subtitle URL exists.
     */
    protected void openSettings() {
        mPreferenceChanger.setPreferenceChangedListener(new IPreferenceChangedListener() {
            @Override
            public void onVideoQualityChanged(QualityType qualityType) {
                setQuality(qualityType);
            }

            @Override
            public void onSubtitlesToggled(boolean turnedOn) {
                toggleSubtitles(turnedOn);
            }

            @Override
            public void onFinished() {
                checkBandwidthLimit();
                mInternalListener.onDialogClosed(13);
            }
        });
        Set<QualityType> qualityTypeSet = null;

        if (mPlayerMedia.getSpl() != null) {
            qualityTypeSet = mPlayerMedia.getSpl().getAvailableQualities();
            if (!mVideoConfig.isRemote()) {
                Iterator<QualityType> i = qualityTypeSet.iterator();
                QualityType deviceMax = mVideoConfig.getMaxDeviceQuality();
                while (i.hasNext()) {
                    if (i.next().getDefaultHeight() > deviceMax.getDefaultHeight()) i.remove();
                }
            }
        }
        mPreferenceChanger.onSettingsClicked(SourceBuilder.selectQualityForMedia(mPlayerMedia, mVideoConfig), qualityTypeSet, getCurrentConfig().isSubtitlesEnabled(), mPlayerMedia.getSubtitlesUrl() != null);
    }

    /**
     * Casts the main media from its local position unless an advert is shown; otherwise the
     * current advert is cast from the advert player's position. Both local players are then paused
     * and subtitles hidden, whichever branch ran.
     */
    private void startCasting() {
        mControls.toggleLoading(true);
        if (!isAdvertShown() && mVideoPlayer != null && mPlayerMedia != null) {
            mControls.showCaptionWhenCasting(mPlayerMedia.getCaptionImageUrl(), true);
            startCastingVideo(mPlayerMedia, mVideoPlayer.getCurrentPosition());
        } else if (mAdvertPlayer != null && getCurrentAdvert() != null) {
            mControls.showCaptionWhenCasting(null, true);
            startCastingAdvert(mPlayerMedia, getCurrentAdvert(), mAdvertPlayer.getCurrentPosition());
        }
        if (mAdvertPlayer != null) mAdvertPlayer.setPlayWhenReady(false);
        if (mVideoPlayer != null) mVideoPlayer.setPlayWhenReady(false);
        mControls.toggleSubtitles(false);
    }

    private void startCastingVideo(PlayerMedia media, long position) {
        mCast.startCastingVideo(media, position, mResetCast);
        mResetCast = false;
    }

    /**
     * The advert is removed from the manager's prepared state before the cast takes it over.
     */
    private void startCastingAdvert(PlayerMedia video, Advert advert, long position) {
        mAdvertManager.removePreparedAdvert(advert);
        mCast.startCastingAdvert(video, advert, position, mResetCast);
        mResetCast = false;
    }

    /**
     * Hands playback back to the local player that matches what was cast, rebuilding it if needed.
     * That player seeks to the cast position and always resumes playing, even if the cast was
     * paused.
     */
    void stopCasting() {
        mControls.toggleLoading(false);
        mControls.showCaptionWhenCasting(null, false);

        long position = mCast.getPosition();
        if (mCast.isCastingAdvert()) {
            if (mAdvertPlayer == null) initializeAdvertPlayer();
            mAdvertPlayer.seekTo(position);
            mAdvertPlayer.setPlayWhenReady(true);
        } else {
            if (mVideoPlayer == null) initializePlayer();
            mVideoPlayer.seekTo(position);
            mVideoPlayer.setPlayWhenReady(true);
        }
        mCast.stopCasting();
        mControls.toggleSubtitles(getCurrentConfig().isSubtitlesEnabled());
    }

    /**
     * Reacts to cast device events on behalf of the view; resetOnConnChange is turned on by the
     * first loaded media.
     */
    private final class ChromeCastListener implements IChromeCastListener {
        private boolean resetOnConnChange;
        private long lastTime = 0;

        ChromeCastListener(boolean resetOnConnChange) {
            this.resetOnConnChange = resetOnConnChange;
        }

        @Override
        public void onMediaRequested(long playbackTime) {
            lastTime = playbackTime;
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.i("TAG", "Chromecast disc " + errorCode);
        }

        @Override
        public void onAvailabilityChanged(boolean areDevicesAvailable) {
            mControls.setCastAvailability(areDevicesAvailable);
        }

        /**
         * Once media loads on the device, its duration is recorded and a start is reported: an
         * advert start with the requested time, or a playback start with the cast position.
         */
        @Override
        public void onMediaLoaded(MediaController.MediaPlayerControl mediaController) {
            mControls.toggleLoading(false);
            mControls.updateAll();
            if (mCast.isCastingAdvert()) {
                getCurrentAdvert().setDuration(mediaController.getDuration());
                mInternalListener.onAdvertStarted(getCurrentAdvert(), lastTime);
            } else {
                mPlayerMedia.setDuration(mediaController.getDuration());
                mInternalListener.onVideoPlaybackStarted(mPlayerMedia, mCast.getPosition());
            }
            resetOnConnChange = true;
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            // A disconnect after media has loaded, with a non-local route, resets the route to 0,
            // stops casting and obtains the Cast instance again.
            if (resetOnConnChange && !connected && getCurrentConfig().getCastingRoute() != 0) {
                mVideoConfig.setCastingRoute(0);
                mControls.showCaptionWhenCasting(null, false);
                mCast.stopCasting();
                initCast();
            }
            mControls.setCastConnected(connected);
        }

        @Override
        public void onMediaFinished() {
            if (mCast.isCastingAdvert()) {
                mInternalListener.onAdvertFinished(getCurrentAdvert());
                showVideoAfterAdvert(getCurrentAdvert());
                mControls.updateAll();
            } else {
                mInternalListener.onVideoFinished(mPlayerMedia);
            }
        }

        @Override
        public void onCastStateChanged(int newState) {
            Log.i("TAG", "StateChanged");

        }

        @Override
        public void onMediaError() {
            Log.i("TAG", "Err");
            mVideoConfig.setCastingRoute(0);
            mControls.showCaptionWhenCasting(null, false);
            mCast.stopCasting();
        }
    }
}
