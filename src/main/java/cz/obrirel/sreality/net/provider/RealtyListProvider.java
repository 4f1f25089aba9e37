/*
 * Downloads a realty listing with the authorized HTTP client, checks the HTTP status, parses the
 * JSON and builds a Result. Parsing reads the adverts from a caller-named field, computes a
 * Mercator bounding rectangle over the first ten, and collects detail URLs and hash ids. It then
 * appends banner sellers, reads result_size and the filter, and reads saved-search data from
 * _embedded.is_saved. Each saved-search helper walks that same path on its own and falls back to
 * false, 0 or null when any level is missing.
 */
package cz.obrirel.sreality.net.provider;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.BannerSeller;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.Company;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class for downloading realties.
 */
public class RealtyListProvider {

    /**
     * advertsFieldName selects the JSON field that BaseObject.createFromAnucStruct reads the
     * adverts from.
     */
    public Single<Result> getRealtyList(SrealityApplication app, String url, String advertsFieldName) {
        return OkHttpRx
                .get(app.getAuthorizedHttpClient(), url)
                .map(OkHttpRxExtensions.checkHttpStatus())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .map(json -> parseResponse(advertsFieldName, json));
    }

    private Result parseResponse(String advertsFieldName, AnucStruct json) {
        List<BaseObject> result = BaseObject.createFromAnucStruct(advertsFieldName, json);
        RectD space = null;
        // With no adverts, space stays null.
        if (result.size() > 0) {
            space = new RectD();
            /* get the first location - only if there's any */
            AnuLocation location = result.get(0).getLocation();

            /* create region - first result is contained only in it as single point */
            space.set(location.getMercatorX(), location.getMercatorY(),
                    location.getMercatorX(), location.getMercatorY());

            /* enlarge the region so it contains the first 10 results */
            for (int i = 1; i < result.size() && i < 10; i++) {
                // Indexes 1 to 9 are added, so with 15 adverts the rectangle covers adverts 0 to 9
                // only.
                location = result.get(i).getLocation();
                space.union(location.getMercatorX(), location.getMercatorY());
            }
        }

        Company companyDetail = Company.createFromAnucStruct(json);
        List<BaseObject> banners = BannerSeller.createFromAnucStruct(json);
        List<String> urls = new ArrayList<>();
        StringBuilder idsLog = new StringBuilder();
        // URLs and ids are gathered before banners are appended, so banners contribute to neither.
        // idsLog keeps a trailing comma: ids a and b give "a,b,".
        for (BaseObject baseObject : result) {
            urls.add(baseObject.getDetailUrl());
            idsLog.append(baseObject.getHashId()).append(",");
        }

        // Banners end up after the adverts in the same realties list and are also kept separately
        // as bannerSellerList.
        if (banners != null && banners.size() > 0) {
            result.addAll(banners);
        }

        // result_size defaults to "0" when missing; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException, which fails the Single.
        int resultSize = Integer.valueOf(json.getString("result_size", "0"));

        boolean shownOption = showSavedOption(json);
        boolean isSaved = isSaved(json);
        boolean hasNotification = hasNotification(json);
        String filterUrl = getFiterUrl(json);
        long id = getStackId(json);
        AnucStruct filter = null;
        // The filter is only read from a JsonAnucStruct; any other struct type leaves filter and
        // filterItems null.
        if (json instanceof JsonAnucStruct) {
            filter = json.getStruct("filter", null);
        }

        HashMap<String, String[]> filterItems = null;
        if (filter != null) {
            filterItems = new HashMap<>();
            // Each value is split on "|" into an array: "a|b" gives ["a","b"], a value without a
            // pipe gives a one-element array, and "a|" gives ["a"] because split drops trailing
            // empty strings.
            for (String filterItem : filter.getKeys()) {
                filterItems.put(filterItem,
                        filter.getString(filterItem).contains("|") ?
                                filter.getString(filterItem).split("\\|") :
                                new String[]{filter.getString(filterItem)});
            }
        }

        return new Result(result, urls, filterItems, resultSize, isSaved, shownOption, filterUrl,
                filter, id, idsLog.toString(), companyDetail, hasNotification, space, banners);
    }

