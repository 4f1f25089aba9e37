/*
 * Turns one row of a detail table, read from a parsed API structure, into a display name, a styled
 * value and a type tag. createFromStruct picks a formatting branch by the "type" string, builds
 * HTML text and renders it into a Spanned. Some types also put a link in the Bundle. The
 * Parcelable part writes the name, bundle, enum ordinal and plain text, and rebuilds the value
 * from that text.
 */
package cz.obrirel.sreality.filter;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.exceptions.AnucExceptions;

/**
 * Item detail tabulky.
 */
public class DetailItem implements Parcelable {

    /**
     * Both a type string and the Bundle key under which link types store their "url".
     */
    public final static String URL = "url";

    private static final String BOOLEAN = "boolean";

    private static final String AREA = "area";

    private static final String STRING = "string";

    private static final String PRICE_CZK = "price_czk";

    private static final String PRICE = "price";

    private static final String EDITED = "edited";

    private static final String SET = "set";

    private static final String INTEGER = "integer";

    private static final String ENERGY_PERFORMANCE = "energy_performance";

    private static final String EMERGY_EFFICIENTY_RATING = "energy_efficiency_rating";

    private static final String EMERGY_EFFICIENTY_ATTACHMENT = "energy_performance_attachment";

    private static final String COUNT = "count";

    private static final String DATE = "date";

    private static final String UNKNOWN = "";

    /**
     * Rendered HTML result; getValue returns it without styling.
     */
    private Spanned mValue;

    private String mName;

    private DetailItemType mType;

    private Bundle mBundle;

    private DetailItem(String name, Spanned value, DetailItemType type, Bundle bundle) {
        this.mName   = name;
        this.mType   = type;
        this.mValue  = value;
        this.mBundle = bundle;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue.toString();
    }

    public Spanned getSpanableValue() {
        return mValue;
    }

