/*
 * Represents one real-estate listing, read from a server response struct and passed between
 * Android components as a Parcelable. createFromAnucStruct walks "_embedded.estates" and builds
 * one Realty per entry, recording its position. The struct constructor reads plain fields, the
 * note, image and link URLs from "_links", the GPS position and labels. writeToParcel and the
 * Parcel constructor must read and write the same fields in the same order and with the same
 * types, or every field after a mismatch is read wrongly.
 */
package cz.obrirel.sreality.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.ArrayList;
import java.util.List;

public class Realty extends BaseObject {

    /**
     * Declared with type BaseObject but always creates Realty instances, so Parcel readers can
     * handle listings as BaseObject.
     */
    public static final Parcelable.Creator<BaseObject> CREATOR = new Parcelable.Creator<BaseObject>() {
        @Override
        public BaseObject createFromParcel(Parcel source) {
            return new Realty(source);
        }

        @Override
        public BaseObject[] newArray(int size) {
            return new Realty[size];
        }
    };
    private String mName;
    private String mAddress;
    private Long mPrice;
    private boolean mHasTempNote = false;
    private String mId;
    private String[] mDynamicDownImageUrls;
    private String[] mDynamicUpImageUrls;
    private String mDetailUrl;
    private String mNote;
    private Boolean mIsNew;
    private String mIterator;
    private long mRegionTip;
    private boolean mIsAuction;
    private long mAuctionPrice;
    private long mIdToLog;
    private String[] mLabels;
    private boolean mHasFloorPlan = false;
    private boolean mHaspanorama = false;
    private int mIndex;

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as ints where
     * any non-zero value means true.
     */
    protected Realty(Parcel in) {
        mName = in.readString();
        mAddress = in.readString();
        mPrice = in.readLong();
        mHasTempNote = in.readInt() != 0;
        mId = in.readString();
        mDynamicDownImageUrls = in.createStringArray();
        mDynamicUpImageUrls = in.createStringArray();
        mDetailUrl = in.readString();
        mNote = in.readString();
        mIsNew = in.readInt() != 0;
        mIterator = in.readString();
        mRegionTip = in.readLong();
        mAuctionPrice = in.readLong();
        mIsAuction = in.readInt() != 0;
        // mLocation is not declared in this class, so it is a field inherited from BaseObject.
        mLocation = in.readParcelable(AnuLocation.class.getClassLoader());
        mLabels = in.createStringArray();
        mHasFloorPlan = in.readInt() != 0;
        mHaspanorama = in.readInt() != 0;
        mIndex = in.readInt();
        mIdToLog = in.readLong();
    }

