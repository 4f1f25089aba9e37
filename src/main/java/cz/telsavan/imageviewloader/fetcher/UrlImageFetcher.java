package cz.telsavan.imageviewloader.fetcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the image from given URL using URL. This does not search for
 * images in any cache as intended.
 *
 *
 */
public class UrlImageFetcher extends ImageFetcherInterface {

    private static UrlImageFetcher sInstance;

    /**
     * Both timeouts default to 2000 ms and each applies separately, one to connecting and one to
     * reading.
     */
    private int mConnectionTimeout = 2000;
    private int mReadTimeout = 2000;
    private boolean mFollowRedirects = true;

    /**
     * One shared instance: the setters below change timeouts and redirects for every caller using
     * it.
     */
    public static synchronized UrlImageFetcher getInstance() {
        if (sInstance == null) {
            sInstance = new UrlImageFetcher();
        }
        return sInstance;
    }

    @Override
    public Bitmap loadBitmap(String uri) {
        return loadBitmapFromNet(uri);
    }


    /**
     * Loads a bitmap from network
     *
     * @param strUrl
     * @return Bitmap with loaded image or null
     */
    private Bitmap loadBitmapFromNet(String strUrl) {

        Bitmap bitmap = null;

        try {
            // A null stream means opening failed, so null is returned without decoding.
            InputStream inputStream = openStream(strUrl);

            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Connection timeout in ms
     *
     * @param timeoutMs
     */
    public void setConnectionTimeout(int timeoutMs) {
        mConnectionTimeout = timeoutMs;
    }

    /**
     * Read timeout in ms
     *
     * @param timeoutMs
     */
    public void setReadTimeout(int timeoutMs) {
        mReadTimeout = timeoutMs;
    }

    /**
     * Follow redirects (default: true)
     *
     * @param followRedirects
     */
    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    /**
     * Opens the stream for the given URL
     *
     * @param strUrl
     * @return Opened stream or null on error
     */
    private InputStream openStream(String strUrl) {

        InputStream inputStream = null;

        try {
            // A malformed string throws MalformedURLException, which is an IOException, so it also
            // ends in a null stream.
            URL url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(mFollowRedirects);
            // Bypasses the connection's response cache so every load goes to the network.
            connection.setUseCaches(false);
            // For HTTP error statuses this throws, so those also give null rather than an error
            // body.
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            Log.w("UriImageFetcher", "Error opening stream for " + strUrl);
            e.printStackTrace();
        }

        return inputStream;
    }

}
