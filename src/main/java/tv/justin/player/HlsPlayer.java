/*
 * Contract for an HLS video player: choose a variant, attach a surface provider and a listener,
 * then control playback and zoom. PlayerListener carries size changes, errors and completion back
 * to the caller.
 */
package tv.justin.player;

import tv.justin.hls.HlsVariant;

public interface HlsPlayer {
    void setVariant(HlsVariant variant);

    void setPlayerListener(PlayerListener listener);

    void setSurfaceProvider(SurfaceProvider provider);

    boolean isSurfaceZoomed();

    boolean toggleSurfaceZoomed();

    void play();

    void pause();

    boolean isPlaying();

    void stop();

    public interface PlayerListener {
        void onSizeChanged(int width, int height);

        void onError(Throwable e);

        void onCompleted();
    }
}
