/*
 * Wraps a native shared texture made from an Android bitmap, from a drawable resource drawn into a
 * bitmap, or from an asset loaded natively. It also keeps a static debug registry of live
 * textures. Each constructor sets the tag, calls a native allocate and then records the texture. A
 * deallocate call with a true argument removes that record before the native side is released.
 */
package cz.obrirel.libmapy.core.jni.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashSet;
import java.util.Set;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Wrapper of native resource - texture.
 */
@Name("MapControl::Android::Resource::CSharedTexture")
@Platform(include = "Android/MapControl/Resource/CSharedTexture.h", library = "mapcontrol_jni")
public class NTexture extends Pointer {


    /**
     * Entries are "tag - hexAddress", so a record can be removed only while the address still
     * equals the one seen when it was added.
     */
    private static HashSet<String> sAllocatedTextures = new HashSet<>();

    private static void addTexture(NTexture texture) {
        sAllocatedTextures.add(texture.mTag + " - " + Long.toHexString(texture.address));

    }

    private static void removeTexture(NTexture texture) {
        sAllocatedTextures.remove(texture.mTag + " - " + Long.toHexString(texture.address));
    }

    public static Set<String> getAllocatedTexture() {
        // Returns a copy, so later allocations or releases do not change a set the caller already
        // holds.
        return new HashSet<>(sAllocatedTextures);
    }

    private String mTag;

    /**
     * Allocate texture from bitmap.
     */
    public NTexture(Bitmap bitmap, String tag) {
        mTag = tag;
        this.allocate(bitmap);
        // Recorded only after allocate, because the key uses the address that the native call
        // assigns.
        addTexture(this);

    }

    /**
     * Allocate texture from resource.
     */
    public NTexture(Context context, int resId, String tag) {
        mTag = tag + " - " + resId;
        Drawable markerImage = context.getResources().getDrawable(resId);
        // The bitmap takes the drawable's intrinsic size, so a 24x32 drawable gives a 24x32
        // ARGB_8888 bitmap, and the drawable is drawn across all of it.
        Bitmap markerImageBitmap = Bitmap.createBitmap(markerImage.getIntrinsicWidth(), markerImage.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerImageBitmap);
        markerImage.setBounds(0,0, canvas.getWidth(), canvas.getHeight());
        markerImage.draw(canvas);
        this.allocate(markerImageBitmap);
        addTexture(this);

    }

    public NTexture(AssetManager assetManager, String resIdString) {
        mTag = "Asset texture - " + resIdString;

        allocate(assetManager, resIdString);
        addTexture(this);
    }

    /**
     * Update texture's bitmap.
     */
    public native void setBitmap(@Raw Object bitmap);

    public native int getHeight();

    public native int getWidth();

    /**
     * Returns pointer to shared pointer to texture.
     */
    @Name("getTexture")
    public native TexturePointer getTexturePointer();

    private native void allocate(Object bitmap);

    private native void allocate(Object assetManager, @StdString String resIdString);

    @Override
    public void deallocate(boolean b) {
        if (b) {
            removeTexture(this);
        }
        super.deallocate(b);
    }
}
