/*
 * Keeps a single shared cast session that plays either an advert or a video on a remote device
 * through the cast manager, and keeps track of that session's state. The two start methods select
 * the configured route, clear the manager's player listeners, load the media, and register the
 * inner listener. That inner listener updates local state and passes each event on to the caller's
 * listener. A non-null mCastControl means casting is active, and mCastingPending covers the time
 * between a load request and its load or error callback. The video position saved when an advert
 * starts is what resumeCastingVideoAfterAdvert restarts from.
 */
package cz.obrirel.lib_player.cast;

import android.content.Context;
import android.widget.MediaController;

import cz.obrirel.lib_player.spl.QualityType;
import cz.obrirel.lib_player.PlayerMedia;
import cz.obrirel.lib_player.SourceBuilder;
import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.config.VideoConfig;
import cz.obrirel.lib_player.preferences.PlayerPreferences;
import cz.obrirel.lib_player.spl.AbstractPlaylist;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.List;

public class Cast {

	private static Cast sInstance;
	private final WeakReference<Context> mContextRef;
	private final ChromeCastManager mChromeCastManager;
	private PlayerMedia mPlayerMedia;
	private MediaController.MediaPlayerControl mCastControl;

	private long mPositionBeforeAd;
	private boolean mAdvertCasting;
	private IChromeCastListener mInternalListener;

	private boolean mCastAvailable;

	private final VideoConfig mVideoConfig;
	private IChromeCastListener mExternalListener;
	private boolean mCastingPending;

	/**
	 * The first call builds the instance from this context. Later calls ignore ctx and only swap
	 * in the new external listener, along with a fresh internal listener on the manager.
	 */
	public static Cast getInstance(Context ctx, IChromeCastListener castListener) {
		if (sInstance == null) {
			sInstance = new Cast(ctx, castListener);
		} else {
			sInstance.resetListeners(castListener);
		}

		return sInstance;
	}

	private Cast(Context ctx, IChromeCastListener castListener) {
		// The context is held weakly, so mContextRef.get() can return null once the context is
		// collected.
		mContextRef = new WeakReference<>(ctx);
		mExternalListener = castListener;
		mChromeCastManager = ChromeCastManager.getInstance(ctx);

		mChromeCastManager.setListener(mInternalListener = new ChromeCastListener());
		// The video quality is read from preferences only once, here.
		mVideoConfig = new VideoConfig(ctx, PlayerPreferences.getCurrentVideoQuality(ctx));
	}

	private void resetListeners(IChromeCastListener castListener) {
		mExternalListener = castListener;
		mChromeCastManager.setListener(mInternalListener = new ChromeCastListener());
	}

	public boolean isPlaying() {
		// Checks isCasting first, so this returns false instead of touching a null control.
		return isCasting() && mCastControl.isPlaying();
	}

	public boolean isCasting() {
		return mCastControl != null;
	}

	public boolean isPreparingToCast() {
		return mCastingPending;
	}

	public boolean isCastingAdvert() {
		return isCasting() && mAdvertCasting;
	}

	public boolean isCastingVideo() {
		return isCasting() && !mAdvertCasting;
	}

	/**
	 * @return Time in milliseconds.
	 */
	public long getPosition() {
		return isCasting() ? mCastControl.getCurrentPosition() : 0;
	}

	/**
	 * @return Time in milliseconds.
	 */
	public long getDuration() {
		return isCasting() ? mCastControl.getDuration() : 0;
	}

	/*
	 * Device discovery
	 */
	public void search() {
		// Selects the configured casting route with loading shown before discovery begins.
		mChromeCastManager.setSelectedDevice(mContextRef.get(), mVideoConfig.getCastingRoute(), true);
		mChromeCastManager.startDeviceSearch();
	}

	public void stopCasting() {
		// Clearing mCastControl makes isCasting false. Route 0 is then selected with loading off.
		mCastingPending = false;
		mAdvertCasting = false;
		mPlayerMedia = null;
		mCastControl = null;
		mChromeCastManager.setSelectedDevice(mContextRef.get(), 0, false);
	}

	public void seekTo(long timeMillis) {
		// Expects casting to be active, because mCastControl is used directly. The position is
		// narrowed to int.
		mCastControl.seekTo((int)timeMillis);
	}

	public void playOrPause() {
		if (isCasting()) {
			if (mCastControl.isPlaying()) {
				mCastControl.pause();
			} else {
				mCastControl.start();
			}
		}
	}

	public void stopSearch() {
		mChromeCastManager.stopDeviceSearch();
	}

	public List<CastEndpoint> getEndpoints() {
		return mChromeCastManager.getEndpoints();
	}

	public boolean isCastingAvailable() {
		return mCastAvailable;
	}

	public void resumeCastingVideoAfterAdvert(Advert lastAdvert) {
		// An advert with both show times at zero makes the video restart from 0. Otherwise it
		// resumes at the position saved in startCastingAdvert, for example 60000 ms if the advert
		// cut in at one minute.
		if (lastAdvert != null && lastAdvert.getShowTime() == 0 && lastAdvert.getShowAfterTime() == 0) {
			mPositionBeforeAd = 0;
		}

		startCastingVideo(mPlayerMedia, mPositionBeforeAd, false);
	}

	public void setCastPending(boolean castPending) {
		// Discards any saved pre-advert position, so the next media request reports 0.
		mPositionBeforeAd = 0;
		mCastingPending = castPending;
	}

