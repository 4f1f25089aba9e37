/*
 * Keeps at most one popup module on the map. Showing or restoring a popup first hides the current
 * one, then adds the new module to the map object controller. Hiding removes the module from the
 * map, dismisses it and clears the reference.
 */
package cz.obrirel.libmapy.popup;

import android.content.Context;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.mapmodule.PopupModule;

public class Popup {

	private final Context mContext;
	private final MapContext mMapContext;

	private PopupModule mPopupObject;

	public Popup(final Context context, MapContext mapContext) {
		mContext = context;
		mMapContext = mapContext;
	}

	public void showPopup(PopupBuilder builder) {
		hidePopup();
		mPopupObject = builder.build();
		mMapContext.getMapObjectController().addMapModule(mPopupObject);
	}

	/**
	 * restore popup, hiding the currently shown popup first
	 * @return newly restored popup instance
	 */
	public PopupModule restorePopup(final PopupDescription popupDescription,
	                                final float arrowAnchorX,
	                                final float arrowAnchorY,
	                                final float arrowOffsetX,
	                                final PopupModule.ActionIcon actionIcon,
	                                final boolean isActionIconToCall) {
		hidePopup();
		final MapSpaceInfo mapSpaceInfo = mMapContext.getMapSpaceController().getMapSpaceInfo();
		// Unlike showPopup, this builds the module directly instead of through PopupBuilder, so
		// the map is never moved to fit the restored popup.
		mPopupObject = new PopupModule(mContext,
				popupDescription,
				false,
				arrowAnchorX,
				arrowAnchorY,
				mapSpaceInfo,
				actionIcon,
				isActionIconToCall);
		mPopupObject.setArrowOffsetX(arrowOffsetX);
		mMapContext.getMapObjectController().addMapModule(mPopupObject);
		return mPopupObject;
	}

	public void hidePopup() {
		if (mPopupObject != null) {
			mMapContext.getMapObjectController().removeMapModule(mPopupObject);
			mPopupObject.dismiss();
			mPopupObject = null;
		}
	}

	/**
	 * Replaces the reference without removing the previous module from the map.
	 */
	void setPopup(PopupModule popup) {
		mPopupObject = popup;
	}

	public PopupModule getPopup() {
		return mPopupObject;
	}

	public boolean isPopupVisible() {
		if (mPopupObject == null) {
			return false;
		}
		final MapSpaceInfo mapSpaceInfo = mMapContext.getMapSpaceController().getMapSpaceInfo();
		// Any overlap with the current map space counts as visible, so a partly off-screen popup
		// returns true.
		return mPopupObject.getPopupSpace(mapSpaceInfo)
				.intersect(mapSpaceInfo.getMapSpace());
	}

}
