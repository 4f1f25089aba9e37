// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.mapdatacontroller;

import cz.obrirel.libmapy.core.jni.NAppSetup;
import cz.obrirel.libmapy.core.jni.NMapControlCore;

/** Feeds map data to the connected map control (nothing to feed without the renderer). */
public class BaseMapDataController {
    private final NAppSetup mSetup;
    private NMapControlCore mMapControl;
    private boolean mInitialized;

    public BaseMapDataController(NAppSetup setup, int dpi, boolean offline) {
        mSetup = setup;
    }

    public void connectMapControl(NMapControlCore mapControl) {
        mMapControl = mapControl;
    }

    public NMapControlCore getConnectedMapControl() {
        return mMapControl;
    }

    public void init() {
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }
}