	public void startCastingAdvert(PlayerMedia playerMedia, Advert advert,
	                               long startPosition, boolean showLoading) {
		mCastingPending = true;

		// A null argument keeps the earlier media, so that a later resumeCastingVideoAfterAdvert
		// still has something to play.
		if (playerMedia != null) {
			mPlayerMedia = playerMedia;
		}

		// The position is saved only while a video is casting. An advert that follows another
		// advert keeps the earlier video position.
		if (isCastingVideo()) {
			mPositionBeforeAd = mCastControl.getCurrentPosition();
		}

		try {
			mAdvertCasting = true;

			mChromeCastManager.setSelectedDevice(mContextRef.get(), mVideoConfig.getCastingRoute(), showLoading);
			// The listeners are flushed before the load and the internal listener is added after
			// it, so that listener is registered only once.
			mChromeCastManager.flushPlayerListeners();
			mChromeCastManager.loadMedia(advert.buildMediaInfo(mContextRef.get()), true, startPosition);
			mChromeCastManager.addPlayerListener(mInternalListener);

			// Reports the saved video position, not the advert's startPosition.
			mInternalListener.onMediaRequested(mPositionBeforeAd);
		} catch (ConnectException e) {
			e.printStackTrace();
			// Undoes the advert flag. onMediaError then clears the pending state and notifies the
			// caller.
			mAdvertCasting = false;
			mInternalListener.onMediaError();
		}
	}

	public void startCastingVideo(PlayerMedia playerMedia,
	                              long startPosition, boolean showLoading) {
		try {
			mCastingPending = true;
			mPlayerMedia = playerMedia;
			mAdvertCasting = false;
			mChromeCastManager.setSelectedDevice(mContextRef.get(), mVideoConfig.getCastingRoute(), showLoading);
			mChromeCastManager.flushPlayerListeners();
			// With a playlist, the source is picked for the configured quality. A local "file"
			// source is swapped for the media's cast URL, and if there is no cast URL the method
			// reports an error and returns without registering the listener.
			if (playerMedia.getSpl() != null) {
				// Local files cannot be cast directly, they need the cast URL instead
				QualityType selectedQuality = SourceBuilder.selectQualityForMedia(playerMedia, mVideoConfig);

				if (playerMedia.getSpl().getSourceUrlFixedQuality(selectedQuality).startsWith("file")) {
					String castUrl = playerMedia.getCastUrl();

					if (castUrl != null) {
						mChromeCastManager.loadMedia(AbstractPlaylist.buildMediaInfo(playerMedia, castUrl), true, startPosition);
					} else {
						mInternalListener.onMediaError();
						return;
					}
				} else {
					mChromeCastManager.loadMedia(playerMedia.getSpl().buildMediaInfo(playerMedia, SourceBuilder.selectQualityForMedia(playerMedia, mVideoConfig)), true, startPosition);
				}
			} else {
				// Without a playlist the simple URL is used, and a local "file" URL is replaced
				// the same way.
				String streamUrl = playerMedia.getSimpleUrl();

				if (streamUrl.startsWith("file")) {
					streamUrl = playerMedia.getCastUrl();
					if (streamUrl == null) {
						mInternalListener.onMediaError();
						return;
					}
				}

				mChromeCastManager.loadMedia(AbstractPlaylist.buildMediaInfo(playerMedia, streamUrl), true, startPosition);
			}
			// Passes mPositionBeforeAd, which is 0 after setCastPending or after a zero-time
			// advert reset.
			mInternalListener.onMediaRequested(mPositionBeforeAd);
			mChromeCastManager.addPlayerListener(mInternalListener);
		} catch (ConnectException e) {
			e.printStackTrace();
			mInternalListener.onMediaError();
		}
	}

	/**
	 * Passes every callback on to the external listener and keeps the session fields in step with
	 * the device.
	 */
	private class ChromeCastListener implements IChromeCastListener {
		@Override
		public void onMediaRequested(long position) {
			mExternalListener.onMediaRequested(position);
		}

		@Override
		public void onApplicationDisconnected(int errorCode) {
			mExternalListener.onApplicationDisconnected(errorCode);
			// The caller hears about the disconnect before the session state is cleared.
			stopCasting();
		}

		@Override
		public void onAvailabilityChanged(boolean available) {
			mExternalListener.onAvailabilityChanged(available);
			// Cached so that isCastingAvailable can answer without querying the manager.
			mCastAvailable = available;
		}

		@Override
		public void onMediaLoaded(MediaController.MediaPlayerControl control) {
			// Storing the control is what makes isCasting true. Playback starts at once, before
			// the caller is notified.
			mCastControl = control;
			mCastingPending = false;

			mCastControl.start();
			mExternalListener.onMediaLoaded(control);
		}

		@Override
		public void onConnectionChanged(boolean connected) {
			mExternalListener.onConnectionChanged(connected);
		}

		@Override
		public void onMediaFinished() {
			mExternalListener.onMediaFinished();
		}

		@Override
		public void onCastStateChanged(int state) {
			mExternalListener.onCastStateChanged(state);
		}

		@Override
		public void onMediaError() {
			// Only the pending flag is cleared. Any existing mCastControl is kept.
			mCastingPending = false;
			mExternalListener.onMediaError();
		}
	}
}
