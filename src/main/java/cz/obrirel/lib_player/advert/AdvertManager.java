package cz.obrirel.lib_player.advert;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import cz.obrirel.lib_player.PlayerView;
import cz.obrirel.lib_player.SourceBuilder;
import cz.obrirel.lib_player.spl.ISplListener;
import cz.obrirel.lib_player.spl.SuperPlaylist;
import cz.obrirel.lib_player.sub.SubtitleJsonSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Manages playing and queueing all {@link Advert Adverts} and their corresponding {@link SuperPlaylist SuperPlaylists}, if applicable.
 * <br>
 * Contains methods meant to be used by {@link PlayerView}.
 */
public class AdvertManager {

    /**
     * List of adverts to be displayed
     */
    private final List<Advert> mAdverts = new ArrayList<>();

    /**
     * Waits for both the media and the subtitles of an advert, the advert is prepared on the second ready call
     */
    private CountDownLatch mMediaLatch = new CountDownLatch(1);

    /**
     * Builds media sources for adverts
     */
    private final SourceBuilder mSourceBuilder;

    /**
     * Player used for playing adverts
     */
    private SimpleExoPlayer mAdvertPlayer;

    /**
     * Weak reference to PlayerView as that's the original holder of this object
     */
    private final WeakReference<PlayerView> mPlayerViewRef;

    /**
     * Last video position reported by progress updates
     */
    private long mLastCheckPosition;

    /**
     * How much time in ms has been played without interruption
     */
    private long mTotalPlayedTime;

    /**
     * Last prepared advert
     */
    private Advert mPreparedAdvert;


    public AdvertManager(PlayerView playerView, SourceBuilder sourceBuilder) {
        // Held weakly, so this manager does not keep the view alive.
        mPlayerViewRef = new WeakReference<>(playerView);
        mSourceBuilder = sourceBuilder;
    }

    /**
     * Registers given adverts list
     *
     * @param adverts         adverts to add to register
     * @param currentPosition current position in ms
     */
    public void addAdverts(List<Advert> adverts, long currentPosition, boolean preparePrologueIfExisting) {
        if (adverts == null)
            return;
        for (Advert ad : adverts) {
            // Adverts with no URI, no SPL and no SPL URL are dropped; empty strings count as
            // absent.
            if ((ad.getSimpleUrl() != null && !ad.getSimpleUrl().isEmpty()) || ad.getSpl() != null ||
                    (ad.getIncompleteSplUrl() != null && !ad.getIncompleteSplUrl().isEmpty())) {
                mAdverts.add(ad);
            }
        }
        if (mAdverts.size() > 1) Collections.sort(mAdverts, Advert.PLAYTIME_COMPARATOR);
        // Nothing is prepared until setAdvertPlayer has been called.
        if (preparePrologueIfExisting && mPlayerViewRef.get() != null) {
            // preparation at position 0 is treated as a startup one
            prepareNextAdvertIfNeeded(currentPosition, true, currentPosition == 0);
        }
    }

    /**
     * Registers given advert
     *
     * @param advert          advert to add to register
     * @param currentPosition current position in ms
     */
    public void addAdvert(Advert advert, long currentPosition, boolean preparePrologueIfExisting) {
        // Unlike addAdverts, this adds the advert without checking that it has a source.
        mAdverts.add(advert);
        Collections.sort(mAdverts, Advert.PLAYTIME_COMPARATOR);
        if (preparePrologueIfExisting && mPlayerViewRef.get() != null) {
            prepareNextAdvertIfNeeded(currentPosition, true);
        }
    }

    /**
     * Return all remaining adverts
     *
     * @return all remaining adverts
     */
    public List<Advert> getFutureAdverts() {
        return mAdverts;
    }

    /**
     * Reset progress and time
     */
    public void resetTime() {
        // The next progress report counts from position 0, so a first report above 1000 ms adds no
        // played time.
        mTotalPlayedTime = 0;
        mLastCheckPosition = 0;
    }

    /**
     * Clear timeline
     */
    public void clearAdverts() {
        mAdverts.clear();
    }

    public void onVideoProgress(long currentVideoPosition) {
        // Only forward steps of at most 1000 ms count as played time. Seeks and backward jumps
        // just move the reference point. Example: 5000 → 5400 adds 400, while 5000 → 60000 adds
        // nothing.
        final long timeDiff = currentVideoPosition - mLastCheckPosition;
        mLastCheckPosition = currentVideoPosition;
        if (timeDiff > 0 && timeDiff <= 1000) mTotalPlayedTime += timeDiff;

        prepareNextAdvertIfNeeded(currentVideoPosition, true);
    }

