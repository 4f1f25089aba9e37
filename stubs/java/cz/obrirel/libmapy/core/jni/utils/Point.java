// Stand-in for the native map renderer's JNI value type (the renderer library is not part of this project).
package cz.obrirel.libmapy.core.jni.utils;

/** A pair of coordinates, in the order the caller gives them. */
public class Point {

    private final double mX;
    private final double mY;

    public Point(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
