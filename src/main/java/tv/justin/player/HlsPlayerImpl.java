/*
 * Links a SourceProvider, a SurfaceProvider and an HlsStreamPlayer together. A stream player
 * exists only while both a channel stream (from setVariant) and a surface (from the surface
 * provider) are present. Each change to either releases the current player and builds a new one.
 * playRequested keeps the caller's play or pause intent across these rebuilds, so a new player
 * starts playing if play was asked for earlier. Events from the stream player are passed on to the
 * caller's listener, and size changes also rescale the surface.
 */
package tv.justin.player;

import android.view.Surface;

import tv.justin.hls.HlsChannel;
import tv.justin.hls.HlsChannelStream;
import tv.justin.hls.HlsVariant;
import tv.justin.util.JLog;

public class HlsPlayerImpl implements HlsPlayer, HlsPlayer.PlayerListener, SurfaceProvider.SurfaceSetListener {
    private static final String TAG = HlsPlayerImpl.class.getSimpleName();

    private static final String sourceNullMessage = TAG + ": Source must not be null.";

    /**
     * Only its url is used here, to build each HlsChannel.
     */
    private final SourceProvider sourceProvider;
    private SurfaceProvider surfaceProvider;
    private HlsChannelStream channelStream;
    /**
     * Holds the caller's intent, not the actual playback state. isPlaying returns this flag.
     */
    private boolean playRequested;
    private HlsStreamPlayer streamPlayer;
    private HlsPlayer.PlayerListener listener;
    private Surface surface;

    public HlsPlayerImpl(SourceProvider sourceProvider) {
        JLog.logObject(this, sourceProvider.url);

        this.sourceProvider = sourceProvider;
        checkSource();
    }

    private void createChannelStream(HlsVariant variant) {
        JLog.logObject(this, variant != null ? variant.id : null);

        if (variant != null) {
            HlsChannel channel = new HlsChannel(sourceProvider.url);
            // A fresh channel and stream are built for each variant. The previous channelStream is
            // replaced, not reused.
            channelStream = new HlsChannelStream(channel, variant.getQuality());
        }
    }

    private void checkSource() {
        if (sourceProvider == null) {
            throw new NullPointerException(sourceNullMessage);
        }
    }

    private void startPlayer() {
        JLog.logObject(this);

        // If either the stream or the surface is missing, streamPlayer stays null, and play and
        // pause then only record the intent.
        if (channelStream != null && surface != null) {
            streamPlayer = new HlsStreamPlayer(channelStream, surface);
            streamPlayer.setListener(this);
            if (playRequested) {
                streamPlayer.play();
            }
        }
    }

    private void stopPlayer() {
        JLog.logObject(this);

        if (streamPlayer != null) {
            streamPlayer.release();
            streamPlayer = null;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        JLog.logObject(this, width, height);

        // Requires that setSurfaceProvider was called first. The view is rescaled before the
        // caller's listener hears the new size.
        surfaceProvider.setVideoSize(width, height);
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }

    @Override
    public void onSurfaceSet(Surface surface) {
        JLog.logObject(this, surface);

        // The player on the old surface is released first. The surface is null when the texture
        // was destroyed, and startPlayer then does nothing.
        stopPlayer();
        this.surface = surface;
        startPlayer();
    }

    @Override
    public void onError(Throwable e) {
        JLog.logObject(this);

        if (listener != null) {
            listener.onError(e);
        }
    }

    @Override
    public void setVariant(HlsVariant variant) {
        JLog.logObject(this, variant != null ? variant.id : null);

        // A null variant only stops playback and keeps the old channelStream, so a later surface
        // change restarts with that older stream.
        stopPlayer();
        if (variant != null) {
            createChannelStream(variant);
            startPlayer();
        }
    }

    @Override
    public void setPlayerListener(HlsPlayer.PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSurfaceProvider(SurfaceProvider provider) {
        this.surfaceProvider = provider;
        // Registering can call onSurfaceSet at once when the provider already has a surface, as
        // TextureViewSurfaceProvider does.
        surfaceProvider.setSurfaceSetListener(this);
    }

    @Override
    public boolean isSurfaceZoomed() {
        return surfaceProvider.isZoomed();
    }

    @Override
    public boolean toggleSurfaceZoomed() {
        // Flips the provider's current zoom state and returns the new value, so callers do not
        // need to query it again.
        boolean zoomed = !surfaceProvider.isZoomed();
        surfaceProvider.setZoomed(zoomed);
        return zoomed;
    }

    @Override
    public void play() {
        JLog.logObject(this);

        playRequested = true;
        if (streamPlayer != null) {
            streamPlayer.play();
        }
    }

    @Override
    public void pause() {
        JLog.logObject(this);

        playRequested = false;
        if (streamPlayer != null) {
            streamPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        JLog.logObject(this);

        // Because this returns the requested state, it stays true while no stream player exists or
        // one is still preparing.
        return playRequested;
    }

    @Override
    public void stop() {
        JLog.logObject(this);

        playRequested = false;
        // The channel stream and surface are kept. A later surface or variant change builds a new
        // player, which stays paused because playRequested was cleared.
        stopPlayer();
    }

    @Override
    public void onCompleted() {
        JLog.logObject(this);

        if (listener != null) {
            listener.onCompleted();
        }
    }
}
