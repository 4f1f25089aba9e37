// Stand-in for the listings REST API server (paths under /api/cs/v2/), which can't be had here.
// It serves the adverts, projects and brokers of listings-data.json over HTTP on this machine: it filters, counts,
// pages, sorts and clusters them by the request's parameters, and keeps saved searches, favourites, notes and
// devices per signed-in user. It also stands in for the video playlist server (/spl/) and the web-analytics
// collector (/event), which keeps what it is sent. Start it with `ListingsApiServer.main` (see the README) or, in a test run,
// `ListingsApiServer.ensureRunning()`, which points the app's setting `sreality.host` at it.
package stubs.listings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.http.LoopbackHttpServer;

public final class ListingsApiServer {

    /** The app's setting that holds the API host. */
    public static final String HOST_PROPERTY = "sreality.host";
    private static final String API = "/api/cs/v2/";
    private static final Set<String> INTERVALS = Set.of("price", "usable_area");
    private static ListingsApiServer shared;

    /** Names the user of a bearer token, or null for an unknown one; the sign-in stand-in plugs in here. */
    public static volatile Function<String, String> tokenUsers = token -> null;

    private final LoopbackHttpServer mServer;
    private final JSONObject mData;
    private final List<JSONObject> mEstates = new ArrayList<>();
    private final Map<String, UserState> mUsers = new ConcurrentHashMap<>();
    private long mNextId = 1;

    /** What the server keeps for one user. */
    static final class UserState {
        final Set<Long> favourites = new LinkedHashSet<>();
        final Map<Long, JSONObject> stacks = new LinkedHashMap<>();
        final Map<Long, String> notes = new HashMap<>();
        final Map<String, String> devices = new HashMap<>();
    }

