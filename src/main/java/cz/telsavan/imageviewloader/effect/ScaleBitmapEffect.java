package cz.telsavan.imageviewloader.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Scales a bitmap to requested size.
 * This should be an ultimate scaler thus you can scale up or down. Also, it supports
 * fit and cropping modes based on ScaleMode. In crop mode, it crops the bitmap from center
 *
 *
 */

public class ScaleBitmapEffect extends BitmapEffect {

    private static final String LOGTAG = "ScaleBitmapEffect";

    public enum ScaleMode {Fit, Crop}

    ;

    private int mWidth;
    private int mHeight;
    private ScaleMode mScaleMode;

    /**
     * Creates a scale bitmap effect that scales the bitmap to given size
     *
     * @param width     Target width
     * @param height    Target height
     * @param scaleMode Scale mode (fit/crop)
     */
    public ScaleBitmapEffect(int width, int height, ScaleMode scaleMode) {
        mWidth = width;
        mHeight = height;
        mScaleMode = scaleMode;
    }


    @Override
    public Bitmap processBitmap(Bitmap src) {
        int bitmapWidth = src.getWidth();
        int bitmapHeight = src.getHeight();
        Bitmap resizedBitmap = null;
        Matrix matrix = null;

        // Fit never upscales: a bitmap within both bounds is returned untouched. Crop always
        // rescales and also enlarges smaller sources.
        if (bitmapWidth <= mWidth && bitmapHeight <= mHeight && mScaleMode != ScaleMode.Crop) {
            // Already small enough
            return src;
        } else {

            matrix = new Matrix();

            if (mScaleMode == ScaleMode.Crop) {

                float scale;
                float removedWidth = 0;
                float removedHeight = 0;

                // Compares aspect ratios without division. Example: 400x200 into 100x100 gives
                // 40000 > 20000, so scale is 0.5. The scaled bitmap is 200x100, 100 px are
                // removed, and it is drawn at x -50 to keep the center.
                if (bitmapWidth * mHeight > mWidth * bitmapHeight) {
                    // crop to width
                    scale = (float) mHeight / (float) bitmapHeight;
                    removedWidth = (bitmapWidth * scale - mWidth);
                } else {
                    // crop to height
                    scale = (float) mWidth / (float) bitmapWidth;
                    removedHeight = (bitmapHeight * scale - mHeight);
                }

                matrix.postScale(scale, scale);

                // scale and crop in first pass
                Bitmap tmpBmp = Bitmap.createBitmap(src, 0, 0, bitmapWidth, bitmapHeight, matrix, false);

                // The source is recycled whenever a new bitmap was made, so callers must not use
                // src after this call.
                if (tmpBmp != src) {
                    src.recycle();
                }

                // and crop to target size in the second pass
                resizedBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resizedBitmap);
                canvas.drawBitmap(tmpBmp, -removedWidth * 0.5f, -removedHeight * 0.5f, null);

                tmpBmp.recycle();
            } else {

                // plain fit
                float widthRatio = (float) bitmapWidth / (float) mWidth;
                float heightRatio = (float) bitmapHeight / (float) mHeight;
                float multiple = Math.max(widthRatio, heightRatio);
                float resizedRatio = 1.0f / multiple;

                matrix.postScale(resizedRatio, resizedRatio);

                resizedBitmap = Bitmap.createBitmap(src, 0, 0, bitmapWidth,
                        bitmapHeight, matrix, false);

                if (resizedBitmap != src) {
                    src.recycle();
                }
            }
        }

        return resizedBitmap;
    }

    @Override
    public String getImageTagPostfix() {
        StringBuilder sb = new StringBuilder();
        sb.append("-").append(mScaleMode.name()).append(mWidth).append("x").append(mHeight);
        return sb.toString();
    }


}
