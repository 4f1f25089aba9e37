/*
 * Relays every player and advert event to an optional external IPlayerEvents listener and drops
 * events while none is set. Video events that carry media fall back to the media given to
 * setPlayerMedia when passed null, except onVideoProgress and onMediaError, which pass their
 * arguments through untouched. Playback-start events at position 0 are turned into start events:
 * for video the external listener then gets onVideoStarted followed by
 * onVideoPlaybackStarted(media, 0), for adverts only onAdvertStarted.
 */
package cz.obrirel.lib_player;

import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.advert.IAdListener;
import cz.obrirel.lib_player.spl.QualityType;

/**
 * Interni listener, ktery preposila udalosti na externi listener a u udalosti videa doplni media, pokud jsou null.
 */
abstract class InternalPlayerListenerImpl implements IPlayerEvents {
	/**
	 * Null until setExternalListener runs; every forwarding method checks it and does nothing
	 * while it is null.
	 */
	private IPlayerEvents mExternalListener;
	/**
	 * Fallback media substituted for null media arguments; each setPlayerMedia call replaces it.
	 */
	private PlayerMedia mPlayerMedia;

	void setExternalListener(IPlayerEvents externalListener) {
		mExternalListener = externalListener;
	}

	void setPlayerMedia(PlayerMedia playerMedia) {
		mPlayerMedia = playerMedia;
	}

	@Override
	public void onVideoStarted(PlayerMedia mediaAsset) {
		// Unlike the other video events, both calls are skipped when no media is known, so the
		// external listener never sees null media here.
		if (mediaAsset == null) {
			mediaAsset = mPlayerMedia;
		}

		if (mExternalListener != null && mediaAsset != null) {
			mExternalListener.onVideoStarted(mediaAsset);

			// zahajeni videa se hlasi zaroven jako zahajeni prehravani od pozice 0
			mExternalListener.onVideoPlaybackStarted(mediaAsset, 0);
		}
	}

	@Override
	public void onVideoSeek(PlayerMedia mediaAsset, long startPosMs, long stopPostMs) {
		if (mediaAsset == null) {
			mediaAsset = mPlayerMedia;
		}

		// Media may still be null here if neither the caller nor setPlayerMedia supplied one.
		if (mExternalListener != null) {
			mExternalListener.onVideoSeek(mediaAsset, startPosMs, stopPostMs);
		}
	}

	@Override
	public void onVideoPlaybackStarted(PlayerMedia mediaAsset, long positionMs) {
		// A start at 0 is routed through onVideoStarted. Example: onVideoPlaybackStarted(null, 0)
		// with stored media m reaches the external listener as onVideoStarted(m) and then
		// onVideoPlaybackStarted(m, 0); with 5000 it arrives once as onVideoPlaybackStarted(m,
		// 5000).
		if (positionMs == 0) {
			onVideoStarted(mediaAsset);
		} else {
			if (mediaAsset == null) {
				mediaAsset = mPlayerMedia;
			}

			if (mExternalListener != null) {
				mExternalListener.onVideoPlaybackStarted(mediaAsset, positionMs);
			}
		}
	}

	@Override
	public void onVideoPartPlayed(PlayerMedia mediaAsset, long startPosMs, long stopPostMs) {
		if (mediaAsset == null) {
			mediaAsset = mPlayerMedia;
		}

		if (mExternalListener != null) {
			mExternalListener.onVideoPartPlayed(mediaAsset, startPosMs, stopPostMs);
		}
	}

	@Override
	public void onVideoPlaybackStopped(PlayerMedia mediaAsset, long positionMs) {
		if (mediaAsset == null) {
			mediaAsset = mPlayerMedia;
		}

		if (mExternalListener != null) {
			mExternalListener.onVideoPlaybackStopped(mediaAsset, positionMs);
		}
	}

	@Override
	public void onVideoFinished(PlayerMedia mediaAsset) {
		if (mediaAsset == null) {
			mediaAsset = mPlayerMedia;
		}

		if (mExternalListener != null) {
			mExternalListener.onVideoFinished(mediaAsset);
		}
	}

	/**
	 * UI, cast, quality, subtitle and dialog events carry no media and are forwarded unchanged.
	 */
	@Override
	public void onPlayerSurfaceClicked() {
		if (mExternalListener != null) {
			mExternalListener.onPlayerSurfaceClicked();
		}
	}

