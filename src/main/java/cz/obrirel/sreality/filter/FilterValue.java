/*
 * Represents one choice of a filter: a value, a display name and an optional show condition naming
 * another key and value. createFromAnucStruct turns the server's "values" array into an ordered
 * map keyed by value, and FilterItem holds that map. The Parcel constructor and writeToParcel must
 * keep the same field order.
 */
package cz.obrirel.sreality.filter;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.exceptions.AnucExceptions;

import java.util.LinkedHashMap;

public class FilterValue implements Parcelable {

    private String name;

    private String value;

    private String showConditionKey;

    private String showConditionValue;

    /**
     * The value comes first and the name second, the opposite of the field order.
     */
    public FilterValue(String value, String name, String conditionKey, String conditionValue) {
        this.name               = name;
        this.value              = value;
        this.showConditionKey   = conditionKey;
        this.showConditionValue = conditionValue;
    }

    /**
     * Returns null for a null array. Null elements and elements without "value" are skipped. A
     * numeric value is stored as its decimal string, e.g. 5 becomes "5".
     */
    public static LinkedHashMap<String, FilterValue> createFromAnucStruct(AnucArray values) {

        if (values == null) {
            return null;
        }

        LinkedHashMap<String, FilterValue> filterValues = new LinkedHashMap<String, FilterValue>();

        for (int i = 0; i < values.getLength(); i++) {

            // Kazdy prvek pole values obsahuje hodnotu, nazev a pripadne podminku zobrazeni.
            AnucStruct anucStruct   = values.getStruct(i);
            String name             = null;
            String value            = null;
            String conditionKey     = null;
            String conditionValue   = null;

            if (anucStruct == null) {
                continue;
            }

            // Prvky bez hodnoty se preskakuji.
            if (!anucStruct.containsKey("value")) {
                continue;
            }

            try {
                value = anucStruct.getString("value", "");
            } catch (AnucExceptions.NoElementOfTypeWithName e) {
                // V pripade, ze hodnota neni string, zkusim prevest na Long nebo vratit null
                try {
                    value = String.valueOf(anucStruct.getLong("value"));
                } catch (AnucExceptions.NoElementOfTypeWithName e1) {
                    // A value that is neither string nor integer becomes null and is still put in
                    // the map under a null key.
                    value = null;
                }
            }

            AnucStruct blockCondition = anucStruct.getStruct("show_condition", null);
            if (blockCondition != null) {
                conditionKey   = blockCondition.getString("key", null);
                conditionValue = blockCondition.getString("value", null);
            }

            name               = anucStruct.getString("name", null);
            FilterValue filter = new FilterValue(value, name, conditionKey, conditionValue);

            // A repeated value replaces the earlier entry but keeps its original place in the
            // order.
            filterValues.put(value, filter);
        }

        return filterValues;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getShowConditionKey() {
        return showConditionKey;
    }

    public String getShowConditionValue() {
        return showConditionValue;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is name, value, condition key, condition value; the Parcel constructor reads the
        // same order.
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(showConditionKey);
        dest.writeString(showConditionValue);
    }

    protected FilterValue(Parcel in) {
        name = in.readString();
        value = in.readString();
        showConditionKey = in.readString();
        showConditionValue = in.readString();
    }

    public static final Creator<FilterValue> CREATOR = new Creator<FilterValue>() {
        @Override
        public FilterValue createFromParcel(Parcel source) {
            return new FilterValue(source);
        }

        @Override
        public FilterValue[] newArray(int size) {
            return new FilterValue[size];
        }
    };
}