    /**
     * Each field falls back to a default when its key is missing: null for strings, 0 for numbers
     * and false for flags. The index is the entry's position in the response list.
     */
    public Realty(AnucStruct estate, int index) {
        mIndex = index;
        mName = estate.getString("name", null);
        mAddress = estate.getString("locality", null);
        mPrice = estate.getLong("price", 0);
        mIsNew = estate.getBoolean("new", false);
        mRegionTip = estate.getLong("region_tip", 0);
        AnucStruct embeddedStruct = estate.getStruct("_embedded", null);
        mIsAuction = estate.getBoolean("is_auction", false);
        mAuctionPrice = estate.getLong("auctionPrice", 0);
        mIdToLog = estate.getLong("hash_id", 0);
        // The note comes from "_embedded.note.note"; mHasTempNote stays false here and only
        // setNote changes it.
        AnucStruct noteStruct = embeddedStruct == null ? null : embeddedStruct.getStruct("note", null);
        if (noteStruct != null) {
            mNote = noteStruct.getString("note", null);
        }

        AnucStruct linkStruct = estate.getStruct("_links", null);
        if (linkStruct != null) {
            // Add dynamic images up
            AnucArray dynamicImages = linkStruct.getArray("dynamicUp", null);
            if (dynamicImages != null) {
                // The URL array always matches the source array's length; a slot stays null when
                // its entry is not a struct or has no "href".
                mDynamicUpImageUrls = new String[dynamicImages.getLength()];
                for (int j = 0; j < dynamicImages.getLength(); j++) {
                    AnucStruct dynamicImageUrl = dynamicImages.getStruct(j);
                    if (dynamicImageUrl != null) {
                        mDynamicUpImageUrls[j] = dynamicImageUrl.getString("href", null);
                    }
                }
            }

            // Add dynamic images down
            dynamicImages = linkStruct.getArray("dynamicDown", null);
            if (dynamicImages != null) {
                mDynamicDownImageUrls = new String[dynamicImages.getLength()];
                for (int j = 0; j < dynamicImages.getLength(); j++) {
                    AnucStruct dynamicImageUrl = dynamicImages.getStruct(j);
                    if (dynamicImageUrl != null) {
                        mDynamicDownImageUrls[j] = dynamicImageUrl.getString("href", null);
                    }
                }
            }
        }

        if (linkStruct != null) {
            AnucStruct selfStruct = linkStruct.getStruct("self", null);
            if (selfStruct != null) {
                mDetailUrl = selfStruct.getString("href", null);
                // The id is the last path segment of the detail URL, so ".../estates/12345" gives
                // "12345". If "self" has no "href", split throws on null, the exception is caught
                // and mId stays null.
                try {
                    // parse id
                    if (mDetailUrl.split("/").length > 0) {
                        mId = Uri.parse(mDetailUrl).getLastPathSegment();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }

        if (linkStruct != null) {
            AnucStruct iteratorStruct = linkStruct.getStruct("iterator", null);
            if (iteratorStruct != null) {
                mIterator = iteratorStruct.getString("href", null);
            }
        }

        AnucStruct gpsStruct = estate.getStruct("gps", null);
        if (gpsStruct != null) {
            // Missing "lat" or "lon" values become 0, but a location is created whenever the "gps"
            // struct exists.
            mLocation = AnuLocation.createLocationFromWGS(
                    gpsStruct.getDouble("lat", 0),
                    gpsStruct.getDouble("lon", 0),
                    0);
        }

        AnucArray labelsArray = estate.getArray("labels", null);
        if (labelsArray != null && labelsArray.getLength() > 0) {
            // Null or empty labels leave a null slot instead of shortening the array, so readers
            // of getLabels must skip nulls.
            mLabels = new String[labelsArray.getLength()];
            for (int i = 0; i < labelsArray.getLength(); ++i) {
                String label = labelsArray.getString(i, null);
                if (label != null && !label.isEmpty()) {
                    mLabels[i] = label;
                }
            }
        }
        // Only the integer 1 counts as true; any other value, or a missing key, leaves the flag
        // false.
        mHaspanorama = estate.getInt("has_panorama", 0) == 1;
        mHasFloorPlan = estate.getInt("has_floor_plan", 0) == 1;
    }

    /**
     * Always returns a list and never null: it is empty when the struct, "_embedded" or "estates"
     * is missing.
     */
    public static List<BaseObject> createFromAnucStruct(AnucStruct struct) {
        List<BaseObject> results = new ArrayList<>();
        if (struct == null) {
            return results;
        }

        AnucStruct embeddedStruct = struct.getStruct("_embedded", null);
        if (embeddedStruct == null) {
            return results;
        }

        AnucArray estates = embeddedStruct.getArray("estates", null);

        if (estates != null) {
            results = new ArrayList<>();

            for (int i = 0; i < estates.getLength(); i++) {
                AnucStruct estate = estates.getStruct(i, null);
                // The loop counter becomes the listing's index, so indexes run 0, 1, 2 in response
                // order.
                results.add(new Realty(estate, i));
            }
        }

        return results;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public Long getPrice() {
        return mPrice;
    }

    public String getNote() {
        return mNote;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public String[] getDynamicDownImageUrls() {
        return mDynamicDownImageUrls;
    }

    public String[] getDynamicUpImageUrls() {
        return mDynamicUpImageUrls;
    }

    @Override
    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String getIterator() {
        return mIterator;
    }

    /**
     * A non-null note marks the listing as having a temporary note; passing null clears both the
     * note and the flag.
     */
    public void setNote(String note) {
        mNote = note;
        if (note != null) {
            mHasTempNote = true;
        } else {
            mHasTempNote = false;
        }
    }

    public boolean hasTempNote() {
        return mHasTempNote;
    }

    public long getRegionTip() {
        return mRegionTip;
    }

    @Override
    public AnuLocation getLocation() {
        return mLocation;
    }

    public boolean isAuction() {
        return mIsAuction;
    }

    public long getAuctionPrice() {
        return mAuctionPrice;
    }

    @Override
    public long getHashId() {
        return mIdToLog;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order and types here define the parcel layout read back by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeLong(mPrice);
        dest.writeInt(mHasTempNote ? 1 : 0);
        dest.writeString(mId);
        dest.writeStringArray(mDynamicDownImageUrls);
        dest.writeStringArray(mDynamicUpImageUrls);
        dest.writeString(mDetailUrl);
        dest.writeString(mNote);
        dest.writeInt(mIsNew ? 1 : 0);
        dest.writeString(mIterator);
        dest.writeLong(mRegionTip);
        dest.writeLong(mAuctionPrice);
        dest.writeInt(mIsAuction ? 1 : 0);
        dest.writeParcelable(mLocation, flags);
        dest.writeStringArray(mLabels);
        dest.writeInt(mHasFloorPlan ? 1 : 0);
        dest.writeInt(mHaspanorama ? 1 : 0);
        dest.writeInt(mIndex);
        dest.writeLong(mIdToLog);
    }

    public boolean hasLabels() {
        // Since && binds tighter than ||, this is true when there is at least one label, or a
        // floor plan, or a panorama; the flags alone are enough even with no label array.
        return mLabels != null && (mLabels.length > 0) || mHasFloorPlan || mHaspanorama;
    }

    public String[] getLabels() {
        return mLabels;
    }

    public boolean hasPanorama() {
        return mHaspanorama;
    }

    public boolean hasFloorPlan() {
        return mHasFloorPlan;
    }

    public int getIndex() {
        return mIndex;
    }
}
