package cz.obrirel.sreality.net;

import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Connection wrapper that opens HttpURLConnections through OkHttp's URL factory, taking its
 * timeouts from mConfiguration.
 */
public class CustomBasicHttpConnectionWrapper extends BasicHttpConnectionWrapper {

    @Override
    public HttpURLConnection prepareConnection(String url, String method, boolean doOut) throws AnucConnectionException {
        return createConnection(url, method, doOut);
    }

    private HttpURLConnection createConnection(String url, String method, boolean doOut) throws AnucConnectionException {
        try {
            final URL dURL = prepareUrl(url);
            // The configured timeouts are milliseconds. For example, AnucDefine.getConfig's 30 *
            // 1000 gives 30 s connect and read timeouts.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .writeTimeout(mConfiguration.getWriteTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(mConfiguration.getReadTimeout(), TimeUnit.MILLISECONDS)
                    .connectTimeout(mConfiguration.getConnectionTimeout(), TimeUnit.MILLISECONDS);

            OkUrlFactory factory = new OkUrlFactory(builder.build());

            // A null URL from prepareUrl is reported as AnucConnectionException instead of failing
            // inside factory.open.
            if (dURL == null) {
                throw new AnucConnectionException("Frpc url is null! Check your FrpcConfig.", null);
            }

            HttpURLConnection connection = factory.open(dURL);

            connection.setDoInput(true);
            connection.setRequestMethod(method);
            connection.setDoOutput(doOut);
            if (mConfiguration.useChunkedData()) {
                // Chunk length 0 asks HttpURLConnection for its default chunk size.
                connection.setChunkedStreamingMode(0);
            }

            return connection;


        } catch (IOException e) {
            // IOExceptions from opening the connection or setting the method (ProtocolException)
            // reach callers only as AnucConnectionException.
            throw new AnucConnectionException(e.toString(), e);
        }

    }

    /**
     * Delegates to the platform default hostname verifier.
     */
    private static class CustomHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
