/*
 * Wraps a GLSurfaceView as the map render view and drives frames from a java.util.Timer rather
 * than continuous rendering. The view stays in when-dirty mode, and a RenderTimer periodically
 * calls requestRender through a cancellable TimerTask. startRender and stopRender toggle that
 * task, while the Timer thread lives until release, which setRenderUpdateInterval and onDestroy
 * call. After onDestroy the timer is null, so startRender does nothing until
 * setRenderUpdateInterval builds a new one.
 */
package cz.obrirel.libmapy.widget

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.View

import java.util.Timer
import java.util.TimerTask

/**
 * Implementation of  [IMapRenderView] using [GLSurfaceView]
 */
@SuppressLint("ViewConstructor")
internal class MapSurfaceView(context: Context) : GLSurfaceView(context), IMapRenderView {

    /**
     * run and cancel share one lock, so a tick already in progress finishes before cancel returns,
     * and no later tick calls requestRender.
     */
    private class TimerTaskImpl(val render: IMapRenderView) : TimerTask() {
        private val lock = Object()
        private var canceled: Boolean = false

        override fun run() = synchronized(lock) {
            if (!canceled)
                render.requestRender()
        }

        override fun cancel(): Boolean = synchronized(lock) {
            canceled = true
            super.cancel()
        }
    }


    /**
     * Helper class to postpone [.requestRender] calls.
     */
    private class RenderTimer(private val mInterval: Int, private val render: IMapRenderView) {
        /**
         * Every tick runs on this Timer's own background thread, not on the UI thread.
         */
        private val timer = Timer()
        private var timerTask: TimerTaskImpl? = null
        var running = false

        fun start() {
            running = true
            // A new task is built on each start because Java refuses to reschedule a TimerTask
            // that was cancelled.
            timerTask = TimerTaskImpl(render).apply {
                mInterval.let { try {
                    // Delay and period are both the interval, so with 16 ms the first frame is
                    // requested 16 ms after start. If scheduling throws, for example on a
                    // cancelled Timer, the error is only logged and running stays true.
                    timer.schedule(this, it.toLong(), it.toLong())
                } catch (e: Exception) {
                    Log.e("RenderTimer", e.toString())
                } } }
        }

        fun stop() {
            running = false
            timerTask?.cancel()
            timerTask = null
        }

        fun release() {
            stop()
            timer.cancel()
        }
    }

    /**
     * Timer used to render the map with defined interval.
     */
    private var timer: RenderTimer? = null

    override fun setRenderer(renderer: Renderer?) {
        // super.setRenderer creates the GL thread, which the mode change that follows relies on.
        super.setRenderer(renderer)
        // Frames are requested by the render timer only.
        super.setRenderMode(RENDERMODE_WHEN_DIRTY)
    }

    /**
     * The guard stops a second task being scheduled, because stop cancels only the task stored
     * last.
     */
    override fun startRender() {
        if (timer?.running != true)
            timer?.start()
    }

    override fun stopRender() {
        if (timer?.running == true)
            timer?.stop()
    }

    /**
     * For example, changing the interval to 33 while rendering releases the old Timer, builds a
     * new one and restarts it at 33 ms; a stopped view stays stopped.
     */
    override fun setRenderUpdateInterval(interval: Int) {
        val running = timer?.running == true
        timer?.release()
        timer = RenderTimer(interval, this)
        if (running)
            timer?.start()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        timer?.release()
        timer = null
    }

    /**
     * The requested mode is ignored, and the view is forced back to when-dirty whenever it
     * differs.
     */
    override fun setRenderMode(renderMode: Int) {
        if (this.renderMode != RENDERMODE_WHEN_DIRTY)
            super.setRenderMode(RENDERMODE_WHEN_DIRTY)
    }

    override fun getView(): View = this

    //--- Companion -----------------------------------------------------------------------------------

    companion object {
        const val REQUIRED_FPS = 60

        /**
         * 1000f / 60 is about 16.67, which truncates to 16 ms, or about 62.5 ticks per second.
         */
        const val DEFAULT_RENDER_UPDATE_INTERVAL = (1000f / REQUIRED_FPS).toInt() // ~60fps (1000ms/60frames)
    }

    //--- Init ----------------------------------------------------------------------------------------

    init {
        // Requests an OpenGL ES 2 context and a config with 8-bit RGB, no alpha, a 24-bit depth
        // buffer and no stencil, set before any renderer.
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 0, 24, 0)
        timer = RenderTimer(DEFAULT_RENDER_UPDATE_INTERVAL, this)
    }
}
