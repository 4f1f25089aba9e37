/*
 * Extracts a company summary from a response struct and carries it through parcels.
 * createFromAnucStruct is the only way to build one from data, since the field constructor is
 * private; it takes the title from the outer struct and the logo, name and id from
 * "_embedded.company".
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucStruct;

public class Company implements Parcelable {
    public String mTitle;
    public String mLogoUrl;
    public String mName;
    public long mId;

    private Company(String title, String logoUrl, String name, long id) {
        mTitle = title;
        mLogoUrl = logoUrl;
        mName = name;
        mId = id;
    }

    /**
     * Returns null when the struct is null, has no "_embedded" or has no "company" inside it; a
     * missing logo or name stays null and a missing id becomes 0.
     */
    public static Company createFromAnucStruct(AnucStruct anucStruct) {
        if (anucStruct == null) {
            return null;
        }

        AnucStruct allPremises = anucStruct.getStruct("_embedded", null);
        if(allPremises == null){
            return null;
        }
        allPremises = allPremises.getStruct("company", null);

        Company company = null;
        if(allPremises != null){
            String title = anucStruct.getString("title", null);
            String logoUrl = allPremises.getString("logo", null);
            String name = allPremises.getString("name", null);
            long id = allPremises.getLong("id", 0);

            company = new Company(title, logoUrl, name, id);
        }

        return company;
    }

    /**
     * Reads the four fields in the order writeToParcel writes them.
     */
    protected Company(Parcel in) {
        mTitle = in.readString();
        mLogoUrl = in.readString();
        mName = in.readString();
        mId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mLogoUrl);
        dest.writeString(mName);
        dest.writeLong(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
}
