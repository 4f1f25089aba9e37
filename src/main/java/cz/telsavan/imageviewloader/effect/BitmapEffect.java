package cz.telsavan.imageviewloader.effect;

import android.graphics.Bitmap;

/**
 * Applies an effect to bitmap object and returns a modified bitmap
 *
 *
 */
abstract public class BitmapEffect {
    /**
     * Applies an effect to the bitmap
     * @param src Source bitmap to apply effect on
     * @return Processed bitmap
     */
    abstract public Bitmap processBitmap(Bitmap src);

    /**
     * A tag representing this effect. Changes to individual parameters of effects
     * should yield to a different postfix.
     * For example, if you have an effect that scales the bitmap to 20x30 size,
     * the tag would be something like "-Fit20x30"
     *
     * All subclasses must override this method
     * @return Bitmap effect tag
     */
    abstract public String getImageTagPostfix();

}
