/*
 * Minimal view contract of keyed tags plus bitmap display, so targets other than ImageView can
 * receive images.
 */
package cz.telsavan.imageviewloader;

import android.graphics.Bitmap;

public interface IImageView {
    Object getTag(int key);
    void setTag(int key, Object tag);
    void setImageBitmap(Bitmap bitmap);
}
