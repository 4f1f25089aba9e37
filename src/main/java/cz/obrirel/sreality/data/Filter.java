/*
 * Holds a search filter definition parsed from an AnucStruct together with the user's current
 * selections, and turns those selections into a query string and readable log text. The
 * constructor indexes the definition into nested maps: main type, then category, then item key.
 * Placeholder items are resolved through the linked filters. Selections live in mLastSearchMap as
 * key to value arrays. The add, remove, set and sort methods edit that map, while
 * selectedValuesToString, getSelectedValue and both getValuesToLog methods read it; getMainType
 * and getMainCb read the current category from it, so item lookups for logging follow the selected
 * category.
 */
package cz.obrirel.sreality.data;

import android.content.Context;
import android.content.SharedPreferences;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Filter {

    /**
     * Returned by getSelectedValues; nothing in this class adds entries to it.
     */
    private Map<String, Map<String, FilterValue>> mSelectedValues = new HashMap<String, Map<String, FilterValue>>();
    /**
     * Current selections, mapping each filter key to its chosen values. getLastSearchMap hands out
     * this same map, so callers see later in-place edits until setLastSearchMap swaps in another
     * map.
     */
    private Map<String, String[]> mLastSearchMap = new HashMap<String, String[]>();

    private AnucStruct mFilter;
    private Map<String, FilterItem> mFilterItems;
    private AnucStruct mLinkedFilter;
    private AnucArray mBlended;

    private List<FilterItem> mList;
    private String mLastSearch;
    private AnuLocation mCurrentLocation;

    /**
     * Main type (1 to 3) to category (1 to 5) to item key; values are typed Object, so
     * getFilterItems casts on the way out.
     */
    private Map<Integer, Object> mMonsterFilterTestPerf;

    private static final String PREFS_NAME = "DefaultPref";

    private Filter(AnucStruct struct, AnucStruct linkedStruct, Map<String, FilterItem> filterItem, List<FilterItem> filterItemsHash, AnucArray blended) {
        mFilter = struct;
        mFilterItems = filterItem;
        mList = filterItemsHash;
        mLinkedFilter = linkedStruct;
        mBlended = blended;
        mMonsterFilterTestPerf = new LinkedHashMap<>();


        // Every main type from 1 to 3 gets an entry even when the definition lacks it, so the
        // outer lookup for those types is never null; its category map just stays empty.
        for (int i = 1; i < 4; i++) {
            Map<Integer, Map<String, FilterItem>> categs = new LinkedHashMap<>();
            mMonsterFilterTestPerf.put(i, categs);

            AnucStruct primaryStruct = mFilter.getStruct(String.valueOf(i), null);
            if(primaryStruct == null){
                continue;
            }

            // Categories 1 to 5 likewise get an empty map before their array is checked, so a
            // present main type yields non-null item maps for all five.
            for (int j = 1; j < 6; j++) {
                // Insertion order follows the array; a repeated key replaces the earlier item but
                // keeps the first position.
                Map<String, FilterItem> items = new LinkedHashMap<>();
                categs.put(j, items);

                AnucArray filterArray = primaryStruct.getArray(String.valueOf(j), null);
                if(filterArray == null){
                    continue;
                }

                for (int k = 0; k < filterArray.getLength(); k++) {
                    FilterItem fi = FilterItem.createFromAnucStruct(filterArray.getStruct(k));

                    // A placeholder is replaced by the full linked definition for its key, and
                    // each inline item is replaced the same way; the placeholder's key is set on
                    // the linked copy.
                    if (fi.getType().equals("placeholder")) {
                        FilterItem linkedFi = getLinkedFilterItem(fi.getKey());
                        FilterItem[] inlines = fi.getInlineFilterItem();
                        if (inlines != null && inlines.length > 0) {
                            FilterItem[] linkedInlines = new FilterItem[inlines.length];
                            for(int l = 0; l < inlines.length; l++) {
                                FilterItem inline = inlines[l];
                                linkedInlines[l] = getLinkedFilterItem(inline.getKey());
                            }
                            linkedFi.setInlineFilterItem(linkedInlines);
                        }
                        linkedFi.setKey(fi.getKey());
                        items.put(linkedFi.getKey(), linkedFi);
                    } else {
                        items.put(fi.getKey(), fi);
                    }
                }
            }
        }
    }

    public Map<String, Map<String, FilterValue>> getSelectedValues() {
        return mSelectedValues;
    }

    /**
     * Null arguments fall back to "1", matching getMainType's default; both strings must parse as
     * integers. Example: (null, "2") reads main type 2, category 1.
     */
    public Map<String, FilterItem> getFilterItems(String mainCb, String mainType) {
        Map<Integer, Map<String, FilterItem>> mainTypeMap = (Map<Integer, Map<String, FilterItem>>) mMonsterFilterTestPerf.get(Integer.valueOf(mainType == null ? "1" : mainType));
        return mainTypeMap.get(Integer.valueOf(mainCb == null ? "1" : mainCb));
    }

    /**
     * Builds the item from the linked_filters entry of that key and sets the requested key on it.
     */
    public FilterItem getLinkedFilterItem(String key) {
        FilterItem fitem = FilterItem.createFromAnucStruct(mLinkedFilter.getStruct(key, null));
        fitem.setKey(key);
        return fitem;
    }

    public AnucStruct getStruct() {
        return mFilter;
    }

    /**
     * Returns null only for a null struct; missing filters, linked_filters or blended parts are
     * passed on as null, and the item map and list start empty.
     */
    public static Filter createFromAnucStruct(AnucStruct struct) {
        if (struct == null) {
            return null;
        }

        Map<String, FilterItem> filterItems = new HashMap<String, FilterItem>();
        List<FilterItem> filters = new ArrayList<>();

        AnucStruct filterStruct = struct.getStruct("filters", null);
        AnucStruct linkedFilterStruct = struct.getStruct("linked_filters", null);
        AnucArray blended = struct.getArray("blended", null);

        return new Filter(filterStruct, linkedFilterStruct, filterItems, filters, blended);
    }

    /**
     * Replaces any earlier values for the key; with no values an empty array is stored, which
     * serializes as "key=".
     */
    public void addSelectedValues(String type, String... values) {
        mLastSearchMap.put(type, values);
    }

    /**
     * Example: {category_main_cb: [1, 2]} with no sort gives "?category_main_cb=1|2&sort=0"; an
     * empty map gives "?&sort=0". Keys appear in the map's iteration order.
     */
    public String selectedValuesToString() {
        String str = "?";

        for (Iterator<Map.Entry<String, String[]>> it = mLastSearchMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String[]> entry = it.next();
            String key = entry.getKey();
            String[] values = entry.getValue();

            String pairValues = "";
            for (int i = 0; i < values.length; i++) {
                pairValues += values[i];
                if (i + 1 < values.length) {
                    pairValues += "|";
                }
            }

            str += key + "=" + pairValues;
            if (it.hasNext()) {
                str += "&";
            }
        }

        // default sort: nearest (4) when searching around a position, newest (0) otherwise
        if (!mLastSearchMap.containsKey("sort")) {
            if (mLastSearchMap.containsKey("gps")) {
                str += "&sort=" + String.valueOf(4);
            } else {
                str += "&sort=" + String.valueOf(0);
            }
        }

        // The gps pair is added only when sort was explicitly set to 4 and setSort received a
        // location; the default nearest sort added above does not append it.
        String[] sortArray = mLastSearchMap.get("sort");
        if (mCurrentLocation != null && sortArray != null && "4".equals(sortArray[0])) {
            str += "&gps=" + mCurrentLocation.getLatitude() + "|" + mCurrentLocation.getLongitude();
        }

        // Spaces become '+' as in form-encoded queries; no other character is escaped here.
        str = str.replace(" ", "+");

        return str;
    }

    /**
     * Defaults to "1" when category_type_cb is unset, whereas getMainCb returns null;
     * getFilterItems treats null as "1" anyway.
     */
    public String getMainType() {
        String[] categMainCb = mLastSearchMap.get("category_type_cb");
        return categMainCb == null ? "1" : categMainCb[0];
    }

    public String getMainCb() {
        String[] categMainCb = mLastSearchMap.get("category_main_cb");
        return categMainCb == null ? null : categMainCb[0];
    }

    public void setSort(int value, AnuLocation location) {
        String[] values = new String[1];
        values[0] = String.valueOf(value);
        mLastSearchMap.put("sort", values);

        mCurrentLocation = location;
    }

    public int getSort() {
        String[] values = mLastSearchMap.get("sort");
        return values == null ? 0 : Integer.valueOf(values[0]);
    }

    /**
     * Sort 3 and any other unlisted value fall through to the newest label, the same as 0.
     */
    public String getSortToLog(Context context) {
        switch (getSort()) {
            case 0:
            default:
                return context.getResources().getString(R.string.sort_newest_txt);
            case 1:
                return context.getResources().getString(R.string.sort_cheapest_txt);
            case 2:
                return context.getResources().getString(R.string.sort_most_expensive_txt);
            case 4:
                return context.getResources().getString(R.string.sort_nearest_txt);
        }
    }

    /**
     * A null value is not written, so the stored string remains while the in-memory copy becomes
     * null; commit writes synchronously.
     */
    public void setLastSearch(Context context, String lastSearch) {
        if (lastSearch != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("laststr", lastSearch);
            editor.commit();
        }

        mLastSearch = lastSearch;
    }

    public static String getLastSearch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString("laststr", null);
    }

    public Map<String, String[]> getLastSearchMap() {
        return mLastSearchMap;
    }

    /**
     * Null clears the current map in place. Otherwise a distance entry absent from the new map is
     * copied over from the old one, mutating the caller's map, which then becomes the current map
     * as is.
     */
    public void setLastSearchMap(Map<String, String[]> lastSearchMap) {
        if (null == lastSearchMap) {
            mLastSearchMap.clear();
        } else {
            if (mLastSearchMap != null && mLastSearchMap.containsKey("distance") && !lastSearchMap.containsKey("distance")) {
                lastSearchMap.put("distance", mLastSearchMap.get("distance"));
            }

            mLastSearchMap = lastSearchMap;
        }
    }

    /**
     * Only the first matching value is removed; the key stays even when its array ends up empty.
     */
    public void removeSelectedValue(String key, String value) {
        String[] values = mLastSearchMap.get(key);
        if (values == null) {
            return;
        }

        List<String> valuesList = new ArrayList<String>(Arrays.asList(values));
        if (valuesList.contains(value)) {
            valuesList.remove(value);
        }
        mLastSearchMap.put(key, valuesList.toArray(new String[valuesList.size()]));
    }

    public void removeSelectedValues(String key) {
        mLastSearchMap.remove(key);
    }

    /**
     * Joins the values with '|', as in the query string; an empty array gives "".
     */
    public String getSelectedValue(String key) {
        String[] values = mLastSearchMap.get(key);
        if (values == null) {
            return null;
        }

        String pairValues = "";
        for (int i = 0; i < values.length; i++) {
            pairValues += values[i];
            if (i + 1 < values.length) {
                pairValues += "|";
            }
        }

        return pairValues;
    }

    /**
     * Category keys default to "1" and are named through the linked filters; other keys use the
     * current category's items. Unknown values add no name, yet a comma is added once text exists:
     * values a, x, b with x unknown give "A,,B".
     */
    public String getValuesToLog(String key) {
        String[] values = mLastSearchMap.get(key);

        if (values == null) {
            if("category_main_cb".equals(key) || "category_type_cb".equals(key)) {
                values = new String[1];
                values[0] = "1";
            } else {
                return null;
            }
        }

        StringBuilder sb = new StringBuilder();
        FilterItem item;

        if("category_main_cb".equals(key) || "category_type_cb".equals(key)) {
            item = getLinkedFilterItem(key);
        } else {
            Map<String, FilterItem> itemMap = getFilterItems(getMainCb(), getMainType());
            item = itemMap != null ? itemMap.get(key) : null;
        }

        if (item == null) {
            return null;
        }

        for (int i = 0; i < values.length; i++) {
            if(sb.length() > 0) {
                sb.append(",");
            }
            FilterValue val = item.getValue(values[i]);
            if (val != null) {
                sb.append(val.getName());
            }
        }

        return sb.toString();
    }

    /**
     * Returns null when either the key or the value is unknown in the current category; category
     * keys get no special handling here.
     */
    public String getValuesToLog(String key, String value) {
        StringBuilder sb = new StringBuilder();
        Map<String, FilterItem> itemMap = getFilterItems(getMainCb(), getMainType());
        FilterItem item = itemMap != null ? itemMap.get(key) : null;

        if (item == null) {
            return null;
        }

        FilterValue val = item.getValue(value);
        if(val == null) {
            return null;
        }

        sb.append(val.getName());

        return sb.toString();
    }

    public AnucArray getBlendedArray() {
        return mBlended;
    }
}
