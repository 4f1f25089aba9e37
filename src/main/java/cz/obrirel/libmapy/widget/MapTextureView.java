/*
 * Renders the map on demand and drives frames with a java.util.Timer: while it is running, a
 * RenderTimer task calls requestRender once per interval. startRender, stopRender and
 * setRenderUpdateInterval are synchronized on the view and use the timer's running flag to skip
 * redundant calls. Changing the interval throws away the old Timer and builds a new one,
 * restarting it only if it was running. onDestroy cancels the Timer and drops the RenderTimer.
 */
package cz.obrirel.libmapy.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cz.obrirel.libmapy.opengl.GlTextureView;

import java.util.Timer;
import java.util.TimerTask;

public final class MapTextureView extends GlTextureView implements IMapRenderView {

    public MapTextureView(Context context) {
        this(context, null);
    }

    public MapTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // The timer is created with a 16 ms interval, about 62 render requests per second, but it
        // is not started here.
        mRenderTimer = new RenderTimer(DEFAULT_RENDER_UPDATE_INTERVAL);
        setEGLContextClientVersion(2);
        super.setEGLConfigChooser(8, 8, 8, 0, 24, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer ends its thread for good, so this RenderTimer can never be
        // scheduled again and is dropped.
        if (mRenderTimer != null) {
            mRenderTimer.stop();
            mRenderTimer.mTimer.cancel();
        }
        mRenderTimer = null;
    }

    /**
     * Inner class RenderTimer - servisni trida pro casovac krtelo
     * (nikoliv GL renderu)
     */
    public class RenderTimer {
        private long mInterval;
        private Timer mTimer;
        private TimerTaskImpl mTimerTask;
        /**
         * The synchronized view methods read this flag to decide whether start or stop is needed.
         */
        boolean running = false;

        public RenderTimer(long interval) {
            mInterval = interval;
            mTimer = new Timer();
        }

        // volat jen uvntr mutex.lock
        public void start() {
            running = true;

            // A fresh task is needed on every start because a TimerTask cannot be scheduled a
            // second time. This is fixed-delay scheduling, so the first frame comes one interval
            // after start. If schedule throws, for example after the Timer was cancelled, the
            // error is logged instead of propagated.
            mTimerTask = new TimerTaskImpl();
            try {
                mTimer.schedule(mTimerTask, mInterval, mInterval);
            } catch (java.lang.Exception e) {
                Log.e("REnderTimer", e.toString());
            }
        }

        // volat jen uvntr mutex.lock
        public void stop() {
            running = false;

            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }

        /**
         * Runs on the Timer's thread. Because run and cancel take the same lock, once cancel
         * returns no later run can reach requestRender.
         */
        private class TimerTaskImpl extends TimerTask {
            private final Object mLock = new Object();
            private boolean mCanceled;

            @Override
            public void run() {
                synchronized (mLock) {
                    if (!mCanceled) {
                        requestRender();
                    }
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
    }

    public static final String LOGTAG = "MapRenderView";

    public static final int DEFAULT_RENDER_UPDATE_INTERVAL = 16;
    public static final int REQUIRED_FPS = 60;

    private RenderTimer mRenderTimer;

    /**
     * startRender - spusti timer krtelo
     */
    @Override
    public synchronized void startRender() {
        if (!mRenderTimer.running) {
            mRenderTimer.start();
        }
    }

    /**
     * stopRender - zastavi timer krtelo
     */
    @Override
    public synchronized void stopRender() {
        if (mRenderTimer.running) {
            mRenderTimer.stop();
        }
    }

    /**
     * setRenderUpdateInterval - zmeni interval krteleni
     */
    @Override
    public synchronized void setRenderUpdateInterval(int updateInterval) {
        boolean runSwitched;

        // The running state is saved before stop clears it, so the new timer can be restarted to
        // match.
        runSwitched = mRenderTimer.running;

        if (runSwitched) {
            mRenderTimer.stop();
        }

        // A Timer's interval is fixed when its task is scheduled, so the old Timer is cancelled
        // and replaced. The new RenderTimer starts with running set to false.
        mRenderTimer.mTimer.cancel();
        mRenderTimer = new RenderTimer(updateInterval);

        if (runSwitched) {
            //pustim, kdyz to predtim bezelo
            mRenderTimer.start();
        }
    }

    @Override
    public void setRenderMode(int renderMode) {
        // The requested mode is ignored, and the view is kept in RENDERMODE_WHEN_DIRTY. As a
        // result, frames come only from requestRender calls such as the timer's.
        if (this.getRenderMode() != GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    @Override
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        super.setRenderer(renderer);
        // On-demand mode is applied after the renderer is attached.
        super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public View getView() {
        return this;
    }
}
