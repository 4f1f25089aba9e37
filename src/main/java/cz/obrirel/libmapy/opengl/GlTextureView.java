/*
 * When the view's SurfaceTexture becomes available, a new GlThread starts. It sets up EGL on that
 * texture, calls the renderer's onSurfaceCreated, then loops: it sleeps while paused or while
 * nothing is pending in RENDERMODE_WHEN_DIRTY, calls onSurfaceChanged after a resize, and draws
 * and swaps each frame. The UI thread drives the loop through the synchronized request, resize and
 * finish methods, each of which wakes it with notifyAll. The config spec, client version and
 * renderer are read by the thread, so they must be set before the surface appears.
 */
package cz.obrirel.libmapy.opengl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView with its own GL thread, like GLSurfaceView: the renderer gets onSurfaceCreated/Changed and then
 * onDrawFrame for each requestRender (RENDERMODE_WHEN_DIRTY) or continuously; paused between onPause and onResume.
 */
public class GlTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private int mClientVersion = 2;
    /**
     * Order is red, green, blue, alpha, depth, stencil, matching setEGLConfigChooser: by default 8
     * bits per colour channel, a 16-bit depth buffer and no stencil.
     */
    private int[] mConfigSpec = {8, 8, 8, 8, 16, 0};
    private GLSurfaceView.Renderer mRenderer;
    /**
     * Continuous by default, so the thread draws frame after frame until the mode is changed to
     * RENDERMODE_WHEN_DIRTY.
     */
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private GlThread mThread;
    private boolean mPaused;

    public GlTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        mClientVersion = version;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        mConfigSpec = new int[]{red, green, blue, alpha, depth, stencil};
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
        // Waking the thread makes a switch to continuous mode start drawing at once rather than on
        // the next request.
        requestRender();
    }

    public int getRenderMode() {
        return mRenderMode;
    }

    public void requestRender() {
        // The field is read once into a local, because onSurfaceTextureDestroyed on the UI thread
        // may set it to null. Before a surface exists, the request is dropped.
        GlThread thread = mThread;
        if (thread != null) {
            thread.request();
        }
    }

    public void onResume() {
        // Clearing the flag alone would not wake a thread already waiting, so a render is also
        // requested.
        mPaused = false;
        requestRender();
    }

    public void onPause() {
        // Only sets the flag. The thread checks it the next time it evaluates its wait condition,
        // so at most the frame already in progress finishes.
        mPaused = true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each new surface gets a fresh thread with its own EGL context, so the renderer's
        // onSurfaceCreated runs again and must rebuild its GL resources.
        mThread = new GlThread(surface, width, height);
        mThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GlThread thread = mThread;
        if (thread != null) {
            thread.resize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The field is cleared before finishing, so later requestRender or resize calls no longer
        // reach the ending thread.
        GlThread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.finish();
            // Returning false keeps TextureView from releasing the SurfaceTexture. The GL thread
            // releases it itself, after it has destroyed its EGL surface.
            return false;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GlThread extends Thread {
        private final SurfaceTexture mSurface;
        private int mWidth;
        private int mHeight;
        /**
         * Both start true, so the first pass calls onSurfaceChanged with the initial size and
         * draws one frame, even in RENDERMODE_WHEN_DIRTY.
         */
        private boolean mSizeChanged = true;
        private boolean mRequested = true;
        private boolean mDone;

        GlThread(SurfaceTexture surface, int width, int height) {
            super("GlTextureView");
            mSurface = surface;
            mWidth = width;
            mHeight = height;
        }

        synchronized void request() {
            mRequested = true;
            notifyAll();
        }

        synchronized void resize(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            notifyAll();
        }

        synchronized void finish() {
            mDone = true;
            notifyAll();
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Writes the EGL major version into version[0] and the minor version into version[1].
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attributes = {EGL14.EGL_RED_SIZE, mConfigSpec[0], EGL14.EGL_GREEN_SIZE, mConfigSpec[1],
                    EGL14.EGL_BLUE_SIZE, mConfigSpec[2], EGL14.EGL_ALPHA_SIZE, mConfigSpec[3],
                    EGL14.EGL_DEPTH_SIZE, mConfigSpec[4], EGL14.EGL_STENCIL_SIZE, mConfigSpec[5],
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for at most one matching config, and only configs[0] is used below.
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], mSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // The GL10 arguments are null because drawing goes through EGL14 and GLES; renderers
            // must not use them.
            mRenderer.onSurfaceCreated(null, null);
            while (true) {
                int width;
                int height;
                boolean sizeChanged;
                synchronized (this) {
                    // Example: in WHEN_DIRTY, not paused, with no request and no resize, the
                    // thread waits. In continuous mode it waits only while paused. A finish always
                    // breaks the wait.
                    while (!mDone && (mPaused || (!mRequested && !mSizeChanged
                            && mRenderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY))) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt is treated like finish, so the thread tears down EGL
                            // and exits.
                            mDone = true;
                        }
                    }
                    if (mDone) {
                        break;
                    }
                    // The size is copied and the flags are cleared under the lock, so a request or
                    // resize arriving during the draw sets them again and causes another frame
                    // rather than being lost.
                    width = mWidth;
                    height = mHeight;
                    sizeChanged = mSizeChanged;
                    mSizeChanged = false;
                    mRequested = false;
                }
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(null, width, height);
                }
                mRenderer.onDrawFrame(null);
                EGL14.eglSwapBuffers(display, surface);
            }
            // Teardown runs in reverse order of setup: unbind the context, destroy the surface and
            // context, terminate the display, then release the SurfaceTexture that TextureView
            // left to this thread.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            mSurface.release();
        }
    }
}
