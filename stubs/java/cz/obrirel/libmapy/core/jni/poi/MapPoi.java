// Stand-in for the native map renderer's JNI POI type (the renderer library is not part of this project).
package cz.obrirel.libmapy.core.jni.poi;

/** A point of interest of the map data (or a subclass's own): its id, texts and mercator location. */
public class MapPoi {

    private final long mId;
    private final String mTitle;
    private final double mX;
    private final double mY;

    public MapPoi() {
        this(0, null, 0, 0);
    }

    public MapPoi(long id, String title, double x, double y) {
        mId = id;
        mTitle = title;
        mX = x;
        mY = y;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public double getLocationX() {
        return mX;
    }

    public double getLocationY() {
        return mY;
    }

    public String getSubtitle() {
        return null;
    }

    public String getSubtitle2() {
        return null;
    }

    public String getNote() {
        return null;
    }

    /** Every POI made in Java stands for the same (null) native object, as a JavaCPP pointer would. */
    @Override
    public boolean equals(Object o) {
        return o instanceof MapPoi;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
