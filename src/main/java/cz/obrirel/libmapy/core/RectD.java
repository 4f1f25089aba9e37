/*
 * Describes a mutable rectangle with public double edges, used for mercator extents. It measures
 * itself, tests points with inclusive edges, and clips to or grows around other geometry in place.
 * It round-trips through a Parcel as four doubles.
 */
package cz.obrirel.libmapy.core;

import android.os.Parcel;
import android.os.Parcelable;

/** A rectangle in mercator space: top is the smaller y (south), bottom the larger. */
public class RectD implements Parcelable {

    public double left;
    public double top;
    public double right;
    public double bottom;

    /**
     * Reads left, top, right and bottom, the same order writeToParcel writes them in.
     */
    public static final Creator<RectD> CREATOR = new Creator<RectD>() {
        @Override
        public RectD createFromParcel(Parcel in) {
            return new RectD(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public RectD[] newArray(int size) {
            return new RectD[size];
        }
    };

    /**
     * Starts as (0,0,0,0), and union keeps that origin inside the result: growing it by the point
     * (5,-3) gives (0,-3,5,0).
     */
    public RectD() {
    }

    public RectD(double left, double top, double right, double bottom) {
        set(left, top, right, bottom);
    }

    public void set(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Negative only when left exceeds right.
     */
    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }

    public double centerX() {
        return (left + right) / 2;
    }

    public double centerY() {
        return (top + bottom) / 2;
    }

    /**
     * Rectangles with zero width or zero height still count as valid.
     */
    public boolean isValid() {
        return left <= right && top <= bottom;
    }

    /**
     * Edges are inclusive, so a point on the border counts as contained.
     */
    public boolean contains(double x, double y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /** Shrinks this rectangle to its overlap with r; false (and unchanged) when they don't overlap. */
    public boolean intersect(RectD r) {
        // Touching edges count as overlap: (0,0,10,10) with (10,5,20,15) becomes the zero-width
        // (10,5,10,10) and returns true.
        if (r.left > right || r.right < left || r.top > bottom || r.bottom < top) {
            return false;
        }
        set(Math.max(left, r.left), Math.max(top, r.top), Math.min(right, r.right), Math.min(bottom, r.bottom));
        return true;
    }

    /** Grows this rectangle to take in the point. */
    public void union(double x, double y) {
        set(Math.min(left, x), Math.min(top, y), Math.max(right, x), Math.max(bottom, y));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(left);
        dest.writeDouble(top);
        dest.writeDouble(right);
        dest.writeDouble(bottom);
    }

    @Override
    public String toString() {
        return "RectD(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