    /**
     * True whenever an is_saved struct exists, regardless of its contents; isSaved separately
     * reports its "saved" flag.
     */
    private boolean showSavedOption(AnucStruct json) {
        AnucStruct embedded = json.getStruct("_embedded", null);
        if (embedded == null) {
            return false;
        }
        AnucStruct is_saved = embedded.getStruct("is_saved", null);
        if (is_saved == null) {
            return false;
        }
        return true;
    }

    /**
     * Reads stack_id from is_saved; 0 means the struct or the key is absent.
     */
    private long getStackId(AnucStruct json) {
        AnucStruct embedded = json.getStruct("_embedded", null);
        if (embedded == null) {
            return 0;
        }
        AnucStruct is_saved = embedded.getStruct("is_saved", null);
        if (is_saved == null) {
            return 0;
        }
        return is_saved.getLong("stack_id", 0);
    }

    private boolean isSaved(AnucStruct json) {
        AnucStruct embedded = json.getStruct("_embedded", null);
        if (embedded == null) {
            return false;
        }
        AnucStruct is_saved = embedded.getStruct("is_saved", null);
        if (is_saved == null) {
            return false;
        }
        return is_saved.getBoolean("saved", false);
    }

    private boolean hasNotification(AnucStruct json) {
        AnucStruct embedded = json.getStruct("_embedded", null);
        if (embedded == null) {
            return false;
        }
        AnucStruct is_saved = embedded.getStruct("is_saved", null);
        if (is_saved == null) {
            return false;
        }
        return is_saved.getBoolean("push_notification", false);
    }

    /**
     * Follows _embedded.is_saved._links.stack_remover.href and returns null at the first missing
     * level.
     */
    private String getFiterUrl(AnucStruct json) {
        AnucStruct embedded = json.getStruct("_embedded", null);
        if (embedded == null) {
            return null;
        }
        AnucStruct is_saved = embedded.getStruct("is_saved", null);
        if (is_saved == null) {
            return null;
        }
        AnucStruct links = is_saved.getStruct("_links", null);
        if (links == null) {
            return null;
        }
        AnucStruct stackStruct = links.getStruct("stack_remover", null);
        if (stackStruct == null) {
            return null;
        }
        return stackStruct.getString("href", null);
    }

    /**
     * Mutable holder with public fields. realties contains adverts followed by banners, space is
     * null when there are no adverts, filterItems and filter are null without a filter, and id is
     * the saved stack id or 0.
     */
    public static class Result {
        public List<BaseObject> realties;
        public List<String> urls;
        public HashMap<String, String[]> filterItems;
        public int resultSize;
        public boolean isSaved;
        public boolean shownOption;
        public String filterUrl;
        public AnucStruct filter;
        public long id;
        public String idsToLog;
        public Company company;
        public boolean hasNotification;
        public RectD space;
        public List<BaseObject> bannerSellerList;

        public Result(List<BaseObject> realties, List<String> urls, HashMap<String, String[]> filterItems,
                      int resultSize, boolean isSaved, boolean shownOption, String filterUrl,
                      AnucStruct filter, long id, String idsToLog, Company company, boolean hasNotification, RectD space, List<BaseObject> bannerSellerList) {
            this.realties = realties;
            this.urls = urls;
            this.filterItems = filterItems;
            this.resultSize = resultSize;
            this.isSaved = isSaved;
            this.shownOption = shownOption;
            this.filterUrl = filterUrl;
            this.filter = filter;
            this.id = id;
            this.idsToLog = idsToLog;
            this.company = company;
            this.hasNotification = hasNotification;
            this.space = space;
            this.bannerSellerList = bannerSellerList;
        }
    }
}
