/*
 * Opens the HttpURLConnection for each API call, taking timeouts and streaming settings from the
 * shared configuration. prepareConnection delegates to createConnection, which resolves the URL
 * and copies the timeouts onto the connection. For HTTPS it installs a TLS socket factory backed
 * by DelegatingTrustManager and a hostname verifier that defers to the platform default. I/O and
 * security failures are rethrown as AnucConnectionException, so callers see a single exception
 * type.
 */
package cz.obrirel.sreality.net;

import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

/**
 * Connection wrapper that opens HttpURLConnections with the timeouts of an OkHttp client built from
 * mConfiguration, checking HTTPS through the platform's trust manager and hostname verifier.
 */
public class CustomBasicHttpConnectionWrapper extends BasicHttpConnectionWrapper {

    @Override
    public HttpURLConnection prepareConnection(String url, String method, boolean doOut) throws AnucConnectionException {
        return createConnection(url, method, doOut);
    }

    private HttpURLConnection createConnection(String url, String method, boolean doOut) throws AnucConnectionException {
        try {
            final URL dURL = prepareUrl(url);
            // The OkHttp client only carries the timeouts, which come back out of it in
            // milliseconds: a configured 30000 is set as 30000 on the connection. Only the connect
            // and read values are copied below.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .writeTimeout(mConfiguration.getWriteTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(mConfiguration.getReadTimeout(), TimeUnit.MILLISECONDS)
                    .connectTimeout(mConfiguration.getConnectionTimeout(), TimeUnit.MILLISECONDS);

            OkHttpClient client = builder.build();

            // A null URL from prepareUrl is reported as AnucConnectionException instead of failing
            // inside openConnection.
            if (dURL == null) {
                throw new AnucConnectionException("Frpc url is null! Check your FrpcConfig.", null);
            }

            HttpURLConnection connection = (HttpURLConnection) dURL.openConnection();
            connection.setConnectTimeout(client.connectTimeoutMillis());
            connection.setReadTimeout(client.readTimeoutMillis());
            if (connection instanceof HttpsURLConnection) {
                // A new SSLContext is made for each connection; passing null key managers and a
                // null random source leaves the platform defaults in place.
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(null, new TrustManager[]{new DelegatingTrustManager(this)}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new CustomHostnameVerifier());
            }

            connection.setDoInput(true);
            connection.setRequestMethod(method);
            connection.setDoOutput(doOut);
            // A chunk length of 0 lets HttpURLConnection choose its default chunk size, so request
            // bodies are streamed rather than buffered to compute a Content-Length.
            if (mConfiguration.useChunkedData()) {
                connection.setChunkedStreamingMode(0);
            }

            return connection;


        } catch (IOException | GeneralSecurityException e) {
            throw new AnucConnectionException(e.toString(), e);
        }

    }

    /**
     * Passes every check to the platform's default verifier, so hostname rules are the same as for
     * a plain HttpsURLConnection.
     */
    private static class CustomHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
