package tv.justin.player;

import android.view.Surface;

/**
 * Called with null when the surface goes away.
 */
public interface SurfaceProvider$SurfaceSetListener {
    void onSurfaceSet(Surface surface);
}
