package cz.telsavan.imageviewloader.fetcher;

import android.graphics.Bitmap;

/**
 * Interface for various ways of reading images
 *
 *
 */
public abstract class ImageFetcherInterface {

    /**
     * Attempts to fetch a bitmap from the given URI.
     *
     * @param uri Bitmap URI
     * @return Loaded bitmap or null
     */
    public abstract Bitmap loadBitmap(String uri);

    /**
     * Returns an image tag. In repeated loads, tag is used to identify
     * the loaded bitmap. Each URL is by default its own tag.
     * <p/>
     * This function is used in order to prevent multiple downloads of the same
     * resource with different access URIs (for example resolutions).
     * Another reason might be that the resource source when using content provider
     * is smarter to use its content URI when storing the same image in different folders
     * where their file would change but their content URI not and we were able only
     * to access the resource using such URI.
     * <p/>
     * By default, this methods returns the passed URI as the tag, unless subclass
     * overrides this behaviour.
     *
     * @param uri Accessed resource URI
     * @return Accessed resource tag
     */
    public String getImageTag(String uri) {
        // Equal tags mark results as the same image, so a subclass should return one tag only for
        // identical content reached through different URIs.
        return uri;
    }

    /**
     * Lets the loader know if forwarding the requested resource to default
     * file-system caching is useful. The server is indeed responsible to
     * send proper cache-control or expiration date.
     * Network resources are cached by default, the others should state so
     * if they are using file shared with user or not to be cached for other reason.
     *
     * @return true in case default caching should be active, false otherwise
     */
    public boolean isFileCacheSupported() {
        // Fetchers reading files already on the device return false, as FileImageFetcher does.
        return true;
    }

}
