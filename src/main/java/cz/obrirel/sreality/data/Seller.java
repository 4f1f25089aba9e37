/*
 * Holds the contact details for a listing and carries them as a Parcelable. getSellerFromStruct
 * reads a seller struct with user_name, address and an optional _embedded premise.
 * getSellerFromContactStruct reads a simpler contact struct and leaves address, premise address
 * and company name null. Both split the phones array into one landline and one mobile number, and
 * writeToParcel and the Parcel constructor share one field order.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

public class Seller implements Parcelable {
    public String name;
    public String address;
    public String email;
    public String mob;
    public String phone;
    public String premiseAddress;
    public String companyName;


    /**
     * Private; instances come only from the two factories or from CREATOR.
     */
    private Seller(String name, String address, String email, String mob, String phone, String premiseAddress, String companyName) {
        super();
        this.name = name;
        this.address = address;
        this.email = email;
        this.mob = mob;
        this.phone = phone;
        this.premiseAddress = premiseAddress;
        this.companyName = companyName;
    }

    public static Seller getSellerFromStruct(final AnucStruct sellerStruct) {
        if (sellerStruct == null) {
            return null;
        }
        final String name = sellerStruct.getString("user_name", null);
        final String email = sellerStruct.getString("email", null);
        final String address = sellerStruct.getString("address", null);

        // When TEL or MOB repeats, the last entry of that type wins; entries of any other type are
        // ignored.
        final AnucArray phonesArray = sellerStruct.getArray("phones", null);
        String mob = null;
        String phone = null;
        if (phonesArray != null) {
            for (int i = 0; i < phonesArray.getLength(); i++) {
                AnucStruct phoneStruct = phonesArray.getStruct(i);
                if ("TEL".equals(phoneStruct.getString("type", null))) {
                    phone = phoneStruct.getString("number");
                    // A non-empty code is prefixed with +, so code "420" and number "123456789"
                    // give "+420123456789"; a missing or empty code leaves the number as it is.
                    if (phoneStruct.containsKey("code")
                            && phoneStruct.getString("code").length() > 0) {
                        phone = "+" + phoneStruct.getString("code") + phone;
                    }
                } else if ("MOB".equals(phoneStruct.getString("type", null))) {
                    mob = phoneStruct.getString("number");
                    if (phoneStruct.containsKey("code")
                            && phoneStruct.getString("code").length() > 0) {
                        mob = "+" + phoneStruct.getString("code") + mob;
                    }
                }
            }
        }

        String companyName = null;
        String premiseAddress = null;
        {
            final AnucStruct embededStruct = sellerStruct.getStruct("_embedded", null);
            if (embededStruct != null) {
                // premise supplies both the company name and its address; without it both stay
                // null.
                AnucStruct premiseStruct = embededStruct.getStruct("premise", null);
                if (premiseStruct != null) {
                    premiseAddress = premiseStruct.getString("address", null);
                    companyName = premiseStruct.getString("name", null);
                }

            }
        }
        return new Seller(name, address, email, mob, phone, premiseAddress, companyName);
    }

    /**
     * Phone handling matches getSellerFromStruct; the contact shape has no address or premise, so
     * those three fields are null.
     */
    public static Seller getSellerFromContactStruct(AnucStruct contactStruct) {
        if (contactStruct == null) {
            return null;
        }

        final String name = contactStruct.getString("name", null);
        final String email = contactStruct.getString("email", null);

        final AnucArray phonesArray = contactStruct.getArray("phones", null);
        String mob = null;
        String phone = null;
        if (phonesArray != null) {
            for (int i = 0; i < phonesArray.getLength(); i++) {
                AnucStruct phoneStruct = phonesArray.getStruct(i);
                if ("TEL".equals(phoneStruct.getString("type", null))) {
                    phone = phoneStruct.getString("number");
                    if (phoneStruct.containsKey("code")
                            && phoneStruct.getString("code").length() > 0) {
                        phone = "+" + phoneStruct.getString("code") + phone;
                    }
                } else if ("MOB".equals(phoneStruct.getString("type", null))) {
                    mob = phoneStruct.getString("number");
                    if (phoneStruct.containsKey("code")
                            && phoneStruct.getString("code").length() > 0) {
                        mob = "+" + phoneStruct.getString("code") + mob;
                    }
                }
            }
        }


        return new Seller(name, null, email, mob, phone, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(email);
        dest.writeString(mob);
        dest.writeString(phone);
        dest.writeString(premiseAddress);
        dest.writeString(companyName);

    }

    protected Seller(Parcel in) {
        name = in.readString();
        address = in.readString();
        email = in.readString();
        mob = in.readString();
        phone = in.readString();
        premiseAddress = in.readString();
        companyName = in.readString();
    }

    public static final Parcelable.Creator<Seller> CREATOR = new Parcelable.Creator<Seller>() {
        @Override
        public Seller createFromParcel(Parcel in) {
            return new Seller(in);
        }

        @Override
        public Seller[] newArray(int size) {
            return new Seller[size];
        }
    };
}
