/*
 * Parses one listed project from an AnucStruct into display fields, image URL lists and an
 * optional location, and can rebuild itself from a Parcel. createFromAnucStruct maps each element
 * of a response's projects array through the struct constructor. The image getters prefer the
 * dynamic URL lists and fall back to the plain image list. The Parcel constructor and
 * writeToParcel must keep the same field order, since values are read back by position.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.ArrayList;
import java.util.List;

public class Project extends BaseObject {
    private String mName;
    private long mPrice;
    private String mLocality;
    private String mMoveDate;
    private String mSaleDate;
    private long mRegionTip;
    private String mDateConstructCompletion;
    private String mAnnotation;
    private long mIdToLog;

    private String[] mImageUrls;
    private String[] mDynamicUpImageUrls;
    private String[] mDynamicDownImageUrls;
    private String mDetailUrl;


    public Project(AnucStruct struct) {
        // Absent strings become null and absent numbers 0.
        mName = struct.getString("name", null);
        mPrice = struct.getLong("price", 0);
        mLocality = struct.getString("locality", null);
        mMoveDate = struct.getString("date_move", null);
        mSaleDate = struct.getString("date_sale", null);
        mRegionTip = struct.getLong("region_tip", 0);
        mAnnotation = struct.getString("annotation", null);
        mDateConstructCompletion = struct.getString("date_construct_completion", null);
        mIdToLog = struct.getLong("id", 0);


        // Each link array gives one slot per element; an element that is not a struct leaves its
        // slot null. Without _links, all three URL arrays and the detail URL stay null.
        AnucStruct links = struct.getStruct("_links", null);
        if (links != null) {
            final AnucArray dynamicUpImageUrls = links.getArray("dynamicUp", null);
            if(dynamicUpImageUrls != null) {
                mDynamicUpImageUrls = new String[dynamicUpImageUrls.getLength()];
                for (int i = 0; i < dynamicUpImageUrls.getLength(); i++) {
                    final AnucStruct imgStruct = dynamicUpImageUrls.getStruct(i);
                    if(imgStruct != null) {
                        mDynamicUpImageUrls[i] = imgStruct.getString("href", null);
                    }
                }
            }

            final AnucArray dynamicDownImageUrls = links.getArray("dynamicDown", null);
            if(dynamicDownImageUrls != null) {
                mDynamicDownImageUrls = new String[dynamicDownImageUrls.getLength()];
                for (int i = 0; i < dynamicDownImageUrls.getLength(); i++) {
                    final AnucStruct imgStruct = dynamicDownImageUrls.getStruct(i);
                    if(imgStruct != null) {
                        mDynamicDownImageUrls[i] = imgStruct.getString("href", null);
                    }
                }
            }

            final AnucArray images = links.getArray("images", null);
            if(images != null) {
                mImageUrls = new String[images.getLength()];
                for (int i = 0; i < images.getLength(); i++) {
                    final AnucStruct imgStruct = images.getStruct(i);
                    if(imgStruct != null) {
                        mImageUrls[i] = imgStruct.getString("href", null);
                    }
                }
            }

            final AnucStruct self = links.getStruct("self", null);
            if(self != null) {
                mDetailUrl = self.getString("href", null);
            }
        }

        // Without gps the location is not set here; a missing lat or lon alone defaults to 0.0.
        final AnucStruct gps = struct.getStruct("gps", null);

        if (gps != null) {
            mLocation = AnuLocation.createLocationFromWGS(
                    gps.getDouble("lat", 0.0),
                    gps.getDouble("lon", 0.0),
                    0f);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Price, the logged id and the
     * location are not in the parcel, so price and id read back as 0.
     */
    protected Project(Parcel in) {
        mName = in.readString();
        mLocality = in.readString();
        mMoveDate = in.readString();
        mSaleDate = in.readString();
        mImageUrls = in.createStringArray();
        mDynamicDownImageUrls = in.createStringArray();
        mDynamicUpImageUrls = in.createStringArray();
        mDetailUrl = in.readString();
        mDateConstructCompletion = in.readString();
        mRegionTip = in.readLong();
        mAnnotation = in.readString();
    }

    /**
     * Never returns null: a null struct or a missing projects array gives an empty list.
     */
    public static List<BaseObject> createFromAnucStruct(AnucStruct struct) {
        List<BaseObject> projects = new ArrayList<BaseObject>();
        if(struct != null) {
            AnucArray projectsArray = struct.getArray("projects", null);
            if (projectsArray != null) {
                for(int i=0;i<projectsArray.getLength();i++){
                    AnucStruct projectStruct = projectsArray.getStruct(i);
                    projects.add(new Project(projectStruct));
                }
            }
        }

        return projects;
    }

    public String getName() {
        return mName;
    }

    public long getPrice() {
        return mPrice;
    }

    public String getAddress() {
        return mLocality;
    }

    public String getDateMove() {
        return mMoveDate;
    }

    public String getDateSale() {
        return mSaleDate;
    }

    public long getRegionTip() {
        return mRegionTip;
    }

    public String getDateConstructCompletion() {
        return mDateConstructCompletion;
    }

    public String getAnnotation() {
        return mAnnotation;
    }

    /**
     * Example: a null or zero-length dynamicUp list returns mImageUrls, which may itself be null.
     */
    public String[] getDynamicUpImageUrls() {
        return mDynamicUpImageUrls != null && mDynamicUpImageUrls.length > 0 ? mDynamicUpImageUrls : mImageUrls;
    }
    public String[] getDynamicDownImageUrls() {
        return mDynamicDownImageUrls != null && mDynamicDownImageUrls.length > 0 ? mDynamicDownImageUrls : mImageUrls;
    }

    /**
     * Returns the value read from the id key, or 0 when it was absent.
     */
    public long getHashId() {
        return mIdToLog;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must mirror the Parcel constructor; changing one side requires the same change
     * on the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mLocality);
        dest.writeString(mMoveDate);
        dest.writeString(mSaleDate);
        dest.writeStringArray(mImageUrls);
        dest.writeStringArray(mDynamicDownImageUrls);
        dest.writeStringArray(mDynamicUpImageUrls);
        dest.writeString(mDetailUrl);
        dest.writeString(mDateConstructCompletion);
        dest.writeLong(mRegionTip);
        dest.writeString(mAnnotation);
    }
}
