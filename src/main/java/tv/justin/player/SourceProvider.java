/*
 * Fetches an HLS playlist for a URL as soon as it is constructed, then picks the variant whose
 * bandwidth is nearest 600000. Listeners are held in a WeakSet and hear either readiness or an
 * error. A listener added after the playlist has arrived is told at once that the source is ready.
 * setVariant overrides the automatic choice but notifies no one.
 */
package tv.justin.player;

import java.util.List;

import tv.justin.hls.HlsPlaylist;
import tv.justin.hls.HlsPlaylistGetterTask;
import tv.justin.hls.HlsPlaylistGetterTask.PlaylistListener;
import tv.justin.hls.HlsVariant;
import tv.justin.util.WeakSet;

public class SourceProvider implements HlsPlaylistGetterTask.PlaylistListener {
    private static final long DEFAULT_BANDWIDTH = 600000L;

    private List variants;
    private HlsVariant selectedVariant;
    private WeakSet listeners;

    public final String url;

    public SourceProvider(String url) {
        listeners = new WeakSet();
        this.url = url;
        new HlsPlaylistGetterTask(url, this).execute();
    }

    private HlsVariant chooseVariant() {
        HlsVariant variant = null;
        if (variants != null) {
            long minDiff = Long.MAX_VALUE;
            for (Object s : variants) {
                HlsVariant v = (HlsVariant) s;
                // For example, bandwidths 400000 and 900000 give differences 200000 and 300000, so
                // 400000 wins. On a tie the earlier variant stays, since only a strictly smaller
                // difference replaces it. An empty or absent list gives null.
                long diff = Math.abs(v.bandwidth - DEFAULT_BANDWIDTH);
                if (diff < minDiff) {
                    minDiff = diff;
                    variant = v;
                }
            }
        }
        return variant;
    }

    public HlsVariant getVariant() {
        return selectedVariant;
    }

    @Override
    public void onError(String url, Throwable t) {
        for (HlsSourceListener listener : (Iterable<HlsSourceListener>) listeners) {
            listener.onSourceError(this, t);
        }
    }

    @Override
    public void onPlaylist(String url, HlsPlaylist playlist) {
        variants = playlist.variants;
        selectedVariant = chooseVariant();
        for (HlsSourceListener listener : (Iterable<HlsSourceListener>) listeners) {
            listener.onSourceReady(this);
        }
    }

    public void setVariant(HlsVariant variant) {
        selectedVariant = variant;
    }

    public void addListener(HlsSourceListener listener) {
        // Only a listener that add reports as newly added gets the immediate ready callback.
        // Adding the same listener again does not repeat it.
        if (listeners.add(listener)) {
            if (variants != null) {
                listener.onSourceReady(this);
            }
        }
    }

    public List getVariants() {
        return variants;
    }

    public interface HlsSourceListener {
        void onSourceReady(SourceProvider source);

        void onSourceError(SourceProvider source, Throwable error);
    }
}
