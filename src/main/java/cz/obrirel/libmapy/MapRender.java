/*
 * Renders the map on the GLSurfaceView thread by passing the surface's size and frames to a native
 * renderer. connectMapControl attaches the native control, and the native surface is set up on the
 * first size change or frame that finds it attached. queueEvent lets any thread hand work to the
 * GL thread and request a draw. Each frame runs the queued events, then the pre-draw listener, the
 * native draw and the post-draw listener, and counts the frame. Once the queue is empty, the frame
 * asks the handler to stop rendering. Teardown needs disconnectMapControl (pause) before clear,
 * which destroys the native control.
 */
package cz.obrirel.libmapy;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.Log;

import cz.obrirel.libmapy.controller.INativeController;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NMapRender;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRender implements INativeController, GLSurfaceView.Renderer {

    /**
     * Both callbacks run on the GL thread, immediately around each native draw call.
     */
    public interface IRenderDrawListener {

        public void onPreDraw();

        public void onPostDraw();

    }

    private final MapContext.DrawRequestHandler mDrawRequestHandler;
    private final IRenderStateListener mRenderStateListener;
    /**
     * Frames counted since the last getFps call, and that call's time in epoch seconds.
     */
    private int mFpsCount;
    private int mFpsTime;
    private int mWidth;
    private int mHeight;
    /**
     * Captured each frame so that queued events, such as the screenshot, can call GL directly.
     */
    private GL10 gl;
    private IRenderDrawListener mRenderDrawListener;
    /**
     * Guarded by its own monitor: queueEvent may add from any thread, and onDrawFrame drains it on
     * the GL thread.
     */
    private final LinkedList<Runnable> mEvents = new LinkedList<>();
    private NMapControl mNMapControl;
    private NMapRender mNMapRender;
    private boolean mNativeRenderInitialized;
    private boolean mMapControllerPaused;

    MapRender(
        MapContext.DrawRequestHandler drawRequestHandler,
        IRenderStateListener drawRequestListener
    ) {
        mDrawRequestHandler = drawRequestHandler;
        mRenderStateListener = drawRequestListener;
    }

    void setNativeRender(NMapControl nMapControl, NMapRender nMapRender) {

        mNMapControl = nMapControl;
        mNMapRender = nMapRender;
        mNMapRender.setDrawRequestHandler(mDrawRequestHandler);
        // Reconnecting clears the paused flag that clear checks.
        mMapControllerPaused = false;


    }

    /**
     * Creates the native surface on first use, afterwards only passes the new size to it.
     */
    private void initNativeSurface() {
        if (!mNativeRenderInitialized) {
            mNMapRender.onSurfaceCreated();
            mNMapRender.onSurfaceChanged(mWidth, mHeight);
            mNativeRenderInitialized = true;
        } else {
            mNMapRender.onSurfaceChanged(mWidth, mHeight);
        }

        // The listener hears about both first creation and later resizes.
        sendSurfaceChanged(mWidth, mHeight);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    boolean isNativeRenderInitialized() {
        return mNativeRenderInitialized;
    }

    /**
     * Left empty because the native render may not be connected yet; setup is deferred to
     * onSurfaceChanged or onDrawFrame.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        // Size is stored even without a native render, so a later onDrawFrame can initialize with
        // it.
        mWidth = width;
        mHeight = height;

        // pokud mame napojeny native render
        if (mNMapRender != null) {
            initNativeSurface();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        if (mNMapRender == null) {
            return;
        }

        // Covers a native render connected after the last surface change.
        if (!mNativeRenderInitialized) {
            initNativeSurface();
        }

        this.gl = gl;

        synchronized (mEvents) {
            for (Runnable r : mEvents) {
                r.run();
            }
            mEvents.clear();
        }

        // Read once into a local, so a concurrent setRenderDrawListener(null) cannot clear it
        // between the check and the call.
        IRenderDrawListener preDrawListener = mRenderDrawListener;
        if (preDrawListener != null) {
            preDrawListener.onPreDraw();
        }

        // A failed native draw is only logged; the post-draw listener and frame count still run.
        try {
            mNMapRender.onDrawFrame();
        } catch (Exception e) {
            Log.w("MapRender", e.toString());
        }

        IRenderDrawListener postDrawListener = mRenderDrawListener;
        if (postDrawListener != null) {
            postDrawListener.onPostDraw();
        }

        increaseFps();

        // pokud neni zadny dalsi event v cekajici fronte, pak se zastavi rendering
        // budi se jen a pouze pokud se pridava event ruznqymi metodami okolo
        synchronized (mEvents) {
            // An event queued after this check still calls requestDraw, which restarts drawing.
            if (mEvents.isEmpty()) {
                mDrawRequestHandler.requestRenderStop();
            }
        }

    }

    private synchronized void increaseFps() {
        ++mFpsCount;
    }

    /**
     * Averages frames per whole second since the previous call, then resets both fields. Example:
     * 120 frames over 4 seconds gives 30; within the same second it returns the raw count. The
     * first call divides by all seconds since epoch, since mFpsTime starts at 0.
     */
    synchronized int getFps() {

        int seconds = (int) (System.currentTimeMillis() / 1000);

        int seconds_diff = seconds - mFpsTime;

        int fps;

        if (seconds_diff > 0) {
            fps = mFpsCount / seconds_diff;
        } else {
            fps = mFpsCount;
        }

        mFpsTime = seconds;
        mFpsCount = 0;

        return fps;
    }

    private void sendSurfaceChanged(int width, int height) {
        mRenderStateListener.onRenderSizeChanged(width, height);
    }

    void enableDrawRequests(boolean enabled) {
        NMapRender nMapRender = mNMapRender;
        if (nMapRender != null) {
            nMapRender.enableDrawRequests(enabled);
        }
    }

    public void queueEvent(Runnable r) {
        synchronized (mEvents) {
            mEvents.addLast(r);
        }

        // pokud uz neni render aktivni spustime na to skoro misto
        mDrawRequestHandler.requestDraw();
    }

    /**
     * Expects setMapControllerPaused(true) first, normally via disconnectMapControl. After this,
     * onDrawFrame returns early until a control is reconnected.
     */
    public void clear() {

        if (!mMapControllerPaused) {
            Log.e("MapRender", "MAP CONTROLLER NOT PAUSED WHEN DESTROYING MAP CONTROL!!!");
        }

        if (mNMapControl != null) {
            Log.d("MapRender", "Destroying native render");
            mNMapControl.destroy();
            mNMapControl = null;
            mNMapRender = null;
            mNativeRenderInitialized = false;
            Log.d("MapRender", "Native render destroyed");
        }
    }

    void setMapControllerPaused(boolean paused) {
        mMapControllerPaused = paused;
        // Notifies the listener on every call, whether pausing or unpausing.
        mRenderStateListener.onRenderDestroyed();
    }

    void setRenderDrawListener(IRenderDrawListener renderDrawListener) {
        mRenderDrawListener = renderDrawListener;
    }

    public boolean isInitialized() {
        return mNativeRenderInitialized;
    }

    @Override
    public void connectMapControl(NMapControl mapControl) {
        setNativeRender(mapControl, mapControl.getMapRender());
    }

    @Override
    public void disconnectMapControl(NMapControl mapControl) {
        // Only pauses and stops draw requests; the native control stays alive until clear.
        setMapControllerPaused(true);
        enableDrawRequests(false);
    }

    public void takeScreenshot(IMapScreenshotListener screenshotListener) {
        // Runs on the GL thread at the next frame, so the listener callbacks fire there.
        queueEvent(() -> {
            int[] pixelsBuffer = new int[mWidth * mHeight];
            int[] bitmapBuffer = new int[mWidth * mHeight];

            // OpenGL pacejky od leveho dolniho rohu, Bitmap od leveho horniho
            IntBuffer pixelBuffer = IntBuffer.wrap(pixelsBuffer);
            ((Buffer) pixelBuffer).position(0);

            try {
                gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
            } catch (GLException e) {
                screenshotListener.onScreenshotTakeError();
                return;
            }

            //otocime bitmapu + prohodi kanal r a b u RGB
            for (int y = 0; y < mHeight; ++y) {
                // Example: with height 4, GL row 0 becomes bitmap row 3.
                int currentY = mHeight - y - 1;
                for (int x = 0; x < mWidth; ++x) {
                    int pixel = pixelsBuffer[y * mWidth + x];
                    // Swaps the lowest and third bytes and keeps the other two: 0xAABBCCDD becomes
                    // 0xAADDCCBB. The masks discard the sign bits from the right shift.
                    bitmapBuffer[currentY * mWidth + x] = (pixel & 0xff00ff00) | ((pixel << 16) & 0x00ff0000) | ((pixel >> 16) & 0x000000ff);
                }
            }

            screenshotListener.onScreenshotTaken(Bitmap.createBitmap(bitmapBuffer, mWidth, mHeight, Bitmap.Config.ARGB_8888));
        });
    }

    public interface IMapScreenshotListener {
        /**
         * Muze nastat ve vedlejsim vlakne.
         */
        void onScreenshotTaken(Bitmap bitmap);

        /**
         * Nastane ve vedlesjim vlakne.
         */
        void onScreenshotTakeError();
    }

    interface IRenderStateListener {
        /**
         * Size changes come from every native surface setup, and onRenderDestroyed from every
         * setMapControllerPaused call.
         */
        void onRenderSizeChanged(int widht, int height);

        void onRenderDestroyed();
    }
}
