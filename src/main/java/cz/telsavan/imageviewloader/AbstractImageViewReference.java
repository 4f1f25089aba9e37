/*
 * Defines what a loader needs from a target view: tag validity checks, tagging, bitmap delivery
 * and lock/unlock around use.
 */
package cz.telsavan.imageviewloader;

import android.graphics.Bitmap;

public abstract class AbstractImageViewReference {
    public abstract boolean isValid(String tag);
    public abstract void setTag(int key, String tag);
    public abstract void setImageBitmap(Bitmap bitmap);

    public abstract boolean lock();
    public abstract void unlock();
}
