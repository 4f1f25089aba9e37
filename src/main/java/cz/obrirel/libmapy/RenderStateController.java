package cz.obrirel.libmapy;

/**
 * Decides when the render loop runs: a draw request starts it (the listener's onRenderStart) and is consumed by the
 * next frame; while locked (an animation runs) the loop keeps running.
 */
public class RenderStateController {

    private boolean mDrawRequested;
    private int mLocks;
    private MapContext.RenderListener mRenderListener;

    void setRenderListener(MapContext.RenderListener listener) {
        mRenderListener = listener;
    }

    public synchronized void requestRenderDraw() {
        mDrawRequested = true;
        if (mRenderListener != null) {
            mRenderListener.onRenderStart();
        }
    }

    /** True once for each request: whether a draw was asked for since the last call. */
    synchronized boolean consumeRenderDraw() {
        boolean requested = mDrawRequested;
        mDrawRequested = false;
        return requested;
    }

    synchronized boolean isRenderDrawLocked() {
        return mLocks > 0;
    }

    public synchronized void lockRenderDraw() {
        mLocks++;
        requestRenderDraw();
    }

    public synchronized void unlockRenderDraw() {
        if (mLocks > 0) {
            mLocks--;
        }
    }
}
