package cz.obrirel.libmapy.util;

import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.List;

/**
 * The screen rectangle (pixels) that a mercator rectangle or a set of WGS points (latitude, longitude) takes at
 * the map's current position and zoom; MapSpaceController.showViewportSpace fits such a rectangle into the view.
 */
public final class MapSpaceUtils {
    private MapSpaceUtils() {}

    public static RectD computeViewportSpace(MapSpaceController controller, RectD mercatorRect) {
        double[] a = controller.convertMercatorToPx(mercatorRect.left, mercatorRect.top);
        double[] b = controller.convertMercatorToPx(mercatorRect.right, mercatorRect.bottom);
        if (a == null || b == null) {
            return new RectD();
        }
        return new RectD(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
    }

    public static RectD computeViewportSpace(MapSpaceController controller, List<Point> points) {
        RectD mercator = null;
        for (Point point : points) {
            AnuLocation location = AnuLocation.createLocationFromWGS(point.getX(), point.getY(), 0);
            if (mercator == null) {
                mercator = new RectD(location.getMercatorX(), location.getMercatorY(), location.getMercatorX(),
                        location.getMercatorY());
            } else {
                mercator.union(location.getMercatorX(), location.getMercatorY());
            }
        }
        return mercator == null ? new RectD() : computeViewportSpace(controller, mercator);
    }
}
