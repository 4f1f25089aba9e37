// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.jni.datatype.Vector2d;

/** Web-mercator math: zoom z has 156543.03392804097 / 2^z mercators per pixel (256-dp tiles). */
public final class GeoMath {

    private static final double MPP_ZOOM_0 = 156543.03392804097;
    private static final double R = 6378137.0;

    private GeoMath() {}

    public static double zoomToMercatorsPerPixel(int zoom) {
        return MPP_ZOOM_0 / Math.pow(2, zoom);
    }

    public static double mercatorsPerPixelToFloatZoom(double mpp) {
        return Math.log(MPP_ZOOM_0 / mpp) / Math.log(2);
    }

    public static int mercatorsPerPixelToZoom(double mpp) {
        return (int) Math.round(mercatorsPerPixelToFloatZoom(mpp));
    }

    /** (x, y) mercator metres to (x = lon, y = lat) degrees. */
    public static Vector2d mercatorToWGS(Vector2d mercator) {
        return new Vector2d(Math.toDegrees(mercator.getX() / R),
                Math.toDegrees(2 * Math.atan(Math.exp(mercator.getY() / R)) - Math.PI / 2));
    }
}
