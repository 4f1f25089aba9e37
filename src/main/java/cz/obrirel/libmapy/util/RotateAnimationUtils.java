package cz.obrirel.libmapy.util;

public final class RotateAnimationUtils {
    private RotateAnimationUtils() {}

    /** The signed shortest turn from one angle to another, in degrees (-180, 180]: 350 to 10 gives 20. */
    public static double getMinAngleDifference(double from, double to) {
        double difference = ((to - from) % 360 + 360) % 360;
        return difference > 180 ? difference - 360 : difference;
    }
}
