package cz.obrirel.libmapy.popup;

import android.content.Context;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.mapmodule.PopupModule;

public class PopupBuilder {

	private final Context mContext;
	private final MapContext mMapContext;
	private final PopupDescription mPopupDescription;
	private boolean mCenter = false;
	private boolean mCheckPopupInViewport = true;
	private float mOffsetX = 0f;
	private float mOffsetY = 0f;
	private int mLeftScreenPaddingPx = 0;
	private int mTopScreenPaddingPx = 0;
	private int mRightScreenPaddingPx = 0;
	private PopupModule.ActionIcon mActionIcon = null;
	private boolean mPopupArrowVisible = true;

	/**
	 * @param mapContext injected MapContext
	 * @param context configured Android Context
	 * @param description Popup description
	 */
	public PopupBuilder(final MapContext mapContext, final Context context,
	             final PopupDescription description) {
		mMapContext = mapContext;
		mContext = context;
		mPopupDescription = description;
	}

	/**
	 * Shows the popup centered; with the viewport check enabled the map is moved to the popup location
	 */
	public PopupBuilder center() {
		mCenter = true;
		return this;
	}

	/**
	 * @param offsetX popup offset in X axis
	 */
	public PopupBuilder offsetX(final float offsetX) {
		mOffsetX = offsetX;
		return this;
	}

	/**
	 * @param offsetY popup offset in Y axis
	 */
	public PopupBuilder offsetY(final float offsetY) {
		mOffsetY = offsetY;
		return this;
	}

	/**
	 * @param paddingPx setup left viewport padding in pixels
	 */
	public PopupBuilder viewportPaddingLeft(int paddingPx) {
		mLeftScreenPaddingPx = paddingPx;
		return this;
	}

	/**
	 * @param paddingPx setup right viewport padding in pixels
	 */
	public PopupBuilder viewportPaddingRight(int paddingPx) {
		mRightScreenPaddingPx = paddingPx;
		return this;
	}

	/**
	 * @param paddingPx setup top viewport padding in pixels
	 */
	public PopupBuilder viewportPaddingTop(int paddingPx) {
		mTopScreenPaddingPx = paddingPx;
		return this;
	}

	/**
	 * @param actionIcon type of action in action button. Default value is {@code null}.
	 */
	public PopupBuilder actionIcon(final PopupModule.ActionIcon actionIcon) {
		mActionIcon = actionIcon;
		return this;
	}

	/**
	 * Hides the arrow under the popup.
	 */
	public PopupBuilder withoutArrow() {
		mPopupArrowVisible = false;
		return this;
	}

	/**
	 * Prevents moving the map to show whole popup in viewport.
	 */
	public PopupBuilder withoutPopupInViewportCheck() {
		mCheckPopupInViewport = false;
		return this;
	}

	/**
	 * Creates new Popup object from data defined in builder
	 * @return newly created Popup object
	 */
	public PopupModule build() {
		// Stops any running camera animation so the map space read below matches the view the
		// popup is placed in.
		mMapContext.getMapSpaceController().cancelCameraAnims();

		final float density = mMapContext.getDensity();
		final MapSpaceInfo mapSpaceInfo = mMapContext.getMapSpaceController().getMapSpaceInfo();
		final float metersPerPx = mapSpaceInfo.getMetersPerPx();
		// Pixels to map meters, e.g. 48 px at 0.5 m/px and density 2 gives 12 m.
		final float leftPaddingMeters = (mLeftScreenPaddingPx * metersPerPx) / density;
		final float rightPaddingMeters = (mRightScreenPaddingPx * metersPerPx) / density;
		// The center is taken before the padding narrows the space, so the camera move below stays
		// relative to the unpadded view.
		final double centerX = mapSpaceInfo.getMapSpace().centerX();
		final double centerY = mapSpaceInfo.getMapSpace().centerY();
		// Narrows this MapSpaceInfo's map space; the popup and the viewport check both see the
		// padded bounds.
		mapSpaceInfo.getMapSpace().right -= rightPaddingMeters;
		mapSpaceInfo.getMapSpace().left += leftPaddingMeters;

		final PopupModule popup = new PopupModule(mContext, mPopupDescription, mCenter, mOffsetX, mOffsetY, mapSpaceInfo, mActionIcon, mPopupArrowVisible);

		if (!mCenter && mCheckPopupInViewport) {
			RectD popupSpace = popup.getPopupSpace(mapSpaceInfo);
			RectD mapSpace = mapSpaceInfo.getMapSpace();
			double dx, dy, centeredY, centeredX;

			// Top screen padding trims mapSpace.bottom, the edge it is compared against below.
			float topPaddingMeters = (mTopScreenPaddingPx * metersPerPx) / density;

			// dx and dy are how far the popup sticks out. Only one edge per axis is corrected, and
			// left and top win when the popup is larger than the space.
			if (mapSpace.left > popupSpace.left) {
				dx = mapSpace.left - popupSpace.left;
			}
			else if (mapSpace.right < popupSpace.right) {
				dx = mapSpace.right - popupSpace.right;
			}
			else {
				dx = 0;
			}
			if (mapSpace.top > popupSpace.top) {
				dy = mapSpace.top - popupSpace.top;
			}
			else if (mapSpace.bottom - topPaddingMeters < popupSpace.bottom) {
				dy = (mapSpace.bottom - topPaddingMeters) - popupSpace.bottom;
			}
			else {
				dy = 0;
			}

			if (dx != 0 || dy != 0) {
				// Moving the center against the overflow brings the popup inside, e.g. a popup 30
				// m past the right edge gives dx = -30 and the center moves 30 m right.
				centeredX = centerX - dx;
				centeredY = centerY - dy;
				AnuLocation center = AnuLocation.createLocationFromMercator(centeredX, centeredY, 0);
				mMapContext.getMapSpaceController().moveTo(center);
			}
		}
		else if (mCenter && mCheckPopupInViewport) {
			// Centered popups skip the edge check; the map goes straight to the popup location.
			mMapContext.getMapSpaceController().setLocation(mPopupDescription.location);
		}
		return popup;
	}

}
