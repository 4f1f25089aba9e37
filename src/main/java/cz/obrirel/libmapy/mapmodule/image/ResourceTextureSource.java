package cz.obrirel.libmapy.mapmodule.image;

import android.content.Context;

import cz.obrirel.libmapy.core.jni.resource.NTexture;

/** A drawable as a map texture (made once, on first use), with the anchor that sits on the position. */
public class ResourceTextureSource {

    private final Context mContext;
    private final int mDrawableRes;
    private final String mTag;
    private NTexture mTexture;
    private float mOffsetX;
    private float mOffsetY;

    public ResourceTextureSource(Context context, int drawableRes, String tag) {
        mContext = context.getApplicationContext();
        mDrawableRes = drawableRes;
        mTag = tag;
    }

    /** The anchor in image pixels from the top left (the tip of a balloon, say). */
    public void setOffset(float x, float y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    public float getOffsetX() {
        return mOffsetX;
    }

    public float getOffsetY() {
        return mOffsetY;
    }

    public NTexture getTexture() {
        if (mTexture == null) {
            mTexture = new NTexture(mContext, mDrawableRes, mTag);
        }
        return mTexture;
    }
}
