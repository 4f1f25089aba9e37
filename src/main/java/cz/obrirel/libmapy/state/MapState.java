/*
 * Captures the map's centre, meters per pixel, rotation, style set and variant so they can travel
 * through an Android Parcel. One constructor reads the live values from a MapContext. The other
 * reads the fields back in exactly the order writeToParcel writes them.
 */
package cz.obrirel.libmapy.state;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.StyleSetCfg;
import cz.obrirel.libmapy.location.AnuLocation;

public class MapState implements Parcelable {
    public AnuLocation location;
    public float metersPerPx;
    public double rotation;
    public int dataSource;
    public String styleSetId;
    public String variantId;
    public MapSpaceInfo mapSpaceInfo;

    /**
     * location is rebuilt from the same lat/lon that mapSpaceInfo holds. styleSetId and variantId
     * stay null when the style set controller has no config, and dataSource keeps its default of
     * 0.
     */
    public MapState(MapContext context) {
        //Load current map state
        mapSpaceInfo = context.getMapSpaceController().getMapSpaceInfo();
        location = AnuLocation.createLocationFromWGS(mapSpaceInfo.getLat(), mapSpaceInfo.getLon(), 0);
        metersPerPx = mapSpaceInfo.getMetersPerPx();
        rotation = mapSpaceInfo.getRotation();

        final StyleSetCfg styleSetCfg = context.getStyleSetController().getStyleSetConfig().getValue();
        if (styleSetCfg != null) {
            styleSetId = styleSetCfg.getStyleSetId();
            variantId = styleSetCfg.getVariantId();
        }
    }

    private MapState(Parcel in) {
        // Java evaluates arguments left to right, so the first double read is latitude and the
        // second is longitude, matching writeToParcel.
        location = AnuLocation.createLocationFromWGS(in.readDouble(), in.readDouble(), 0);
        metersPerPx = in.readFloat();
        rotation = in.readDouble();
        dataSource = in.readInt();
        styleSetId = in.readString();
        variantId = in.readString();
        mapSpaceInfo = MapSpaceInfo.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format, and every change must be mirrored in the Parcel
        // constructor. writeString accepts null, so unset style ids are preserved through a write
        // and read.
        dest.writeDouble(location.getLatitude());
        dest.writeDouble(location.getLongitude());
        dest.writeFloat(metersPerPx);
        dest.writeDouble(rotation);
        dest.writeInt(dataSource);
        dest.writeString(styleSetId);
        dest.writeString(variantId);
        mapSpaceInfo.writeToParcel(dest, 0);
    }

    public static final Creator<MapState> CREATOR = new Creator<MapState>() {
        @Override
        public MapState createFromParcel(Parcel in) {
            return new MapState(in);
        }

        @Override
        public MapState[] newArray(int size) {
            return new MapState[size];
        }
    };
}
