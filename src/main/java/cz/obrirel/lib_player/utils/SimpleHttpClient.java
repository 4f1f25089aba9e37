/*
 * Opens HTTP(S) connections with fixed 10-second connect and read timeouts and hands back the raw
 * response stream. It returns null when the URL is malformed or the request fails, printing the
 * error instead of throwing. Each request method builds a URL, stores the opened connection in
 * mConnection (overwritten by every request), applies the timeouts through prepareConnection, may
 * write a body through one of the sendPostData overloads, and then reads getInputStream. Parameter
 * maps are flattened by buildUrlParamsString, and hosts ending in ".test" get a process-wide
 * socket factory built once by trustEveryone. Static helpers turn streams into strings and query
 * ConnectivityManager for network state.
 */
package cz.obrirel.lib_player.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SimpleHttpClient {

    /**
     * Fixed at GET by the only constructor; it decides whether the map-based get puts parameters
     * in the query string, and which request method the single-argument get sets.
     */
    private final HttpMethod mHttpMethod;
    /**
     * Matched against the host followed by '/', so it hits only hosts whose last label is "test":
     * "api.example.test/" ends with it, while "test.example.com/" does not.
     */
    private static final String TEST_BACKEND_IDENTIFIER = ".test/";

    private HttpURLConnection mConnection;
    /**
     * Milliseconds; prepareConnection applies this and READ_TIMEOUT to every connection.
     */
    private static final int CONNECTION_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 10000;

    /**
     * Built lazily by trustEveryone and then reused by every later request to a test host; stays
     * null if building it failed, and the connection then keeps its default factory.
     */
    private static SSLSocketFactory sTestSocketFactory;

    /**
     * Installed only on HTTPS connections whose host matched TEST_BACKEND_IDENTIFIER; it accepts
     * every host name.
     */
    private static final HostnameVerifier TEST_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @SuppressLint("BadHostnameVerifier")
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private enum HttpMethod {
        GET, POST;
    }

    public SimpleHttpClient() {

        mHttpMethod = HttpMethod.GET;
    }

    /**
     * Returns null instead of throwing for an invalid URL string; every caller checks for null and
     * returns null in turn.
     */
    private URL prepareURL(String path) {

        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * get InputStream of the given url
     *
     * @param httpsUrl request url
     * @return response stream or null on error
     */
    public InputStream get(String httpsUrl) {

        URL url = prepareURL(httpsUrl);
        InputStream stream = null;
        if (url == null) {
            return null;
        }

        try {

            // testing/staging backend: trust everyone
            boolean testBackend = (url.getHost() + "/").endsWith(TEST_BACKEND_IDENTIFIER);
            // Runs before openConnection so that the shared factory exists by the time it is
            // attached below.
            if (testBackend) {
                trustEveryone();
            }

            mConnection = (HttpURLConnection) url.openConnection();
            // A plain http URL yields a connection that is not HttpsURLConnection, so the TLS
            // settings are skipped for it.
            if (testBackend && mConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) mConnection;
                if (sTestSocketFactory != null) {
                    httpsConnection.setSSLSocketFactory(sTestSocketFactory);
                }
                httpsConnection.setHostnameVerifier(TEST_HOSTNAME_VERIFIER);
            }
            mConnection = prepareConnection(mConnection);
            mConnection.setRequestProperty("Content-Type", "application/vnd.seznam-cz.spl+json; charset=utf-8");
            mConnection.setRequestProperty("Accept", "application/vnd.seznam-cz.spl+json");
            // mHttpMethod is GET here, so this request carries no body.
            mConnection.setRequestMethod(mHttpMethod.name());
            // getInputStream sends the request; HttpURLConnection throws IOException for error
            // statuses such as 404, and the method then returns null.
            stream = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stream;
    }


    /*
     * Reads the whole stream into a string
     */
    public static String stringFromInputStream(InputStream in) {

        // A null stream, such as a failed get, yields "" rather than null, unlike
        // convertInputStreamToString.
        if (in == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];
        int numRead = 0;
        try {
            // The reader decodes with the platform default charset.
            InputStreamReader reader = new InputStreamReader(in);
            // Only numRead chars are appended, so a final partial read of, say, 300 of 1024 chars
            // copies none of the stale buffer contents.
            while (-1 != (numRead = reader.read(buffer))) {
                builder.append(buffer, 0, numRead);
            }

        } catch (IOException e) {

            // On a read failure the text read so far is returned; the finally block closes the
            // stream in both cases.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * get InputStream, params are sent in url (GET) or as POST data
     *
     * @param httpsUrl request url
     * @param jsonMap  request params
     * @return response stream or null on error
     */
    public InputStream get(String httpsUrl, HashMap<String, String> jsonMap, final boolean urlEncode) {

        // flatten the map props into POST string
        String postData = buildUrlParamsString(jsonMap, urlEncode);

        // With GET the parameters follow "?": {"q": "a b"} with urlEncode gives "...?q=a+b", and
        // an empty map leaves a trailing "?".
        URL url;
        if (mHttpMethod == HttpMethod.GET) {
            // GET with params in url separated with ?
            url = prepareURL(httpsUrl + "?" + postData);
        } else {
            url = prepareURL(httpsUrl);
        }
        if (url == null) {
            return null;
        }

        try {
            mConnection = (HttpURLConnection) url.openConnection();
            mConnection = prepareConnection(mConnection);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The String overload of sendPostData switches the method to POST and writes the form body
        // before the response is read.
        if (mHttpMethod == HttpMethod.POST)
            sendPostData(mConnection, postData);

        // fetch the input stream
        InputStream stream = null;
        try {
            // Reading the response after the body is written completes the request.
            stream = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * get InputStream, params are sent in url and data as POST body
     *
     * @param httpsUrl request url
     * @param jsonMap  request params
     * @param data     POST body
     * @return response stream or null on error
     */
    public InputStream get(String httpsUrl, HashMap<String, String> jsonMap, byte[] data, final boolean urlEncode) {

        // flatten the map props into params string
        String postData = buildUrlParamsString(jsonMap, urlEncode);

        URL url;
        // The parameters always go into the query string here, whatever mHttpMethod is; the byte
        // array travels separately as the body.
        url = prepareURL(httpsUrl + "?" + postData);
        if (url == null) {
            return null;
        }

        try {
            mConnection = (HttpURLConnection) url.openConnection();
            mConnection = prepareConnection(mConnection);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without data the connection keeps HttpURLConnection's default method, GET.
        if (data != null)
            sendPostData(mConnection, data);

        // fetch the input stream
        InputStream stream = null;
        try {
            stream = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stream;
    }


    /**
     * Returns the same connection, so callers can reassign mConnection in one expression.
     */
    private HttpURLConnection prepareConnection(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    /**
     * sends byte array of data to server
     *
     * @param connection POST connection
     * @param data       byte array data
     * @return success
     */
    private static boolean sendPostData(HttpURLConnection connection, byte[] data) {

        // setRequestMethod throws ProtocolException if the connection is already connected; the
        // method then returns false without writing anything.
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        }
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Content-Length", "" + Integer.toString(data.length));
        connection.setRequestProperty("Content-Language", "en-US");

        // A chunk length of 0 lets HttpURLConnection choose its default chunk size, so the body is
        // streamed rather than buffered whole.
        connection.setChunkedStreamingMode(0);

        connection.setUseCaches(false);
        connection.setDoInput(true);
        // setDoOutput(true) is required before getOutputStream may be used to send a body.
        connection.setDoOutput(true);

        boolean result = false;
        // Send output
        try {
            // Closing this wrapper also closes the connection's output stream, which ends the body
            // before the caller reads the response.
            OutputStream wr = new BufferedOutputStream(connection.getOutputStream());

            wr.write(data);
            wr.flush();
            wr.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * sends form data to server
     *
     * @param connection POST connection
     * @param postString form data
     * @return success
     */
    private static boolean sendPostData(HttpURLConnection connection, String postString) {

        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Fixed-length streaming needs the byte count before writing; for URL-encoded input every
        // char is one byte, so "q=a+b" gives 5.
        final int length = postString.getBytes().length;
        connection.setRequestProperty("Content-Length", "" + Integer.toString(length));
        connection.setRequestProperty("Content-Language", "en-US");

        // Set streaming mode
        connection.setFixedLengthStreamingMode(length);

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        boolean result = false;
        // Send output
        try {
            // writeBytes writes one byte per char of postString.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(postString);
            wr.flush();
            wr.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * create string HTML POST data style
     */
    private static String buildUrlParamsString(HashMap<String, String> jsonMap, boolean setEncoding) {

        StringBuilder sb = new StringBuilder();

        // Pairs come out in HashMap iteration order, not in insertion order.
        Set<Map.Entry<String, String>> entries = jsonMap.entrySet();

        try {
            int i = 0;
            for (Map.Entry<String, String> entry : entries) {

                // i counts pairs already written, so '&' precedes every pair but the first: {a=1,
                // b=2} becomes "a=1&b=2".
                if (i > 0) sb.append("&");

                // Only values are URL-encoded as UTF-8; keys are appended as they are.
                if (setEncoding) {
                    sb.append(entry.getKey())
                            .append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } else {
                    sb.append(entry.getKey())
                            .append('=')
                            .append(entry.getValue());
                }
                i++;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // An empty map gives "".
        return sb.toString();
    }

    /**
     * converts stream to string
     *
     * @param is source stream
     * @return string
     * @throws IOException
     */
    public static String convertInputStreamToString(InputStream is) throws IOException {

        // A null stream yields null, unlike stringFromInputStream, which returns "".
        if (is != null) {

            String response = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            while (true) {

                // readLine drops line terminators and the lines are joined with no separator, so
                // "a\nb" becomes "ab".
                String line = reader.readLine();

                if (line != null) {
                    response += line;
                } else {
                    break;
                }
            }

            is.close();
            return response;

        } else {
            return null;
        }
    }

    /**
     * WARNING, use mainly for testing/staging/debugging builds
     * which don't have verified SSL certificate.
     * Basic helper preparing the socket factory that trusts everyone
     * on connections to such builds.
     */
    private static void trustEveryone() {
        // The factory is built once; later calls return at once.
        if (sTestSocketFactory != null) {
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // The trust manager's check methods are empty, so no certificate chain is rejected on
            // connections using this context.
            context.init(null, new X509TrustManager[]{new X509TrustManager() {
                @SuppressLint("TrustAllX509TrustManager")
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                @SuppressLint("TrustAllX509TrustManager")
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            sTestSocketFactory = context.getSocketFactory();
        } catch (Exception e) {
            // On failure sTestSocketFactory stays null, and the next request to a test host tries
            // again.
            e.printStackTrace();
        }
    }


    /**
     * @param context the method will return true only if the application is allowed to use the Internet and connection is available
     * @return status of internet availability
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean state = false;

        try {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // True only when an active network exists and reports both available and connected;
            // any exception, such as a missing permission, is logged and gives false.
            state = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("InternetConnStatus", e.toString());
        }
        return state;
    }

    /**
     * check if there's wifi connection
     */
    public static boolean isWifi(Context context) {
        boolean wifiState = false;

        String serviceName = Context.CONNECTIVITY_SERVICE;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(serviceName);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only a connected active network of TYPE_WIFI counts; a connected mobile network gives
        // false.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            int activeNetworkType = activeNetwork.getType();

            if (activeNetworkType == ConnectivityManager.TYPE_WIFI) {
                wifiState = true;
            }
        }

        return wifiState;
    }

    /**
     * check data connection availability
     */
    public static boolean canConnectViaData(Context context) {
        String serviceName = Context.CONNECTIVITY_SERVICE;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(serviceName);
        // True whenever the device reports a mobile network at all, whether or not it is
        // connected.
        final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return networkInfo != null;
    }
}
