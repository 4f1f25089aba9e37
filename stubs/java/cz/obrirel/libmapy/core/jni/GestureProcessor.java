// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.nativesharedutils.vector.NVector2d;

import org.bytedeco.javacpp.Pointer;

import stubs.map.NativeMap;

/** Turns gestures (in host pixels) into camera changes at once; there are no animations. */
public class GestureProcessor extends Pointer {

    private final NMapControlCore mCore;

    GestureProcessor(NMapControlCore core) {
        mCore = core;
        address = NativeMap.nextAddress();
    }

    public void stopAllAnimations() {
    }

    public boolean isZoomAnimationRunning() {
        return false;
    }

    /** One zoom level in, keeping the tapped place under the finger. */
    public void onDoubleTap(Vector2d hostPixel) {
        zoomAround(hostPixel, 0.5);
    }

    /** One zoom level out. */
    public void onTwoFingerTap(Vector2d hostPixel) {
        zoomAround(hostPixel, 2);
    }

    /** Moves the map by a drag of (dx, dy) host pixels. */
    public void onPan(double dx, double dy) {
        Vector2d position = mCore.getMapPosition();
        double mpp = mCore.getMercatorsPerPixel();
        mCore.setMapPosition(new Vector2d(position.getX() - dx * mpp, position.getY() + dy * mpp));
    }

    /** Scales the map around a host pixel (a pinch): factor above 1 zooms in. */
    public void onPinch(Vector2d hostPixel, double factor) {
        if (factor > 0) {
            zoomAround(hostPixel, 1 / factor);
        }
    }

    public void manipulationCompleted(NVector2d position, float velocity) {
    }

    private void zoomAround(Vector2d hostPixel, double mppFactor) {
        Vector2d before = new Vector2d();
        mCore.hostPixelToMapPosition(hostPixel, before);
        mCore.setMercatorsPerPixel(mCore.getMercatorsPerPixel() * mppFactor);
        Vector2d after = new Vector2d();
        mCore.hostPixelToMapPosition(hostPixel, after);
        Vector2d position = mCore.getMapPosition();
        mCore.setMapPosition(new Vector2d(position.getX() + before.getX() - after.getX(),
                position.getY() + before.getY() - after.getY()));
    }
}
