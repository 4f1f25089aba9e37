/*
 * Translates view requests given in screen pixels, Mercator coordinates or locations into calls on
 * the native map core and its gesture processor. It also reports camera state back as MapSpaceInfo
 * and zoom limits. Pixel inputs are multiplied by 1/density before they reach the core, and pixel
 * outputs are multiplied by density, so the core works in density-independent units.
 * connectMapControl sets the core and gesture-processor references and disconnectMapControl clears
 * them; methods read them into a local first and return a default or do nothing while they are
 * absent or null. Native map-space changes are relayed to registered listeners, and rotation runs
 * through an Android animator that locks rendering while it plays.
 */
package cz.obrirel.libmapy.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.RenderStateController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.GeoMath;
import cz.obrirel.libmapy.core.jni.GestureProcessor;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NMapControlCore;
import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.libmapy.core.jni.datatype.Vector3d;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.util.RotateAnimationHelper;
import cz.obrirel.libmapy.util.RotateAnimationUtils;
import cz.obrirel.nativesharedutils.vector.NVector2d;

import java.util.HashMap;
import java.util.LinkedList;

public class MapSpaceController implements INativeController {
	/**
	 * Upper bound for setTiltAngle, which clamps requested tilts to the range 0 to this value.
	 */
	public static final double MAX_TILT_ANGLE = 65.0;

	private static final String LOGTAG = "MapSpaceController";
	
	private static final int DEFAULT_ANIM_DURATION = 300;
	
	// TODO pokud renderStateController poskytne frame callback render,
	// tak vyuzit ho k zapinani a vypinani render draw loopy
	private final RenderStateController mRenderStateController;
	
	private final float mDensity;
	/**
	 * Precomputed reciprocal so pixel-to-core conversions multiply instead of divide; with density
	 * 2, a touch at x = 300 px reaches the core as 150.
	 */
	private final float mInvDensity;

	private GestureProcessor mGestureProcessor;
 	private NMapControlCore mMapControl;	

	/**
	 * Running animators keyed by type name; rotateTo stores its animator under "rotation", and
	 * MapAnimationListener removes that entry when the animator ends.
	 */
	private final HashMap<String, Animator> mAnimations =
			new HashMap<String, Animator>();

	private final LinkedList<MapContext.OnMapSpaceChangedListener> mOnMapSpaceChangedListeners =
			new LinkedList<MapContext.OnMapSpaceChangedListener>();
	/**
	 * One native callback, registered with the control on connect, that relays changes to
	 * mOnMapSpaceChangedListeners.
	 */
	private final OnMapSpaceChangeListener mNativeListener = new OnMapSpaceChangeListener();

	public MapSpaceController(float density, RenderStateController renderStateController) {
		mDensity = density;
		mInvDensity = 1 / mDensity;
		mRenderStateController = renderStateController;
	}

	@Override
	public void connectMapControl(NMapControl mapControl) {
		mGestureProcessor = mapControl.getMapControl().getGestureProcessor();
		mMapControl = mapControl.getMapControl();
		// Registered after both references are set, so a callback that calls getMapSpaceInfo
		// already sees the connected core.
		mapControl.setOnMapSpaceChangedListener(mNativeListener);
	}

	@Override
	public void disconnectMapControl(NMapControl mapControl) {
		// Unregistering first stops map-space callbacks before the references are cleared; gesture
		// animations and animator-based ones are both stopped before the core is dropped.
		mapControl.setOnMapSpaceChangedListener(null);
		cancelCameraAnims();
		cancelAnims();
		mGestureProcessor = null;
		mMapControl = null;
	}

	public float getDensity() {
		return mDensity;
	}

