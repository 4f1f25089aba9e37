// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.nativesharedutils.vector;

public class NVector2d {
    public final double x;
    public final double y;

    public NVector2d(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
