/*
 * Fetches an HTTP resource through HttpURLConnection and returns its response as an InputStream or
 * a String, optionally sending a form-encoded or binary POST body. The configuration fields
 * (chunking, timeouts, gzip header, method) are applied by prepareConnection each time a get
 * overload opens a connection. Each get stores its URL and connection in mUrl and mConnection, so
 * getConnection reflects only the most recent call, and concurrent calls on one instance overwrite
 * each other. Failures are printed and turned into a null stream rather than thrown. Call
 * setHttpMethod before get, because it decides whether parameters travel in the query string or in
 * a POST body.
 */
package cz.obrirel.sreality.net;

import cz.telsavan.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SimpleHttpClient {
    protected URL mUrl;
    protected HttpURLConnection mConnection;
    /**
     * When true, prepareConnection turns on chunked streaming with a chunk length of 0, which lets
     * HttpURLConnection pick its default chunk size.
     */
    protected boolean mUseChunk = false;
    protected int mConnectionTimeout = 10 * 1000;  // timeout for initial connection in ms.
    protected int mReadTimeout = 10 * 1000;        // timeout for waiting for input stream in ms.
    protected boolean mAcceptGzip = false;
    protected HttpMethod mHttpMethod = HttpMethod.GET;

    /**
     * Copy buffer for the stream-based post: 100 * 1024 = 102400 bytes read from the source per
     * loop pass.
     */
    private static final int BUFFER_SIZE = 100 * 1024;

    public void setHttpMethod(HttpMethod httpMethod) {
        mHttpMethod = httpMethod;
    }

    /**
     * Returns null for a malformed address after printing the stack trace, so callers must check
     * the result before opening a connection.
     */
    protected URL prepareURL(String address) {
        URL content = null;
        try {
            content = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return content;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    /**
     * Sends a request using mHttpMethod with no body. Returns null when the address is malformed
     * or the connection or read fails; HttpURLConnection.getInputStream also throws for error
     * statuses such as 404, so those also yield null here.
     */
    public InputStream get(String address) {
        InputStream input = null;
        mUrl = prepareURL(address);
        if (mUrl == null) {
            return null;
        }
        try {
            // Timeouts, chunking and headers must be set before the connection is made, which
            // happens at the latest inside getInputStream, so prepareConnection runs first.
            mConnection = prepareConnection((HttpURLConnection) mUrl.openConnection());
            mConnection.setRequestMethod(mHttpMethod.name());
            input = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * With GET the parameters go into the query string; with POST they are sent as a form body to
     * the bare address. For example, params {q=a b} with encodeHash true give address?q=a+b for
     * GET, or the body q=a+b for POST.
     */
    public InputStream get(String address, HashMap<String, String> params, boolean encodeHash) {
        InputStream input = null;
        String paramsString = buildUrlParamsString(params, encodeHash);
        // The "?" is appended even when params is empty, giving a URL that ends in "?".
        String url = address + "?" + paramsString;
        if (mHttpMethod == HttpMethod.POST) {
            url = address;
        }
        mUrl = prepareURL(url);

        try {
            mConnection = prepareConnection((HttpURLConnection) mUrl.openConnection());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // This overload never calls setRequestMethod for GET and relies on the connection's
        // default GET; post switches the method to POST itself.
        if (mHttpMethod == HttpMethod.POST) {
            post(mConnection, paramsString);
        }

        try {
            input = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Parameters always go into the query string, whatever the method; body is written only for
     * POST and is ignored for GET.
     */
    public InputStream get(String address, HashMap<String, String> params, byte[] body,
                           boolean encodeHash) {
        InputStream input = null;
        String paramsString = buildUrlParamsString(params, encodeHash);
        String url = address + "?" + paramsString;
        mUrl = prepareURL(url);
        try {
            mConnection = prepareConnection((HttpURLConnection) mUrl.openConnection());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mHttpMethod == HttpMethod.POST) {
            post(mConnection, body);
        }
        try {
            input = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input;
    }

    public String getAsString(String address) {
        InputStream input = get(address);
        return StringUtils.stringFromInputStream(input);
    }

    public String getAsString(String address,
                              HashMap<String, String> params,
                              boolean encodeHash) {
        InputStream input = get(address, params, encodeHash);
        return StringUtils.stringFromInputStream(input);
    }

    /**
     * Only adds the Accept-encoding header for gzip; no decompression happens in this class, so
     * the stream is handed back as the connection provides it.
     */
    protected HttpURLConnection prepareConnection(HttpURLConnection connection) {
        if (mUseChunk) {
            connection.setChunkedStreamingMode(0);
        }
        connection.setConnectTimeout(mConnectionTimeout);
        connection.setReadTimeout(mReadTimeout);
        if (mAcceptGzip) {
            connection.setRequestProperty("Accept-encoding", "gzip");
        }
        return connection;
    }

    /**
     * Writes body as a form-encoded request with a fixed length. Content-Length is the count of
     * bytes from getBytes in the platform charset, not the count of characters, so a character
     * that encodes to two bytes counts twice. Returns false if the method cannot be set or the
     * write fails; the callers in this class ignore the result and go on to read the response.
     */
    private static boolean post(HttpURLConnection connection, String body) {
        boolean success = false;
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] byteArray = body.getBytes();
        int len = byteArray.length;
        connection.setRequestProperty("Content-Length", "" + Integer.toString(len));
        connection.setRequestProperty("Content-Language", "en-US");
        // The fixed streaming length must equal the bytes written below, which is why len comes
        // from the same byteArray.
        connection.setFixedLengthStreamingMode(len);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            //Send request
            DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
            wr.write(byteArray);
            wr.flush();
            wr.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Sends raw bytes as application/octet-stream using chunked streaming; returns false on a
     * protocol or write failure.
     */
    protected static boolean post(HttpURLConnection connection, byte[] body) {
        boolean success = false;
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        }
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        int len = body.length;
        connection.setRequestProperty("Content-Length", "" + Integer.toString(len));
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setChunkedStreamingMode(0);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            //Send request
            OutputStream wr = new BufferedOutputStream(connection.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Streams input into the request body until read returns -1. The input stream is not closed
     * here.
     */
    protected static boolean post(HttpURLConnection connection, InputStream input,
                                  long lengthToTransfer) {
        boolean success = false;
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        }
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setChunkedStreamingMode(0);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            //Send request
            OutputStream wr = new BufferedOutputStream(connection.getOutputStream());

            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                wr.write(buffer, 0, read);
            }
            wr.flush();
            wr.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Joins entries as key=value pairs separated by "&", in HashMap iteration order, which need
     * not match insertion order. Keys are never encoded; values are URL-encoded as UTF-8 only when
     * encodeHash is true, so {a=1, b=x y} becomes a=1&b=x+y (in either order). An empty map gives
     * "". Without encoding, a null value is appended as the text "null".
     */
    public static String buildUrlParamsString(HashMap<String, String> params, boolean encodeHash) {
        StringBuilder requestBuilder = new StringBuilder();
        Set<Map.Entry<String, String>> set = params.entrySet();

        try {
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            int counter = 0;
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // The counter keeps a "&" from appearing before the first pair.
                if (counter > 0) {
                    requestBuilder.append("&");
                }
                if (encodeHash) {
                    requestBuilder.append(entry.getKey()).append('=').append(
                            URLEncoder.encode(entry.getValue(), "UTF-8"));
                } else {
                    requestBuilder.append(entry.getKey()).append('=').append((entry.getValue()));
                }

                counter++;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return requestBuilder.toString();
    }

    /**
     * get(String) passes name() as the request method, so constant names must be valid HTTP method
     * tokens.
     */
    public enum HttpMethod {
        GET,
        POST
    }
}
