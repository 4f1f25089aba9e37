package cz.obrirel.libmapy.widget;

import android.opengl.GLSurfaceView;
import android.view.View;

/** The view the map is rendered in: a render loop that runs while drawing is requested. */
public interface IMapRenderView {
    void startRender();

    void stopRender();

    void setRenderUpdateInterval(int interval);

    void onResume();

    void onPause();

    void onDestroy();

    void setRenderMode(int renderMode);

    void setRenderer(GLSurfaceView.Renderer renderer);

    void requestRender();

    View getView();
}
