/*
 * Fetches location suggestions for a typed phrase from the suggest endpoint and turns the JSON
 * reply into LocationSuggest objects. A caller sets the country through suggest(phrase,
 * countryId), which stores it in a field before handing the phrase to the base class. When the
 * base class asks for suggestions, getParams reads that field to choose the category filter. The
 * HTTP call is synchronous, and any failure is logged and reported as an empty list rather than
 * thrown.
 */
package cz.obrirel.sreality.adapter;

import cz.obrirel.sreality.net.AnucDefine;

import android.util.Log;

import cz.telsavan.search.AbstractSuggestionProvider;
import cz.telsavan.search.Suggestion;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucPair;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.search.LocationSuggest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LocationSuggestProvider extends AbstractSuggestionProvider {

    private static final String SUGGEST_URL = AnucDefine.URL + "/cs/v2/suggest";

    private static final String TAG = "LocationSuggestProvider";

    private SrealityApplication mApp;

    /**
     * Comma-separated category lists sent as the category parameter; getParams sends one list or
     * both joined by a comma.
     */
    private static final String CATEGORY_CR =
            "region_cz,district_cz,municipality_cz,ward_cz,quarter_cz,street_cz";
    private static final String CATEGORY_ABOARD =
            "muni_osm,region_sk,district_sk,municipality_sk,ward_sk,quarter_sk,street_sk";
    /**
     * Set by suggest(String, String) and read when the query is built; stays null if only the base
     * class's suggest is used.
     */
    private String mCountryId;

    public LocationSuggestProvider(SrealityApplication application) {
        mApp = application;
    }

    @Override
    protected List<Suggestion> onSuggestRequested(String phrase) {
        List<Suggestion> target = new ArrayList<Suggestion>();

        // Phrases of zero or one character return an empty list without any request.
        if (phrase.length() > 1) {

            List<Suggestion> suggests = getSuggestions(phrase);
            if (suggests != null) {
                target.addAll(suggests);
            }
        }

        return target;
    }

    /**
     * Returns null on a non-200 status, a missing body or any exception, JSON parse errors
     * included; onSuggestRequested turns null into an empty list.
     */
    private List<Suggestion> getSuggestions(String param) {
        List<Suggestion> suggestions = null;

        try {
            StringBuilder url = new StringBuilder(SUGGEST_URL);

            String params = AnucPair.buildQuery(getParams(param));

            if (!params.isEmpty()) {
                url.append("?").append(params);
            }

            // execute() below blocks until the reply arrives, so this path must run off the
            // Android main thread.
            Request request = new Request.Builder().url(url.toString()).get().build();

            Call call = mApp.getAuthorizedHttpClient().newCall(request);

            Response response = call.execute();

            int responseCode = response.code();

            ResponseBody body = response.body();

            if (responseCode == 200 && body != null) {
                // body.string() consumes the whole reply; the else branch closes a body that is
                // never read.
                JSONObject data = new JSONObject(body.string());
                JsonAnucStruct responseData = JsonAnucStruct.fromJsonObject(data);

                suggestions = parseResultData(responseData);
            } else if (body != null) {
                body.close();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return suggestions;
    }

    private ArrayList<Suggestion> parseResultData(JsonAnucStruct responseData) {

        ArrayList<Suggestion> target = new ArrayList<Suggestion>();

        // A missing data array yields an empty list. Entries without a userData struct are
        // skipped, and title or subtitle may be null when their keys are absent.
        AnucArray items = responseData.getArray("data", null);

        if (items != null) {

            for (int i = 0; i < items.getLength(); i++) {

                AnucStruct struct = items.getStruct(i);
                AnucStruct userData = struct.getStruct("userData", null);

                if (userData != null) {
                    String title = userData.getString("suggestFirstRow", null);
                    String subtitle = userData.getString("suggestSecondRow", null);

                    LocationSuggest suggest =
                            new LocationSuggest(title, subtitle, null, userData);

                    target.add(suggest);
                }
            }
        }

        return target;
    }

    public void suggest(String phrase, String countryId) {
        // The country id must be stored before super.suggest, because the request path reads it
        // through getParams.
        mCountryId = countryId;
        super.suggest(phrase);
    }
    private AnucPair[] getParams(String param) {

        List<AnucPair> params = new ArrayList<AnucPair>();

        params.add(new AnucPair("phrase", param));

        // For "112" the query carries phrase, category=CATEGORY_CR, locality_country_id=112 and
        // count=20. "10001" sends both lists joined by a comma. Any other id sends only
        // CATEGORY_ABOARD, and the country id is left out only for "10000".
        if ("10001".equals(mCountryId)) {
            params.add(new AnucPair("category", CATEGORY_CR + "," + CATEGORY_ABOARD));
            params.add(new AnucPair("locality_country_id", mCountryId));
        } else if ("112".equals(mCountryId)) {
            params.add(new AnucPair("category", CATEGORY_CR));
            params.add(new AnucPair("locality_country_id", mCountryId));
        } else {
            params.add(new AnucPair("category", CATEGORY_ABOARD));
            if (!"10000".equals(mCountryId)) {
                params.add(new AnucPair("locality_country_id", mCountryId));
            }
        }
        // Every request asks for 20 results.
        params.add(new AnucPair("count", 20));
        return params.toArray(new AnucPair[params.size()]);
    }
}
