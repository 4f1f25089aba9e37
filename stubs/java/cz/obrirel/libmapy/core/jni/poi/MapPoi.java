// Stand-in for the native map renderer's JNI POI type (the renderer library is not part of this project).
package cz.obrirel.libmapy.core.jni.poi;

/** A point of interest on the map; subclasses give its texts, id and mercator location. */
public class MapPoi {

    public long getId() {
        return 0;
    }

    public String getTitle() {
        return null;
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
