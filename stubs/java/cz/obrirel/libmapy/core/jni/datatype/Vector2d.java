// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni.datatype;

public class Vector2d {
    private double mX;
    private double mY;

    public Vector2d() {
    }

    public Vector2d(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public void set(double x, double y) {
        mX = x;
        mY = y;
    }
}
