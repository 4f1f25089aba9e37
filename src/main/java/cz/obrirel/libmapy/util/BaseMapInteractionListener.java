package cz.obrirel.libmapy.util;

/** What the user does with the map (MapView reports it); every callback does nothing unless overridden. */
public class BaseMapInteractionListener {

    /** A pinch step around a place: its position, the move in host pixels, the zoom and rotation change. */
    public void onPinch(double geoX, double geoY, double dX, double dY, double zoomDelta, double rotationDelta) {
    }

    public void onPinchEnd() {
    }

    /** A drag moved the map by (dX, dY) host pixels. */
    public void onPan(double dX, double dY) {
    }

    public void onTap(double x, double y) {
    }
}
