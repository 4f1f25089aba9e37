/*
 * Downloads an image over HTTP and decodes it to a Bitmap for the image loader library, returning
 * null on any failure. getInstance hands out one shared instance. Its timeout and redirect
 * settings are plain fields, so a setter changes every later load through that instance.
 * openStream opens a GET connection with those settings, and loadBitmapFromNet decodes the stream
 * and closes it in a finally block.
 */
package cz.obrirel.sreality.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.telsavan.imageviewloader.fetcher.ImageFetcherInterface;
import cz.telsavan.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CustomUrlImageFetcher extends ImageFetcherInterface {

    private static CustomUrlImageFetcher sInstance;
    /**
     * Both timeouts are in milliseconds, 2 s by default.
     */
    private int mConnectionTimeout = 2000;
    private int mReadTimeout = 2000;
    private boolean mFollowRedirects = true;

    public static synchronized CustomUrlImageFetcher getInstance() {
        if (sInstance == null) {
            sInstance = new CustomUrlImageFetcher();
        }
        return sInstance;
    }

    @Override
    public Bitmap loadBitmap(String uri) {
        return loadBitmapFromNet(uri);
    }

    private Bitmap loadBitmapFromNet(String uri) {
        Bitmap bitmap = null;

        try {
            InputStream stream = openStream(uri);
            if (stream != null) {
                try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // ARGB_4444 stores 2 bytes per pixel instead of 4, so a 1000 x 1000 image takes
                // about 2 MB rather than 4 MB; dithering softens the banding from the reduced
                // colour depth.
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                options.inDither = true;

                bitmap = BitmapFactory.decodeStream(stream, null, options);

                } finally {
                    stream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // bitmap stays null
            e.printStackTrace();
        }

        return bitmap;
    }

    public void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void setFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    private InputStream openStream(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(mFollowRedirects);
            // Caching is off, so every call downloads the image again.
            connection.setUseCaches(false);

            // For an error status such as 404, getInputStream throws; the catch below then yields
            // null and no bitmap is decoded.
            return connection.getInputStream();

        } catch (IOException e) {
            Log.w("UriIamgeFetcher", "Error opening stream for " + uri);
            e.printStackTrace();
            return null;
        }

    }

}
