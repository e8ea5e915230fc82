package tv.justin.player;

import tv.justin.hls.HlsVariant;

/**
 * Controls playback of one HLS variant onto a surface supplied by a SurfaceProvider.
 */
public interface HlsPlayer {
    void setVariant(HlsVariant variant);

    void setPlayerListener(HlsPlayer$PlayerListener listener);

    void setSurfaceProvider(SurfaceProvider provider);

    boolean isSurfaceVisible();

    boolean toggleSurfaceVisible();

    void play();

    void pause();

    boolean isPlaying();

    void stop();
}
