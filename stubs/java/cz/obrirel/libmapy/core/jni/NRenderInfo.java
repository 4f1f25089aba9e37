// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni;

/** The renderer's frame statistics: all zero, since nothing is drawn. */
public class NRenderInfo {
    public int getFps() {
        return 0;
    }

    public int getDrawCount() {
        return 0;
    }

    public int getRenderObjectCount() {
        return 0;
    }

    public int getTriangleCount() {
        return 0;
    }
}
