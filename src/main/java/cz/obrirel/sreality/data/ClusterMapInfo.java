/*
 * Holds the title, subtitle, image URL and id shown for a cluster on the map and carries them
 * through parcels. The Parcel constructor reads the four fields in the same order writeToParcel
 * writes them, so both must change together, and the public constructor stores its arguments as
 * given.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ClusterMapInfo implements Parcelable {

    public static final Creator<ClusterMapInfo> CREATOR = new Creator<ClusterMapInfo>() {
        @Override
        public ClusterMapInfo createFromParcel(Parcel in) {
            return new ClusterMapInfo(in);
        }

        @Override
        public ClusterMapInfo[] newArray(int size) {
            return new ClusterMapInfo[size];
        }
    };

    public String title;
    public String subtitle;
    public String imageUrl;
    public long id;

    protected ClusterMapInfo(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        imageUrl = in.readString();
        id = in.readLong();
    }

    public ClusterMapInfo(String title, String subtitle, String imageUrl, long id){
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(imageUrl);
        dest.writeLong(id);
    }


}
