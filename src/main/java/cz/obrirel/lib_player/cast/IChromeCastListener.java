/*
 * Callbacks through which the cast manager reports route availability, connection and application
 * state, media load results and playback state changes.
 */
package cz.obrirel.lib_player.cast;

import android.widget.MediaController;

/**
 * Interface for chromecast manager listeners
 */
public interface IChromeCastListener {
    void onAvailabilityChanged(boolean visible);
    void onConnectionChanged(boolean connected);
    void onApplicationDisconnected(int errorCode);
    void onCastStateChanged(int MediaState);
    void onMediaLoaded(MediaController.MediaPlayerControl controller);
    void onMediaError();
    void onMediaFinished();
    void onMediaRequested(long requestTimeout);
}
