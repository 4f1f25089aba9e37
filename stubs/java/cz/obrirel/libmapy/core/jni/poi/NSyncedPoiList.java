// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.poi;

import java.util.LinkedHashSet;
import java.util.Set;

/** The ids of the POIs the renderer hides. */
public class NSyncedPoiList {
    private final Set<Long> mIds = new LinkedHashSet<>();

    public synchronized void add(long id) {
        mIds.add(id);
    }

    public synchronized void remove(long id) {
        mIds.remove(id);
    }

    public synchronized void clear() {
        mIds.clear();
    }

    public synchronized boolean contains(long id) {
        return mIds.contains(id);
    }
}
