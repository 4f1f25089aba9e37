/*
 * Wires a MapSurfaceView to a MapContext. The context's render listener starts and stops the
 * view's drawing, and startMap and stopMap bring the native map up and down in a fixed order,
 * guarded by mStarted. Touches go through a scale detector and a gesture detector, which forward
 * them to the native gesture processor and the interaction listener. Pixel coordinates are divided
 * by the screen density before they reach the native side. The gesture processor is looked up on
 * each gesture, and gestures are dropped while the native controller is null.
 */
package cz.obrirel.libmapy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import cz.obrirel.libmapy.core.jni.GestureProcessor;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.libmapy.util.BaseMapInteractionListener;
import cz.obrirel.libmapy.widget.IMapRenderView;
import cz.obrirel.libmapy.widget.MapSurfaceView;

/**
 * The map on the screen: a render view drawing the MapContext's renderer, started and stopped with its host
 * (setup, then the map component connection, then resume; and back on stop), turning touches into clicks, long
 * clicks, drags, pinches and double taps, which the interaction listener hears of.
 */
public class MapView extends FrameLayout {

    private final MapContext mMapContext;
    private final IMapRenderView mRenderView;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private BaseMapInteractionListener mInteractionListener;
    private boolean mSaveState = true;
    /**
     * Guards startMap and stopMap, so a repeated call does nothing.
     */
    private boolean mStarted;
    /**
     * Checked on each render start, so the context's start requests are ignored while rendering is
     * disabled.
     */
    private boolean mRenderingEnabled = true;

    public MapView(Context context) {
        super(context);
        mMapContext = new MapContext(context);
        mRenderView = new MapSurfaceView(context);
        mRenderView.setRenderer(mMapContext.getRender());
        addView(mRenderView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMapContext.setRenderListener(new MapContext.RenderListener() {
            @Override
            public void onRenderStart() {
                if (mRenderingEnabled) {
                    mRenderView.startRender();
                }
            }

            @Override
            public void onRenderStop() {
                mRenderView.stopRender();
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap waits out the double-tap timeout, so a double tap never
                // also clicks.
                mMapContext.onClick(e.getX(), e.getY());
                if (mInteractionListener != null) {
                    mInteractionListener.onTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses go only to the map context; the interaction listener does not hear
                // of them.
                mMapContext.onLongClick(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                GestureProcessor processor = gestureProcessor();
                if (processor != null) {
                    processor.onDoubleTap(hostPixel(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                GestureProcessor processor = gestureProcessor();
                // Panning is skipped during a pinch, so two-finger moves only zoom. The distances
                // are the finger's last move reversed: a finger moving 30 px right gives distanceX
                // -30, which on density 2.0 pans by +15.
                if (processor != null && !mScaleDetector.isInProgress()) {
                    float density = mMapContext.getDensity();
                    processor.onPan(-distanceX / density, -distanceY / density);
                    if (mInteractionListener != null) {
                        mInteractionListener.onPan(-distanceX / density, -distanceY / density);
                    }
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                GestureProcessor processor = gestureProcessor();
                // Returning false makes the detector keep building the scale factor from the
                // earlier event until one is applied.
                if (processor == null) {
                    return false;
                }
                Vector2d focus = hostPixel(detector.getFocusX(), detector.getFocusY());
                processor.onPinch(focus, detector.getScaleFactor());
                if (mInteractionListener != null) {
                    Vector2d position = new Vector2d();
                    mMapContext.getNativeMapController().getMapControl().hostPixelToMapPosition(focus, position);
                    // The scale factor becomes a power-of-two zoom step: a factor of 2 gives 1,
                    // 0.5 gives -1 and 1.1 about 0.14.
                    mInteractionListener.onPinch(position.getX(), position.getY(), 0, 0,
                            Math.log(detector.getScaleFactor()) / Math.log(2), 0);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mInteractionListener != null) {
                    mInteractionListener.onPinchEnd();
                }
            }
        });
    }

    private GestureProcessor gestureProcessor() {
        NMapControl control = mMapContext.getNativeMapController();
        return control == null ? null : control.getMapControl().getGestureProcessor();
    }

    private Vector2d hostPixel(float x, float y) {
        float density = mMapContext.getDensity();
        return new Vector2d(x / density, y / density);
    }

    public MapContext getMapContext() {
        return mMapContext;
    }

    /** Whether the map's place and zoom are kept across stop and start. */
    public void setSaveState(boolean saveState) {
        mSaveState = saveState;
    }

    public void setOnMapInteractionListener(BaseMapInteractionListener listener) {
        mInteractionListener = listener;
    }

    /** Starts the map: the native map control, the map data connection, then the context and the render view. */
    public void startMap() {
        if (mStarted || !SznMaps.isNativeLibrariesLoaded()) {
            return;
        }
        // The order matters: setup with the app's files directory, then the connector, then
        // resume. stopMap undoes these steps in reverse.
        mMapContext.setup(getContext().getFilesDir().getAbsolutePath());
        MapComponentConnector.INSTANCE.onMapContextCreated(getContext(), mMapContext);
        mMapContext.onResume();
        mRenderView.onResume();
        mStarted = true;
    }

    public void stopMap() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mRenderView.onPause();
        mMapContext.onPause();
        if (!mSaveState) {
            mMapContext.clearSavedState();
        }
        MapComponentConnector.INSTANCE.onMapContextDestroyed(getContext(), mMapContext);
        mMapContext.getRender().clear();
    }

    public void destroy() {
        // stopMap returns at once when the map never started, so destroy works in either state.
        stopMap();
        mRenderView.onDestroy();
        mMapContext.destroy();
    }

    public void enableRendering(boolean enable) {
        mRenderingEnabled = enable;
        // Draw requests are blocked at the renderer as well. Enabling again asks for one draw so
        // the map repaints at once.
        mMapContext.getRender().enableDrawRequests(enable);
        if (enable) {
            mMapContext.requestRenderDraw();
        } else {
            mRenderView.stopRender();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees each event first, so isInProgress is current when onScroll
        // checks it. Returning true keeps the rest of the gesture's events coming to this view.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
