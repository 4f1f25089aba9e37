/*
 * Attaches the video surface of a PlayerView to its main or advert player as Android creates the
 * surface, and detaches it when the surface is destroyed. One instance serves one target, chosen
 * by the advert flag, and it can listen either to a TextureView or to a SurfaceView holder.
 * PlayerView's surface and player fields are read and written directly through a weak reference,
 * so the manager does not keep the view reachable.
 */
package cz.obrirel.lib_player;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.ref.WeakReference;

class SurfaceManager implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback {
    /**
     * Each helper below reads this reference on every call rather than caching the view.
     */
    private final WeakReference<PlayerView> mViewRef;
    private final boolean advert;

    SurfaceManager(PlayerView view, boolean advert) {
        this.advert = advert;
        mViewRef = new WeakReference<>(view);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Any Surface left from an earlier texture is released before being replaced, since a new
        // Surface wraps each new texture.
        releaseSurface(advert);
        setSurface(new Surface(surfaceTexture), advert);
        setSurfaceToPlayer(advert);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        clearSurface(advert);
        // Returning true lets the TextureView release the SurfaceTexture itself once the player
        // has been detached.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void releaseSurface(boolean isAdvert) {
        PlayerView view = mViewRef.get();

        if (isAdvert && view.mAdvertSurface != null){
            view.mAdvertSurface.release();
        } else if (!isAdvert && view.mSurface != null){
            view.mSurface.release();
        }
    }
    
    private void clearSurface(boolean isAdvert) {
        PlayerView view = mViewRef.get();
        if (isAdvert && view.mAdvertPlayer != null){
            view.mAdvertPlayer.clearVideoSurface();
        } else if (!isAdvert && view.mVideoPlayer != null){
            view.mVideoPlayer.clearVideoSurface();
        }
    }

    private void setSurface(Surface surface, boolean isAdvert) {
        PlayerView view = mViewRef.get();
        if (isAdvert){
            view.mAdvertSurface = surface;
        } else {
            view.mSurface = surface;
        }
    }

    private void setSurfaceToPlayer(boolean isAdvert) {
        PlayerView view = mViewRef.get();
        if (!isAdvert && view.mVideoPlayer != null){
            view.mVideoPlayer.setVideoSurface(view.mSurface);
        } else if (isAdvert && view.mAdvertPlayer != null){
            view.mAdvertPlayer.setVideoSurface(view.mAdvertSurface);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder owns this Surface, so it is stored and attached without wrapping and is never
        // released here.
        setSurface(holder.getSurface(), advert);
        setSurfaceToPlayer(advert);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        clearSurface(advert);
    }

    /**
     * Common view contract that lets PlayerView use a SurfaceView or a TextureView
     * interchangeably; each implementation leaves the other kind's registration method empty.
     */
    interface ISurface {

        void setSurfaceCallbacks(SurfaceHolder.Callback callback);
        void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener);
        void setVideoWidthHeightRatio(float ratio);
        void setVisibility(int visibility);
        boolean isAvailable();
        Bitmap getBitmap();
    }
}
