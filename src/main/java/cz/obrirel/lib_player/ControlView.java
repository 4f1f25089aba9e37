/*
 * Drives a set of on-screen playback controls for either a main ExoPlayer, an advert ExoPlayer or
 * a Cast session. getPlayer returns the advert player while the PlayerView held by weak reference
 * reports an advert shown, and the main player otherwise, so most refreshes and clicks follow that
 * switch. Player events, seek-bar drags and button clicks all arrive through one
 * ComponentListener, which refreshes the play button, the seek bar's enabled state and the
 * progress; progress then reschedules itself through prepareNextUpdate while playback is live.
 * show and hide arm or cancel a delayed hide, and most view writes are posted to the main looper.
 * setPlayerReference must run before any method that reads the PlayerView reference.
 */
package cz.obrirel.lib_player;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.Util;

import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.cast.Cast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class ControlView extends FrameLayout {

  /**
   * Told VISIBLE when the controls are shown and GONE when they are hidden.
   */
  public interface VisibilityListener {

    void onVisibilityChange(int visibility);
  }

  /**
   * One instance is registered on both players and wired to the seek bar and the four buttons, so
   * every kind of input ends in the same update methods.
   */
  private final class ComponentListener
      implements ExoPlayer.EventListener, SeekBar.OnSeekBarChangeListener, OnClickListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // Cancels the pending auto-hide so the controls stay up while the thumb is held;
      // onStopTrackingTouch re-arms it.
      removeCallbacks(hideAction);
      // While this is true, updateVideoProgress leaves the thumb and current-time text alone, so
      // playback does not overwrite the user's drag.
      dragging = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // setProgress calls from updateVideoProgress also reach this callback, so only user moves
      // are reported and previewed.
      if (fromUser) {
        if (mListener != null) {
          // The target is the duration scaled by progress over PROGRESS_BAR_MAX, e.g. 600000 ms *
          // 25 / 100 = 150000 ms. The actual seek waits until the touch ends.
          mListener
              .onVideoSeek(null,
                  mExoplayer.getCurrentPosition(),
                  mExoplayer.getDuration() * progress / PROGRESS_BAR_MAX);
        }
        // Previews the target time in the current-time label during the drag.
        mTimeCurrent.setText(stringForTime(positionValue(progress)));
      }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      dragging = false;
      ExoPlayer player = getPlayer();
      if (player == null) {
        return;
      }
      // While casting, the seek goes to the Cast session instead of the local player.
      if (mCast.isCasting()) {
        mCast.seekTo(positionValue(seekBar.getProgress()));
      } else {
        player.seekTo(positionValue(seekBar.getProgress()));
      }
      // Restarts the auto-hide timer that onStartTrackingTouch cancelled.
      hideDeferred();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Refreshing progress here also restarts or stops the polling loop, because
      // prepareNextUpdate reads the new playback state.
      updatePlayPauseButton();
      updateProgress();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      // A jump or a new timeline can change the window's seekability and the duration, so both are
      // recomputed.
      updateNavigation();
      updateProgress();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      updateNavigation();
      updateProgress();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onClick(View view) {
      // Without an active player, clicks are ignored and the hide timer is not re-armed.
      if (getPlayer() == null) {
        return;
      }
      if (mPlayPauseButton == view) {
        // A tap on the play button while the controls are hidden only shows them; playback toggles
        // only when they are already visible. mListener must be set through setAdSkipListener
        // before clicks arrive.
        if (isVisible()) {
          mListener.onPlayPauseClicked();
          playOrPause();
        } else {
          show();
        }
      } else if (mCastButton == view) {
        mListener.onCastClicked();
      } else if (mSettingsButton == view) {
        mListener.onSettingsClicked();
      } else if (mFullscreenButton == view) {
        // The button's selected flag holds the fullscreen toggle; the listener receives the value
        // after the flip.
        view.setSelected( !view.isSelected());
        mListener.onForceFullscreenChange(view.isSelected());
      }
      // Any handled click restarts the auto-hide countdown.
      hideDeferred();
    }
  }

  /**
   * Step sizes in milliseconds for rewind and fastForward.
   */
  public static final int DEFAULT_REWIND_MS = 5000;
  public static final int DEFAULT_FAST_FORWARD_MS = 15000;

  /**
   * Zero or less disables auto-hide, because hideDeferred only posts for a positive duration.
   */
  public static final int DEFAULT_SHOW_DURATION_MS = 5000;

  /**
   * Progress is stored as a percentage of the duration, so one seek-bar step is 1% of the media.
   */
  private static final int PROGRESS_BAR_MAX = 100;

  private final ImageButton mPlayPauseButton;
  private final View mControlPanelTop;
  /**
   * Many methods call get() directly, so setPlayerReference must have run and the PlayerView must
   * still be reachable when they do.
   */
  private WeakReference<PlayerView> mPlayerViewRef;
  private final SeekBar mSeekBar;
  private final TextView mTime;
  private final TextView mTimeCurrent;
  private final TextView mAdStrip;
  private final View mControlPanel;
  private final ImageButton mFullscreenButton;
  private final ImageView mCastButton;
  private final ImageView mProductPlacementView;

  private final ImageView mCastCaptionImage;
  private final ImageView mAdvertCaptionImage;
  private final SubtitleView mSubtitleView;

  private final ControlUiHelper mUiHelper;
  /**
   * show and updatePlayPauseButton check for null, but toggleSubtitles, switchToVideo,
   * switchToAdvert and playOrPause use it directly, so setCast must come before those.
   */
  private Cast mCast;
  private final ProgressLoading mLoading;

  /**
   * Created and added as a child on the first show only; later calls reuse it.
   */
  private View mSurfaceDummyView;
  private ExoPlayer mExoplayer;
  private ExoPlayer mAdvertExoplayer;

  private VisibilityListener visibilityListener;
  /**
   * Receives seek, playback, advert and button callbacks; set through setAdSkipListener.
   */
  private IPlayerEvents mListener;

  private int rewindMs = DEFAULT_REWIND_MS;
  private int fastForwardMs = DEFAULT_FAST_FORWARD_MS;
  private int showDurationMs = DEFAULT_SHOW_DURATION_MS;

  /**
   * True from the start to the end of a seek-bar touch.
   */
  private boolean dragging;

  private final ImageView mSettingsButton;

  /**
   * Posted by prepareNextUpdate; each run recomputes progress and schedules the next, forming a
   * loop that ends when the player is idle or ended or hide removes the pending run.
   */
  private final Runnable updateProgressAction = new Runnable() {
    @Override
    public void run() {
      updateProgress();
    }
  };

  /**
   * Posted with a delay by hideDeferred and immediately by toggleLoading.
   */
  private final Runnable hideAction = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  /**
   * Reused by updateNavigation to read isSeekable without allocating a window on each call.
   */
  private final Timeline.Window currentWindow;
  /**
   * formatter writes into this builder; stringForTime empties it before each format so results do
   * not pile up.
   */
  private final StringBuilder formatBuilder;
  private final Formatter formatter;
  private final ComponentListener componentListener;
  /**
   * Index 0 holds the plain countdown format and index 1 the skip-available format;
   * updateAdvertProgress picks by skippable and passes the remaining whole seconds.
   */
  private final ArrayList<String> mControlTextAdvertPattern;
  /**
   * URL of the logo last loaded into the product-placement view, so the same image is not loaded
   * again.
   */
  private String ppViewUrl;

  public ControlView(Context context) {
    this(context, null);
  }

  public ControlView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    currentWindow = new Timeline.Window();
    formatBuilder = new StringBuilder();
    formatter = new Formatter(formatBuilder, Locale.getDefault());
    componentListener = new ComponentListener();

    // The layout is inflated into this FrameLayout before any lookup, since every final view field
    // is read from it.
    inflate(context, R.layout.control, this);
    mTimeCurrent = this.findViewById(R.id.time_current);
    mSubtitleView = this.findViewById(R.id.subtitle_view);
    mSubtitleView.setUserDefaultStyle();
    mSubtitleView.setUserDefaultTextSize();
    mTime = this.findViewById(R.id.time);
    mSeekBar = this.findViewById(R.id.seekBar);
    mControlPanel = this.findViewById(R.id.control_panel);
    // An empty click listener makes the panel clickable, so taps on it are consumed rather than
    // passed to views beneath.
    mControlPanel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
    mControlPanelTop = this.findViewById(R.id.video_control_panel_top);
    mAdStrip = this.findViewById(R.id.control_panel_ad_progress);

    mSeekBar.setOnSeekBarChangeListener(componentListener);
    mPlayPauseButton = this.findViewById(R.id.pause);
    mFullscreenButton = this.findViewById(R.id.btn_fullscreen);
    mSettingsButton = this.findViewById(R.id.btn_settings);
    mCastButton = this.findViewById(R.id.btn_cast);
    mPlayPauseButton.setOnClickListener(componentListener);
    mFullscreenButton.setOnClickListener(componentListener);
    mSettingsButton.setOnClickListener(componentListener);
    mCastButton.setOnClickListener(componentListener);
    mProductPlacementView = this.findViewById(R.id.product_placement);
    mLoading = this.findViewById(R.id.progress_loading);
    mCastCaptionImage = this.findViewById(R.id.caption_image);
    mAdvertCaptionImage = this.findViewById(R.id.advert_caption_image);
    // The order of the two adds fixes the indices read in updateAdvertProgress.
    mControlTextAdvertPattern = new ArrayList<>(2);
    mControlTextAdvertPattern.add(context.getString(R.string.cz_obrirel_lib_player_video_advertisement));
    mControlTextAdvertPattern.add(context.getString(R.string.cz_obrirel_lib_player_video_advertisement_skip));
    mUiHelper = new ControlUiHelper();
  }

  /**
   * Applies one accent colour to the loading indicator, the seek-bar thumb and progress, and the
   * cast button's selected state.
   */
  public void setAccentColor(int color) {
    mLoading.setColor(color);

    // Create thumb.
    Drawable thumb =
        DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.mipmap.video_scrubber));
    DrawableCompat.setTint(thumb, color);
    mSeekBar.setThumb(DrawableCompat.unwrap(thumb));
    // MULTIPLY tints the progress layers while keeping their own shading.
    mSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

    // Create button.
    StateListDrawable stateListDrawable = new StateListDrawable();
    // Unselected states use the hover image when pressed and the normal image otherwise; only the
    // selected state, set by setCastConnected, carries the accent colour, which SRC_ATOP paints
    // over the image's opaque pixels.
    stateListDrawable.addState(
        new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},
        ContextCompat.getDrawable(getContext(), R.mipmap.btn_tv_hover));
    stateListDrawable.addState(
        new int[]{-android.R.attr.state_pressed, -android.R.attr.state_selected},
        ContextCompat.getDrawable(getContext(), R.mipmap.btn_tv_normal));
    Drawable selectedDrawable = ContextCompat.getDrawable(getContext(), R.mipmap.btn_tv_active);
    selectedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
    mCastButton.setImageDrawable(stateListDrawable);
  }

  /**
   * Stores the reference first because updateAll reaches getPlayer and updateProgress, which query
   * isAdvertShown through it.
   */
  void setPlayerReference(PlayerView playerView) {
    mPlayerViewRef = new WeakReference<>(playerView);
    updateAll();
  }

  public void setCast(Cast cast) {
    this.mCast = cast;
  }

  /**
   * Shows the logo during an opening window counted from the start or a closing window counted
   * back from the end, both in whole seconds. Example: duration 600000, position 590000 gives 10 s
   * remaining; with getEnd 15 and getEndingEnd 5 the logo shows, since 10 < 15 and 10 >= 5.
   */
  public void toggleProductPlacementIfNeeded(final ProductPlacement productPlacement,
      long duration, long position) {
    // A duration of Long.MIN_VALUE is treated as zero, which makes the remaining time zero or
    // negative.
    duration = duration == Long.MIN_VALUE ? 0 : duration;
    boolean ppVisibility = false;
    if (productPlacement != null) {
      // From here duration holds the remaining seconds; integer division truncates, so 9999 ms
      // counts as 9 s.
      duration = (duration - position) / 1000;
      position = position / 1000;
      // Half-open window: from getStart inclusive to getEndingStart exclusive, in seconds from the
      // beginning.
      boolean startVisibility =
          (position >= productPlacement.getStart() && position < productPlacement
              .getEndingStart());
      boolean endVisibility =
          (duration < productPlacement.getEnd() && duration >= productPlacement.getEndingEnd());

      ppVisibility = startVisibility || endVisibility;
      // Called on every check, but the logo only reloads when its URL differs from ppViewUrl.
      preparePPLogo(productPlacement);
    }
    final boolean finalVisibility = ppVisibility;
    // Posted to the main looper so the view is only touched on the UI thread.
    if (productPlacement != null) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mProductPlacementView.setVisibility(finalVisibility ? View.VISIBLE : View.GONE);
        }
      });
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mProductPlacementView.setVisibility(View.GONE);
        }
      });
    }
  }

  void preparePPLogo(final ProductPlacement productPlacement) {
    if(productPlacement == null) {
      mProductPlacementView.setVisibility(View.GONE);
    }
    // Comparing with ppViewUrl keeps repeated calls with the same logo from restarting the Glide
    // load.
    if (productPlacement != null && productPlacement
        .getLogoUrl() != null && !productPlacement.getLogoUrl().equals(ppViewUrl)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The application context ties the image request to the app rather than to an activity.
          Glide.with(getContext().getApplicationContext())
              .load(productPlacement.getLogoUrl())
              .dontAnimate()
              .into(mProductPlacementView);
          ppViewUrl = productPlacement.getLogoUrl();
        }
      });
    }
  }

  /**
   * Picks the advert or the cast caption image by whether an advert is shown and always hides the
   * other, so at most one shows. With a null url the image still follows visible but nothing new
   * is loaded.
   */
  public void showCaptionWhenCasting(final String url, final boolean visible) {
    if (mPlayerViewRef.get().isAdvertShown()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mAdvertCaptionImage.setVisibility(visible ? View.VISIBLE : View.GONE);
          mCastCaptionImage.setVisibility(View.GONE);
          if (visible && url != null) {
            Glide.with(getContext().getApplicationContext())
                .load(url)
                .into(mAdvertCaptionImage);
          }
        }
      });
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mCastCaptionImage.setVisibility(visible ? View.VISIBLE : View.GONE);
          mAdvertCaptionImage.setVisibility(View.GONE);
          if (visible && url != null) {
            Glide.with(getContext().getApplicationContext())
                .load(url)
                .into(mCastCaptionImage);
          }
        }
      });
    }
  }

  /**
   * Reads the loading state straight from the indicator's visibility.
   */
  public boolean isLoading() {
    return mLoading.getVisibility() == View.VISIBLE;
  }

  /**
   * Showing the loader hides visible controls first: at once if the UI helper reports ready,
   * otherwise by posting hideAction after removing any pending one so it runs only once. Hiding
   * the loader brings back the panel, play button and top bar.
   */
  public void toggleLoading(final boolean visible) {
    if (visible && isVisible()) {
      if (mUiHelper.isReady()) {
        hide();
      } else {
        removeCallbacks(hideAction);
        post(hideAction);
      }
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
          showAfterLoading();
        }
      }
    });
  }

  /**
   * Sets the three views visible directly, without arming the hide timer or telling the visibility
   * listener.
   */
  private void showAfterLoading() {
    mControlPanel.setVisibility(View.VISIBLE);
    mPlayPauseButton.setVisibility(View.VISIBLE);
    mControlPanelTop.setVisibility(View.VISIBLE);
  }

  /**
   * Either field may be null, so callers check the result before use.
   */
  public ExoPlayer getPlayer() {
    return mPlayerViewRef.get().isAdvertShown() ? mAdvertExoplayer : mExoplayer;
  }

  /**
   * Moves the shared listener from the old player to the new one; passing the same instance
   * changes nothing and skips the refresh.
   */
  public void setPlayer(ExoPlayer player) {
    if (mExoplayer == player) {
      return;
    }
    if (mExoplayer != null) {
      mExoplayer.removeListener(componentListener);
    }
    mExoplayer = player;
    if (player != null) {
      player.addListener(componentListener);
    }
    updateAll();
  }

  /**
   * Same swap as setPlayer; both players can hold componentListener at the same time, so events
   * from either one trigger refreshes.
   */
  public void setAdvertPlayer(ExoPlayer player) {
    if (mAdvertExoplayer == player) {
      return;
    }
    if (mAdvertExoplayer != null) {
      mAdvertExoplayer.removeListener(componentListener);
    }
    mAdvertExoplayer = player;
    if (player != null) {
      player.addListener(componentListener);
    }
    updateAll();
  }

  /**
   * Sets the single listener used for every seek, playback, advert and button callback.
   */
  public void setAdSkipListener(IPlayerEvents listener) {
    this.mListener = listener;
  }

  public void setVisibilityListener(VisibilityListener listener) {
    this.visibilityListener = listener;
  }

  /**
   * Only stores the value; the next hideDeferred call uses it.
   */
  public void setShowDurationMs(int showDurationMs) {
    this.showDurationMs = showDurationMs;
  }

  public void show() {
    show(showDurationMs);
  }

  /**
   * The given duration replaces the stored default, so later show() calls reuse it. updateAll runs
   * before the timer is armed, so progress polling restarts after a hide.
   */
  public void show(int showDurationMs) {
    mCastButton.setVisibility(mCast != null && mCast.isCastingAvailable() ? View.VISIBLE : GONE);
    if (mSurfaceDummyView == null) {
      mSurfaceDummyView = new View(getContext());
      this.addView(mSurfaceDummyView);
    }
    mUiHelper.togglePanel(false);
    if (visibilityListener != null) {
      visibilityListener.onVisibilityChange(View.VISIBLE);
    }
    updateAll();
    this.showDurationMs = showDurationMs;
    hideDeferred();
  }

  /**
   * Cancels both the progress loop and the pending auto-hide; the loop resumes on the next
   * updateProgress call.
   */
  public void hide() {
    mUiHelper.togglePanel(true);
    if (visibilityListener != null) {
      visibilityListener.onVisibilityChange(View.GONE);
    }
    removeCallbacks(updateProgressAction);
    removeCallbacks(hideAction);
  }

  /**
   * Subtitles never show while casting, whatever the setting.
   */
  public void toggleSubtitles(boolean subtitlesEnabled) {
    mSubtitleView.setVisibility(!mCast.isCasting() && subtitlesEnabled ? View.VISIBLE : GONE);
  }

  public boolean isVisible() {
    return mUiHelper.isControlVisible();
  }

  /**
   * Removes any pending hide so only the latest timer counts; a non-positive showDurationMs leaves
   * the controls up.
   */
  private void hideDeferred() {
    removeCallbacks(hideAction);
    if (showDurationMs > 0) {
      postDelayed(hideAction, showDurationMs);
    }
  }

  /**
   * updateNavigation does nothing while the controls are hidden, so show calls this to bring
   * seekability up to date.
   */
  public void updateAll() {
    updatePlayPauseButton();
    updateNavigation();
    updateProgress();
  }

  /**
   * During an advert the view is hidden but cues are still set, so they appear once switchToVideo
   * makes it visible.
   */
  public void setSubtitleCues(List<Cue> cues) {
    if(mPlayerViewRef.get().isAdvertShown()) {
      mSubtitleView.setVisibility(GONE);
    }
    mSubtitleView.setCues(cues);
  }

  public void setCastAvailability(boolean available) {
    mCastButton.setVisibility(available ? View.VISIBLE : View.GONE);
  }

  /**
   * The selected flag picks the accent-coloured drawable built in setAccentColor.
   */
  public void setCastConnected(boolean connected) {
    mCastButton.setSelected(connected);
  }

  /**
   * The pause state follows the active player's playWhenReady; while casting, the Cast session's
   * playing state replaces it. The description string is resolved on the calling thread and the
   * view writes are posted.
   */
  private void updatePlayPauseButton() {
    boolean shouldShowPauseButton =
        getPlayer() != null && getPlayer().getPlayWhenReady();
    if (mCast != null && mCast.isCasting()) {
      shouldShowPauseButton = mCast.isPlaying();
    }
    final String contentDescription = getResources()
        .getString(shouldShowPauseButton
            ? com.google.android.exoplayer2.R.string.exo_controls_pause_description
            : com.google.android.exoplayer2.R.string.exo_controls_play_description);
    final boolean finalShouldShowPauseButton = shouldShowPauseButton;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mPlayPauseButton.setContentDescription(contentDescription);
        mPlayPauseButton.setSelected(finalShouldShowPauseButton);
        mPlayPauseButton.setImageResource(R.drawable.play_selector);
      }
    });
  }

  /**
   * Posted so the advert-or-video choice and all view writes happen on the main thread.
   */
  private void updateProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(mPlayerViewRef.get().isAdvertShown()) {
          updateAdvertProgress();
        } else {
          updateVideoProgress();
        }
      }
    });
  }

  /**
   * A missing or empty timeline leaves isSeekable false, which disables the seek bar.
   */
  private void updateNavigation() {
    if (!isVisible()) {
      return;
    }
    Timeline timeline = getPlayer() != null ? getPlayer().getCurrentTimeline() : null;
    final boolean haveNonEmptyTimeline = timeline != null && !timeline.isEmpty();
    boolean isSeekable = false;
    if (haveNonEmptyTimeline) {
      int windowIndex = getPlayer().getCurrentWindowIndex();
      timeline.getWindow(windowIndex, currentWindow);
      isSeekable = currentWindow.isSeekable;
    }
    final boolean finalIsSeekable = isSeekable;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mSeekBar != null) {
          mSeekBar.setEnabled(finalIsSeekable);
        }
      }
    });
  }

  /**
   * Swaps the seek bar, times and settings button for a countdown strip. Position and duration
   * come from the Cast session while an advert is cast, else from the advert player.
   */
  private void updateAdvertProgress() {
    final long position;
    final long duration;
    final Advert advert = mPlayerViewRef.get().getCurrentAdvert();

    mAdStrip.setVisibility(View.VISIBLE);
    mSeekBar.setVisibility(View.GONE);
    mTime.setVisibility(View.GONE);
    mTimeCurrent.setVisibility(View.GONE);
    mSettingsButton.setVisibility(View.GONE);

    if (mCast != null && mCast.isCastingAdvert()) {
      position = mCast.getPosition();
    } else {
      position = mAdvertExoplayer.getCurrentPosition();
    }
    if (mCast != null && mCast.isCastingAdvert()) {
      duration = mCast.getDuration();
    } else {
      duration = mAdvertExoplayer.getDuration();
    }

    // -1 is replaced by the duration, so the advert becomes skippable only at its end.
    long videoSkippableTime = advert.getSkippableAfter();
    if (videoSkippableTime == -1) {
      videoSkippableTime = duration;
    }

    // Example: skippable after 5000 ms at position 6000 ms gives true; a negative skip time is
    // never skippable.
    boolean skippable = videoSkippableTime >= 0 && position >= videoSkippableTime;

    // The plain label shows when the skip time equals the duration or the duration is negative;
    // otherwise remaining whole seconds, e.g. duration 30000 and position 12500 give 17.
    if(videoSkippableTime == duration || duration < 0) {
      mAdStrip.setText(R.string.cz_obrirel_lib_player_video_advert_label);
    } else {
      mAdStrip.setText(String.format(mControlTextAdvertPattern.get(skippable? 1 : 0), (int) ((duration - position) / 1000)));
    }

    // The listener captures this tick's position and is rebuilt on every update, so the reported
    // skip position lags by at most one polling interval.
    if (skippable) {
      final long finalPosition = position;
      mAdStrip.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          mListener.onAdvertSkipped(advert, finalPosition);
        }
      });
    } else {
      mAdStrip.setOnClickListener(null);
    }

    // Keeps the polling loop going during the advert.
    prepareNextUpdate(position);
  }

  /**
   * Position and duration come from the Cast session while video is cast, else from the active
   * player, or zero without one.
   */
  private void updateVideoProgress() {
    long position;
    long bufferedPosition;
    long duration;

    mAdStrip.setVisibility(View.GONE);
    mSeekBar.setVisibility(View.VISIBLE);
    mTime.setVisibility(View.VISIBLE);
    mTimeCurrent.setVisibility(View.VISIBLE);
    mSettingsButton.setVisibility(View.VISIBLE);

    if (mCast != null && mCast.isCastingVideo()) {
      duration = mCast.getDuration();
    } else {
      duration = getPlayer() == null ? 0 : getPlayer().getDuration();
    }

    if (mCast != null && mCast.isCastingVideo()) {
      position = mCast.getPosition();
    } else {
      position = getPlayer() == null ? 0 : getPlayer().getCurrentPosition();
    }
    // The duration label always refreshes; the current time and thumb stay frozen while dragging
    // so the drag preview is kept.
    mTime.setText(stringForTime(duration));
    if (!dragging) {
      mTimeCurrent.setText(stringForTime(position));
    }
    if (!dragging) {
      mSeekBar.setProgress(progressBarValue(position));
    }

    // The buffered amount always comes from the local player, and progressBarValue scales it by
    // the local duration.
    bufferedPosition = getPlayer() != null ? getPlayer().getBufferedPosition() : 0;
    mSeekBar.setSecondaryProgress((int) progressBarValue(bufferedPosition));

    prepareNextUpdate(position);
  }

  /**
   * Removing the pending tick first keeps at most one queued. No tick is posted when idle, ended
   * or without a player. While playing, the next tick lands just after a whole second: position
   * 12300 gives 700 ms; 12850 gives 150, under 200, so 1150. Paused or buffering polls every
   * second.
   */
  private void prepareNextUpdate(long position) {
    removeCallbacks(updateProgressAction);
    int playbackState = getPlayer() == null ? ExoPlayer.STATE_IDLE : getPlayer().getPlaybackState();
    if (playbackState != ExoPlayer.STATE_IDLE && playbackState != ExoPlayer.STATE_ENDED) {
      long delayMs;
      if (getPlayer().getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY) {
        // Update shortly after the next whole second, skipping one if it is too close.
        delayMs = 1000 - (position % 1000);
        if (delayMs < 200) {
          delayMs += 1000;
        }
      } else {
        delayMs = 1000;
      }
      postDelayed(updateProgressAction, delayMs);
    }
  }

  /**
   * On API 11 and up a disabled view stays visible at 30% alpha; older versions make it INVISIBLE,
   * keeping its space.
   */
  private void setButtonEnabled(boolean enabled, View view) {
    if (view == null) {
      return;
    }
    view.setEnabled(enabled);
    if (Util.SDK_INT >= 11) {
      view.setAlpha(enabled ? 1f : 0.3f);
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Rounds to the nearest second: 59500 ms gives 60 s and "01:00"; 3725000 ms gives "1:02:05".
   * TIME_UNSET shows as "00:00".
   */
  private String stringForTime(long timeMs) {
    if (timeMs == C.TIME_UNSET) {
      timeMs = 0;
    }
    long totalSeconds = (timeMs + 500) / 1000;
    long seconds = totalSeconds % 60;
    long minutes = (totalSeconds / 60) % 60;
    long hours = totalSeconds / 3600;
    formatBuilder.setLength(0);
    return hours > 0 ? formatter
        .format("%d:%02d:%02d", hours, minutes, seconds).toString()
        : formatter.format("%02d:%02d", minutes, seconds).toString();
  }

  /**
   * Maps milliseconds to 0..100 using the active player's duration, multiplying first to keep
   * integer precision: 150000 of 600000 gives 25. An unknown or zero duration gives 0.
   */
  private int progressBarValue(long position) {
    long duration = getPlayer() == null ? C.TIME_UNSET : getPlayer().getDuration();
    return duration == C.TIME_UNSET || duration == 0 ? 0
        : (int) ((position * PROGRESS_BAR_MAX) / duration);
  }

  /**
   * Inverse of progressBarValue: 25 of 600000 gives 150000; an unknown duration gives 0.
   */
  private long positionValue(int progress) {
    long duration = getPlayer() == null ? C.TIME_UNSET : getPlayer().getDuration();
    return duration == C.TIME_UNSET ? 0 : (duration * progress) / PROGRESS_BAR_MAX;
  }

  /**
   * Only when not casting does the main player resume and the advert player rewind to the start
   * and pause; subtitle visibility follows the current config.
   */
  public void switchToVideo() {
    if(!mCast.isCasting() && mExoplayer != null) {
      mExoplayer.setPlayWhenReady(true);
    }
    if(!mCast.isCasting() && mAdvertExoplayer != null) {
      mAdvertExoplayer.seekTo(0);
      mAdvertExoplayer.setPlayWhenReady(false);
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mSubtitleView.setVisibility(!mCast.isCasting() && mPlayerViewRef.get().getCurrentConfig().isSubtitlesEnabled() ? View.VISIBLE : GONE);
      }
    });
    updateAll();
  }

  /**
   * While casting, the advert goes to the Cast session with the PlayerView's reset flag, which is
   * then cleared so it applies once. Locally, the main player pauses and its position is read
   * before the listener is told, and the advert restarts from zero.
   */
  public void switchToAdvert(Advert advert) {
    if(mCast.isCasting()) {
      mCast.startCastingAdvert(null, advert, 0, mPlayerViewRef.get().mResetCast);
      mPlayerViewRef.get().mResetCast = false;
    } else {
      long beforeAdPosition = 0;
      if(mExoplayer != null) {
        mExoplayer.setPlayWhenReady(false);
        beforeAdPosition = mExoplayer.getCurrentPosition();
      }
      if(mAdvertExoplayer != null) {
        mAdvertExoplayer.seekTo(0);
        mAdvertExoplayer.setPlayWhenReady(true);
      }
      mListener.onAdvertStarted(advert, beforeAdPosition);
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mSubtitleView.setVisibility(GONE);
      }
    });
    updateAll();
  }

  /**
   * Reports start or stop from the state before the toggle, with the position taken from the Cast
   * session when that content is cast; then it toggles the Cast session or the active player.
   */
  public void playOrPause() {
    ExoPlayer player = getPlayer();
    if (player == null) {
      return;
    }
    if (mPlayerViewRef.get().isAdvertShown()) {
      final long position =
          mCast.isCastingAdvert() ? mCast.getPosition() : mAdvertExoplayer.getCurrentPosition();
      if(mAdvertExoplayer.getPlayWhenReady() || (mCast.isCastingAdvert() && mCast.isPlaying())) {
        mListener.onAdvertPlaybackStopped(mPlayerViewRef.get().getCurrentAdvert(), position);
      } else {
        mListener.onAdvertPlaybackStarted(mPlayerViewRef.get().getCurrentAdvert(), position);
      }
    } else {
      final long position =
          mCast.isCastingVideo() ? mCast.getPosition() : mExoplayer.getCurrentPosition();
      if(mExoplayer.getPlayWhenReady() || (mCast.isCastingVideo() && mCast.isPlaying())) {
        mListener.onVideoPlaybackStopped(null, position);
      } else {
        mListener.onVideoPlaybackStarted(null, position);
      }
    }
    if (mCast.isCasting()) {
      mCast.playOrPause();
    } else {
      player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    updateAll();
    hideDeferred();
  }

  public void rewind() {
    ExoPlayer player = getPlayer();
    if (player == null) {
      return;
    }
    // Clamped at zero, e.g. position 3000 with a 5000 ms step seeks to 0.
    player.seekTo(Math.max(player.getCurrentPosition() - rewindMs, 0));
  }

  public void fastForward() {
    ExoPlayer player = getPlayer();
    if (player == null) {
      return;
    }
    long durationMs = player.getDuration();
    long seekPositionMs = player.getCurrentPosition() + fastForwardMs;
    // Clamped only when the duration is known: position 590000 plus 15000 with duration 600000
    // seeks to 600000.
    if (durationMs != C.TIME_UNSET) {
      seekPositionMs = Math.min(seekPositionMs, durationMs);
    }
    player.seekTo(seekPositionMs);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Keys act directly on the active player, without the Cast session or the listener callbacks
    // that playOrPause uses.
    ExoPlayer player = getPlayer();
    if (player == null) {
      return super.dispatchKeyEvent(event);
    }

    // Only key-down is handled. A handled key also shows the controls. Other key-down codes go to
    // super without showing the controls.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
          fastForward();
          break;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
          player.setPlayWhenReady(true);
          break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          player.setPlayWhenReady(false);
          break;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          player.setPlayWhenReady(!(player.getPlayWhenReady()));
          break;
        case KeyEvent.KEYCODE_MEDIA_REWIND:
          rewind();
          break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          fastForward();
          break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
          rewind();
          break;
        default:
          return super.dispatchKeyEvent(event);
      }
      show();
      return true;
    } else {
      return super.dispatchKeyEvent(event);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Panel animation and play-button size are recomputed only when the bounds change.
    if (changed) {
      mUiHelper
          .calculateAnim(mControlPanel, mControlPanelTop, mPlayPauseButton, mSubtitleView);
      if (mPlayPauseButton != null) {
        int pixelWidth =
            getContext().getResources()
                .getDimensionPixelSize(R.dimen.cz_obrirel_lib_player_btn_play_width);
        int pixelHeight = getContext().getResources()
            .getDimensionPixelOffset(R.dimen.cz_obrirel_lib_player_btn_play_height);
        mPlayPauseButton.getLayoutParams().height = pixelHeight;
        mPlayPauseButton.getLayoutParams().width = pixelWidth;
      }
    }
  }

  /**
   * Always posts, even from the main thread, so the runnable runs after the current message
   * finishes.
   */
  private void runOnUiThread(Runnable runnable) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(runnable);
  }
}
