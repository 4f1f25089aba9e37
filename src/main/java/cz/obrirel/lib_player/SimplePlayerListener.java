/*
 * Adapter that gives an empty body to each IPlayerEvents callback declared here, so a listener can
 * extend it and override only the video, advert, UI or error events it cares about. No state is
 * kept and no callback calls another, so overrides can be written in any order and need no super
 * call.
 */
package cz.obrirel.lib_player;

import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.spl.QualityType;

/**
 * {@link IPlayerEvents} abstract implementation.
 *
 */
public abstract class SimplePlayerListener implements IPlayerEvents {

    /**
     * Like every method below, this ignores its arguments; a subclass that does not override a
     * callback simply drops that event.
     */
    @Override
    public void onVideoPlaybackStarted(PlayerMedia video, long timeSinceStart) {

    }

    @Override
    public void onVideoStarted(PlayerMedia video) {

    }

    @Override
    public void onVideoPlaybackStopped(PlayerMedia video, long timeSinceStart) {

    }

    @Override
    public void onVideoSeek(PlayerMedia video, long seconds, long fromPosition) {

    }

    @Override
    public void onVideoPartPlayed(PlayerMedia video, long from, long to) {

    }

    @Override
    public void onVideoFinished(PlayerMedia video) {

    }

    @Override
    public void onVideoProgress(PlayerMedia media, long progressInMilliseconds, long mediaDuration) {

    }

    @Override
    public void onPlayerSurfaceClicked() {

    }

    @Override
    public void onAdvertPlaybackStarted(Advert advert, long timeSinceStart) {

    }

    @Override
    public void onAdvertStarted(Advert advert, long position) {

    }

    @Override
    public void onAdvertPlaybackStopped(Advert advert, long timeSinceStart) {

    }

    @Override
    public void onAdvertPartPlayed(Advert advert, long from, long to) {

    }

    @Override
    public void onAdvertCanBeSkipped(Advert advert) {
    }

    @Override
    public void onAdvertFinished(Advert advert) {
    }

    @Override
    public void onAdvertSkipped(Advert advert, long position) {

    }

    @Override
    public void onSettingsClicked() {

    }

    @Override
    public void onSubtitlesChanged(boolean isTurnedOn) {

    }

    @Override
    public void onQualityChanged(QualityType quality) {

    }

    @Override
    public void onCastClicked() {

    }

    @Override
    public void onCastRouteChanged(int connection) {

    }

    /**
     * Left empty like the others, so playback errors reach no one unless a subclass overrides this
     * method.
     */
    @Override
    public void onMediaError(PlayerMedia media, Advert advert, Exception e) {

    }

    @Override
    public void onPlayPauseClicked() {

    }

    @Override
    public void onAdvertProgress(Advert advert, long progressInMilliseconds, long advertDuration) {

    }

    @Override
    public void onDialogClosed(int dialogType) {

    }

    @Override
    public void onDataSaverToggled(boolean enabled) {

    }
}
