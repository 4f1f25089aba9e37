/*
 * TextureView that keeps the video's width-to-height ratio in the same way as VideoSurfaceView. It
 * reports its surface through a SurfaceTextureListener, and it gets isAvailable and getBitmap for
 * ISurface from TextureView itself.
 */
package cz.obrirel.lib_player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.TextureView;

class VideoTextureView extends TextureView implements
        SurfaceManager.ISurface {

    private static final float MAX_ASPECT_RATIO_DEFORMATION_PERCENT = 0.01f;

    private float videoAspectRatio;

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoWidthHeightRatio(float ratio) {
        if (videoAspectRatio != ratio) {
            videoAspectRatio = ratio;
            // A new layout is requested only on a change; a ratio of 0 turns the fitting off.
            requestLayout();
        }
    }

    @Override
    public void setSurfaceCallbacks(SurfaceHolder.Callback callback) {

    }

    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {
        super.setSurfaceTextureListener(surfaceTextureListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspectRatio != 0) {
            float viewAspectRatio = (float) width / height;
            float videoNewAspectRatio = videoAspectRatio;
            // With a 1000x400 view (ratio 2.5) and a video ratio of 1.0, the mismatch is -0.6, so
            // the width shrinks to 400 while the height stays 400.
            float aspectDeformation =  videoNewAspectRatio / viewAspectRatio - 1;
            if (aspectDeformation > MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
                height = (int) (width / videoNewAspectRatio);
            } else if (aspectDeformation < -MAX_ASPECT_RATIO_DEFORMATION_PERCENT) {
                width = (int) (height * videoNewAspectRatio);
            }
        }
        setMeasuredDimension(width, height);
    }

}
