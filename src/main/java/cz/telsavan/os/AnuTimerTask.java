package cz.telsavan.os;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple implementation of a timer event handler especially
 * when waiting for longer time
 *
 *
 */
public abstract class AnuTimerTask {

    private Timer mTimer;
    private TimerHandler mTimerHandler;
    private TimerTaskImpl mTimerTask;

    private long mCountDown;
    private long mInterval;
    private long mStartTime;

    public static final int INFINITE_COUNTDOWN = -1;

    private static class TimerHandler extends Handler {

        /**
         * The weak reference lets the owning task be collected while messages are still queued.
         * Ticks then stop silently.
         */
        private WeakReference<AnuTimerTask> mTask;

        public TimerHandler(AnuTimerTask task) {
            mTask = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(Message msg) {

            AnuTimerTask task = mTask.get();

            if (null == task) return;

            long curTime = System.currentTimeMillis();
            long delta = curTime - task.mStartTime;

            if (task.mCountDown != INFINITE_COUNTDOWN) {
                // Example: countDown 10000 and interval 1000 give ticks with about 9000, 8000 and
                // so on remaining, then onFinish once delta reaches 10000.
                if (delta >= task.mCountDown) {
                    // Stop the timer task and send finished event
                    if (task.mTimerTask == null) return;
                    task.stop();
                    task.onFinish();
                } else {
                    // Send the tick with the remaining time
                    task.onTick(task.mCountDown - delta);
                }
            } else {
                // Send the tick with the elapsed time
                task.onTick(delta);
            }
        }
    }

    private class TimerTaskImpl extends TimerTask {

        private boolean mCanceled;
        private Object mLock = new Object();

        @Override
        public void run() {
            // Checking and posting under the same lock as cancel means no new message is posted
            // once cancel returns. Messages already queued still arrive.
            synchronized (mLock) {
                if (mCanceled) return;

                Message msg = mTimerHandler.obtainMessage();
                mTimerHandler.sendMessage(msg);
            }
        }

        @Override
        public boolean cancel() {
            synchronized (mLock) {
                mCanceled = true;
            }
            return super.cancel();
        }
    }

    /**
     * Creates the object
     *
     * @param countDown Count down time in milliseconds
     * @param interval  Interval in milliseconds
     */
    public AnuTimerTask(long countDown, long interval) {
        mCountDown = countDown;
        mInterval = interval;
        mTimer = new Timer();

        // The handler binds to the constructing thread's Looper, so onTick and onFinish run there.
        // That thread needs a Looper.
        mTimerHandler = new TimerHandler(this);
    }

    /**
     * Starts the task manually
     */
    public void start() {
        // The first tick comes one interval after start, not immediately.
        mStartTime = System.currentTimeMillis();
        mTimerTask = new TimerTaskImpl();
        if (mTimer == null) mTimer = new Timer();
        mTimer.schedule(mTimerTask, mInterval, mInterval);
    }

    /**
     * Stops the task manually
     */
    public void stop() {
        // Stop the timer task
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Called on each interval.
     * If counting down, then the countDownMillis represents the remaining time.
     * If never stop, then countDownMillis represents the elapsed time
     *
     * @param countDownMillis
     */
    public abstract void onTick(long countDownMillis);

    /**
     * Called when timer finishes. This is called on the thread that created the task.
     */
    public abstract void onFinish();
}
