// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.datatype;

public class Vector3d {
    private double mX;
    private double mY;
    private double mZ;

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public double getZ() {
        return mZ;
    }

    public void set(double x, double y, double z) {
        mX = x;
        mY = y;
        mZ = z;
    }
}
