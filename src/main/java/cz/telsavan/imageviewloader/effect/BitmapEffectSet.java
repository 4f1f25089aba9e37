package cz.telsavan.imageviewloader.effect;

import android.graphics.Bitmap;

/**
 * A simple helper class to pick multiple effects and create a set of these
 */
public class BitmapEffectSet extends BitmapEffect {

    /**
     * The varargs array is kept as passed, so changing it later changes what processBitmap runs
     * but not the stored postfix.
     */
    private BitmapEffect[] mBitmapEffects;
    private String mPostfix;

    /**
     * Creates a list of effects that will be applied to displayed bitmap
     * in the same order as the arguments are passed
     *
     * @param bitmapEffects List of bitmap effects
     * @return A set of bitmap effects
     */
    public static BitmapEffectSet createSet(BitmapEffect... bitmapEffects) {
        BitmapEffectSet bitmapEffectSet = new BitmapEffectSet();
        StringBuilder sb = new StringBuilder();

        // Tags are joined in the order the effects run, so reordering gives a different tag. An
        // empty set gives an empty postfix.
        for (BitmapEffect bitmapEffect : bitmapEffects) {
            sb.append(bitmapEffect.getImageTagPostfix());
        }

        bitmapEffectSet.mBitmapEffects = bitmapEffects;
        bitmapEffectSet.mPostfix = sb.toString();

        return bitmapEffectSet;
    }

    @Override
    public Bitmap processBitmap(Bitmap src) {
        // Each effect gets the previous output. With no effects, src is returned as is.
        Bitmap tmp = src;

        for (BitmapEffect bitmapEffect : mBitmapEffects) {
            tmp = bitmapEffect.processBitmap(tmp);
        }

        return tmp;
    }

    @Override
    public String getImageTagPostfix() {
        return mPostfix;
    }
}
