/*
 * Places a texture at a fixed location as one image object, anchored at the texture source's
 * offsets. It keeps a scale that carries over whenever the object is rebuilt.
 */
package cz.obrirel.libmapy.mapmodule.image;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NImageObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.MapModule;

import java.util.Collections;
import java.util.List;

/** An image on a place of the map, at a scale. */
public class ImageModule extends MapModule {

    private final AnuLocation mLocation;
    /**
     * Supplies the texture and its anchor offsets each time the native objects are made.
     */
    private final ResourceTextureSource mTexture;
    private float mScale = 1f;
    private NImageObject mImage;

    public ImageModule(AnuLocation location, ResourceTextureSource texture) {
        mLocation = location;
        mTexture = texture;
    }

    public AnuLocation getLocation() {
        return mLocation;
    }

    @Override
    protected List<NMapObject> onCreateNativeObjects(NMapControl mapControl) {
        mImage = new NImageObject(mTexture.getTexture(), mLocation.getMercatorX(), mLocation.getMercatorY(),
                mTexture.getOffsetX(), mTexture.getOffsetY());
        // Each rebuilt object starts from the stored scale, so a setScale call made before the
        // object existed still applies.
        mImage.setScale(mScale);
        return Collections.singletonList(mImage);
    }

    @Override
    protected double[] getClickPosition() {
        // Always the image's own location, not the point that was tapped.
        return new double[]{mLocation.getLatitude(), mLocation.getLongitude()};
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = scale;
        if (mImage != null) {
            mImage.setScale(scale);
        }
    }
}
