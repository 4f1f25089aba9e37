// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni;

import java.util.ArrayList;
import java.util.List;

public class NStyleSetVector {
    private final List<StyleSetCfg> mItems = new ArrayList<>();

    public NStyleSetVector(List<StyleSetCfg> items) {
        mItems.addAll(items);
    }

    public long size() {
        return mItems.size();
    }

    public StyleSetCfg get(long index) {
        return mItems.get((int) index);
    }
}
