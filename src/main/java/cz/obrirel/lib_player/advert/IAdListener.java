package cz.obrirel.lib_player.advert;

/**
 * Listening to playback/progress events of advertisement videos
 */
public interface IAdListener {

    /**
     * Triggered when the advertisement can be skipped
     *
     * @param ad the advertisement that has become skippable
     */
    void onAdvertCanBeSkipped(Advert ad);

    /**
     * Triggered when the advertisement completes
     *
     * @param ad the advertisement that has finished
     */
    void onAdvertFinished(Advert ad);

    /**
     * Triggered when the advertisement gets skipped
     *
     * @param ad the advertisement that was skipped
     * @param positionSeconds position of the advertisement
     */
    void onAdvertSkipped(Advert ad, long positionSeconds);

    /**
     * Triggered once the advertisement begins playing
     *
     * @param ad           the advertisement that has started playing
     * @param positionSeconds position of the advertisement
     */
    void onAdvertStarted(Advert ad, long positionSeconds);

    /**
     * Reports that playback of the advert has started, with the same position argument as
     * onAdvertStarted.
     */
    void onAdvertPlaybackStarted(Advert ad, long positionSeconds);

    /**
     * Counterpart of onAdvertPlaybackStarted, reporting the advert position when its playback
     * stops.
     */
    void onAdvertPlaybackStopped(Advert ad, long positionSeconds);

    /**
     * Triggered during advertisement playback
     *
     * @param ad      the advertisement that is playing
     * @param positionSeconds position of the advertisement
     * @param finishSeconds   time when the advert finishes
     */
    void onAdvertProgress(Advert ad, long positionSeconds, long finishSeconds);

    /**
     * Triggered when only a part of the advertisement was played
     *
     * @param ad                   video advertisement data
     * @param finishedAtPositionMS the actual position at the end of this playing in milliseconds
     */
    void onAdvertPartPlayed(Advert ad, long finishedAtPositionMS, long totalDurationMs);
}
