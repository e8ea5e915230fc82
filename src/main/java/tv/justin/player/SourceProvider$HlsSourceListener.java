package tv.justin.player;

/**
 * onSourceReady may be called from inside addListener if the playlist is already loaded.
 */
public interface SourceProvider$HlsSourceListener {
    void onSourceReady(SourceProvider source);

    void onSourceError(SourceProvider source, Throwable error);
}