    public DetailItemType getType() {
        return mType;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Appends each price note after a comma; "notes" may be an array or a single string.
     */
    private static void appendNotes(StringBuilder sb, AnucStruct struct) {
        // getArray throws NoElementOfTypeWithName when "notes" exists but is not an array, and the
        // handler then reads it as one string. Example: notes ["a","b"] appends ", a, b".
        try {
            AnucArray notes = struct.getArray("notes", null);
            if (notes != null) {
                for (int i = 0; i < notes.getLength(); i++) {
                    sb.append(", " + notes.getString(i));
                }
            }
        } catch (AnucExceptions.NoElementOfTypeWithName ignore) {
            String notes = struct.getString("notes", null);
            if (notes != null) {
                sb.append(", " + notes);
            }
        }
    }

    /**
     * Returns null for null input. A type string that matches no branch gives an empty value with
     * DIT_UNKNOWN, and the bundle stays empty except for the link types.
     */
    public static DetailItem createFromStruct(AnucStruct itemDetail) {

        if (itemDetail == null) {
            return null;
        }

        AnucStruct struct = itemDetail;

        String name       = struct.getString("name", UNKNOWN);
        String type       = struct.getString("type", UNKNOWN);
        DetailItemType dt = DetailItemType.DIT_UNKNOWN;

        StringBuilder sb = new StringBuilder();
        Bundle bundle = new Bundle();

        if (type.equals(BOOLEAN)) {
            sb.append(struct.getBoolean("value", false) ? "ANO" : "NE");
            dt = DetailItemType.DIT_BOOLEAN;

        } else if (type.equals(AREA)) {
            try {
                // Example: value "120", unit "m2" builds "120 m<sup><small>2</small></sup>", which
                // Html renders with a superscript 2; any other unit is appended as given.
                sb.append(struct.getString("value", UNKNOWN) + " ");
                String area = struct.getString("unit", UNKNOWN);
                if ("m2".equals(area)) {
                    sb.append("m<sup><small>2</small></sup>");
                } else if ("km2".equals(area)) {
                    sb.append("km<sup><small>2</small></sup>");
                } else {
                    sb.append(area);
                }
            } catch (Exception e) {
                sb.append(UNKNOWN);
            }
            dt = DetailItemType.DIT_AREA;

        } else if (type.equals(STRING)) {
            sb.append(struct.getString("value", UNKNOWN));
            dt = DetailItemType.DIT_STRING;

        } else if (type.equals(EDITED)) {
            sb.append(struct.getString("value", UNKNOWN));
            dt = DetailItemType.DIT_EDITED;

        } else if (type.equals(PRICE_CZK)) {
            // Value, currency and unit are joined by single spaces, e.g. "5000 CZK month", then
            // any notes follow.
            sb.append(struct.getString("value", UNKNOWN)    + " " +
                    struct.getString("currency", UNKNOWN) + " " +
                    struct.getString("unit", UNKNOWN));

            appendNotes(sb, struct);

            dt = DetailItemType.DIT_PRICE_CZK;

        } else if (type.equals(PRICE)) {
            sb.append(struct.getString("value", UNKNOWN)    + " " +
                    struct.getString("currency", UNKNOWN) + " " +
                    struct.getString("unit", UNKNOWN));

            appendNotes(sb, struct);

            dt = DetailItemType.DIT_PRICE;

        }
        // A second if-chain begins here. The type strings are all different, so at most one branch
        // across both chains appends text.
        if (type.equals(SET)) {
            sb.append("");
            // Each set element is a struct whose "value" is taken; elements are joined with ", ",
            // e.g. three items give "a, b, c" with no trailing separator.
            AnucArray value = struct.getArray("value");
            if (value != null) {
                for (int i = 0; i < value.getLength(); i++) {
                    sb.append(value.getStruct(i).getString("value", UNKNOWN));
                    if (i < value.getLength() - 1) {
                        sb.append(", ");
                    }
                }
            }

            dt = DetailItemType.DIT_SET;

        } else if (type.equals(INTEGER)) {
            dt = DetailItemType.DIT_INTEGER;
            // Read with getLong and no default, unlike the other branches.
            sb.append(String.valueOf(struct.getLong("value")));

        } else if (type.equals(DATE)) {
            sb.append(struct.getString("value", UNKNOWN));
            dt = DetailItemType.DIT_DATE;

        } else if (type.equals(COUNT)) {
            sb.append(struct.getString("value", UNKNOWN));
            dt = DetailItemType.DIT_COUNT;

        } else if (type.equals(ENERGY_PERFORMANCE)) {
            sb.append(struct.getString("value", UNKNOWN));
            // unit falls back to a single space, while unit2 is read without a default.
            sb.append(struct.getString("unit", " "));
            sb.append(struct.getString("unit2"));
            dt = DetailItemType.DIT_ENERGY_PERFORMANCE;

        } else if (type.equals(EMERGY_EFFICIENTY_RATING)) {
            sb.append(struct.getString("value", UNKNOWN));
            dt = DetailItemType.DIT_EMERGY_EFFICIENTY_RATING;

        } else if (type.equals(EMERGY_EFFICIENTY_ATTACHMENT)) {
            sb.append(struct.getString("value", UNKNOWN));
            // The visible text comes from "value"; the link goes into the bundle so the row can
            // open it.
            bundle.putString(URL, struct.getString("url", UNKNOWN));
            dt = DetailItemType.DIT_EMERGY_EFFICIENTY_ATTACHMENT;

        } else if (type.equals(URL)) {
            sb.append(struct.getString("value", UNKNOWN));
            bundle.putString(URL, struct.getString("url", UNKNOWN));
            dt = DetailItemType.DIT_URL;
        }

        // Html.fromHtml turns the markup built above, such as the area superscripts, into spans.
        return new DetailItem(name, Html.fromHtml(sb.toString()), dt, bundle);
    }

    /**
     * The ordinal is written to parcels, so reordering or inserting constants changes how already
     * parcelled items are read.
     */
    public static enum DetailItemType {

        DIT_BOOLEAN(BOOLEAN),
        DIT_AREA(AREA),
        DIT_STRING(STRING),
        DIT_PRICE_CZK(PRICE_CZK),
        DIT_PRICE(PRICE),
        DIT_EDITED(EDITED),
        DIT_SET(SET),
        DIT_INTEGER(INTEGER),
        DIT_ENERGY_PERFORMANCE(ENERGY_PERFORMANCE),
        DIT_EMERGY_EFFICIENTY_RATING(EMERGY_EFFICIENTY_RATING),
        DIT_EMERGY_EFFICIENTY_ATTACHMENT(EMERGY_EFFICIENTY_ATTACHMENT),
        DIT_COUNT(COUNT),
        DIT_DATE(DATE),
        DIT_URL(URL),
        DIT_UNKNOWN(UNKNOWN);

        private String type;

        private DetailItemType(String type) {
            this.type = type;
        }

    }

    /**
     * Reads in the order writeToParcel writes: name, bundle, ordinal, text. Only plain text
     * travels, so spans such as the area superscript are gone after a round trip.
     */
    protected DetailItem(Parcel in) {
        this.mName   = in.readString();
        this.mBundle = in.readBundle();
        this.mType   = DetailItemType.values()[in.readInt()];
        this.mValue  = new SpannedString(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeBundle(mBundle);
        dest.writeInt(mType.ordinal());
        dest.writeString(mValue.toString());
    }

    public static final Parcelable.Creator<DetailItem> CREATOR = new Parcelable.Creator<DetailItem>() {

       public DetailItem createFromParcel(Parcel in) {
           return new DetailItem(in);
       }

       public DetailItem[] newArray(int size) {
           return new DetailItem[size];
       }
    };

}
