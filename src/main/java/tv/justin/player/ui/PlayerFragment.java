/*
 * Plays the broadcast's HLS stream on a TextureView and reports problems through a retry/exit
 * dialog. onCreate builds a SourceProvider for the broadcast's user and an HlsPlayer over it, both
 * reporting back to this fragment; once the provider is ready its chosen variant is handed to the
 * player. The first video size hides the buffering text and starts the watch-time timer, which
 * stops on errors, completion and onStop. PlayerControl receives the same provider and player
 * through attachControl.
 */
package tv.justin.player.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.justin.R;
import tv.justin.data.BroadcastItem;
import tv.justin.hls.HlsVariant;
import tv.justin.player.HlsPlayer;
import tv.justin.player.HlsPlayerImpl;
import tv.justin.player.SourceProvider;
import tv.justin.player.StoppableTimer;
import tv.justin.player.TextureViewSurfaceProvider;
import tv.justin.tracking.MixpanelTrack;
import tv.justin.ui.JTVDialog;
import tv.justin.util.JLog;

public class PlayerFragment extends Fragment
        implements HlsPlayer.PlayerListener, SourceProvider.HlsSourceListener, StoppableTimer.TimeListener {

    private HlsPlayer player;
    private SourceProvider sourceProvider;
    private TextView loadingView;
    private BroadcastItem broadcast;
    private MixpanelTrack tracker;
    private StoppableTimer timer;

    /**
     * Player and timer stop first so watch time stops counting while the dialog is up;
     * PlayerActivity.onDialogResult turns retry into reloadVariant and exit into finish.
     */
    private void showError(String message) {
        player.stop();
        timer.stop();
        if(!isDetached() && getFragmentManager() != null) {
            JTVDialog.newInstance("dialog_player_error", message, R.string.player_error_retry, R.string.player_error_exit, true).show(getFragmentManager(), null);
        }
    }

    /**
     * Replays the provider's current variant, which selectVariant in PlayerControl keeps up to
     * date; the buffering text stays until the next onSizeChanged.
     */
    public void reloadVariant() {
        loadingView.setVisibility(View.VISIBLE);
        HlsVariant variant = sourceProvider.getVariant();
        player.setVariant(variant);
    }

    @Override
    public void onError(Throwable e) { }

    @Override
    public void onCompleted() {
        timer.stop();
        // Uses the same dialog id as showError, so retry and exit behave identically.
        if(!isDetached() && getFragmentManager() != null) {
            JTVDialog.newInstance("dialog_player_error", getString(R.string.player_stream_stopped), R.string.player_error_retry, R.string.player_error_exit, true).show(getFragmentManager(), null);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // A reported video size is taken as the sign that frames are arriving and buffering is
        // over.
        loadingView.setVisibility(View.GONE);
        timer.start();
    }

    @Override
    public void onTick(long timeInSec) {
        tracker.trackWatchTime(broadcast, (int)timeInSec);
    }

    @Override
    public void onSourceReady(SourceProvider provider) {
        player.setVariant(provider.getVariant());
        tracker.trackPlayStart(broadcast);
    }

    @Override
    public void onSourceError(SourceProvider provider, Throwable e) {
        JLog.logObject(this);
        showError(e.getMessage());
    }

    public void attachControl(PlayerControl control) {
        control.setSourceProvider(sourceProvider);
        control.setPlayer(player);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JLog.logObject(this);
        super.onCreate(savedInstanceState);
        broadcast = ((PlayerActivity)getActivity()).getBroadcast();

        sourceProvider = new SourceProvider(broadcast.getUser());
        sourceProvider.addListener(this);
        player = new HlsPlayerImpl(sourceProvider);
        player.setPlayerListener(this);

        tracker = MixpanelTrack.getInstance();
        // Watch time is counted in seconds while the video plays.
        timer = new StoppableTimer(this, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JLog.logObject(this);
        View res = inflater.inflate(R.layout.player_fragment, null);

        TextureView textureView = (TextureView)res.findViewById(R.id.player_surface);
        TextureViewSurfaceProvider surfaceProvider = new TextureViewSurfaceProvider(textureView);
        player.setSurfaceProvider(surfaceProvider);
        loadingView = (TextView)res.findViewById(R.id.player_buffering);

        return res;
    }

    @Override
    public void onStart() {
        JLog.logObject(this);
        super.onStart();
        // The buffering text shows from each start until onSizeChanged hides it.
        player.play();
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        player.stop();
        timer.stop();
    }
}
