/*
 * Holds a snapshot of the map view whose fields are final, although the rectangle it holds can
 * still be changed through getMapSpace. It derives the latitude and longitude of the centre from
 * that mercator rectangle. It is written to a Parcel and read back from one by hand, field by
 * field in a single fixed order.
 */
package cz.obrirel.libmapy.core;

import android.os.Parcel;

import cz.obrirel.libmapy.location.AnuLocation;

/** What the map shows: host size, the mercator rectangle, density, zoom, mercators per host pixel, rotation, tilt. */
public class MapSpaceInfo {

    private final int mViewportWidth;
    private final int mViewportHeight;
    private final RectD mMapSpace;
    private final float mDensityScale;
    private final int mZoom;
    private final float mFloatZoom;
    /**
     * PopupModule.getPopupSpace divides this by the density scale to size a popup in mercators.
     */
    private final float mMetersPerPx;
    private final double mRotation;
    private final double mTilt;

    public MapSpaceInfo(int viewportWidth, int viewportHeight, RectD mapSpace, float densityScale, int zoom,
                        float floatZoom, float metersPerPx, double rotation, double tilt) {
        mViewportWidth = viewportWidth;
        mViewportHeight = viewportHeight;
        mMapSpace = mapSpace;
        mDensityScale = densityScale;
        mZoom = zoom;
        mFloatZoom = floatZoom;
        mMetersPerPx = metersPerPx;
        mRotation = rotation;
        mTilt = tilt;
    }

    public int getViewportWidth() {
        return mViewportWidth;
    }

    public int getViewportHeight() {
        return mViewportHeight;
    }

    /** The live rectangle (callers may adjust it). */
    public RectD getMapSpace() {
        return mMapSpace;
    }

    public float getDensityScale() {
        return mDensityScale;
    }

    public int getZoom() {
        return mZoom;
    }

    public float getFloatZoom() {
        return mFloatZoom;
    }

    public float getMetersPerPx() {
        return mMetersPerPx;
    }

    public double getRotation() {
        return mRotation;
    }

    public double getTilt() {
        return mTilt;
    }

    /**
     * Converts the centre of the rectangle to WGS-84 again on every call, with altitude 0; for
     * example, a centre at mercator y 0 gives latitude 0.
     */
    private AnuLocation centre() {
        return AnuLocation.createLocationFromMercator(mMapSpace.centerX(), mMapSpace.centerY(), 0);
    }

    /** The latitude of the centre of the map space. */
    public double getLat() {
        return centre().getLatitude();
    }

    /**
     * Longitude of the same centre: x 0 gives 0, and x equal to EARTH_RADIUS times pi gives 180.
     */
    public double getLon() {
        return centre().getLongitude();
    }

    /**
     * The order written is two ints, the rectangle's four doubles, a float, an int, two floats and
     * two doubles. readFromParcel must read in exactly this order, or every later value shifts.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mViewportWidth);
        dest.writeInt(mViewportHeight);
        mMapSpace.writeToParcel(dest, flags);
        dest.writeFloat(mDensityScale);
        dest.writeInt(mZoom);
        dest.writeFloat(mFloatZoom);
        dest.writeFloat(mMetersPerPx);
        dest.writeDouble(mRotation);
        dest.writeDouble(mTilt);
    }

    public static MapSpaceInfo readFromParcel(Parcel in) {
        // Java evaluates arguments from left to right, so these reads run in the order
        // writeToParcel wrote them, and the constructor's parameter order matches it.
        return new MapSpaceInfo(in.readInt(), in.readInt(), RectD.CREATOR.createFromParcel(in), in.readFloat(),
                in.readInt(), in.readFloat(), in.readFloat(), in.readDouble(), in.readDouble());
    }

    @Override
    public String toString() {
        // Leaves out the density scale and the fractional zoom.
        return "MapSpaceInfo(" + mViewportWidth + "x" + mViewportHeight + ", " + mMapSpace + ", zoom " + mZoom
                + ", " + mMetersPerPx + " m/px, rotation " + mRotation + ", tilt " + mTilt + ")";
    }
}
