/*
 * SurfaceView that lays itself out to match the video's width-to-height ratio and receives its
 * surface through holder callbacks. Setting a ratio triggers a new layout, and onMeasure then
 * shrinks one dimension to fit.
 */
package cz.obrirel.lib_player;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

class VideoSurfaceView extends SurfaceView implements
        SurfaceManager.ISurface {

    private static final float MAX_ASPECT_RATIO_DEFORMATION_PERCENT = 0.01f;

    /**
     * Zero means no ratio is known, and the measured size is then used as it is.
     */
    private float videoAspectRatio;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoWidthHeightRatio(float ratio) {
        // Layout is requested only when the ratio actually changes, which avoids needless measure
        // passes.
        if (videoAspectRatio != ratio) {
            videoAspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {

    }

    @Override
    public void setSurfaceCallbacks(SurfaceHolder.Callback callback) {
        getHolder().addCallback(callback);
    }

    @Override
    public boolean isAvailable() {
        // True once the holder's surface has been created and not yet destroyed.
        return getHolder().getSurface().isValid();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspectRatio != 0) {
            float viewAspectRatio = (float) width / height;
            float videoNewAspectRatio = videoAspectRatio;
            // Relative mismatch between video and view; within one percent the view keeps its
            // size. For a 1000x1000 view and a ratio of 1.6, the mismatch is 0.6, so the height
            // becomes 625. For a 1600x900 view and a ratio of 1.5, it is about -0.16, so the width
            // becomes 1350.
            float aspectDeformation =  videoNewAspectRatio / viewAspectRatio - 1;
            if (aspectDeformation > MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
                height = (int) (width / videoNewAspectRatio);
            } else if (aspectDeformation < -MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
                width = (int) (height * videoNewAspectRatio);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public Bitmap getBitmap() {
        // A SurfaceView's pixels cannot be read back here, so no snapshot is offered.
        return null;
    }
}
