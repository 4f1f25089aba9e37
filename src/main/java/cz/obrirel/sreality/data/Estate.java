package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a raw estate struct. Parcelling writes only the title and image URL.
 * The struct itself is not written, so a restored Estate has a null mStruct and uses those values.
 */
public class Estate extends BaseObject {
    public static final Creator<Estate> CREATOR = new Creator<Estate>() {
        @Override
        public Estate createFromParcel(Parcel in) {
            return new Estate(in);
        }

        @Override
        public Estate[] newArray(int size) {
            return new Estate[size];
        }
    };
    private String mTitle;
    private String mUrl;
    private AnucStruct mStruct;

    public Estate(AnucStruct struct){
        mStruct = struct;
    }

    protected Estate(Parcel in) {
        mTitle = in.readString();
        mUrl = in.readString();
    }

    @Override
    public String toString() {
        // A restored Estate has no struct and falls back to its title.
        if(mStruct == null){
            return String.valueOf(mTitle);
        }
        return mStruct.toString();
    }

    @Override
    public long getHashId() {
        // Every estate reports hash id 0.
        return 0;
    }

    @Override
    public String getDetailUrl() {
        if(mStruct == null){
            return null;
        }
        String selfHref = null;
        AnucStruct links = mStruct.getStruct("_links", null);
        if(links != null) {
            AnucStruct self = links.getStruct("self", null);
            if (self != null) {
                selfHref = self.getString("href", null);
            }
        }
        return selfHref;
    }

    /**
     * Returns null, not an empty list, when the struct is null or has no "_embedded.estates".
     * Otherwise there is one Estate per element, and a non-struct element wraps null.
     */
    public static List<BaseObject> getEstatesFromStruct(AnucStruct struct) {
        if(struct == null){
            return null;
        }

        List<BaseObject> out = null;
        AnucStruct embedded = struct.getStruct("_embedded", null);
        if (embedded != null) {
            AnucArray mEstates = embedded.getArray("estates", null);
            if (mEstates != null) {
                out = new ArrayList<>();

                for (int i = 0; i < mEstates.getLength(); i++) {
                    out.add(new Estate(mEstates.getStruct(i, null)));
                }
            }
        }

        return out;
    }

    public String getTitle() {
        // "..." is shown when "name" is missing. A restored Estate returns its parcelled title.
        if(mStruct == null){
            return mTitle;
        }
        return mStruct.getString("name", "...");
    }

    /**
     * Returns null unless "_links.image.href" exists. A restored Estate returns its parcelled URL.
     */
    public String getUrl() {
        if(mStruct == null){
            return mUrl;
        }
        AnucStruct links = mStruct.getStruct("_links", null);
        if(links == null){
            return null;
        }

        AnucStruct image = links.getStruct("image", null);

        if(image == null){
            return null;
        }

        return image.getString("href", null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mStruct != null ? getTitle() : mTitle);
        dest.writeString(mStruct != null ? getUrl() : mUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
