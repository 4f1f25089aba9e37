/*
 * Builds one list row per filter item. The widget is chosen by the item's key and type and seeded
 * with the values stored under that key in the filter's last search map. Rows are cached per item,
 * except the locality row. That row is rebuilt on each call and shows one removable chip each for
 * a named region, a GPS point, a country and each group of districts. A chip's clear button
 * removes its entries and then calls the listener's onGetCout. A GPS point with no cached name
 * starts setLocation, which fetches an address off the main thread and fills the chip, or shows
 * the formatted coordinates if the request fails.
 */
package cz.obrirel.sreality.adapter;

import cz.obrirel.sreality.net.AnucDefine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.filter.AuctionMultiChoice;
import cz.obrirel.sreality.filter.FilterItem;
import cz.obrirel.sreality.filter.FilterValue;
import cz.obrirel.sreality.filter.HorizontalSwitcher;
import cz.obrirel.sreality.filter.IntervalChoice;
import cz.obrirel.sreality.filter.MultiChoice;
import cz.obrirel.sreality.filter.OnFilterItemClickListener;
import cz.obrirel.sreality.filter.SingleChoice;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FilterItemAdapter extends ArrayAdapter<FilterItem> {

    /**
     * Used to inflate and create views and to reach the application object. The superclass only
     * gets its base context.
     */
    private Activity mActivity;
    /**
     * Row cache keyed by filter item. A cached row is returned as it is and convertView is
     * ignored, so the same view object keeps serving that item.
     */
    private Map<FilterItem, View> mViews = new HashMap<>();
    private OnFilterItemClickListener mListener;
    private Filter mFilter;
    /**
     * The GPS address lookup in progress, if any. setLocation sets it, and doFinally resets it to
     * null when the request ends or is disposed.
     */
    private Disposable mDisposable;

    public FilterItemAdapter(Activity activity, int resourceId, List<FilterItem> items, Filter filter, OnFilterItemClickListener listener) {
        super(activity.getBaseContext(), resourceId, items);
        mFilter = filter;
        mActivity = activity;
        mListener = listener;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final FilterItem filterItem = getItem(position);
        // A cached row is returned before anything below runs, so changes made to the search map
        // after it was built do not reach it.
        View view = mViews.get(filterItem);
        if (view != null) {
            return view;
        }
        // Only the locality branch clears this flag. Its row is rebuilt on every call,
        // so it follows the current search map.
        boolean cacheHit = true;
        // The stored selection for this key, or null when there is none, passed to each widget as
        // its starting value. The cast expects the map to hold an array under the key.
        Object[] values = (Object[]) mFilter.getLastSearchMap().get(filterItem.getKey());
        // This key is checked before any type, so the item becomes an empty hidden view whatever
        // its type.
        if (filterItem.getKey().equals("category_main_cb")) {
            view = new View(mActivity);
            view.setVisibility(View.GONE);
        } else if (filterItem.getType().equals("multichoice")) {
            // The auction key uses a layout whose root is the widget itself. Other multichoice
            // items use a titled layout with the widget nested inside.
            if ("no_auction".equals(filterItem.getKey())) {
                view = View.inflate(mActivity, R.layout.filter_auction_multichoice, null);
                AuctionMultiChoice auctionMultiChoice = (AuctionMultiChoice) view;
                auctionMultiChoice.setFilterItem(filterItem, values);
                auctionMultiChoice.setOnFilterItemClickListener(mListener);
            } else {
                view = View.inflate(mActivity, R.layout.filter_multichoice_item, null);
                MultiChoice multiChoice = view.findViewById(R.id.multichoice);
                TextView titleTV = view.findViewById(R.id.multichoice_title);
                titleTV.setText(filterItem.getName());
                multiChoice.setFilterItem(filterItem, values);
                multiChoice.setOnFilterItemClickListener(mListener);
            }
        } else if (filterItem.getType().equals("multichoice_group")) {
            // A group stacks one multichoice per child item, and each child is seeded from the map
            // under its own key rather than the parent's.
            LinearLayout layout = (LinearLayout) View.inflate(mActivity, R.layout.filter_multichoice_group_item, null);
            FilterItem[] items = filterItem.getGroupValue();
            LinearLayout multiChoiceLayout = layout.findViewById(R.id.multichoice_group_layout);
            for (FilterItem item : items) {
                Object[] values2 = (Object[]) mFilter.getLastSearchMap().get(item.getKey());
                MultiChoice multiChoice = (MultiChoice) View.inflate(mActivity, R.layout.multichoice_item, null);
                multiChoice.setFilterItem(item, values2);
                multiChoice.setOnFilterItemClickListener(mListener);
                multiChoiceLayout.addView(multiChoice);
            }
            TextView titleTV = layout.findViewById(R.id.multichoice_group_title);
            titleTV.setText(filterItem.getName());
            view = layout;
        } else if (filterItem.getType().equals("type_singlechoice")) {
            LinearLayout layout = (LinearLayout) View.inflate(mActivity, R.layout.horizontal_switcher_layout, null);
            HorizontalSwitcher horizontalSwitcher = layout.findViewById(R.id.filter_horizontal_switcher);
            Object [] currentObject = values;
            // With nothing stored, the category type switcher starts on "1". Any other switcher
            // with nothing stored gets null.
            if (currentObject == null && "category_type_cb".equals(filterItem.getKey())) {
                currentObject = new Object[]{"1"};
            }
            horizontalSwitcher.setFilterItem(filterItem, currentObject);
            horizontalSwitcher.setOnFilterItemClickListener(mListener);
            view = layout;
        } else if (filterItem.getKey().equals("locality_region_id")) {
            view = View.inflate(mActivity, R.layout.filter_button_layout, null);
            cacheHit = false;
            view.findViewById(R.id.select_locality_btn).setOnClickListener((e) -> {
                mListener.onLocalityItemmClick();
            });
            // The named region is stored encoded. The chip shows the decoded text up to the first
            // '&', so "A%20B&x" decodes to "A B&x" and shows "A B".
            String[] region = (String[]) mFilter.getLastSearchMap().get("region");
            if (region != null) {
                LinearLayout localityLayout = view.findViewById(R.id.selected_locality_layout);
                View localityItemView = View.inflate(mActivity, R.layout.selected_location_filter_item_layout, null);
                // Removes the chip from the layout first, then its three keys from the map, and
                // then calls onGetCout so the listener can react to the changed search.
                localityItemView.findViewById(R.id.btn_clear_selected_locality).setOnClickListener( v ->{
                    localityLayout.removeView(localityItemView);
                    removeRegion();
                    if(mListener != null)
                        mListener.onGetCout();

                });
                String text = region[0];
                try {
                    text = URLDecoder.decode(text, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ((TextView)localityItemView.findViewById(R.id.region)).setText(text.split("&")[0]);
                // The distance suffix is added only when a distance is stored. For example, "5"
                // gives "v okolí 5km", and with no distance the text stays "v okolí ".
                String distance = "v okolí ";
                String[] distanceString = (String[]) mFilter.getLastSearchMap().get("distance");
                if (distanceString != null && distanceString.length > 0) {
                    distance += distanceString[0] + "km";
                }
                ((TextView)localityItemView.findViewById(R.id.location)).setText(distance);
                localityLayout.addView(localityItemView);
                cacheHit = false;
            }

            Map<String, String[]> lastSearch = mFilter.getLastSearchMap();
            String[] gpsString = (String[]) mFilter.getLastSearchMap().get("gps");
            String[] districtString = lastSearch.get("locality_district_id");

            // A GPS chip appears only while no district is selected, so district chips take the
            // place of a GPS point.
            if(gpsString != null && districtString == null){
                LinearLayout localityLayout = view.findViewById(R.id.selected_locality_layout);
                View localityItemView = View.inflate(mActivity, R.layout.selected_location_filter_item_layout, null);
                localityItemView.findViewById(R.id.btn_clear_selected_locality).setOnClickListener( v ->{
                    localityLayout.removeView(localityItemView);
                    removeGps();
                    if(mListener != null)
                        mListener.onGetCout();

                });

                // Looks up a name the application may already hold, keyed by the two gps values
                // joined with "|" in stored order. setLocation builds its request URL with the two
                // values in the reverse order.
                String text = ((SrealityApplication)mActivity.getApplication()).getLocality(gpsString[0] + "|" + gpsString[1]);
                if(text != null){
                    try {
                        text = URLDecoder.decode(text, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ((TextView)localityItemView.findViewById(R.id.region)).setText(text.split("&")[0]);

                    String distance = "v okolí ";
                    String[] distanceString = (String[]) mFilter.getLastSearchMap().get("distance");
                    if (distanceString != null && distanceString[0] != null) {
                        distance += distanceString[0] + "km";
                    }
                    ((TextView)localityItemView.findViewById(R.id.location)).setText(distance);

                    ((TextView)localityItemView.findViewById(R.id.region)).setVisibility(View.VISIBLE);
                    ((TextView)localityItemView.findViewById(R.id.location)).setVisibility(View.VISIBLE);
                    // The name is already known, so the spinner is hidden and both text lines are
                    // shown at once.
                    localityItemView.findViewById(R.id.progress).setVisibility(View.GONE);
                    localityLayout.addView(localityItemView);
                }else {
                    ((TextView)localityItemView.findViewById(R.id.region)).setVisibility(View.GONE);
                    ((TextView)localityItemView.findViewById(R.id.location)).setVisibility(View.GONE);
                    // No cached name yet: the chip goes into the layout with only its spinner
                    // showing, and setLocation later fills it in place.
                    localityItemView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    localityLayout.addView(localityItemView);
                    setLocation(localityItemView, gpsString);
                }
                cacheHit = false;
            }
            // The country item appears only when there is no GPS point.
            String[] regionSelection = (String[]) mFilter.getLastSearchMap().get("locality_country_id");
            // Uses the gpsString read above, so a stored GPS point hides the country chip.
            if(regionSelection != null && gpsString == null){
                LinearLayout localityLayout = view.findViewById(R.id.selected_locality_layout);
                View localityItemView = View.inflate(mActivity, R.layout.selected_location_filter_item_layout, null);
                localityItemView.findViewById(R.id.btn_clear_selected_locality).setOnClickListener( v ->{
                    localityLayout.removeView(localityItemView);
                    removeRegionSelection();
                    if(mListener != null)
                        mListener.onGetCout();
                });
                // The shown name is the linked country item's display name for the first stored
                // id. The chip's second line is blanked.
                String region_name = mFilter.getLinkedFilterItem("locality_country_id").getValue(regionSelection[0]).getName();
                try {
                    region_name = URLDecoder.decode(region_name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ((TextView)localityItemView.findViewById(R.id.region)).setText(region_name);
                ((TextView)localityItemView.findViewById(R.id.location)).setText("");
                localityLayout.addView(localityItemView);
            }

            // one item per region, collecting its selected districts
            Map<String, View> tempMap = new HashMap<>();
            // Reads the same key again. Nothing above changes the map unless a clear button is
            // clicked.
            districtString = lastSearch.get("locality_district_id");
            if(districtString != null){
                LinearLayout localityLayout = view.findViewById(R.id.selected_locality_layout);
                for(int i = 0; i < districtString.length; i++) {
                    String item = districtString[i];
                    FilterValue value = mFilter.getLinkedFilterItem("locality_district_id").getValue(item);
                    // Districts are grouped by the parent value they depend on. Two districts of
                    // one region share a single chip whose second line reads "A, B".
                    View localityItemView = tempMap.get(value.getShowConditionValue());
                    if(localityItemView == null){
                        localityItemView = View.inflate(mActivity, R.layout.selected_location_filter_item_layout, null);
                        localityLayout.addView(localityItemView);

                        // The chip title is the parent's display name, found through the
                        // district's show-condition key and value.
                        FilterValue filterValue = mFilter.getLinkedFilterItem(value.getShowConditionKey()).getValue(value.getShowConditionValue());
                        ((TextView)localityItemView.findViewById(R.id.region)).setText(filterValue.getName());

                        tempMap.put(value.getShowConditionValue(), localityItemView);
                        // The chip's tag bundle records the parent under its show-condition key.
                        // The district ids added next are stored with it, and removeLocality reads
                        // the bundle back when the chip is cleared.
                        Bundle data = new Bundle();
                        data.putString(value.getShowConditionKey(), value.getShowConditionValue());
                        localityItemView.setTag(data);
                    }
                    // The second line starts empty on a new chip, so the first district name
                    // stands alone and later names are joined with ", ".
                    String dString = ((TextView) localityItemView.findViewById(R.id.location)).getText().toString();

                    dString = "".equals(dString) ? value.getName() : dString + ", " + value.getName();
                    ((TextView)localityItemView.findViewById(R.id.location)).setText(dString);
                    Bundle data = (Bundle)localityItemView.getTag();
                    String pp = data.getString("locality_district_id");
                    // Ids are joined in array order. Districts 3 and then 7 leave "3,7" in the
                    // bundle.
                    data.putString("locality_district_id", pp == null ? value.getValue() : pp + "," + value.getValue());
                    // A final copy is needed because localityItemView is reassigned in each pass.
                    // The handler reads the tag when clicked, so it sees every district added to
                    // this chip.
                    View clearedItemView = localityItemView;
                    localityItemView.findViewById(R.id.btn_clear_selected_locality).setOnClickListener(v -> {
                        removeLocality((Bundle)clearedItemView.getTag());
                        localityLayout.removeView(clearedItemView);
                        if(mListener != null)
                            mListener.onGetCout();
                    });
                }
            }
        } else if (filterItem.getType().equals("singlechoice") || filterItem.getType().equals("category_singlechoice")) {
            // These keys are shown through the locality row, so their own singlechoice items
            // render as hidden views.
            if(filterItem.getKey().equals("locality_region_id") ||
                    filterItem.getKey().equals("distance") ||
                    filterItem.getKey().equals("locality_country_id") ||
                    filterItem.getKey().equals("region")) {
                view = new View(mActivity);
                view.setVisibility(View.GONE);
            } else {
                view = View.inflate(mActivity, R.layout.filter_singlechoice_item, null);
                SingleChoice singleChoice = view.findViewById(R.id.singlechoice);
                TextView titleTV = view.findViewById(R.id.multichoice_title);
                titleTV.setText(filterItem.getName());
                singleChoice.setFilterItem(filterItem, values);
                singleChoice.setOnFilterItemClickListener(mListener);
            }
        } else if (filterItem.getType().equals("interval")) {
            // The interval layout's root view is the widget itself, so it is cast directly.
            view = View.inflate(mActivity, R.layout.filter_interval_item, null);
            IntervalChoice intervalChoice = (IntervalChoice) view;
            intervalChoice.setFilterItem(filterItem, values);
            intervalChoice.setOnFilterItemClickListener(mListener);
        } else {
            // Unknown types get a hidden placeholder, which is still cached like any other row.
            view = new View(mActivity);
            view.setVisibility(View.GONE);
        }

        // The locality row is left out of the cache.
        if (cacheHit)
        	mViews.put(filterItem, view);
        return view;
    }

    /**
     * Removes the named region and its two entity keys from the map returned by getLastSearchMap.
     * A later getView of the locality row no longer shows that region.
     */
    public void removeRegion(){
        Map<String, String[]> searchTemp = mFilter.getLastSearchMap();
        searchTemp.remove("region");
        searchTemp.remove("region_entity_id");
        searchTemp.remove("region_entity_type");
    }

    /**
     * Only the gps key is removed. A stored distance stays in the map.
     */
    public void removeGps() {
        Map<String, String[]> searchTemp = mFilter.getLastSearchMap();
        searchTemp.remove("gps");
    }

    public void removeRegionSelection() {
        Map<String, String[]> searchTemp = mFilter.getLastSearchMap();
        searchTemp.remove("locality_country_id");
    }

    /**
     * Deselects the parent id read under locality_region_id and each district id from the
     * comma-joined list. For example, "3,7" deselects 3 and then 7.
     */
    private void removeLocality(Bundle data){

        String region = data.getString("locality_region_id");
        String destrict = data.getString("locality_district_id");
        String[] districtArray = destrict.split(",");
        mFilter.removeSelectedValue("locality_region_id", region);
        for(String item : districtArray){
            mFilter.removeSelectedValue("locality_district_id", item);
        }
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public FilterItem getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Together with getItemViewType returning the position, this gives every row its own view
     * type. Positions 0 to count-1 stay within the type count.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    /**
     * Returns at once for a null point. Otherwise it replaces any running lookup with a GET for
     * this point. The response is status-checked, parsed as JSON and converted on an io thread,
     * and the chip is updated on the main thread.
     */
    private void setLocation(View localityItemView, String[] gpsString) {
        if (gpsString == null) {
            return;
        }
        // The filter keeps gps as latitude, longitude; the request takes "longitude|latitude".
        String gps = gpsString[1] + "|" + gpsString[0];
        final String LOCATION_URL = AnucDefine.URL + "/cs/v2/mobile_gps_location/" + gps;
        // Only one lookup runs at a time. Disposing the earlier one means a chip still waiting on
        // it gets no result from that request.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        mDisposable = OkHttpRx.get(((SrealityApplication) mActivity.getApplication()).getAuthorizedHttpClient(), LOCATION_URL)
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .doFinally(() -> mDisposable = null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    // The address text can be empty when the response has none of the expected
                    // fields. The chip is still shown with the distance line.
                    String location = getLocation(object);
                    ((TextView)localityItemView.findViewById(R.id.region)).setText(location);

                    String distance = "v okolí ";
                    String[] distanceString = (String[]) mFilter.getLastSearchMap().get("distance");
                    if (distanceString != null && distanceString.length > 0) {
                        distance += distanceString[0] + "km";
                    }
                    ((TextView) localityItemView.findViewById(R.id.location)).setText(distance);

                    ((TextView)localityItemView.findViewById(R.id.region)).setVisibility(View.VISIBLE);
                    ((TextView)localityItemView.findViewById(R.id.location)).setVisibility(View.VISIBLE);
                    localityItemView.findViewById(R.id.progress).setVisibility(View.GONE);
                }, throwable -> {
                    // fall back to the raw coordinates in degrees and minutes
                    double lat = Double.valueOf(gpsString[0]);
                    // The whole degrees come from truncating, and the rest is turned into minutes.
                    // For example, 50.5 becomes "50°30.00000'" and 14.25 becomes "14°15.00000'".
                    int latH = (int) lat;
                    double lon = Double.valueOf(gpsString[1]);
                    int lonH = (int) lon;
                    ((TextView)localityItemView.findViewById(R.id.region)).setText(
                            String.format(Locale.ENGLISH, "N %d°%.5f' E %d°%.5f'", latH, (lat - (double)latH) * 60, lonH , (lon - (double) lonH) * 60));

                    String distance = "v okolí ";
                    String[] distanceString = (String[]) mFilter.getLastSearchMap().get("distance");
                    if (distanceString != null && distanceString.length > 0) {
                        distance += distanceString[0] + "km";
                    }
                    ((TextView) localityItemView.findViewById(R.id.location)).setText(distance);

                    ((TextView)localityItemView.findViewById(R.id.region)).setVisibility(View.VISIBLE);
                    ((TextView)localityItemView.findViewById(R.id.location)).setVisibility(View.VISIBLE);
                    localityItemView.findViewById(R.id.progress).setVisibility(View.GONE);
                });
    }

    /**
     * Builds a one-line address and skips any field that is missing or empty, together with its
     * separator. Returns "" for a null response.
     */
    private String getLocation(AnucStruct jsonObject) {
        String result = "";
        if (jsonObject != null) {
            String district = jsonObject.containsKey("district") ? jsonObject.getString("district", null) : null;
            String houseNumber = jsonObject.containsKey("houseNumber") ? jsonObject.getString("houseNumber", null) : null;
            String municipality = jsonObject.containsKey("municipality") ? jsonObject.getString("municipality", null) : null;
            String street = jsonObject.containsKey("street") ? jsonObject.getString("street", null) : null;
            String streetNumber = jsonObject.containsKey("streetNumber") ? jsonObject.getString("streetNumber", null) : null;
            // Without a street, the order is municipality, house number, then district, as in
            // "Obec 12, Část".
            if (street == null || street.length() == 0) {
                if (municipality != null) {
                    result += municipality;
                }
                if (houseNumber != null && houseNumber.length() > 0) {
                    result += result.length() > 0 ? " " : "";
                    result += houseNumber;
                }
                if (district != null && district.length() > 0) {
                    result += result.length() > 0 ? ", " : "";
                    result += district;
                }
            } else {
                // With a street, the order is street, house number, then municipality, as in
                // "Ulice 5/3, Obec". "/streetNumber" is added only when a house number is present.
                result += street;
                if (houseNumber != null && houseNumber.length() > 0) {
                    result += result.length() > 0 ? " " : "";
                    result += houseNumber;
                    if (streetNumber != null && streetNumber.length() > 0) {
                        result += "/" + streetNumber;
                    }
                }
                if (municipality != null && municipality.length() > 0) {
                    result += result.length() > 0 ? ", " : "";
                    result += municipality;
                }
            }

        }
        return result;
    }

    /**
     * Each position is its own type, so the list only hands a recycled view back to the position
     * it came from.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