    /**
     * Checks if it will play a preroll advert
     *
     * @return true if its going to play preroll
     */
    public boolean willPlayPreroll() {
        for (Advert advert : mAdverts) {
            // Only exact zeros count here. Constructor-made adverts use -1 for showAfterTime and
            // never qualify.
            if (advert.getShowTime() == 0 && advert.getShowAfterTime() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves info about advert that is already set to be played from given position,
     * used due to optimize positions checks
     *
     * @param advert advert in on that window of time
     */
    public void setAdvertPrepared(Advert advert) {
        mPreparedAdvert = advert;
    }

    /**
     * Checks if given time position requires to prepare and switch to ad
     *
     * @param currentVideoPosition cuurent position of player in ms
     * @param startPlaying         should start player advert immediatelly
     * @return next advert
     */
    public Advert prepareNextAdvertIfNeeded(long currentVideoPosition, boolean startPlaying) {
        return prepareNextAdvertIfNeeded(currentVideoPosition, startPlaying, false);
    }

    /**
     * Checks if given time position requires to prepare and switch to ad
     *
     * @param currentVideoPosition   cuurent position of player in ms
     * @param startCurrentPlayedTime should start currently prepared advert at current played time?
     * @return next advert
     */
    private Advert prepareNextAdvertIfNeeded(long currentVideoPosition, boolean startCurrentPlayedTime, boolean invokedOnStartup) {
        // Returns null until both an advert player and at least one advert exist.
        if (mAdvertPlayer == null || mAdverts.isEmpty()) {
            return null; //first set vars, let player be set too
        }

        //negative positions count as the start of the video when searching
        final long searchPosition = currentVideoPosition > 0 ? currentVideoPosition : 0;

        //search for nearest advert
        long timeToAdvert = Long.MAX_VALUE;
        Advert nearestAdvert = null;
        // The strict < keeps the first of equal times, which is the earlier one in sorted order.
        for (Advert ad : mAdverts) {
            final long timeTillAdvert = getTimeUntilAdvert(searchPosition, ad);
            if (timeTillAdvert < timeToAdvert) {
                nearestAdvert = ad;
                timeToAdvert = timeTillAdvert;
            }
        }

        //cleanup outdated adverts
        for (Iterator<Advert> iterator = mAdverts.iterator(); iterator.hasNext(); ) {
            Advert ad = iterator.next();
            long timeTillAdvert = getTimeUntilAdvert(searchPosition, ad);
            // timeToAdvert is the minimum, so once it is at or below 0 this removes every overdue
            // advert except the prepared one. That includes nearestAdvert itself, which is still
            // prepared below through the local reference. Example: at 30000 with adverts at 10000
            // and 20000 and no played-time limit, the times are -20000 and -10000, and both are
            // removed.
            if (timeTillAdvert <= 0 && timeTillAdvert >= timeToAdvert && timeToAdvert <= 0 && !ad.equals(mPreparedAdvert)) {
                //past advert of closer one was found, skip/remove it
                iterator.remove();
            }
        }

        // The prepared advert is due once both limits are met. It is compared with the raw
        // position, not the clamped searchPosition.
        boolean isProloguePrepared = mPreparedAdvert != null && currentVideoPosition >= mPreparedAdvert.getShowTime()
                && mTotalPlayedTime >= mPreparedAdvert.getShowAfterTime();
        // play the prepared advert if its time has come, then prepare the nearest one unless it was just played
        if (isProloguePrepared) {
            final Advert playedAdvert = mPreparedAdvert;
            // playAdvert removes this advert from the list and clears mPreparedAdvert.
            playAdvert(mPreparedAdvert, startCurrentPlayedTime);
            if (playedAdvert.equals(nearestAdvert)) {
                return nearestAdvert;
            }
        }
        prepareAdvertInternal(nearestAdvert, currentVideoPosition, invokedOnStartup);
        return nearestAdvert;
    }

    /**
     * A value of 0 disables that limit; otherwise the later of the two deadlines wins, and a
     * negative result means the advert is overdue. Example: showTime 60000, showAfterTime 30000,
     * position 40000 and 25000 ms played give max(20000, 5000) = 20000.
     */
    private long getTimeUntilAdvert(long currentVideoPosition, Advert ad) {
        if (ad.getShowAfterTime() == 0) {
            return ad.getShowTime() - currentVideoPosition;
        } else if (ad.getShowTime() == 0) {
            return ad.getShowAfterTime() - mTotalPlayedTime;
        } else {
            return Math.max(ad.getShowTime() - currentVideoPosition, ad.getShowAfterTime() - mTotalPlayedTime);
        }
    }

    /**
     * Sets advert player for ads
     *
     * @param advertPlayer player for playing advert
     */
    public void setAdvertPlayer(SimpleExoPlayer advertPlayer) {
        mAdvertPlayer = advertPlayer;
    }

    /**
     * Prepares given advert into the advert player, loading its SPL and subtitles first if needed.
     *
     * @param nearestAdvert advert that should be played from closest position
     */
    private void prepareAdvertInternal(final Advert nearestAdvert, final long startPosition, final boolean invokedOnStartup) {
        // An advert that is already prepared is not loaded again.
        if (nearestAdvert == null || mAdvertPlayer == null || nearestAdvert.equals(mPreparedAdvert))
            return; //skip if none is set
        // A fresh latch is made per advert. Media readiness and subtitle readiness each call
        // maybeHandleAdvertReady once, and only the second call prepares the player.
        mMediaLatch = new CountDownLatch(1);
        mAdvertPlayer.seekTo(0);

        try {
            if (nearestAdvert.getSpl() == null && nearestAdvert.getIncompleteSplUrl() != null) {
                SuperPlaylist.createInstance(mPlayerViewRef.get().getContext().getApplicationContext(), nearestAdvert.getIncompleteSplUrl(), invokedOnStartup, new ISplListener() {
                    @Override
                    public void onSplReady(SuperPlaylist superPlaylist) {
                        if (superPlaylist != null) {
                            nearestAdvert.setSpl(superPlaylist);
                        } else {
                            // This is thrown inside the callback, outside the try block below.
                            return;
                        }
                        maybeHandleAdvertReady(nearestAdvert, startPosition);
                    }

                    @Override
                    public void onSplFail(Exception e) {
                        // A failure is only logged. The latch then gets at most the subtitle call,
                        // so this advert is never prepared.
                        e.printStackTrace();
                    }
                });
            } else {
                maybeHandleAdvertReady(nearestAdvert, startPosition);
            }

            SubtitleJsonSource.saveSubtitlesAsSubripIfNeeded(mPlayerViewRef.get(), nearestAdvert, new SubtitleJsonSource.ISubsReady() {
                @Override
                public void onSubsReady(String subtitlesUrl) {
                    nearestAdvert.setSubtitlesUrl(subtitlesUrl);
                    maybeHandleAdvertReady(nearestAdvert, startPosition);
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void maybeHandleAdvertReady(Advert nearestAdvert, long startPosition) {
        if (mMediaLatch.getCount() <= 0) {
            // A null media source leaves mPreparedAdvert unchanged.
            MediaSource mediaSource = mSourceBuilder.buildMediaSource(nearestAdvert, mPlayerViewRef.get().getCurrentConfig());
            if (mediaSource != null) {
                // Resets both the position and the state of the advert player.
                mAdvertPlayer.prepare(mediaSource, true, true);
                setAdvertPrepared(nearestAdvert);
            }
            // A preroll found at position 0 is only marked pending on the view rather than
            // switched to. This runs even when no media source was built.
            if (startPosition == 0 && nearestAdvert.getShowTime() == 0 && nearestAdvert.getShowAfterTime() == 0) {
                playAdvert(nearestAdvert, false);
            }
        } else {
            mMediaLatch.countDown();
        }
    }

    private void playAdvert(Advert advert, boolean startCurrentPlayedTime) {
        // True switches the view to the advert now; false leaves it pending on the view.
        if (startCurrentPlayedTime) {
            // switch the player to the advert now
            mPlayerViewRef.get().switchToAdvert(advert);
        } else {
            // remember the advert for later playback
            mPlayerViewRef.get().setAdvertPending(advert);
        }
        removePreparedAdvert(advert);
    }

    /**
     * Removes given advert so it will not be played again
     *
     * @param advert advert to remove if it is the prepared one
     */
    public void removePreparedAdvert(Advert advert) {
        // Any other advert is ignored, so passing one that is not yet prepared removes nothing.
        if (advert != null && advert.equals(mPreparedAdvert)) {
            mAdverts.remove(mPreparedAdvert);
            mPreparedAdvert = null;
        }
    }

    public void setAdvertSkippableNotified(Advert advert) {
        advert.setSkipNotified(true);
    }

    public boolean advertHasSkippableNotified(Advert advert) {
        return advert.isSkipNotified();
    }
}
