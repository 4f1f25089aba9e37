/*
 * Holds a project search filter: the constructor flattens a "filters" array into keyed
 * FilterItems, swapping each "placeholder" entry for its definition under "linked_filters". The
 * structure is meant to be built through createFromAnucStruct. Separately, a map of the last
 * selected values per filter key is kept; it can be replaced or trimmed with setLastSearchMap and
 * removeSelectedValue, and it is serialized by selectedValuesToString into a projects query
 * string.
 */
package cz.obrirel.sreality.data;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.sreality.filter.FilterItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectFilter {

    /**
     * Keyed by filter key, in the order the items appear in the "filters" array, because a
     * LinkedHashMap keeps insertion order.
     */
    Map<String, FilterItem> mMap = new LinkedHashMap<>();
    private AnucStruct mLinkedFilter;
    /**
     * Maps a filter key to its selected values and starts empty; a HashMap gives no fixed
     * iteration order, so the order of parameters in selectedValuesToString may vary.
     */
    private Map<String, String[]> mLastSearchMap = new HashMap<>();

    /**
     * Merge filters and linked filters and creates flat list of FilterItems
     */
    private ProjectFilter(AnucArray filterArray, AnucStruct linkedFilterStruct) {
        // Must be assigned before the loop, because getLinkedFilterItem reads it for every
        // placeholder.
        mLinkedFilter = linkedFilterStruct;
        if (filterArray != null) {
            for (int i = 0; i < filterArray.getLength(); i++) {
                FilterItem fi = FilterItem.createFromAnucStruct(filterArray.getStruct(i));
                // A placeholder only names a key; the real definition is looked up in the linked
                // filters and stored under the placeholder's key.
                if (fi.getType().equals("placeholder")) {
                    FilterItem linkedFilter = getLinkedFilterItem(fi.getKey());
                    FilterItem[] subItems = fi.getInlineFilterItem();
                    if (subItems != null && subItems.length > 0) {
                        FilterItem[] linkedSubItems = new FilterItem[subItems.length];
                        for (int j = 0; j < subItems.length; j++) {
                            // Each inline sub-item is also replaced by its linked definition,
                            // keeping the same array position.
                            linkedSubItems[j] = getLinkedFilterItem(subItems[j].getKey());
                        }
                        linkedFilter.setInlineFilterItem(linkedSubItems);
                    }
                    // Reapplies the placeholder's key, so the map entry always uses the key from
                    // the "filters" array.
                    linkedFilter.setKey(fi.getKey());
                    mMap.put(linkedFilter.getKey(), linkedFilter);
                } else {
                    mMap.put(fi.getKey(), fi);
                }
            }
        }
    }

    public static ProjectFilter createFromAnucStruct(AnucStruct struct) {
        if (struct == null) {
            return null;
        }
        AnucArray filterArray = struct.getArray("filters", null);
        AnucStruct linkedFilterStruct = struct.getStruct("linked_filters", null);
        return new ProjectFilter(filterArray, linkedFilterStruct);
    }

    /**
     * Builds a fresh FilterItem from the linked-filter struct stored under this key and forces its
     * key to match, so every call returns a new object.
     */
    public FilterItem getLinkedFilterItem(String key) {
        FilterItem item = FilterItem.createFromAnucStruct(mLinkedFilter.getStruct(key, null));
        item.setKey(key);
        return item;
    }

    public Map<String, String[]> getLastSearchMap() {
        return mLastSearchMap;
    }

    public FilterItem getFilterItem(String name) {
        return mMap.get(name);
    }

    /**
     * Joins each key's values with '|' and the pairs with '&', after a fixed entity prefix; for
     * {"rooms": ["2", "3 kk"]} the result is "?entity=projects&rooms=2|3+kk". An empty map gives
     * "?entity=projects&".
     */
    public String selectedValuesToString() {
        Iterator<Map.Entry<String, String[]>> iterator = mLastSearchMap.entrySet().iterator();
        String result = "?entity=projects&";
        while (iterator.hasNext()) {
            Map.Entry<String, String[]> pair = iterator.next();
            String key = pair.getKey();
            String[] values = pair.getValue();
            String valueString = "";
            for (int i = 0; i < values.length; ) {
                valueString += values[i];
                // The index advances here, so a separator is added only between values and never
                // after the last one.
                if (++i < values.length) {
                    valueString += '|';
                }
            }
            result += key + '=' + valueString;
            if (iterator.hasNext()) {
                result += '&';
            }
        }
        // Spaces become '+', as in form-encoded query strings; no other characters are escaped.
        return result.replace(" ", "+");
    }


    /**
     * A null argument empties the current map in place; any other map is stored by reference, so
     * later edits by the caller show up here.
     */
    public void setLastSearchMap(Map<String, String[]> values) {
        if (values == null) {
            mLastSearchMap.clear();
        } else {
            this.mLastSearchMap = values;
        }
    }

    public void removeSelectedValue(String item, String tag) {
        String[] selectedItemValues = mLastSearchMap.get(item);
        if (selectedItemValues == null) {
            return;
        }
        // The values are copied into a mutable list because the list from Arrays.asList cannot
        // shrink.
        List<String> selectedItemTags = new ArrayList<>(Arrays.asList(selectedItemValues));
        if (selectedItemTags.contains(tag)) {
            selectedItemTags.remove(tag);
        }
        // Only the first match of the tag is removed, and a new array is stored even when nothing
        // was removed.
        mLastSearchMap.put(item, selectedItemTags.toArray(new String[selectedItemTags.size()]));
    }
}
