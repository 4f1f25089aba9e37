/*
 * Builds a seller banner entry from a response struct and lets it travel through parcels.
 * createFromAnucStruct checks the response for an order id and an embedded seller struct, and only
 * when both are present creates one BannerSeller through the struct constructor, which reads
 * contact, premise and GPS data and formats the phone. The Parcel constructor and writeToParcel
 * must keep the same field order; mLocation from BaseObject is not part of it, so a restored
 * seller has no location.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;

import java.util.ArrayList;
import java.util.List;

public class BannerSeller extends BaseObject {
    public String mPhone;
    public String mEmail;
    public String mDetailUrl;
    public long mId;

    public String mName;//makleruv nick
    public String mTitle;//"Pomuzu vam s koupi/prodejem bytu v Praze"
    public String mSubtitle;//"Makler nick z realitni kancelare ..."
    public String mSellerPhoto;
    public long mOrderId;

    public String mPremiseName;
    public String mPremiseSeoName;
    public long mPremiseId;
    public String mLogoSmall;

    /**
     * The user id doubles as the hash id, so sellers without "user_id" all share 0.
     */
    @Override
    public long getHashId() {
        return mId;
    }

    @Override
    public String getDetailUrl() {
        return null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later value.
     */
    protected BannerSeller(Parcel in) {
        mPhone = in.readString();
        mEmail = in.readString();
        mDetailUrl = in.readString();
        mId = in.readLong();
        mName = in.readString();
        mTitle = in.readString();
        mSubtitle = in.readString();
        mSellerPhoto = in.readString();
        mOrderId = in.readLong();
        mPremiseName = in.readString();
        mPremiseSeoName = in.readString();
        mPremiseId = in.readLong();
        mLogoSmall = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhone);
        dest.writeString(mEmail);
        dest.writeString(mDetailUrl);
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeString(mTitle);
        dest.writeString(mSubtitle);
        dest.writeString(mSellerPhoto);
        dest.writeLong(mOrderId);
        dest.writeString(mPremiseName);
        dest.writeString(mPremiseSeoName);
        dest.writeLong(mPremiseId);
        dest.writeString(mLogoSmall);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BannerSeller> CREATOR = new Creator<BannerSeller>() {
        @Override
        public BannerSeller createFromParcel(Parcel in) {
            return new BannerSeller(in);
        }

        @Override
        public BannerSeller[] newArray(int size) {
            return new BannerSeller[size];
        }
    };

    /**
     * Returns an empty list when the struct is null or lacks "_embedded", and at most one seller
     * otherwise.
     */
    public static List<BaseObject> createFromAnucStruct(AnucStruct anucStruct) {
        List<BaseObject> bss = new ArrayList<>();
        if (anucStruct == null) {
            return bss;
        }
        long orderId = 0;

        AnucStruct allPremises = anucStruct.getStruct("_embedded", null);
        if(allPremises == null){
            return bss;
        }
        // Any exception while reading the order id or the nested seller struct counts as no
        // banner, so the list comes back empty.
        try {
            orderId = anucStruct.getLong("banner_seller_order_id");

            allPremises = allPremises.getStruct("banner_seller", null);
        } catch (Exception e) {
            // no banner seller data available
            allPremises = null;
        }

        List<BaseObject> prems = new ArrayList<>();

        String locality =  anucStruct.getString("locality_dativ", null);
        String category = anucStruct.getString("category_instrumental", null);

        // An order id of 0 also counts as no banner.
        if(orderId != 0 && allPremises != null){
            prems.add(new BannerSeller(allPremises, orderId, locality, category));
        }
        return prems;
    }
    /**
     * Expects a non-null struct; missing keys fall back to null, empty strings or 0, and only the
     * first entry of "phones" is used.
     */
    public BannerSeller(AnucStruct struct, long orderId, String locality, String category ) {
        this.mOrderId = orderId;
        mSellerPhoto = struct.getString("image", null);
        mName = struct.getString("user_name", null);
        mId = struct.getLong("user_id", 0);
        mEmail = struct.getString("email", null);
        AnucArray phones = struct.getArray("phones", null);
        if (phones != null && phones.getLength() > 0) {
            AnucStruct phonesStruct = phones.getStruct(0);
            if(phonesStruct != null) {
                mPhone = phonesStruct.getString("number", "");
                mPhone = formatPhoneNumber(mPhone);
            }
        }

        AnucStruct embedded = struct.getStruct("_embedded", null);
        if(embedded != null){
            AnucStruct premise = embedded.getStruct("premise", null);
            if(premise != null){
                mLogoSmall = premise.getString("logo_small", null);
                mPremiseName = premise.getString("name", "");
                mPremiseSeoName = premise.getString("url", "");
                mPremiseId = premise.getLong("company_id", 0);
            }
        }

        // String concatenation turns a null category, locality, name or premise name into the text
        // "null" inside these strings.
        mTitle = "Pomůžu vám s "+category+" "+locality;
        mSubtitle = "Makléř "+mName+" z realitní kanceláře "+mPremiseName;

        // Without a "gps" struct mLocation stays null; a struct missing lat or lon yields 0.0 for
        // that coordinate.
        AnucStruct gps = struct.getStruct("gps", null);
        if(gps != null){
            mLocation = AnuLocation.createLocationFromWGS(gps.getDouble("lat", 0.0), gps.getDouble("lon", 0.0), 0);
        }


    }

    /**
     * Only strings of 9 to 13 digits, '+' or '-' are reformatted; anything else is returned
     * unchanged. Nine characters become groups of three, e.g. "123456789" gives "123 456 789";
     * longer ones get a space after the fourth character and then after every three, e.g.
     * "+420123456789" gives "+420 123 456 789".
     */
    public static String formatPhoneNumber(String phone) {
        if (phone.matches("^[0-9-+]{9,13}$")) {
            StringBuffer stringBuffer = new StringBuffer(phone);
            if (phone.length() == 9) {
                // The second offset counts the space already inserted, so 7 lands after the sixth
                // original digit.
                stringBuffer.insert(3, " ").insert(7, " ");
            } else {
                stringBuffer.insert(4, " ").insert(8, " ").insert(12, " ");
            }
            phone = stringBuffer.toString();
        }
        return phone;
    }
}
