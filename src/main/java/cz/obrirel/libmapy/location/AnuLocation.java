package cz.obrirel.libmapy.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A WGS-84 location that also gives its web-mercator (EPSG:3857) coordinates in metres, y growing to the north.
 * It has its own CREATOR, so that it comes back from a Parcel as an AnuLocation.
 */
public class AnuLocation extends Location {

    /** Radius of the web-mercator sphere, in metres. */
    public static final double EARTH_RADIUS = 6378137.0;

    public static final Parcelable.Creator<AnuLocation> CREATOR = new Parcelable.Creator<AnuLocation>() {
        @Override
        public AnuLocation createFromParcel(Parcel in) {
            return new AnuLocation(Location.CREATOR.createFromParcel(in));
        }

        @Override
        public AnuLocation[] newArray(int size) {
            return new AnuLocation[size];
        }
    };

    public AnuLocation(Location location) {
        super(location);
    }

    public static AnuLocation createLocationFromWGS(double latitude, double longitude, float altitude) {
        Location location = new Location("anu");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        return new AnuLocation(location);
    }

    public static AnuLocation createLocationFromMercator(double x, double y, float altitude) {
        double longitude = Math.toDegrees(x / EARTH_RADIUS);
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
        return createLocationFromWGS(latitude, longitude, altitude);
    }

    public double getMercatorX() {
        return EARTH_RADIUS * Math.toRadians(getLongitude());
    }

    public double getMercatorY() {
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(getLatitude()) / 2));
    }
}