	public double getRotation() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null) {
			return mapControl.getHeadingAngle();
		}
		return 0.0;
	}

	public MapSpaceInfo getMapSpaceInfo() {
		NMapControlCore mapControl = this.mMapControl;
		// Without a usable core this returns a placeholder with zero size and an empty viewport
		// instead of null, so callers can read it unconditionally.
		if (mapControl == null || mapControl.isNull()) {
			RectD viewport = new RectD(0, 0, 0, 0);
    		Log.w(LOGTAG, "Map space info request while map controller is not created!!!!!");
    		return new MapSpaceInfo(0, 0, viewport, mDensity, 16, 16,
    				mDensity, 0.0, 0.0);
		}

		Vector2d hostSize = mapControl.getHostSize();
		double mercatorsPerPx = mapControl.getMercatorsPerPixel();
		// The visible area is the host rectangle from (0,0) to the host size mapped through
		// viewportToMercators; an integer zoom and a fractional zoom are both derived from the
		// same mercators-per-pixel value.
		return new MapSpaceInfo((int) hostSize.getX(), (int) hostSize.getY(),
				viewportToMercators(new RectD(0, 0, hostSize.getX(), hostSize.getY())),
				mDensity, GeoMath.mercatorsPerPixelToZoom(mercatorsPerPx),
				(float) GeoMath.mercatorsPerPixelToFloatZoom(mercatorsPerPx),
				(float) mercatorsPerPx, mapControl.getHeadingAngle(), mapControl.getTiltAngle());
	}
	
	public int getMinimalZoom() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			// The largest allowed mercators per pixel gives the minimal zoom, and getMaximalZoom
			// uses the smallest; the constants returned while disconnected are fixed fallbacks.
			return
					GeoMath.mercatorsPerPixelToZoom(mapControl
							.getMaxMercatorsPerPixel());
		}
		return 4;
	}

	public int getMaximalZoom() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return
					GeoMath.mercatorsPerPixelToZoom(mapControl
							.getMinMercatorsPerPixel());
		}
		return 18;
	}

	public float getMaxMercatorsPerPx() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return (float) mapControl.getMaxMercatorsPerPixel();
		}
		return 0.0f;
	}

	public float getMinMercatorsPerPx() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return (float) mapControl.getMinMercatorsPerPixel();
		}
		return 0.0f;
	}

	public Vector2d convertPxToWgs(double x, double y) {
		// Keeps only x and y of the 3D map position before projecting to WGS, and returns null
		// while disconnected.
		Vector3d mercator = convertPxToMapPosition(x, y);
		if (mercator != null) {
			return
					GeoMath.mercatorToWGS(new Vector2d(mercator.getX(),
							mercator.getY()));
		}
		return null;
	}

	public Vector3d convertPxToMapPosition(double x, double y) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			Vector2d pos = new Vector2d(x * mInvDensity, y * mInvDensity);
			Vector3d out = new Vector3d();
			// The core fills out with x, y and z for the density-scaled pixel; the three-argument
			// overload passes z explicitly, which showViewportSpace uses to keep the current
			// centre's depth.
			mapControl.hostPixelToMapPosition3d(pos, out);
			return out;
		}
		return null;
	}

	public Vector3d convertPxToMapPosition(double x, double y, double z) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			Vector2d pos = new Vector2d(x * mInvDensity, y * mInvDensity);
			Vector3d out = new Vector3d();
			mapControl.hostPixelToMapPosition(pos, z, out);
			return out;
		}
		return null;
	}

	public Vector2d getMapPosition() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return mMapControl.getMapPosition();
		}
		return null;
	}

	public void setMapPosition(double x, double y) {
		NMapControlCore mapControl = this.mMapControl;
		// Stops any running gesture animation first, so it does not keep moving the camera after
		// the jump.
		cancelCameraAnims();
		if (mapControl != null && !mapControl.isNull()) {
			mapControl.setMapPosition(new Vector2d(x, y));
		}
	}

	public double[] convertMercatorToPx(double x, double y) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			Vector2d pos = new Vector2d(x, y);
			Vector2d out = new Vector2d();
			mapControl.mapPositionToHostPixel(pos, out);

			// Multiplying the core's density-independent result by density gives view pixels, the
			// inverse of convertPxToMapPosition.
			return new double[] {
					out.getX() * mDensity, out.getY() * mDensity
			};
		}
		return null;
	}

	public void cancelCameraAnims() {
		GestureProcessor gestureProcessor = this.mGestureProcessor;
		if (gestureProcessor != null && !gestureProcessor.isNull()) {
			gestureProcessor.stopAllAnimations();
		}
	}

	public void setMercatorsPerPx(float mercatorsPerPx) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			mapControl.setMercatorsPerPixel(mercatorsPerPx);
		}
	}

	public double getMercatorsPerPx() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null) {
			return mapControl.getMercatorsPerPixel();
		}
		return 0.0;
	}

	public void setLocation(AnuLocation location) {
		NMapControlCore mapControl = this.mMapControl;
		cancelCameraAnims();
		if (mapControl != null && !mapControl.isNull()) {
			mapControl.setMapPosition(new Vector2d(location.getMercatorX(),
					location.getMercatorY()));
		}
	}

	public void setLocation(AnuLocation location, int scale) {
		NMapControlCore mapControl = this.mMapControl;
		cancelCameraAnims();
		if (mapControl != null && !mapControl.isNull()) {
			mapControl.setMapPosition(new Vector2d(location.getMercatorX(),
					location.getMercatorY()));
			// The integer zoom level is converted to mercators per pixel before it is handed to
			// the core.
			mapControl.setMercatorsPerPixel(GeoMath.zoomToMercatorsPerPixel(scale));
		}
	}

	public void setRotation(double degrees) {
		cancelCameraAnims();
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			mapControl.setHeadingAngle(degrees);
		}
	}

	public void moveTo(AnuLocation location) {
		NMapControlCore mapControl = this.mMapControl;
		GestureProcessor gestureProcessor = this.mGestureProcessor;
		if (mapControl != null && !mapControl.isNull() && gestureProcessor != null
				&& !gestureProcessor.isNull()) {
			// While a zoom animation runs, the position is set directly so the zoom keeps going;
			// otherwise all gesture animations are stopped and a 300 ms pan starts. A redraw is
			// requested either way, even when disconnected.
			if (!gestureProcessor.isZoomAnimationRunning()) {
				gestureProcessor.stopAllAnimations();
				mapControl.animToPosition(new Vector2d(location.getMercatorX(),
						location.getMercatorY()), DEFAULT_ANIM_DURATION);
			} else {
				mapControl.setMapPosition(new Vector2d(location.getMercatorX(),
						location.getMercatorY()));
			}
		}
		mRenderStateController.requestRenderDraw();
	}
	
	public void moveTo(double x, double y) {
		NMapControlCore mapControl = this.mMapControl;
		GestureProcessor gestureProcessor = this.mGestureProcessor;
		if (mapControl != null && !mapControl.isNull() && gestureProcessor != null
				&& !gestureProcessor.isNull()) {
			if (!gestureProcessor.isZoomAnimationRunning()) {
				gestureProcessor.stopAllAnimations();
				mapControl.animToPosition(new Vector2d(x, y), DEFAULT_ANIM_DURATION);
			} else {
				mapControl.setMapPosition(new Vector2d(x, y));
			}
		}
		mRenderStateController.requestRenderDraw();
	}
	
	public void moveTo(double x, double y, float scale) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			// Pans and scales together over the default duration; scale here is mercators per
			// pixel, not a zoom level, and gesture animations are not stopped first.
			mapControl.animToPosAndMercatorsPerPixel(new Vector2d(x, y), scale,
					DEFAULT_ANIM_DURATION);
			mRenderStateController.requestRenderDraw();
		}
	}

	public void moveTo(AnuLocation location, float scale) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			mapControl.animToPosAndMercatorsPerPixel(new Vector2d(location.getMercatorX(),
					location.getMercatorY()), scale, DEFAULT_ANIM_DURATION);
			mRenderStateController.requestRenderDraw();
		}
	}

	public void moveTo(AnuLocation location, float scale, RectD padding) {
		MapSpaceInfo spaceInfo = getMapSpaceInfo();
		double[] currentPx = convertMercatorToPx(location.getMercatorX(), location.getMercatorY());
		if (currentPx != null)
		{
			// Padding is in view pixels, and dividing by current getMetersPerPx() over the target
			// scale gives pixels at the current zoom. Example: current 4, target 2, left 100 and
			// right 20 give factor 2, diffx 40 and a 20 px shift right of the location.
			double metersPerPxFactor = spaceInfo.getMetersPerPx() / scale;
			double diffx = (padding.left - padding.right) / metersPerPxFactor;
			double diffy = (padding.bottom - padding.top) / metersPerPxFactor;
			double newx = currentPx[0] + diffx * 0.5;
			// Both the horizontal and the vertical padding differences are halved here.
			double newy = currentPx[1] + diffy * 0.5;

			Vector3d newPos = convertPxToMapPosition(newx, newy);
			AnuLocation newLocation =
					AnuLocation.createLocationFromMercator(newPos.getX(),
							newPos.getY(), 0);
			moveTo(newLocation, scale);
		}
	}

	public void animateZoom(float screenX, float screenY, int factor) {
		GestureProcessor gestureProcessor = this.mGestureProcessor;
		if (gestureProcessor != null && !gestureProcessor.isNull()) {
			// Only the sign of factor matters: a positive value goes through the double-tap
			// gesture, zero or negative through the two-finger tap, both anchored at the
			// density-scaled screen point.
			if (factor > 0) {
				gestureProcessor.onDoubleTap(new Vector2d(screenX
						* mInvDensity,
						screenY * mInvDensity));
			} else {
				gestureProcessor.onTwoFingerTap(new Vector2d(screenX
						* mInvDensity,
						screenY * mInvDensity));
			}
		}
	}

	public Animator rotateTo(double angleDegrees, int duration) {
		// TODO - je potreba animator saha?
		Animator anim = mAnimations.get("rotation");
		// Any previous rotation is cancelled first; if no core is connected, the method then
		// returns null.
		if (anim != null) {
			anim.cancel();
			anim = null;
		}
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			RotateAnimationHelper rotationHelper = new RotateAnimationHelper(this);
			final double currentAngle = mapControl.getHeadingAngle();
			// The end angle is the current heading plus the minimal signed difference, so the
			// animator takes the short way round. If that difference from 350 to 10 is +20, for
			// example, the animation runs from 350 to 370.
			final float shiftAngle =
					(float) (currentAngle + RotateAnimationUtils
							.getMinAngleDifference(currentAngle, angleDegrees));
			// The animator drives a "rotation" property on a RotateAnimationHelper built around
			// this controller.
			anim =
					ObjectAnimator.ofFloat(rotationHelper, "rotation", (float) currentAngle,
							shiftAngle);
			anim.setDuration(duration);
			anim.addListener(new MapAnimationListener("rotation"));
			anim.start();
			mAnimations.put("rotation", anim);
		}
		return anim;
	}

	public void startKineticMove(float screenX, float screenY, float velocity) {
		GestureProcessor gestureProcessor = this.mGestureProcessor;
		if (gestureProcessor != null && !gestureProcessor.isNull()) {
			// Ends the manipulation at the density-scaled point with the given velocity, and the
			// gesture processor takes the motion from there.
			gestureProcessor.manipulationCompleted(new NVector2d(screenX * 
					mInvDensity, screenY * mInvDensity), velocity);
		}
	}

	public void showViewportSpace(RectD viewport, float marginl, float marginT, float marginr, float marginb) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			MapSpaceInfo spaceInfo = getMapSpaceInfo();
			Vector2d mapSize = mapControl.getHostSize();
			// The map position under the screen centre, used only for its z, so the target point
			// is projected at the same depth.
			Vector3d currentPos = convertPxToMapPosition(mapSize.getX() * mDensity / 2,
					mapSize.getY() * mDensity / 2);

			double viewportWidth = mapSize.getX() * mDensity;
			double viewportHeight = mapSize.getY() * mDensity;

			// Viewport after decoration 
			viewportWidth = viewportWidth - marginl - marginr;
			viewportHeight = viewportHeight - marginT - marginb; 

			// The largest uniform factor at which the viewport fits the area left inside the
			// margins. A 720x1280 px view with left and right margins 20 and a top margin 100
			// leaves 680x1180, and a 340x590 viewport gives min(2, 2) = 2.
			double minSizeFactor =
					Math.min(viewportWidth / viewport.width(),
							viewportHeight / viewport.height());
			// Target mercators per pixel: the current value divided by the fit factor, so a factor
			// of 2 halves it.
			double metersPerPxFactor =
					spaceInfo.getMetersPerPx() / minSizeFactor;

			// Margin differences are divided by the factor and halved; with left 40, right 0 and
			// factor 2, the target centre moves 10 px left.
			double diffx = (marginr - marginl) / minSizeFactor;
			double diffy = (marginb - marginT) / minSizeFactor;
			// Correction of source point not in the center
			double newx = viewport.centerX() + diffx * 0.5;
			double newy = viewport.centerY() + diffy * 0.5;

			Vector3d newPos = convertPxToMapPosition(newx, newy, currentPos.getZ());
			if (newPos != null) {
				moveTo(newPos.getX(), newPos.getY(), (float) metersPerPxFactor);
			}
		}
	}
	
	public void moveByAnim(double x, double y) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			Vector2d mapSize = mapControl.getHostSize();
			// The target centre is the screen centre minus the offset, so moving by (100, 0)
			// recentres on the point 100 px left of centre, with the pan animated by moveTo(x, y).
			Vector3d newPos =
					convertPxToMapPosition(mapSize.getX() * mDensity * 0.5 - x,
							mapSize.getY() * mDensity * 0.5 - y);
			if (newPos != null) {
				moveTo(newPos.getX(), newPos.getY());
			}
		}
	}

	public void setTiltAngle(double angle) {
		NMapControlCore mapControl = this.mMapControl;
		// Clamping happens before the connection check: 80 becomes 65 and -5 becomes 0.
		if (angle > MAX_TILT_ANGLE) {
			angle = MAX_TILT_ANGLE;
		} else if (angle < 0) {
			angle = 0;
		}
		if (mapControl != null && !mapControl.isNull()) {
			mapControl.setTiltAngle(angle);
		}
	}

	public double getTiltAngle() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return mapControl.getTiltAngle();
		}
		return 0;
	}
	
	public long getMaxMercatorWidth() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			// The widest span the host can show at the minimal zoom is host width times the
			// largest mercators per pixel, truncated; 400 at 1000 gives 400000.
			return (long) (mapControl.getHostSize().getX() *
					mapControl.getMaxMercatorsPerPixel());
		}
		return 0;
	}
	
	public long getMaxMercatorHeight() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return (long) (mapControl.getHostSize().getY() *
					mapControl.getMaxMercatorsPerPixel());
		}
		return 0;
	}
	
	public boolean canFitViewport(RectD viewport) {
		// While disconnected, both spans are 0.
		return viewport.isValid()
				&& viewport.width() <= getMaxMercatorWidth()
				&& viewport.height() <= getMaxMercatorHeight();
	}

	public double getViewportWidth() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return mapControl.getHostSize().getX() * mDensity;
		}
		return 0;
	}
	
	public double getViewportHeight() {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			return mapControl.getHostSize().getY() * mDensity;
		}
		return 0;
	}

	public RectD viewportToMercators(RectD viewport) {
		NMapControlCore mapControl = this.mMapControl;
		if (mapControl != null && !mapControl.isNull()) {
			Vector2d vLt = new Vector2d(viewport.left, viewport.top);
			Vector2d vLb = new Vector2d(viewport.left, viewport.bottom);
			Vector2d vRt = new Vector2d(viewport.right, viewport.top);
			Vector2d vRb = new Vector2d(viewport.right, viewport.bottom);

			Vector2d lt = new Vector2d();
			Vector2d lb = new Vector2d();
			Vector2d rt = new Vector2d();
			Vector2d rb = new Vector2d();

			// Each corner is projected separately and the result is their bounding box, because
			// under heading and tilt the projected corners need not form an axis-aligned
			// rectangle. Input coordinates reach the core without density scaling.
			mapControl.hostPixelToMapPosition(vLt, lt);
			mapControl.hostPixelToMapPosition(vLb, lb);
			mapControl.hostPixelToMapPosition(vRt, rt);
			mapControl.hostPixelToMapPosition(vRb, rb);
			
			return
					new RectD(Math.min(Math.min(lt.getX(), lb.getX()),
							Math.min(rt.getX(), rb.getX())),
							Math.min(Math.min(lt.getY(), lb.getY()),
									Math.min(rt.getY(), rb.getY())),
							Math.max(Math.max(lt.getX(), lb.getX()),
									Math.max(rt.getX(), rb.getX())),
							Math.max(Math.max(lt.getY(), lb.getY()),
									Math.max(rt.getY(), rb.getY())));
		}
		// An empty RectD is returned while disconnected.
		return new RectD();
	}

	public void cancelAnims() {
		for (Animator anim : mAnimations.values()) {
			anim.cancel();
		}
		mAnimations.clear();
	}

	public void addOnMapSpaceChangedListener(MapContext.OnMapSpaceChangedListener listener) {
		synchronized (mOnMapSpaceChangedListeners) {
			mOnMapSpaceChangedListeners.add(listener);
		}
	}

	public void removeOnMapSpaceChangedListener(MapContext.OnMapSpaceChangedListener listener) {
		synchronized (mOnMapSpaceChangedListeners) {
			mOnMapSpaceChangedListeners.remove(listener);
		}
	}

	private class OnMapSpaceChangeListener implements NMapControl.OnMapSpaceChangedListener {

		@Override
		public void onMapSpaceChanged() {
			// Skips building MapSpaceInfo, which queries the core several times, when nobody
			// listens. Otherwise one snapshot is built outside the lock and delivered to every
			// listener in registration order.
			if (mOnMapSpaceChangedListeners.isEmpty()) {
				return;
			}
			MapSpaceInfo spaceInfo = getMapSpaceInfo();
			synchronized (mOnMapSpaceChangedListeners) {
				for (MapContext.OnMapSpaceChangedListener listener : mOnMapSpaceChangedListeners) {
					listener.onMapSpaceChanged(spaceInfo);
				}
			}
		}
	}

	private class MapAnimationListener implements android.animation.Animator.AnimatorListener {

		private String mAnimType;

		private MapAnimationListener(String animType) {
			this.mAnimType = animType;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			// Rendering stays locked from start to end, so frames keep being drawn while the
			// animator changes the heading; onAnimationEnd releases the lock and drops this type's
			// entry from mAnimations.
			mRenderStateController.lockRenderDraw();
			mRenderStateController.requestRenderDraw();
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			mRenderStateController.unlockRenderDraw();
			mAnimations.remove(mAnimType);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			// nothing to do
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			// nothing to do
		}
	}
}
