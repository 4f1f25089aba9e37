/*
 * Models one filter definition parsed from the API. createFromAnucStruct reads key, name and
 * visual type, recursively builds the inline placeholder items and either nested group items or
 * the ordered value map. Widgets later store the chosen values on the same instance through
 * setSelectedValues, and read them back with getSelectedValues, so the object acts as shared
 * selection state.
 */
package cz.obrirel.sreality.filter;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;

import java.util.LinkedHashMap;

public class FilterItem {

    private String key;

    private String name;

    private String type;

    private String[] selectedValue;

    /**
     * Items parsed from "inline_placeholders"; a null struct in that array yields a null entry.
     */
    private FilterItem[] mInlineFilterItem;

    /**
     * Keyed by each value's string, in the order of the server array; null for multichoice_group
     * items.
     */
    private LinkedHashMap<String, FilterValue> mValues;

    /**
     * Set only for multichoice_group items; null otherwise.
     */
    private FilterItem[] mGroupValues;

    /**
     * Looks up by the decimal form of the number, e.g. 3 finds the value keyed "3".
     */
    public FilterValue getFilterValue(Integer integer) {
        return mValues.get(String.valueOf(integer));
    }

    public static enum FilterItemType {

        FIT_MAIN_CB("category_main_cb"),
        FIT_TYPE_CB("category_type_cb"),
        FIT_CZK_PRICE_SUMMARY_ORDER2("czk_price_summary_order2"),
        FIT_DISTANCE("distance"),
        FIT_ESTATE_AGE("estate_age"),
        FIT_LOCALITY_COUNTRY_ID("locality_country_id"),
        FIT_LOCALITY_DISTRICT_ID("locality_district_id"),
        FIT_LOCALITY_REGION_ID("locality_region_id"),
        FIT_REGION("region"),
        FIT_SPECIAL_PRICE_SWITCH("special_price_switch");

        public final String key;

        private FilterItemType(final String key) {
            this.key = key;
        }

    }

    /**
     * String forms of the "visual" field; FII_MULTICHOICE_GROUP decides how "values" is parsed.
     */
    public static enum FilterItemId {

        FII_CATEGORY_SIMPLECHOICE("category_singlechoice"),
        FII_TYPE_SIMPLECHOICE("type_singlechoice"),
        FII_SIMPLECHOICE("singlechoice"),
        FII_MULTICHOICE("multichoice"),
        FII_MULTICHOICE_GROUP("multichoice_group"),
        FII_INTERVAL("interval"),
        FII_SWITCH("switch"),
        FII_LOCALITYSEARCH("localitysearch"),
        FII_DISTRICT_MULTICHOICE("district_multichoice"),
        FII_REGION_MULTICHOICE("region_multichoice");

        public final String key;

        private FilterItemId(final String key) {
            this.key = key;
        }

    }

    private FilterItem(String key, String type, String name,
           LinkedHashMap<String, FilterValue> values, FilterItem[] groupValues,
           String[] selectedValue, FilterItem[] inlineFilterItem) {
        this.mValues          = values;
        this.key              = key;
        this.type             = type;
        this.name             = name;
        this.selectedValue    = selectedValue;
        this.mInlineFilterItem = inlineFilterItem;
        this.mGroupValues = groupValues;
    }

    /**
     * Builds a new array in map order on each call; for group items mValues is null, so use
     * getGroupValue instead.
     */
    public FilterValue[] getValues() {
        return mValues.values().toArray(new FilterValue[mValues.values().size()]);
    }

    public FilterValue getValue(String key) {
        return mValues.get(key);
    }

    public FilterItem[] getGroupValue() {
        return mGroupValues;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    /**
     * Null until a widget calls setSelectedValues, since every parsed item starts without a
     * selection.
     */
    public String[] getSelectedValues() {
        return selectedValue;
    }

    public void setSelectedValues(String[] str) {
        selectedValue = str;
    }

    public FilterItem[] getInlineFilterItem() {
        return mInlineFilterItem;
    }

    /**
     * Recursive: placeholders and group members are parsed by this same method. Returns null for
     * null input.
     */
    public static FilterItem createFromAnucStruct(AnucStruct struct) {

        if (struct == null) {
            return null;
        }

        LinkedHashMap<String, FilterValue> values = null;
        FilterItem[] groupValues = null;

        // Nactu klic a jmeno filter Itemu, vizualni a inline.
        String key  = struct.getString("key", null);
        String name = struct.getString("name", null);
        String type = struct.getString("visual", null);
        AnucArray inlinePlaceholderss =
                struct.getArray("inline_placeholders", null);

        FilterItem[] inlineFilterItem = null;

        // Nactu vymezene prvky, ktere je mozne vlozit do stringu filter itemu
        if (inlinePlaceholderss != null) {
            inlineFilterItem = new FilterItem[inlinePlaceholderss.getLength()];
            for (int i = 0; i < inlinePlaceholderss.getLength(); i++) {
                FilterItem f = FilterItem.createFromAnucStruct(
                        inlinePlaceholderss.getStruct(i, null));
                inlineFilterItem[i] = f;
            }
        }

        // For a multichoice group, "values" holds whole filter items; an empty or missing array
        // leaves groupValues null. Every other visual type parses "values" as plain choices.
        if (FilterItemId.FII_MULTICHOICE_GROUP.key.equals(type)) {
        	AnucArray groupValuesAnuc = struct.getArray("values", null);
            if (groupValuesAnuc != null && groupValuesAnuc.getLength() > 0) {
                groupValues = new FilterItem[groupValuesAnuc.getLength()];
                for (int i = 0; i < groupValuesAnuc.getLength(); i++) {
                    FilterItem f = FilterItem.createFromAnucStruct(groupValuesAnuc.getStruct(i, null));
                    groupValues[i] = f;
                }
            }

        } else {
            values = FilterValue.createFromAnucStruct(struct.getArray("values", null));
        }


        return new FilterItem(key, type, name, values, groupValues, null, inlineFilterItem);
    }

    public void setInlineFilterItem(FilterItem[] mInlineFilterItem) {
        this.mInlineFilterItem = mInlineFilterItem;
    }

}
