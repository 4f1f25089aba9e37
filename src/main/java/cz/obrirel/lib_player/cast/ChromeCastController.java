/*
 * Adapts a Cast RemoteMediaPlayer to MediaPlayerControl so a standard MediaController can drive
 * playback on the cast device. Play, pause and seek are sent through the GoogleApiClient, while
 * duration and position come from the player's last known status.
 */
package cz.obrirel.lib_player.cast;

import android.widget.MediaController;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

/** The playback on a Chromecast as a MediaPlayerControl: play, pause, seek and the position of the remote player. */
class ChromeCastController implements MediaController.MediaPlayerControl {

    private final RemoteMediaPlayer mPlayer;
    private final GoogleApiClient mClient;

    ChromeCastController(RemoteMediaPlayer player, GoogleApiClient client) {
        mPlayer = player;
        mClient = client;
    }

    @Override
    public void start() {
        mPlayer.play(mClient);
    }

    @Override
    public void pause() {
        mPlayer.pause(mClient);
    }

    @Override
    public int getDuration() {
        // Stream times are long milliseconds, cast to int for the interface.
        return (int) mPlayer.getStreamDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) mPlayer.getApproximateStreamPosition();
    }

    @Override
    public void seekTo(int positionMs) {
        mPlayer.seek(mClient, positionMs);
    }

    @Override
    public boolean isPlaying() {
        MediaStatus status = mPlayer.getMediaStatus();
        // No status yet counts as not playing, and so does any state other than playing, such as
        // buffering or paused.
        return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    @Override
    public int getBufferPercentage() {
        // Buffering progress is not read from the remote player, so 0 is reported.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
