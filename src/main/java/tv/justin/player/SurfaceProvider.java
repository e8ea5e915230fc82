package tv.justin.player;

import android.view.Surface;

/**
 * Supplies the output surface and scales the view for the video size and visibility mode.
 */
public interface SurfaceProvider {
    void setVideoSize(int width, int height);

    void setSurfaceSetListener(SurfaceSetListener listener);

    void setVisible(boolean visible);

    boolean isVisible();

    /**
     * Called with null when the surface goes away.
     */
    public interface SurfaceSetListener {
        void onSurfaceSet(Surface surface);
    }
}
