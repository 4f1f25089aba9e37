/*
 * Opens and sets up an HttpURLConnection for a URL string, using the timeouts of the AnucConfig
 * given beforehand through setConfiguration. Subclasses can override prepareUrl to change how the
 * string becomes a URL.
 */
package cz.obrirel.anuc.connectionwrapper;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.exceptions.AnucConnectionException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Opens the HttpURLConnection of a call with the configuration's timeouts. */
public class BasicHttpConnectionWrapper {

    /**
     * Must be set before prepareConnection, which reads the timeouts from it.
     */
    protected AnucConfig mConfiguration;

    public void setConfiguration(AnucConfig configuration) {
        mConfiguration = configuration;
    }

    protected URL prepareUrl(String url) throws MalformedURLException {
        return url == null ? null : new URL(url);
    }

    public HttpURLConnection prepareConnection(String url, String method, boolean doOut) throws AnucConnectionException {
        try {
            URL dURL = prepareUrl(url);
            // A null string gives a null URL here, which is reported as a connection exception
            // without a cause.
            if (dURL == null) {
                throw new AnucConnectionException("Url is null", null);
            }
            // openConnection does not connect yet; the connection is made on first use, such as
            // getResponseCode. The cast needs an http or https URL.
            HttpURLConnection connection = (HttpURLConnection) dURL.openConnection();
            connection.setConnectTimeout(mConfiguration.getConnectionTimeout());
            connection.setReadTimeout(mConfiguration.getReadTimeout());
            connection.setRequestMethod(method);
            connection.setDoOutput(doOut);
            return connection;
        } catch (IOException e) {
            // MalformedURLException and a ProtocolException from setRequestMethod are both
            // IOExceptions and end up here.
            throw new AnucConnectionException(e.toString(), e);
        }
    }
}
