// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.libmapy.core.jni.resource.NTexture;

import stubs.map.NativeMap;

/**
 * An image on the map: a texture whose anchor (offsetX, offsetY image pixels from its top left) sits on a mercator
 * position, drawn at a scale.
 */
public class NImageObject extends NMapObject {

    public final NTexture texture;
    public double x;
    public double y;
    public final float offsetX;
    public final float offsetY;
    public float scale = 1f;

    public NImageObject(NTexture texture, double x, double y, float offsetX, float offsetY) {
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        NativeMap.allocateObject(this);
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