	@Override
	public void onSettingsClicked() {
		if (mExternalListener != null) {
			mExternalListener.onSettingsClicked();
		}
	}

	@Override
	public void onPlayPauseClicked() {
		if (mExternalListener != null) {
			mExternalListener.onPlayPauseClicked();
		}
	}

	@Override
	public void onForceFullscreenChange(boolean fullscreen) {
		if (mExternalListener != null) {
			mExternalListener.onForceFullscreenChange(fullscreen);
		}
	}

	@Override
	public void onCastClicked() {
		if (mExternalListener != null) {
			mExternalListener.onCastClicked();
		}
	}

	@Override
	public void onCastRouteChanged(int routeCount) {
		if (mExternalListener != null) {
			mExternalListener.onCastRouteChanged(routeCount);
		}
	}

	@Override
	public void onQualityChanged(QualityType qualityType) {
		if (mExternalListener != null) {
			mExternalListener.onQualityChanged(qualityType);
		}
	}

	@Override
	public void onSubtitlesChanged(boolean urlSet) {
		if (mExternalListener != null) {
			mExternalListener.onSubtitlesChanged(urlSet);
		}
	}

	@Override
	public void onDialogClosed(int index) {
		if (mExternalListener != null) {
			mExternalListener.onDialogClosed(index);
		}
	}

	@Override
	public void onAdvertSkipped(Advert advert, long progressMs) {
		// The field is read once into a local, so the null check and the call use the same
		// reference even if setExternalListener changes it in between.
		IAdListener externalListener = mExternalListener;
		if (externalListener != null) {
			externalListener.onAdvertSkipped(advert, progressMs);
		}
	}

	@Override
	public void onAdvertStarted(Advert advert, long progressMs) {
		IAdListener externalListener = mExternalListener;
		if (externalListener != null) {
			externalListener.onAdvertStarted(advert, progressMs);
		}
	}

	@Override
	public void onAdvertPartPlayed(Advert advert, long startMs, long stopMs) {
		IAdListener externalListener = mExternalListener;
		if (externalListener != null) {
			externalListener.onAdvertPartPlayed(advert, startMs, stopMs);
		}
	}

	@Override
	public void onAdvertPlaybackStarted(Advert advert, long progressMs) {
		// Unlike video, a start at 0 becomes onAdvertStarted(advert, 0) only; the external
		// listener gets no onAdvertPlaybackStarted for position 0.
		if (progressMs == 0) {
			onAdvertStarted(advert, 0);
		} else if (mExternalListener != null) {
			mExternalListener.onAdvertPlaybackStarted(advert, progressMs);
		}
	}

	@Override
	public void onAdvertPlaybackStopped(Advert advert, long progressMs) {
		IAdListener externalListener = mExternalListener;
		if (externalListener != null) {
			externalListener.onAdvertPlaybackStopped(advert, progressMs);
		}
	}

	@Override
	public void onAdvertCanBeSkipped(Advert advert) {
		IAdListener externalListener = mExternalListener;
		if (externalListener != null) {
			externalListener.onAdvertCanBeSkipped(advert);
		}
	}

	@Override
	public void onAdvertFinished(Advert advert) {
		IAdListener externalListener = mExternalListener;
		if (externalListener != null) {
			externalListener.onAdvertFinished(advert);
		}
	}

	@Override
	public void onMediaError(PlayerMedia playerMedia, Advert advert, Exception e) {
		// Both arguments go through as given; a null playerMedia is not replaced by the stored
		// media.
		if (mExternalListener != null) {
			mExternalListener.onMediaError(playerMedia, advert, e);
		}
	}

	@Override
	public void onDataSaverToggled(boolean dataSaverSet) {
		if (mExternalListener != null) {
			mExternalListener.onDataSaverToggled(dataSaverSet);
		}
	}

	@Override
	public void onVideoProgress(PlayerMedia mediaAsset, long position, long duration) {
		// Media is not filled in from setPlayerMedia here, so progress may be reported with null
		// media.
		if (mExternalListener != null) {
			mExternalListener.onVideoProgress(mediaAsset, position, duration);
		}
	}

	@Override
	public void onAdvertProgress(Advert advert, long position, long duration) {
		IAdListener externalListener = mExternalListener;
		if (externalListener != null) {
			externalListener.onAdvertProgress(advert, position, duration);
		}
	}
}
