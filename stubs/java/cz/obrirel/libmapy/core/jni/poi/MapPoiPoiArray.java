// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.poi;

import java.util.ArrayList;
import java.util.List;

public class MapPoiPoiArray {
    private final List<MapPoi> mPois = new ArrayList<>();

    public MapPoiPoiArray(List<MapPoi> pois) {
        mPois.addAll(pois);
    }

    public int size() {
        return mPois.size();
    }

    public MapPoi getPoiAt(int index) {
        return mPois.get(index);
    }
}
