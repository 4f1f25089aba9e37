/*
 * Represents a map marker for one estate or a group of estates, built from a cluster struct of a
 * map response and passed through parcels. create turns one struct into cluster objects, reading
 * the center, estate ids, final flag and optional bounding corners. getClusterId gives each marker
 * an id, either the estate id or one derived from position and zoom, and equals and hashCode rely
 * on it. Parcel reading and writing must keep the same field order.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Cluster extends MapPoi implements Parcelable {

    public static final Creator<Cluster> CREATOR = new Creator<Cluster>() {
        @Override
        public Cluster createFromParcel(Parcel in) {
            return new Cluster(in);
        }

        @Override
        public Cluster[] newArray(int size) {
            return new Cluster[size];
        }
    };
    /**
     * The zoom default is replaced by every constructor; mNote is set only from a parcel, so
     * clusters made by create keep the empty note.
     */
    public int mZoom = 15;
    public String mNote = "";
    public boolean mIsFinal = false;
    public String mTitle;
    public String mSubtitle;
    /**
     * Estate id of a final cluster, or 0 for an aggregate cluster; 0 makes getClusterId derive the
     * id from the position.
     */
    public long mIDs;
    public AnuLocation mPosition;
    public AnuLocation mLeftBottomBounding;
    public AnuLocation mRightTopBounding;

    protected Cluster(Parcel in) {
        mTitle = in.readString();
        mSubtitle = in.readString();
        mIDs = in.readLong();
        mZoom = in.readInt();
        mNote = in.readString();
        mIsFinal = in.readInt() == 1;
        mPosition = in.readParcelable(AnuLocation.class.getClassLoader());
        mLeftBottomBounding = in.readParcelable(AnuLocation.class.getClassLoader());
        mRightTopBounding = in.readParcelable(AnuLocation.class.getClassLoader());
    }

    public Cluster(AnuLocation position, long IDs, String title, String subtitle, int zoom, boolean isFinal, AnuLocation leftBottomBounding, AnuLocation rightTopBounding) {
        mPosition = position;
        mIDs = IDs;
        mTitle = title;
        mSubtitle = subtitle;
        mZoom = zoom;
        mIsFinal = isFinal;

        mLeftBottomBounding = leftBottomBounding;
        mRightTopBounding = rightTopBounding;
    }

    /**
     * Returns at most one cluster. A final cluster with an "estate_ids" array becomes one cluster
     * titled with its first id, e.g. ids [42, 77] give id 42 and title "42", while an empty array
     * gives an empty list. Any other struct becomes one cluster with id 0 and an empty title. Both
     * branches read "center", which must be present.
     */
    public static List<Cluster> create(AnucStruct struct, int zoom) {
        AnucStruct center = struct.getStruct("center", null);
        AnucArray ids = struct.getArray("estate_ids", null);
        boolean isFinal = struct.getBoolean("final_cluster", false);
        ArrayList<Cluster> out = new ArrayList<>();

        // Missing corner structs leave the bounds null; getBoundingPoints needs both corners set.
        AnuLocation leftBottom = null;
        AnucStruct leftBottomStruct = struct.getStruct("leftBottomBounding", null);
        if(leftBottomStruct != null) {
            leftBottom = AnuLocation.createLocationFromWGS(leftBottomStruct.getDouble("lat", 0),leftBottomStruct.getDouble("lon", 0),0);
        }

        AnuLocation rightTop = null;
        AnucStruct rightTopStruct = struct.getStruct("rightTopBounding", null);
        if(rightTopStruct != null) {
            rightTop = AnuLocation.createLocationFromWGS(rightTopStruct.getDouble("lat", 0),rightTopStruct.getDouble("lon", 0),0);
        }

        if (ids != null && isFinal) {
            // only the first estate of a final cluster is used
            for (int i = 0; i < ids.getLength(); i++) {
                if(i < 1) {
                    long id = ids.getLong(i, 0);
                    String title = String.valueOf(ids.getLong(i));
                    String subtitle = "";
                    AnuLocation pos = AnuLocation.createLocationFromWGS(center.getDouble("lat", 0), center.getDouble("lon", 0), 0);
                    out.add(new Cluster(pos, id, title, subtitle, zoom, isFinal, leftBottom, rightTop));
                }else{
                    break;
                }
            }
        } else {
            String title = "" + ("");
            String subtitle = "";
            AnuLocation pos = AnuLocation.createLocationFromWGS(center.getDouble("lat", 0), center.getDouble("lon", 0), 0);
            out.add(new Cluster(pos, 0, title, subtitle, zoom, isFinal, leftBottom, rightTop));
        }

        return out;
    }

    /**
     * For id 0 the raw bit patterns of latitude and longitude are added to the zoom and folded by
     * Long.hashCode, which XORs the upper and lower 32 bits, so the result fits an int. Two
     * aggregate clusters at the same center and zoom get the same id, while a different zoom gives
     * a different sum.
     */
    public long getClusterId() {
        if (mIDs == 0) {
            return Long.valueOf(Double.doubleToLongBits(mPosition.getLatitude()) + Double.doubleToLongBits(mPosition.getLongitude()) + mZoom).hashCode();
        }

        return mIDs;
    }

    @Override
    public long getId() {
        return getClusterId();
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public String getSubtitle2() {
        return null;
    }

    @Override
    public String getNote() {
        return mNote;
    }

    public AnuLocation getLocation() {
        return mPosition;
    }

    public int getZoom() {
        return mZoom;
    }

    public AnuLocation getLeftBottomBounding() {
        return mLeftBottomBounding;
    }

    public AnuLocation getRightTopBounding() {
        return mRightTopBounding;
    }

    /**
     * Precondition: both bounding corners are non-null. Returns the left-bottom point first, then
     * the right-top one, each as latitude and longitude.
     */
    public List<Point> getBoundingPoints() {
        ArrayList<Point> out = new ArrayList<>();
        out.add(new Point(mLeftBottomBounding.getLatitude(), mLeftBottomBounding.getLongitude()));
        out.add(new Point(mRightTopBounding.getLatitude(), mRightTopBounding.getLongitude()));

        return out;
    }

    public boolean isFinal(){
        return mIsFinal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; mIsFinal is stored as an int, 1 for true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mSubtitle);
        dest.writeLong(mIDs);
        dest.writeInt(mZoom);
        dest.writeString(mNote);
        dest.writeInt(mIsFinal ? 1 : 0);
        dest.writeParcelable(mPosition, flags);
        dest.writeParcelable(mLeftBottomBounding, flags);
        dest.writeParcelable(mRightTopBounding, flags);
    }

    /**
     * Equality needs the same class, equality under MapPoi and the same getId; hashCode combines
     * the same two parts so equal clusters hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Cluster cluster = (Cluster) o;
        return getId() == cluster.getId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getId());
    }
}
