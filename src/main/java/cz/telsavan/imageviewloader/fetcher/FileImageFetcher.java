package cz.telsavan.imageviewloader.fetcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads a bitmap directly from file. If a URI is provided,
 * only local files are supported. For network resources, use URL
 * or URI based fetchers
 *
 *
 */
public class FileImageFetcher extends ImageFetcherInterface {

    @Override
    public Bitmap loadBitmap(String uri) {
        // The uri is used as a local file path. A missing or undecodable file yields null.
        return BitmapFactory.decodeFile(uri);
    }

    /**
     * Lets loader know that there is no point in caching this
     *
     * @return false
     */
    @Override
    public boolean isFileCacheSupported() {
        return false;
    }
}
