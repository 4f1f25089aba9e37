// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.libmapy.core.jni.datatype.Vector3d;

import org.bytedeco.javacpp.Pointer;

import stubs.map.NativeMap;

/**
 * The camera: position (web-mercator metres, y to the north), mercators per host pixel (dp), heading, tilt and the
 * host size. Every change is reported to the map control at once. Host pixels map to positions around the centre.
 */
public class NMapControlCore extends Pointer {

    private final NativeMap.Model mModel;
    private final GestureProcessor mGestureProcessor;
    private double mX;
    private double mY;
    private double mMpp = GeoMath.zoomToMercatorsPerPixel(7);
    private double mHeading;
    private double mTilt;
    private double mHostWidth;
    private double mHostHeight;

    public NMapControlCore(NativeMap.Model model) {
        mModel = model;
        address = NativeMap.nextAddress();
        mGestureProcessor = new GestureProcessor(this);
        // the centre of the country at start
        mX = 1725000;
        mY = 6410000;
    }

    public GestureProcessor getGestureProcessor() {
        return mGestureProcessor;
    }

    private void changed() {
        mModel.onSpaceChanged();
    }

    public double getHeadingAngle() {
        return mHeading;
    }

    public void setHeadingAngle(double heading) {
        if (!Double.isNaN(heading)) {
            mHeading = heading;
            changed();
        }
    }

    public double getTiltAngle() {
        return mTilt;
    }

    public void setTiltAngle(double tilt) {
        if (!Double.isNaN(tilt)) {
            mTilt = Math.max(0, Math.min(65, tilt));
            changed();
        }
    }

    public Vector2d getHostSize() {
        return new Vector2d(mHostWidth, mHostHeight);
    }

    public void setHostSize(double width, double height) {
        mHostWidth = width;
        mHostHeight = height;
        changed();
    }

    public double getMercatorsPerPixel() {
        return mMpp;
    }

    /** Clamped to the zoom range; NaN, 0 and negative values are refused. */
    public void setMercatorsPerPixel(double mpp) {
        if (Double.isNaN(mpp) || mpp <= 0) {
            return;
        }
        mMpp = Math.max(getMinMercatorsPerPixel(), Math.min(getMaxMercatorsPerPixel(), mpp));
        changed();
    }

    public double getMaxMercatorsPerPixel() {
        return GeoMath.zoomToMercatorsPerPixel(4);
    }

    public double getMinMercatorsPerPixel() {
        return GeoMath.zoomToMercatorsPerPixel(18);
    }

    public Vector2d getMapPosition() {
        return new Vector2d(mX, mY);
    }

    public void setMapPosition(Vector2d position) {
        mX = position.getX();
        mY = position.getY();
        changed();
    }

    public void animToPosition(Vector2d position, int durationMs) {
        setMapPosition(position);
    }

    public void animToPosAndMercatorsPerPixel(Vector2d position, double mpp, int durationMs) {
        mX = position.getX();
        mY = position.getY();
        setMercatorsPerPixel(mpp);
        changed();
    }

    public void hostPixelToMapPosition(Vector2d pixel, Vector2d out) {
        out.set(mX + (pixel.getX() - mHostWidth / 2) * mMpp, mY - (pixel.getY() - mHostHeight / 2) * mMpp);
    }

    public void hostPixelToMapPosition(Vector2d pixel, double z, Vector3d out) {
        Vector2d position = new Vector2d();
        hostPixelToMapPosition(pixel, position);
        out.set(position.getX(), position.getY(), z);
    }

    public void hostPixelToMapPosition3d(Vector2d pixel, Vector3d out) {
        hostPixelToMapPosition(pixel, 0, out);
    }

    public void mapPositionToHostPixel(Vector2d position, Vector2d out) {
        out.set((position.getX() - mX) / mMpp + mHostWidth / 2, (mY - position.getY()) / mMpp + mHostHeight / 2);
    }
}
