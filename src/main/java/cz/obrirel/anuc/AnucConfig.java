/*
 * Holds the settings each call reads: the connection wrapper takes the connect and read timeouts
 * from here when it opens a connection, and the call handler takes the wrapper and the
 * unmarshaller. Both timeouts default to 10 seconds, and a new BasicHttpConnectionWrapper and a
 * new JsonUnmarschaller are created for each config.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.json.JsonUnmarschaller;

/** How calls are made: timeouts in milliseconds, the connection wrapper and the unmarshaller of responses. */
public class AnucConfig {

    /**
     * 10 * 1000 ms is 10 seconds; the value goes unchanged to HttpURLConnection.setConnectTimeout,
     * where 0 means no timeout and a negative value throws.
     */
    private int mConnectionTimeout = 10 * 1000;
    private int mReadTimeout = 10 * 1000;
    private int mWriteTimeout = 10 * 1000;
    private boolean mChunkedData;
    /**
     * One wrapper instance per config, so every call made with this config uses the same object.
     */
    private BasicHttpConnectionWrapper mConnectionWrapper = new BasicHttpConnectionWrapper();
    private JsonUnmarschaller mUnmarschaller = new JsonUnmarschaller();

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(int ms) {
        mConnectionTimeout = ms;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int ms) {
        mReadTimeout = ms;
    }

    public int getWriteTimeout() {
        return mWriteTimeout;
    }

    public boolean useChunkedData() {
        return mChunkedData;
    }

    public BasicHttpConnectionWrapper getConnectionWrapper() {
        return mConnectionWrapper;
    }

    public void setConnectionWrapper(BasicHttpConnectionWrapper wrapper) {
        mConnectionWrapper = wrapper;
    }

    public JsonUnmarschaller getUnmarschaller() {
        return mUnmarschaller;
    }

    public void setUnmarschaller(JsonUnmarschaller unmarschaller) {
        mUnmarschaller = unmarschaller;
    }
}