    private ListingsApiServer(int port) throws IOException {
        try (InputStream in = ListingsApiServer.class.getResourceAsStream("/listings-data.json")) {
            mData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray estates = mData.getJSONArray("estates");
            for (int i = 0; i < estates.length(); i++) {
                mEstates.add(estates.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mServer = new LoopbackHttpServer(port, "listings-api", request -> {
            Answer answer = handle(request.method, request.target, request.headers, request.body);
            return new LoopbackHttpServer.Response(answer.status, answer.contentType, answer.body, null);
        });
    }

    public static ListingsApiServer start(int port) throws IOException {
        return new ListingsApiServer(port);
    }

    /**
     * Starts one server for this class loader (a Robolectric sandbox) on a free port (once) and points the app's
     * host settings at it.
     */
    public static synchronized String ensureRunning() throws IOException {
        if (shared == null) {
            shared = start(0);
        }
        System.setProperty(HOST_PROPERTY, shared.baseUrl());
        System.setProperty("sreality.staticmap.host", shared.baseUrl());
        System.setProperty("sznstats.wa.url", shared.baseUrl() + "/event");
        return System.getProperty(HOST_PROPERTY);
    }

    public String baseUrl() {
        return mServer.baseUrl();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ListingsApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Listings API stand-in at " + server.baseUrl() + " (run the app with -D" + HOST_PROPERTY
                + "=" + server.baseUrl() + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------- requests

    /** One request: method, path below /api/cs/v2/, query parameters, user and body. */
    static final class Call {
        String method;
        String path;
        final Map<String, String> query = new LinkedHashMap<>();
        String user;
        String body;
        String cookie;
    }

    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(int status, JSONObject json) {
            return new Answer(status, "application/hal+json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(JSONObject json) {
            return json(200, json);
        }

        static Answer error(int status, String message) {
            String json = "{\"message\":" + JSONObject.quote(message) + ",\"code\":" + status + "}";
            return new Answer(status, "application/hal+json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Answer handle(String method, String target, Map<String, String> headers, String body) {
        try {
            Call call = new Call();
            call.method = method;
            int q = target.indexOf('?');
            call.path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), StandardCharsets.UTF_8);
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    call.query.put(key, value);
                }
            }
            String auth = headers.get("authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                call.user = tokenUsers.apply(auth.substring(7).trim());
                if (call.user == null) {
                    return Answer.error(401, "Unknown token");
                }
            }
            call.cookie = headers.get("cookie");
            call.body = body;
            return route(call);
        } catch (JSONException | IllegalArgumentException e) {
            return Answer.error(400, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            return Answer.error(500, String.valueOf(e));
        }
    }

    private synchronized Answer route(Call c) throws JSONException {
        // The static map images of the details (the "sreality.staticmap.host" setting) are plain pictures too.
        if (c.path.startsWith("/img/") || c.path.equals("/compose")) {
            return new Answer(200, "image/png", placeholderPng(c.path));
        }
        if (c.path.startsWith("/spl/")) {
            return superPlaylist(c);
        }
        if (c.path.equals("/event") && c.method.equals("POST")) {
            statsEvents.add(new JSONObject(c.body));
            return Answer.json(new JSONObject());
        }
        if (!c.path.startsWith(API)) {
            return Answer.error(404, "Not found");
        }
        String[] p = c.path.substring(API.length()).split("/");
        String m = c.method;
        switch (p[0]) {
            case "hp":
                return homePage(c);
            case "filters":
                return Answer.json(mData.getJSONObject("filters"));
            case "project-filters":
                return Answer.json(mData.getJSONObject("project_filters"));
            case "estates":
                if (p.length == 1) {
                    return "projects".equals(c.query.get("entity")) ? projectList(c) : estateList(c);
                }
                if (p.length == 2 && p[1].equals("count")) {
                    return count(c, false);
                }
                if (p.length == 3 && p[2].equals("note")) {
                    return note(c, Long.parseLong(p[1]));
                }
                return estateDetail(c, Long.parseLong(p[1]));
            case "projects":
                if (p.length == 2 && p[1].equals("count")) {
                    return count(c, true);
                }
                if (p.length == 2) {
                    return projectDetail(c, Long.parseLong(p[1]));
                }
                return projectList(c);
            case "estate-iterator":
                return iterator(c, Integer.parseInt(p[1]), matching(c.query), "estate-iterator");
            case "favourite-iterator":
                return iterator(c, Integer.parseInt(p[1]), favouriteEstates(c), "favourite-iterator");
            case "project-iterator":
                return projectIterator(c, Integer.parseInt(p[1]));
            case "favourite":
                return p.length == 1 ? favouriteList(c) : favourite(c, Long.parseLong(p[1]));
            case "clusters":
                return clusters(c);
            case "cluster":
                return clusterEstates(c);
            case "suggest":
                return suggest(c);
            case "mobile_gps_location":
                return gpsLocation(p[1]);
            case "stacks":
                return stacks(c, p);
            case "mobile_device":
                return device(c, p);
            case "brokers":
                return brokerEstates(c, Long.parseLong(p[1]));
            default:
                return Answer.error(404, "Not found");
        }
    }

    private UserState user(Call c) throws JSONException {
        return c.user == null ? null : mUsers.computeIfAbsent(c.user, u -> new UserState());
    }

    // ---------------------------------------------------------------------------------------------- filtering

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : query.replaceFirst("^\\?", "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), pair.substring(eq + 1).replace('+', ' '));
            }
        }
        return out;
    }

    private static String toQuery(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            sb.append(sb.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** Whether an advert or project passes every parameter of the query that describes it. */
    private boolean matches(JSONObject item, Map<String, String> query) throws JSONException {
        JSONObject attrs = item.getJSONObject("attrs");
        for (Map.Entry<String, String> e : query.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (value.isEmpty()) {
                continue;
            }
            if (INTERVALS.contains(key)) {
                String[] range = value.split("\\|", -1);
                long v = item.optLong(key.equals("price") ? "price" : key, 0);
                if (!range[0].isEmpty() && v < Long.parseLong(range[0].replace(" ", ""))) {
                    return false;
                }
                if (range.length > 1 && !range[1].isEmpty() && v > Long.parseLong(range[1].replace(" ", ""))) {
                    return false;
                }
            } else if (key.equals("no_auction")) {
                if (value.equals("1") && item.optBoolean("is_auction")) {
                    return false;
                }
            } else if (key.equals("distance") && query.containsKey("gps")) {
                String[] gps = query.get("gps").split("\\|");
                double km = distanceKm(Double.parseDouble(gps[0]), Double.parseDouble(gps[1]),
                        item.getDouble("lat"), item.getDouble("lon"));
                if (km > Double.parseDouble(value)) {
                    return false;
                }
            } else if (key.equals("company_id") && item.has("broker")) {
                if (!value.equals(String.valueOf(broker(item.getLong("broker")).getLong("company_id")))) {
                    return false;
                }
            } else if (key.equals("region_entity_id")) {
                String type = query.getOrDefault("region_entity_type", "district");
                String attr = type.equals("region") ? "locality_region_id" : "locality_district_id";
                if (!value.equals(attrs.optString(attr))) {
                    return false;
                }
            } else if (attrs.has(key)) {
                Set<String> wanted = Set.of(value.split("\\|"));
                if (!wanted.contains(attrs.getString(key))) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<JSONObject> matching(Map<String, String> query) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : mEstates) {
            if (!e.optBoolean("gone") && matches(e, query)) {
                out.add(e);
            }
        }
        String sort = query.getOrDefault("sort", "0");
        Comparator<JSONObject> order = Comparator.comparing((JSONObject e) -> e.optString("date")).reversed();
        if (sort.equals("1")) {
            order = Comparator.comparingLong(e -> e.optLong("price"));
        } else if (sort.equals("2")) {
            order = Comparator.comparingLong((JSONObject e) -> e.optLong("price")).reversed();
        } else if (sort.equals("4") && query.containsKey("gps")) {
            String[] gps = query.get("gps").split("\\|");
            double lat = Double.parseDouble(gps[0]);
            double lon = Double.parseDouble(gps[1]);
            order = Comparator.comparingDouble(e -> distanceKm(lat, lon, e.optDouble("lat"), e.optDouble("lon")));
        }
        out.sort(order);
        return out;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject estateById(long id) throws JSONException {
        for (JSONObject e : mEstates) {
            if (e.getLong("hash_id") == id) {
                return e;
            }
        }
        return null;
    }

    private JSONObject broker(long id) throws JSONException {
        JSONArray brokers = mData.getJSONArray("brokers");
        for (int i = 0; i < brokers.length(); i++) {
            if (brokers.getJSONObject(i).getLong("user_id") == id) {
                return brokers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The broker record of a company id, or null. */
    private JSONObject company(String companyId) throws JSONException {
        JSONArray brokers = mData.getJSONArray("brokers");
        for (int i = 0; companyId != null && i < brokers.length(); i++) {
            if (String.valueOf(brokers.getJSONObject(i).getLong("company_id")).equals(companyId)) {
                return brokers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The filter parameters of a query: what a saved search keeps. */
    private static Map<String, String> filterOf(Map<String, String> query) throws JSONException {
        Map<String, String> out = new LinkedHashMap<>(query);
        out.keySet().removeAll(Set.of("page", "per_page", "tms", "stack_id", "entity"));
        return out;
    }

    // ---------------------------------------------------------------------------------------------- estates

    private static JSONObject href(String href) throws JSONException {
        return new JSONObject().put("href", href);
    }

    private JSONArray imageLinks(JSONObject estate, boolean up) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 1; i <= estate.getInt("photos"); i++) {
            out.put(href(imageUrl(estate.getLong("hash_id"), i) + (up ? "?up={width},{height}" : "?fl={width},{height}")));
        }
        return out;
    }

    private String imageUrl(long id, int n) throws JSONException {
        return baseUrl() + "/img/" + id + "/" + n + ".png";
    }

    private JSONObject listItem(Call c, JSONObject e, int index, String iterator, Map<String, String> query) throws JSONException {
        long id = e.getLong("hash_id");
        UserState u = user(c);
        JSONObject links = new JSONObject()
                .put("self", href("/cs/v2/estates/" + id))
                .put("iterator", href("/cs/v2/" + iterator + "/" + index + toQuery(query)))
                .put("dynamicUp", imageLinks(e, true))
                .put("dynamicDown", imageLinks(e, false))
                .put("images", imageLinks(e, false));
        JSONObject item = new JSONObject()
                .put("hash_id", id)
                .put("name", e.getString("name"))
                .put("locality", e.getString("locality"))
                .put("price", e.getLong("price"))
                .put("new", e.optBoolean("new"))
                .put("region_tip", 0)
                .put("is_auction", e.optBoolean("is_auction"))
                .put("has_panorama", e.optInt("has_panorama"))
                .put("has_floor_plan", 0)
                .put("labels", e.getJSONArray("labels"))
                .put("gps", new JSONObject().put("lat", e.getDouble("lat")).put("lon", e.getDouble("lon")))
                .put("_links", links);
        if (u != null && u.notes.containsKey(id)) {
            item.put("_embedded", new JSONObject().put("note", new JSONObject().put("note", u.notes.get(id))));
        }
        return item;
    }

    private Answer estateList(Call c) throws JSONException {
        Map<String, String> query = filterOf(c.query);
        List<JSONObject> all = matching(query);
        int perPage = Integer.parseInt(c.query.getOrDefault("per_page", "20"));
        int page = Integer.parseInt(c.query.getOrDefault("page", "1"));
        JSONArray estates = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            estates.put(listItem(c, all.get(i), i, "estate-iterator", query));
        }
        JSONObject embedded = new JSONObject().put("estates", estates);
        UserState u = user(c);
        if (u != null) {
            JSONObject saved = new JSONObject().put("saved", false).put("push_notification", false);
            for (Map.Entry<Long, JSONObject> s : u.stacks.entrySet()) {
                if (parseQuery(s.getValue().getString("query")).equals(query)) {
                    saved.put("saved", true).put("push_notification", s.getValue().getBoolean("push"))
                            .put("stack_id", s.getKey())
                            .put("_links", new JSONObject().put("stack_remover", href("/cs/v2/stacks/" + s.getKey())));
                }
            }
            embedded.put("is_saved", saved);
        }
        JSONObject filter = new JSONObject();
        for (Map.Entry<String, String> e : query.entrySet()) {
            filter.put(e.getKey(), e.getValue());
        }
        JSONObject company = company(query.get("company_id"));
        JSONObject top = new JSONObject();
        // The first page of an ordinary search advertises the broker of its first brokered advert.
        for (int i = 0; page == 1 && company == null && i < all.size(); i++) {
            JSONObject b = all.get(i).has("broker") ? broker(all.get(i).getLong("broker")) : null;
            if (b != null && b.has("banner_seller_order_id")) {
                top.put("banner_seller_order_id", b.getLong("banner_seller_order_id"))
                        .put("locality_dativ", "v okolí").put("category_instrumental", "nemovitostmi");
                embedded.put("banner_seller", new JSONObject().put("user_id", b.getLong("user_id"))
                        .put("user_name", b.getString("user_name")).put("email", b.getString("email"))
                        .put("image", imageUrl(b.getLong("user_id"), 0))
                        .put("phones", new JSONArray().put(new JSONObject().put("number", b.getString("phone"))))
                        .put("_embedded", new JSONObject().put("premise", new JSONObject()
                                .put("name", b.getString("company_name")).put("url", b.getString("url"))
                                .put("company_id", b.getLong("company_id"))
                                .put("logo_small", imageUrl(b.getLong("company_id"), 0)))));
                break;
            }
        }
        if (company != null) {
            embedded.put("company", new JSONObject().put("id", company.getLong("company_id"))
                    .put("name", company.getString("company_name")).put("logo", imageUrl(company.getLong("company_id"), 0)));
        }
        return Answer.json(top
                .put("title", company == null ? "" : "Nabídka " + company.getString("company_name"))
                .put("result_size", String.valueOf(all.size()))
                .put("page", page)
                .put("per_page", perPage)
                .put("filter", filter)
                .put("_embedded", embedded));
    }

    /** The web-analytics collector (the "sznstats.wa.url" setting): the events it was sent, in order. */
    public final List<JSONObject> statsEvents = Collections.synchronizedList(new ArrayList<>());

    /** The video files the players asked for, in order. */
    public final List<String> videoRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * The playlist server of the videos: "/spl/<video>/spl2,2,VOD,<data saver 0|1>" answers a version 2 super playlist
     * whose MP4 files (two qualities, URLs relative to the playlist) are placeholders, not decodable video;
     * "/spl/<video>/subtitles.json" is the video's subtitles as JSON nodes (text, start and end in ms).
     */
    private Answer superPlaylist(Call c) throws JSONException {
        String[] p = c.path.split("/");
        if (p.length == 4 && p[3].startsWith("spl2,2,VOD,")) {
            JSONObject mp4 = new JSONObject();
            for (String quality : new String[] {"360p", "720p"}) {
                mp4.put(quality, new JSONObject().put("url", p[2] + "-" + quality + ".mp4"));
            }
            return Answer.json(new JSONObject().put("v", 2).put("data", new JSONObject().put("mp4", mp4)));
        }
        if (p.length == 4 && p[3].equals("subtitles.json")) {
            // Every video gets the same two fixed subtitle lines here, whereas a real subtitle
            // file carries the video's own text and timings.
            return new Answer(200, "application/json", new JSONArray()
                    .put(new JSONObject().put("text", "Dobrý den").put("start", 1000).put("end", 2500))
                    .put(new JSONObject().put("text", "Byt má balkon").put("start", 3000).put("end", 4200))
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        if (p.length == 4 && p[3].endsWith(".mp4")) {
            videoRequests.add(p[3]);
            return new Answer(200, "video/mp4", new byte[16]);
        }
        return Answer.error(404, "Not found");
    }

    private Answer count(Call c, boolean projects) throws JSONException {
        Map<String, String> query = filterOf(c.query);
        int n = projects ? matchingProjects(query).size() : matching(query).size();
        int auctions = 0;
        if (!projects) {
            for (JSONObject e : matching(query)) {
                auctions += e.optBoolean("is_auction") ? 1 : 0;
            }
        }
        return Answer.json(new JSONObject().put("result_size", String.valueOf(n))
                .put("result_size_auction", String.valueOf(auctions)));
    }

    private Answer estateDetail(Call c, long id) throws JSONException {
        JSONObject e = estateById(id);
        if (e == null) {
            return Answer.error(404, "Inzerát neexistuje");
        }
        if (e.optBoolean("gone")) {
            return Answer.error(410, "Inzerát již není v nabídce");
        }
        UserState u = user(c);
        JSONArray images = new JSONArray();
        for (int i = 1; i <= e.getInt("photos"); i++) {
            String url = imageUrl(id, i);
            images.put(new JSONObject().put("kind", i == 1 && e.optInt("has_panorama") == 1 ? 1 : 0)
                    .put("_links", new JSONObject().put("self", href(url))
                            .put("dynamicDown", href(url + "?fl={width},{height}"))
                            .put("dynamicUp", href(url + "?up={width},{height}"))));
        }
        JSONObject broker = broker(e.getLong("broker"));
        JSONObject seller = new JSONObject()
                .put("user_name", broker.getString("user_name"))
                .put("email", broker.getString("email"))
                .put("phones", new JSONArray().put(new JSONObject().put("type", "MOB")
                        .put("number", broker.getString("phone")).put("code", broker.getString("code"))))
                .put("_embedded", new JSONObject().put("premise", new JSONObject()
                        .put("name", broker.getString("company_name")).put("address", broker.getString("address"))));
        String note = u == null ? null : u.notes.get(id);
        JSONObject embedded = new JSONObject()
                .put("images", images)
                .put("seller", seller)
                .put("note", new JSONObject().put("has_note", note != null).put("note", note == null ? "" : note)
                        .put("_links", new JSONObject().put("self", href("/cs/v2/estates/" + id + "/note"))))
                .put("favourite", new JSONObject().put("is_favourite", u != null && u.favourites.contains(id))
                        .put("_links", new JSONObject().put("self", href("/cs/v2/favourite/" + id))));
        if (e.has("video")) {
            embedded.put("video_spl", new JSONObject().put("_links", new JSONObject()
                    .put("self", href(baseUrl() + "/spl/" + e.getString("video") + "/"))));
        }
        JSONObject attrs = e.getJSONObject("attrs");
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("name", "Celková cena").put("type", "price_czk")
                        .put("value", price(e.getLong("price"))).put("currency", "Kč").put("unit", "za nemovitost"))
                .put(new JSONObject().put("name", "ID zakázky").put("type", "string").put("value", "N" + id))
                .put(new JSONObject().put("name", "Užitná plocha").put("type", "area")
                        .put("value", String.valueOf(e.getInt("usable_area"))).put("unit", "m2"));
        // Every advert gets the same two points of interest at fixed distances, whereas a real
        // listing's points of interest depend on where the property is.
        JSONArray pois = new JSONArray()
                .put(new JSONObject().put("name", "Zastávka").put("description", "Tramvaj").put("distance", 180.0))
                .put(new JSONObject().put("name", "Obchod").put("description", "Potraviny").put("distance", 320.0));
        JSONObject detail = new JSONObject()
                .put("_links", new JSONObject().put("self", href("/cs/v2/estates/" + id))
                        .put("frontend_url", href("/detail/" + id)))
                .put("seo", new JSONObject().put("category_sub_cb", attrs.getString("category_sub_cb"))
                        .put("category_main_cb", attrs.getString("category_main_cb")))
                .put("name", new JSONObject().put("value", e.getString("name")))
                .put("locality", new JSONObject().put("value", e.getString("locality")))
                .put("text", new JSONObject().put("value", e.getString("name") + ", " + e.getString("locality") + "."))
                .put("price_czk", new JSONObject().put("value", price(e.getLong("price"))).put("unit", "za nemovitost"))
                .put("is_topped", false)
                .put("is_topped_today", false)
                .put("items", items)
                .put("poi", pois)
                .put("map", new JSONObject().put("lat", e.getDouble("lat")).put("lon", e.getDouble("lon"))
                        .put("zoom", 15).put("type", "gps"))
                .put("_embedded", embedded);
        return Answer.json(detail);
    }

    private static String price(long price) throws JSONException {
        return String.format(java.util.Locale.ROOT, "%,d", price).replace(',', ' ');
    }

    private Answer iterator(Call c, int index, List<JSONObject> list, String kind) throws JSONException {
        if (index < 0 || index >= list.size()) {
            return Answer.error(404, "Not found");
        }
        Map<String, String> query = filterOf(c.query);
        JSONObject embedded = new JSONObject();
        JSONObject links = new JSONObject().put("self", href("/cs/v2/" + kind + "/" + index + toQuery(query)));
        if (index > 0) {
            embedded.put("prev", listItem(c, list.get(index - 1), index - 1, kind, query));
            links.put("prev", href("/cs/v2/" + kind + "/" + (index - 1) + toQuery(query)));
        }
        if (index + 1 < list.size()) {
            embedded.put("next", listItem(c, list.get(index + 1), index + 1, kind, query));
            links.put("next", href("/cs/v2/" + kind + "/" + (index + 1) + toQuery(query)));
        }
        return Answer.json(new JSONObject().put("_embedded", embedded).put("_links", links));
    }

    // ---------------------------------------------------------------------------------------------- favourites

    private List<JSONObject> favouriteEstates(Call c) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        UserState u = user(c);
        if (u != null) {
            for (long id : u.favourites) {
                out.add(estateById(id));
            }
        }
        return out;
    }

    private Answer favouriteList(Call c) throws JSONException {
        if (user(c) == null) {
            return Answer.error(401, "Login required");
        }
        List<JSONObject> all = favouriteEstates(c);
        JSONArray estates = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            estates.put(listItem(c, all.get(i), i, "favourite-iterator", Map.of()));
        }
        return Answer.json(new JSONObject().put("result_size", String.valueOf(all.size()))
                .put("filter", new JSONObject()).put("_embedded", new JSONObject().put("estates", estates)));
    }

    private Answer favourite(Call c, long id) throws JSONException {
        UserState u = user(c);
        if (u == null) {
            return Answer.error(401, "Login required");
        }
        if (estateById(id) == null) {
            return Answer.error(404, "Inzerát neexistuje");
        }
        if (c.method.equals("DELETE")) {
            u.favourites.remove(id);
        } else {
            u.favourites.add(id);
        }
        return Answer.json(new JSONObject().put("is_favourite", u.favourites.contains(id)));
    }

    private Answer note(Call c, long id) throws JSONException {
        UserState u = user(c);
        if (u == null) {
            return Answer.error(401, "Login required");
        }
        if (estateById(id) == null) {
            return Answer.error(404, "Inzerát neexistuje");
        }
        if (c.method.equals("DELETE")) {
            u.notes.remove(id);
        } else {
            u.notes.put(id, new JSONObject(c.body).getString("note"));
        }
        return Answer.json(new JSONObject().put("has_note", u.notes.containsKey(id)).put("note", u.notes.getOrDefault(id, "")));
    }

    // ---------------------------------------------------------------------------------------------- home page, stacks

    private JSONObject stack(String type, String title, String subtitle, int count, String self) throws JSONException {
        return new JSONObject().put("type", type).put("title", title).put("subtitle", subtitle)
                .put("result_size", count).put("newest_result_size", 0)
                .put("_links", new JSONObject().put("self", href(baseUrl() + "/api" + self)));
    }

    private Answer homePage(Call c) throws JSONException {
        JSONArray stacks = new JSONArray();
        UserState u = user(c);
        String last = lastSearch(c.cookie);
        if (last != null) {
            stacks.put(stack("lastsrch", "Poslední hledání", last, matching(filterOf(parseQuery(last))).size(),
                    "/cs/v2/estates" + (last.startsWith("?") ? last : "?" + last)));
        }
        if (u != null) {
            stacks.put(stack("favourite", "Oblíbené", "Uložené inzeráty", u.favourites.size(), "/cs/v2/favourite"));
            if (u.stacks.isEmpty()) {
                stacks.put(stack("user_empty", "Uložená hledání", "Zatím nemáte žádné hledání", 0, "/cs/v2/stacks"));
            }
            for (Map.Entry<Long, JSONObject> s : u.stacks.entrySet()) {
                String query = s.getValue().getString("query");
                int count = matching(filterOf(parseQuery(query))).size();
                stacks.put(stack("user", s.getValue().optString("title", "Hledání"), query, count,
                        "/cs/v2/estates" + query).put("stack_id", s.getKey())
                        .put("push_notification", s.getValue().getBoolean("push") ? 1 : 0)
                        .put("newest_result_size", count));
            }
        }
        JSONObject offer = mData.getJSONArray("brokers").getJSONObject(0);
        String offerQuery = "?company_id=" + offer.getLong("company_id");
        stacks.put(stack("attractiveoffer", "Nabídka " + offer.getString("company_name"), "Vybrané inzeráty",
                matching(parseQuery(offerQuery)).size(), "/cs/v2/estates" + offerQuery)
                .put("attractive_offer", offer.getLong("company_id"))
                .put("_embedded", new JSONObject().put("company", new JSONObject()
                        .put("logo", imageUrl(offer.getLong("company_id"), 0)))));
        stacks.put(stack("projects", "Nové projekty", "Developerské projekty", mData.getJSONArray("projects").length(),
                "/cs/v2/estates?entity=projects"));
        return Answer.json(new JSONObject().put("logged_in", u != null).put("result_size", matching(Map.of()).size())
                .put("_embedded", new JSONObject().put("stacks", stacks)));
    }

    /** The query kept in the "lastsrch" cookie (quoted, with JSON escapes), or null. */
    private static String lastSearch(String cookie) throws JSONException {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("lastsrch=")) {
                String value = p.substring("lastsrch=".length());
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = new JSONArray("[" + value + "]").getString(0);
                }
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private Answer stacks(Call c, String[] p) throws JSONException {
        UserState u = user(c);
        if (u == null) {
            return Answer.error(401, "Login required");
        }
        if (c.method.equals("POST") && p.length == 1) {
            JSONObject body = new JSONObject(c.body);
            Map<String, String> filter = new LinkedHashMap<>();
            JSONObject f = body.getJSONObject("filter");
            for (java.util.Iterator<String> keys = f.keys(); keys.hasNext(); ) {
                String key = keys.next();
                filter.put(key, f.getString(key));
            }
            long id = mNextId++;
            u.stacks.put(id, new JSONObject().put("query", toQuery(filterOf(filter))).put("push", false)
                    .put("title", body.optString("title").isEmpty() ? "Hledání " + id : body.getString("title")));
            return Answer.json(new JSONObject().put("new_stack_id", id));
        }
        if (c.method.equals("PUT") && p.length == 3) {
            JSONObject stack = u.stacks.get(Long.parseLong(p[2]));
            if (stack == null) {
                return Answer.error(404, "Not found");
            }
            stack.put("push", p[1].equals("setpushnotification"));
            return Answer.json(new JSONObject().put("push_notification", stack.getBoolean("push")));
        }
        if (c.method.equals("DELETE") && p.length == 2) {
            return u.stacks.remove(Long.parseLong(p[1])) == null ? Answer.error(404, "Not found")
                    : Answer.json(new JSONObject().put("deleted", true));
        }
        return Answer.error(405, "Method not allowed");
    }

    private Answer device(Call c, String[] p) throws JSONException {
        UserState u = user(c);
        if (u == null) {
            return Answer.error(401, "Login required");
        }
        if (c.method.equals("POST") && p.length == 3 && p[1].equals("gcm")) {
            String hash = "dev" + (mNextId++);
            u.devices.put(hash, p[2]);
            return Answer.json(new JSONObject().put("device_hash", hash));
        }
        if (!u.devices.containsKey(p[1])) {
            return Answer.error(404, "Unknown device");
        }
        if (c.method.equals("PUT") && p.length == 3) {
            u.devices.put(p[1], p[2]);
        } else if (c.method.equals("DELETE") || c.method.equals("GET")) {
            u.devices.remove(p[1]);
        }
        return Answer.json(new JSONObject().put("device_hash", p[1]));
    }

    /** The devices registered by a user: device hash to push token (what the push server would use). */
    public synchronized Map<String, String> devices(String user) throws JSONException {
        UserState u = mUsers.get(user);
        return u == null ? Map.of() : new HashMap<>(u.devices);
    }

    public static ListingsApiServer shared() {
        return shared;
    }

    // ---------------------------------------------------------------------------------------------- map

    private Answer clusters(Call c) throws JSONException {
        String[] lb = c.query.getOrDefault("leftBottomBounding", "-180|-85").split("\\|");
        String[] rt = c.query.getOrDefault("rightTopBounding", "180|85").split("\\|");
        double west = Double.parseDouble(lb[0]);
        double south = Double.parseDouble(lb[1]);
        double east = Double.parseDouble(rt[0]);
        double north = Double.parseDouble(rt[1]);
        int zoom = Integer.parseInt(c.query.getOrDefault("zoom", "10"));
        // One cluster a grid cell of 64 pixels at this zoom (256-pixel tiles).
        double cell = 360.0 / Math.pow(2, zoom) / 4;
        Map<String, List<JSONObject>> cells = new LinkedHashMap<>();
        boolean projects = "projects".equals(c.query.get("entity"));
        for (JSONObject e : projects ? matchingProjects(filterOf(c.query)) : matching(filterOf(c.query))) {
            double lat = e.getDouble("lat");
            double lon = e.getDouble("lon");
            if (lat < south || lat > north || lon < west || lon > east) {
                continue;
            }
            cells.computeIfAbsent((long) Math.floor(lon / cell) + ":" + (long) Math.floor(lat / cell),
                    k -> new ArrayList<>()).add(e);
        }
        JSONArray clusters = new JSONArray();
        for (List<JSONObject> members : cells.values()) {
            double lat = 0;
            double lon = 0;
            double minLat = 90;
            double minLon = 180;
            double maxLat = -90;
            double maxLon = -180;
            JSONArray ids = new JSONArray();
            for (JSONObject e : members) {
                lat += e.getDouble("lat") / members.size();
                lon += e.getDouble("lon") / members.size();
                minLat = Math.min(minLat, e.getDouble("lat"));
                maxLat = Math.max(maxLat, e.getDouble("lat"));
                minLon = Math.min(minLon, e.getDouble("lon"));
                maxLon = Math.max(maxLon, e.getDouble("lon"));
                ids.put(e.has("hash_id") ? e.getLong("hash_id") : e.getLong("id"));
            }
            clusters.put(new JSONObject()
                    .put("center", new JSONObject().put("lat", lat).put("lon", lon))
                    .put("estate_ids", ids)
                    .put("final_cluster", members.size() == 1)
                    .put("leftBottomBounding", new JSONObject().put("lat", minLat).put("lon", minLon))
                    .put("rightTopBounding", new JSONObject().put("lat", maxLat).put("lon", maxLon)));
        }
        return Answer.json(new JSONObject()
                .put("leftBottomBounding", new JSONObject().put("lat", south).put("lon", west))
                .put("rightTopBounding", new JSONObject().put("lat", north).put("lon", east))
                .put("clusters", clusters));
    }

    /** The adverts of "ids=id1|id2|...": a trailing 0 stands for none. */
    private Answer clusterEstates(Call c) throws JSONException {
        JSONArray estates = new JSONArray();
        int i = 0;
        for (String id : c.query.getOrDefault("ids", "").split("\\|")) {
            JSONObject e = id.isEmpty() ? null : estateById(Long.parseLong(id));
            if (e != null) {
                // The cluster's card reads the price as text, and a title (the name, then the locality).
                estates.put(listItem(c, e, i++, "estate-iterator", Map.of()).put("price", String.valueOf(e.getLong("price")))
                        .put("title", e.getString("name") + ", " + e.getString("locality")));
            }
        }
        return Answer.json(new JSONObject().put("_embedded", new JSONObject().put("estates", estates)));
    }

    // ---------------------------------------------------------------------------------------------- localities

    private Answer suggest(Call c) throws JSONException {
        String phrase = c.query.getOrDefault("phrase", "").toLowerCase(java.util.Locale.ROOT);
        int count = Integer.parseInt(c.query.getOrDefault("count", "10"));
        JSONArray data = new JSONArray();
        JSONArray regions = mData.getJSONArray("regions");
        for (int r = 0; r < regions.length() && data.length() < count; r++) {
            JSONObject region = regions.getJSONObject(r);
            if (!phrase.isEmpty() && region.getString("name").toLowerCase(java.util.Locale.ROOT).startsWith(phrase)) {
                data.put(suggestion(region.getString("name"), "Kraj", "region", region.getLong("id"), region, region));
            }
            JSONArray districts = region.getJSONArray("districts");
            for (int d = 0; d < districts.length() && data.length() < count; d++) {
                JSONObject district = districts.getJSONObject(d);
                if (!phrase.isEmpty() && district.getString("name").toLowerCase(java.util.Locale.ROOT).startsWith(phrase)) {
                    data.put(suggestion(district.getString("name"), "Okres, " + region.getString("name"), "district",
                            district.getLong("id"), district, region));
                }
            }
        }
        return Answer.json(new JSONObject().put("data", data));
    }

    private static JSONObject suggestion(String title, String subtitle, String type, long id, JSONObject place,
                                         JSONObject region) throws JSONException {
        JSONObject userData = new JSONObject()
                .put("suggestFirstRow", title).put("suggestSecondRow", subtitle)
                .put("entityType", type).put("id", String.valueOf(id))
                .put("latitude", place.optDouble("lat", region.optDouble("lat", 0)))
                .put("longitude", place.optDouble("lon", region.optDouble("lon", 0)))
                .put("region_id", region.getLong("id"));
        return new JSONObject().put("userData", userData);
    }

    /** The address nearest to "lon|lat". */
    private Answer gpsLocation(String lonLat) throws JSONException {
        String[] parts = lonLat.split("\\|");
        double lon = Double.parseDouble(parts[0]);
        double lat = Double.parseDouble(parts[1]);
        JSONObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JSONObject e : mEstates) {
            double km = distanceKm(lat, lon, e.getDouble("lat"), e.getDouble("lon"));
            if (km < bestKm) {
                bestKm = km;
                best = e;
            }
        }
        String[] locality = best.getString("locality").split(", ");
        return Answer.json(new JSONObject()
                .put("street", locality[0])
                .put("streetNumber", String.valueOf(1 + (int) (Math.abs(lat * 1000) % 40)))
                .put("houseNumber", String.valueOf(100 + (int) (Math.abs(lon * 1000) % 900)))
                .put("municipality", locality.length > 1 ? locality[1].replaceFirst(" \\d+$", "") : locality[0])
                .put("district", locality.length > 1 ? locality[1] : locality[0]));
    }

    // ---------------------------------------------------------------------------------------------- projects

    private List<JSONObject> matchingProjects(Map<String, String> query) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray projects = mData.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (matches(projects.getJSONObject(i), query)) {
                out.add(projects.getJSONObject(i));
            }
        }
        return out;
    }

    private JSONObject projectItem(JSONObject p) throws JSONException {
        long id = p.getLong("id");
        JSONArray images = new JSONArray().put(href(imageUrl(id, 1) + "?fl={width},{height}"));
        return new JSONObject().put("id", id).put("name", p.getString("name")).put("price", p.getLong("price"))
                .put("locality", p.getString("locality")).put("date_move", p.getString("date_move"))
                .put("date_sale", p.getString("date_sale")).put("region_tip", 0)
                .put("annotation", p.getString("annotation"))
                .put("date_construct_completion", p.getString("date_construct_completion"))
                .put("gps", new JSONObject().put("lat", p.getDouble("lat")).put("lon", p.getDouble("lon")))
                .put("_links", new JSONObject().put("self", href("/cs/v2/projects/" + id))
                        .put("images", images).put("dynamicDown", images).put("dynamicUp", images));
    }

    private Answer projectList(Call c) throws JSONException {
        List<JSONObject> all = matchingProjects(filterOf(c.query));
        JSONArray projects = new JSONArray();
        for (JSONObject p : all) {
            projects.put(projectItem(p));
        }
        JSONObject filter = new JSONObject(filterOf(c.query));
        return Answer.json(new JSONObject().put("result_size", String.valueOf(all.size())).put("projects", projects)
                .put("filter", filter).put("_embedded", new JSONObject()));
    }

    private Answer projectDetail(Call c, long id) throws JSONException {
        JSONArray all = mData.getJSONArray("projects");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getLong("id") != id) {
                continue;
            }
            JSONArray flats = new JSONArray();
            JSONArray flatIds = p.getJSONArray("flats");
            for (int f = 0; f < flatIds.length(); f++) {
                flats.put(listItem(c, estateById(flatIds.getLong(f)), f, "estate-iterator", Map.of()));
            }
            String url = imageUrl(id, 1);
            JSONObject image = new JSONObject().put("_links", new JSONObject().put("self", href(url))
                    .put("dynamicUp", href(url + "?up={width},{height}")).put("dynamicDown", href(url + "?fl={width},{height}")));
            JSONObject developer = p.getJSONObject("developer");
            return Answer.json(new JSONObject()
                    .put("_links", new JSONObject().put("self", href("/cs/v2/projects/" + id))
                            .put("frontend_url", href("/projekt-detail/" + id)))
                    .put("project_name", p.getString("name"))
                    .put("project_date_move", p.getString("date_move"))
                    .put("project_date_sale", p.getString("date_sale"))
                    .put("project_date_construct_completion", p.getString("date_construct_completion"))
                    .put("full_address", p.getString("locality"))
                    .put("project_description", p.getString("description"))
                    .put("project_locality_description", p.getString("locality_description"))
                    .put("_embedded", new JSONObject().put("images", new JSONArray().put(image))
                            .put("developer", new JSONObject().put("name", developer.getString("name"))
                                    .put("address", developer.getString("address")))
                            .put("estates", new JSONObject().put("_embedded", new JSONObject().put("estates", flats)))));
        }
        return Answer.error(404, "Projekt neexistuje");
    }

    private Answer projectIterator(Call c, int index) throws JSONException {
        List<JSONObject> all = matchingProjects(filterOf(c.query));
        if (index < 0 || index >= all.size()) {
            return Answer.error(404, "Not found");
        }
        JSONObject embedded = new JSONObject();
        if (index > 0) {
            embedded.put("prev", projectItem(all.get(index - 1)));
        }
        if (index + 1 < all.size()) {
            embedded.put("next", projectItem(all.get(index + 1)));
        }
        return Answer.json(new JSONObject().put("_embedded", embedded).put("_links", new JSONObject()));
    }

    // ---------------------------------------------------------------------------------------------- brokers

    private Answer brokerEstates(Call c, long brokerId) throws JSONException {
        if (broker(brokerId) == null) {
            return Answer.error(404, "Makléř neexistuje");
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject e : matching(filterOf(c.query))) {
            if (e.getLong("broker") == brokerId) {
                all.add(e);
            }
        }
        JSONArray estates = new JSONArray();
        for (int i = 0; i < all.size(); i++) {
            estates.put(listItem(c, all.get(i), i, "estate-iterator", Map.of()));
        }
        return Answer.json(new JSONObject().put("result_size", String.valueOf(all.size()))
                .put("filter", new JSONObject()).put("_embedded", new JSONObject().put("estates", estates)));
    }

    // ---------------------------------------------------------------------------------------------- images

    /** A small solid PNG whose colour follows the path, so that different photos look different. */
    static byte[] placeholderPng(String path) {
        int w = 64;
        int h = 48;
        CRC32 hash = new CRC32();
        hash.update(path.getBytes(StandardCharsets.UTF_8));
        int rgb = (int) hash.getValue() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[8192];
        int n = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, n));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
