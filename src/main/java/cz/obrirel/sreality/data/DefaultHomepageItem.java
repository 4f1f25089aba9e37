/*
 * A homepage list entry that carries only a title and a type string, with no struct data behind
 * it. It satisfies BaseObject with a hash id of 0 and no detail URL, and only the title and type
 * go through the parcel, so an inherited location is lost on restore.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DefaultHomepageItem extends BaseObject {

    public static final Creator<DefaultHomepageItem> CREATOR = new Creator<DefaultHomepageItem>() {
        @Override
        public DefaultHomepageItem createFromParcel(Parcel in) {
            return new DefaultHomepageItem(in);
        }

        @Override
        public DefaultHomepageItem[] newArray(int size) {
            return new DefaultHomepageItem[size];
        }
    };
    private String mTitle;
    private String mType;

    public DefaultHomepageItem(String title, String type) {
        mTitle = title;
        mType = type;
    }

    /**
     * Reads the title and then the type, matching writeToParcel.
     */
    protected DefaultHomepageItem(Parcel in) {
        mTitle = in.readString();
        mType = in.readString();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getHashId() {
        return 0;
    }

    @Override
    public String getDetailUrl() {
        return null;
    }
}
