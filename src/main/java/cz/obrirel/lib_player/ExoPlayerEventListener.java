/*
 * Turns ExoPlayer event callbacks into five abstract methods that carry an isAdvert flag, so one
 * subclass can handle both the content player and the advert player. setVideoPlayer registers a
 * listener that passes false and setAdvertPlayer one that passes true; otherwise the two listeners
 * are identical. Track changes are dropped, timeline changes gain the player's current manifest,
 * and the discontinuity reason is discarded.
 */
package cz.obrirel.lib_player;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Obstalla exoplayer listener pro content i reklamni player.
 */
abstract class ExoPlayerEventListener {

	/**
	 * Nastaveni listeneru obecnym playerum.
	 *
	 * @param player Objekt playeru.
	 */
	void setVideoPlayer(final ExoPlayer player) {
		// Each call adds a new anonymous listener, so attaching the same player twice delivers
		// every event twice.
		player.addListener(new ExoPlayer.EventListener() {
			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {
				// The manifest is read from the player when the callback runs, not captured at
				// registration.
				ExoPlayerEventListener.this.onTimelineChanged(false, timeline, player.getCurrentManifest());
			}

			@Override
			public void onTracksChanged(
					TrackGroupArray trackGroups,
					TrackSelectionArray trackSelections) {
				// zmeny stop se nepredavaji
			}

			@Override
			public void onLoadingChanged(boolean isLoading) {
				ExoPlayerEventListener.this.onLoadingChanged(false, isLoading);
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				ExoPlayerEventListener.this.onPlayerStateChanged(
						false, playWhenReady, playbackState);
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				ExoPlayerEventListener.this.onPlayerError(false, error);
			}

			@Override
			public void onPositionDiscontinuity(int reason) {
				// Only the fact of a position jump is forwarded; the reason code is lost.
				ExoPlayerEventListener.this.onPositionDiscontinuity(false);
			}
		});
	}

	/**
	 * Nastaveni listeneru playeru na reklamy.
	 *
	 * @param player Objekt exoplayeru.
	 */
	void setAdvertPlayer(final ExoPlayer player) {
		// Mirror of setVideoPlayer with isAdvert set to true; a callback added to one listener
		// needs the same handling in the other.
		player.addListener(new ExoPlayer.EventListener() {
			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {
				ExoPlayerEventListener.this.onTimelineChanged(true, timeline, player.getCurrentManifest());
			}

			@Override
			public void onTracksChanged(
					TrackGroupArray trackGroups,
					TrackSelectionArray trackSelections) {
				// zmeny stop se nepredavaji
			}

			@Override
			public void onLoadingChanged(boolean isLoading) {
				ExoPlayerEventListener.this.onLoadingChanged(true, isLoading);
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				ExoPlayerEventListener.this.onPlayerStateChanged(true, playWhenReady, playbackState);
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				ExoPlayerEventListener.this.onPlayerError(true, error);
			}

			@Override
			public void onPositionDiscontinuity(int reason) {
				ExoPlayerEventListener.this.onPositionDiscontinuity(true);
			}
		});
	}


	/**
	 * Subclass hooks; isAdvert tells which registered player raised the event.
	 */
	abstract void onTimelineChanged(boolean isAdvert, Timeline timeline, Object manifest);

	abstract void onLoadingChanged(boolean isAdvert, boolean isLoading);

	/**
	 * Errors arrive here from both players; the flag is the only way to tell them apart.
	 */
	abstract void onPlayerError(boolean isAdvert, ExoPlaybackException error);

	abstract void onPlayerStateChanged(boolean isAdvert, boolean playWhenReady, int playbackState);

	abstract void onPositionDiscontinuity(boolean isAdvert);
}
