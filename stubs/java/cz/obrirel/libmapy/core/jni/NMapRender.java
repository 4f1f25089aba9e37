// Stand-in for the native map renderer's JNI binding (libsznmap is not part of this project): no drawing; it keeps the
// camera, the map objects and the callbacks in a Java model (stubs/map/NativeMap) so that the map code runs.
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.MapContext;

import stubs.map.NativeMap;

/** The renderer of a map control: it draws nothing; a surface size becomes the camera's host size. */
public class NMapRender {

    private final NativeMap.Model mModel;
    private MapContext.DrawRequestHandler mDrawRequestHandler;
    private boolean mDrawRequestsEnabled = true;
    private int mFrames;

    public NMapRender(NativeMap.Model model) {
        mModel = model;
    }

    public void setDrawRequestHandler(MapContext.DrawRequestHandler handler) {
        mDrawRequestHandler = handler;
    }

    public void requestDraw() {
        MapContext.DrawRequestHandler handler = mDrawRequestHandler;
        if (handler != null && mDrawRequestsEnabled) {
            handler.requestDraw();
        }
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
        mModel.core.setHostSize(width / mModel.density, height / mModel.density);
    }

    public void onDrawFrame() {
        mFrames++;
    }

    public int getFrameCount() {
        return mFrames;
    }

    public void enableDrawRequests(boolean enabled) {
        mDrawRequestsEnabled = enabled;
    }
}
