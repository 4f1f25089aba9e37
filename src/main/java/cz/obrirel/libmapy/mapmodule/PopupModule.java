/*
 * Draws a text bubble once, in the constructor, into a bitmap sized for three lines. It places
 * that bitmap as one image object at the described location. The anchor comes from the centring
 * flag, the offsets and the arrow offset, and getPopupSpace uses the same anchor, so its rectangle
 * matches the drawn bubble. Dismissing only sets a flag that isDismissed reports.
 */
package cz.obrirel.libmapy.mapmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NImageObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;

import java.util.Collections;
import java.util.List;

/**
 * A popup on the map: a bubble with the description's title and subtitles, its arrow on the place (or centred on
 * it), moved by an offset in pixels. Its size in mercators tells whether it fits the map space.
 */
public class PopupModule extends MapModule {

    /** The action icon at the popup's side. */
    public enum ActionIcon {
        NONE, NAVIGATE, CALL, INFO
    }

    /**
     * In density-independent pixels; every use multiplies it by the display density.
     */
    private static final int PADDING = 12;

    private final PopupDescription mDescription;
    private final boolean mCenter;
    private final float mOffsetX;
    private final float mOffsetY;
    private final ActionIcon mActionIcon;
    private final boolean mFlag;
    private final Bitmap mBubble;
    private float mArrowOffsetX;
    private boolean mDismissed;

    public PopupModule(Context context, PopupDescription description, boolean center, float offsetX, float offsetY,
                       MapSpaceInfo mapSpaceInfo, ActionIcon actionIcon, boolean flag) {
        mDescription = description;
        mCenter = center;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        // A null icon is stored as NONE, so getActionIcon never returns null.
        mActionIcon = actionIcon == null ? ActionIcon.NONE : actionIcon;
        mFlag = flag;
        float density = context.getResources().getDisplayMetrics().density;
        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setTextSize(16 * density);
        title.setColor(Color.BLACK);
        Paint sub = new Paint(title);
        sub.setTextSize(13 * density);
        sub.setColor(Color.DKGRAY);
        // Missing texts become empty lines, and the bubble keeps its three-line height either way.
        String[] lines = {text(description.title), text(description.subtitle), text(description.subtitle2)};
        float width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, (i == 0 ? title : sub).measureText(lines[i]));
        }
        // The width is the widest line plus padding on both sides, truncated and then plus one. At
        // density 2 with a widest line of 200 px: 200 + 48 = 248, giving 249.
        int w = (int) (width + 2 * PADDING * density) + 1;
        // The height allows 1.3 times the three text sizes plus padding, whatever the texts are;
        // at density 2, 109.2 + 48 truncates to 157.
        int h = (int) ((16 + 13 + 13) * 1.3f * density + 2 * PADDING * density);
        mBubble = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBubble);
        canvas.drawColor(Color.WHITE);
        // The first baseline is one title size below the top padding (56 px at density 2). Each
        // later line steps down by 1.3 times the subtitle size (33.8 px).
        float y = PADDING * density + 16 * density;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], PADDING * density, y, i == 0 ? title : sub);
            y += 13 * 1.3f * density;
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public PopupDescription getDescription() {
        return mDescription;
    }

    public ActionIcon getActionIcon() {
        return mActionIcon;
    }

    /**
     * Takes effect in getPopupSpace at once, but moves the bubble object only when the native
     * objects are made again.
     */
    public void setArrowOffsetX(float arrowOffsetX) {
        mArrowOffsetX = arrowOffsetX;
    }

    public boolean isDismissed() {
        return mDismissed;
    }

    public void dismiss() {
        mDismissed = true;
    }

    /** The anchor of the bubble in its image: above the place, or on it when centred. */
    private float anchorX() {
        return mBubble.getWidth() / 2f + mArrowOffsetX - mOffsetX;
    }

    /**
     * When not centred, the anchor is the bottom edge, so the bubble sits above the place. For
     * example, with height 157 and offsetY 0: 157 when not centred, 78.5 when centred.
     */
    private float anchorY() {
        return (mCenter ? mBubble.getHeight() / 2f : mBubble.getHeight()) - mOffsetY;
    }

    /** The mercator rectangle the bubble covers at the map's scale. */
    public RectD getPopupSpace(MapSpaceInfo info) {
        // Mercators per bitmap pixel. For example, 4 m/px at density 2 gives 2, so a 249 px bubble
        // spans 498; with the anchor on the bottom edge, top equals the place's y.
        double mercatorsPerImagePx = info.getMetersPerPx() / info.getDensityScale();
        double left = mDescription.location.getMercatorX() - anchorX() * mercatorsPerImagePx;
        double top = mDescription.location.getMercatorY() - (mBubble.getHeight() - anchorY()) * mercatorsPerImagePx;
        return new RectD(left, top, left + mBubble.getWidth() * mercatorsPerImagePx,
                top + mBubble.getHeight() * mercatorsPerImagePx);
    }

    @Override
    protected List<NMapObject> onCreateNativeObjects(NMapControl mapControl) {
        NImageObject bubble = new NImageObject(new NTexture(mBubble, "Popup"), mDescription.location.getMercatorX(),
                mDescription.location.getMercatorY(), anchorX(), anchorY());
        bubble.setOrder(Short.MAX_VALUE);
        return Collections.singletonList(bubble);
    }

    @Override
    protected double[] getClickPosition() {
        return new double[]{mDescription.location.getLatitude(), mDescription.location.getLongitude()};
    }
}
