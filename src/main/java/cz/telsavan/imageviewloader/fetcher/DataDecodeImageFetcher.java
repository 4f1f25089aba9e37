/*
 * Decodes a bitmap from bytes stored at construction, and the URI passed to loadBitmap plays no
 * part in decoding.
 */
package cz.telsavan.imageviewloader.fetcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Fetches a bitmap by decoding the data received.
 *
 *
 */
public class DataDecodeImageFetcher extends ImageFetcherInterface {

    private byte[] mImageData;

    public DataDecodeImageFetcher(byte[] data) {
        mImageData = data;
    }

    @Override
    public Bitmap loadBitmap(String uri) {
        // Each call decodes the whole array again, and BitmapFactory returns null when the bytes
        // cannot be decoded.
        return BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length);
    }


}
