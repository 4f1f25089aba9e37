/*
 * Shows a panorama bitmap with OpenGL ES 2. The view hands the bitmap and the drag offsets to its
 * renderer, which uploads the bitmap as a texture on the GL thread and draws one full-screen quad;
 * its fragment shader samples only a window of the texture. Frames are drawn only on request, so
 * each new bitmap and each drag calls requestRender. Yaw and pitch are written on the UI thread
 * and read on the GL thread.
 */
package cz.obrirel.sreality.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The panorama viewer: the panorama photo as an OpenGL texture of which the view shows a window as wide as the
 * view's aspect allows; dragging turns it around (wrapping at the photo's edges) and up and down.
 */
public class GLPhotoView extends GLSurfaceView {

    private final PanoramaRenderer mRenderer = new PanoramaRenderer();
    private float mLastX;
    private float mLastY;

    public GLPhotoView(Context context) {
        this(context, null);
    }

    public GLPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mRenderer.setBitmap(bitmap);
        requestRender();
    }

    /** The part of the photo shown: horizontal turn 0..1 (wraps) and vertical offset -1..1. */
    public float getYaw() {
        return mRenderer.yaw;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getWidth() > 0 && getHeight() > 0) {
            // A drag across the whole view width turns the view by half the photo, and a drag over
            // the full height moves pitch by 1. For example, a 200 px drag to the right on a 1000
            // px wide view gives dYaw = -200 / 1000 / 2 = -0.1.
            mRenderer.turn(-(event.getX() - mLastX) / getWidth() / 2, (event.getY() - mLastY) / getHeight());
            requestRender();
        }
        // The position is stored on every event, including ACTION_DOWN, so the first move is
        // measured from the touch-down point.
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    private static final class PanoramaRenderer implements GLSurfaceView.Renderer {
        private static final String VERTEX = "attribute vec2 p; attribute vec2 t; varying vec2 v;"
                + "void main() { gl_Position = vec4(p, 0.0, 1.0); v = t; }";
        private static final String FRAGMENT = "precision mediump float; uniform sampler2D s; uniform vec4 w;"
                + "varying vec2 v; void main() { gl_FragColor = texture2D(s, vec2(fract(w.x + v.x * w.z), w.y + v.y * w.w)); }";
        private Bitmap mBitmap;
        private boolean mUpload;
        private int mProgram;
        private int mTexture;
        private float mAspect = 1f;
        /**
         * Both are volatile because turn writes them on the UI thread and onDrawFrame reads them
         * on the GL thread.
         */
        volatile float yaw;
        volatile float pitch;

        /**
         * Locked together with the block in onDrawFrame, so the bitmap and its upload flag are
         * always read as a pair.
         */
        synchronized void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            mUpload = true;
        }

        void turn(float dYaw, float dPitch) {
            // The second modulo brings negative values back into 0..1. For example, 0.05 - 0.1 =
            // -0.05, then -0.05 % 1 = -0.05, plus 1 gives 0.95, and 0.95 % 1 = 0.95.
            yaw = ((yaw + dYaw) % 1f + 1f) % 1f;
            pitch = Math.max(-1f, Math.min(1f, pitch + dPitch));
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
            GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
            GLES20.glLinkProgram(mProgram);
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTexture = textures[0];
            // A new surface has a fresh texture, so the kept bitmap is flagged to be uploaded
            // again on the next frame.
            mUpload = true;
        }

        private static int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            mAspect = height == 0 ? 1f : (float) width / height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            Bitmap bitmap;
            synchronized (this) {
                // The flag is taken and cleared under the lock, but the upload runs outside it.
                bitmap = mUpload ? mBitmap : null;
                mUpload = false;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            if (bitmap != null) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            if (mBitmap == null) {
                return;
            }
            float photoAspect = (float) mBitmap.getWidth() / mBitmap.getHeight();
            // These are the fractions of the photo that are shown. For a 0.5625 view and a photo
            // with aspect 4, width = 0.140625 and height = 1. For a view with aspect 2 and a
            // square photo, width = 1 and height = 0.5.
            float width = Math.min(1f, mAspect / photoAspect);
            float height = Math.min(1f, photoAspect / mAspect);
            GLES20.glUseProgram(mProgram);
            // y is the window's top. With height 0.5, pitch -1 gives a top of 0 and pitch 1 gives
            // 0.5; with full height, pitch has no effect.
            GLES20.glUniform4f(GLES20.glGetUniformLocation(mProgram, "w"), yaw, (1f - height) / 2 * (1f + pitch), width, height);
            // Each vertex holds x, y and then s, t. The stride is 16 bytes, and position 2 is
            // where the texture coordinates start. Vertices at the top of the screen (y = 1) take
            // t = 0.
            java.nio.FloatBuffer quad = java.nio.ByteBuffer.allocateDirect(16 * 4).order(java.nio.ByteOrder.nativeOrder())
                    .asFloatBuffer().put(new float[]{-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0});
            int p = GLES20.glGetAttribLocation(mProgram, "p");
            int t = GLES20.glGetAttribLocation(mProgram, "t");
            quad.position(0);
            GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 16, quad);
            quad.position(2);
            GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(p);
            GLES20.glEnableVertexAttribArray(t);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
