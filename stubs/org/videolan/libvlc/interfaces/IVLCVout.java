package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for LibVLC's video output (see org.videolan.libvlc.LibVLC): it keeps whether the views
 * are attached, takes the surfaces, callbacks and window size the app sets, and renders nothing.
 */
public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    boolean areViewsAttached();

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    void setVideoSurface(Surface surface, SurfaceHolder surfaceHolder);

    void setSubtitlesSurface(Surface surface, SurfaceHolder surfaceHolder);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
