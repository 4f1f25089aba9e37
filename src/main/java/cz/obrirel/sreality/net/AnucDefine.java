/*
 * Central constants for the REST API (host, path pieces, method names and JSON keys), plus two
 * factories for network clients. The host can be overridden with the sreality.host system
 * property. Callers such as GCMUtils join URL and BASE_URL with a path to form endpoints.
 * getConfig puts the custom connection wrapper and the HAL-aware unmarshaller into an AnucConfig,
 * while getDefaultOkHttpClient gives a plain OkHttp client without authorization.
 */
package cz.obrirel.sreality.net;

import cz.obrirel.anuc.AnucConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AnucDefine {

    // REST api
    public static final String URL_PROTOCOL = "https://";
    /**
     * Read once when the class is initialised, so setting sreality.host later has no effect; when
     * it is unset, the https prefix is put in front of the built-in host.
     */
    public static final String HOST = System.getProperty("sreality.host", URL_PROTOCOL + "www.realty.example");
    /**
     * Endpoint root; callers append BASE_URL and a path, giving HOST + "/api/cs/v2/...".
     */
    public static final String URL = HOST + "/api";

    public static final String BASE_URL = "/cs/v2/";

    // methods
    public static final String METHOD_CLUSTER = "clusters";
    public static final String METHOD_FILTER = "filter";
    public static final String METHOD_STACKS = "hp";
    public static final String METHOD_SUGGEST = "suggest";

    public static final String KEY_STACK_ID = "stack_id";

    public static final String KEY_HP = "hp";
    public static final String KEY_TYPE = "type";

    public static final String KEY_RESULT = "result";
    public static final String KEY_URL_STATE = "url_estate";
    public static final String KEY_URL_TYPE = "url_type";
    public static final String KEY_URL_DETAIL = "estate_detail_url";

    // Flurry API key
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    // HAL, SELF
    public static final String KEY_LINKS = "_links";
    public static final String KEY_SELF = "self";
    public static final String KEY_HREF = "href";

    // application name in statistics
    public static final String STAT_APP_NAME = "sreality";
    private static AnucConfig mAnucConfig;

    /**
     * Each call builds a new AnucConfig and replaces the static field; timeouts are in
     * milliseconds, so 30 * 1000 is 30 s, the same as the OkHttp client below.
     */
    public static AnucConfig getConfig() {
        mAnucConfig = new AnucConfig();
        mAnucConfig.setConnectionTimeout(30 * 1000);
        mAnucConfig.setReadTimeout(30 * 1000);
        // The wrapper reads these timeouts back from the configuration each time it opens a
        // connection.
        mAnucConfig.setConnectionWrapper(new CustomBasicHttpConnectionWrapper());
        mAnucConfig.setUnmarschaller(new JsonHalUnmarschaller());
        return mAnucConfig;
    }

    /**
     * Return default OkHttpClient with no Authorization.
     *
     * @return default OkHttpClient
     */
    public static OkHttpClient getDefaultOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

}
