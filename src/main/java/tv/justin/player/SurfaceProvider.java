package tv.justin.player;

import android.view.Surface;

/**
 * Supplies the output surface and scales the view for the video size and zoom mode.
 */
public interface SurfaceProvider {
    void setVideoSize(int width, int height);

    void setSurfaceSetListener(SurfaceSetListener listener);

    void setZoomed(boolean zoomed);

    boolean isZoomed();

    /**
     * Called with null when the surface goes away.
     */
    public interface SurfaceSetListener {
        void onSurfaceSet(Surface surface);
    }
}
