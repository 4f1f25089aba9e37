/*
 * Wraps a MapSpaceInfo so map state can travel as a Parcelable; the parcel holds only that object,
 * written by MapSpaceInfo.writeToParcel and read back through MapSpaceInfo.readFromParcel in the
 * parcel constructor.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.libmapy.core.MapSpaceInfo;

public class MapSaveState implements Parcelable {

    public static final Creator<MapSaveState> CREATOR = new Creator<MapSaveState>()
    {
        public MapSaveState createFromParcel(Parcel parcel) {
            return new MapSaveState(parcel);
        }
        
        public MapSaveState[] newArray(int size) {
            return new MapSaveState[size];
        }
    };

    public final MapSpaceInfo mapSpaceInfo;
    
    public MapSaveState(MapSpaceInfo mapState) {
        mapSpaceInfo = mapState;
    }

    public MapSaveState(Parcel parcel) {
        mapSpaceInfo = MapSpaceInfo.readFromParcel(parcel);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not passed on; the info is always written with flags 0.
     */
    public void writeToParcel(Parcel parcel, int arg1) {
        mapSpaceInfo.writeToParcel(parcel, 0);
    }
    
    public String toString() {
        return "MapState (map space info: " + mapSpaceInfo + ")";
    }
}
