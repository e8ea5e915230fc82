package tv.justin.player;

/**
 * Player events. HlsStreamPlayer delivers them on the main looper.
 */
public interface HlsPlayer$PlayerListener {
    void onSizeChanged(int width, int height);

    void onError(Throwable e);

    void onReady();
}
