/*
 * Overlay fragment that drives playback, quality, zoom, follow state and chat entry for the
 * broadcast its PlayerActivity host supplies. onAttach reads the broadcast; onCreateView binds
 * every view and then asks the PlayerFragment under tag_player to attach, which passes in the
 * SourceProvider, registering this fragment as its listener, and the HlsPlayer. onSourceReady maps
 * the provider's variant list onto the quality buttons. Clicks route through onClick to variant
 * selection, follow calls on BackendProxy, zoom and playback toggles, or state requests on the
 * activity's PlayerUIStateHandler, and follow results come back asynchronously through onResponse
 * or onError.
 */
package tv.justin.player.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import tv.justin.R;
import tv.justin.account.AccountManager;
import tv.justin.backend.call.FollowCall;
import tv.justin.data.BroadcastItem;
import tv.justin.error.BaseError;
import tv.justin.hls.HlsVariant;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.player.HlsPlayer;
import tv.justin.player.SourceProvider;
import tv.justin.thread.TaskHandler;
import tv.justin.tracking.MixpanelTrack;
import tv.justin.ui.account.LoginFragment;

/**
 * Overlay with broadcast info, follow, chat, zoom, play/pause and up to three quality buttons. It
 * needs a PlayerActivity host and a PlayerFragment already added under tag_player.
 */
public class PlayerControl extends Fragment
        implements View.OnClickListener, View.OnKeyListener, BackendProxy.BackendListener<FollowCall.FollowResult>,
        SourceProvider.HlsSourceListener {

    /**
     * Shared instances are fetched in the constructor, so account, backend and tracking handles
     * exist before any lifecycle callback.
     */
    private final AccountManager accountManager;
    private final BackendProxy backend;
    private final TaskHandler taskHandler;
    private BroadcastItem broadcast;
    private HlsPlayer player;
    private SourceProvider sourceProvider;
    private TextView titleView;
    private TextView channelView;
    private TextView viewCountView;
    /**
     * Named by slot rather than resolution: onCreateView binds Last to player_highres and First to
     * player_lowres, and onSourceReady gives Last the final list entry and First entry 0.
     */
    private TextView qualityButtonLast;
    private TextView qualityButtonMiddle;
    private TextView qualityButtonFirst;
    private ImageButton toggleOverlayButton;
    private ImageButton followButton;
    private ImageButton unfollowButton;
    private ImageButton chatButton;
    private ImageButton zoomButton;
    private ImageButton playPauseButton;
    private View overlayView;
    private MixpanelTrack tracker;
    /**
     * Set only by showControls; once true, later showControls calls skip the show work and just
     * refresh the play/pause icon.
     */
    private boolean controlsVisible;

    public PlayerControl() {
        this.accountManager = AccountManager.getInstance();
        this.backend = BackendProxy.getInstance();
        this.taskHandler = TaskHandler.getInstance();
        this.tracker = MixpanelTrack.getInstance();
    }

    /**
     * Both provider and player receive the variant, so a later reloadVariant in PlayerFragment
     * replays this choice. Buttons are compared by reference with their tag, so only a button
     * holding this same object lights up. The overlay then closes and the UI state is reset to
     * none.
     */
    private void selectVariant(HlsVariant variant) {
        sourceProvider.setVariant(variant);
        player.setVariant(variant);
        qualityButtonLast.setSelected(variant == qualityButtonLast.getTag());
        qualityButtonMiddle.setSelected(variant == qualityButtonMiddle.getTag());
        qualityButtonFirst.setSelected(variant == qualityButtonFirst.getTag());
        overlayView.setVisibility(View.GONE);
        PlayerActivity activity = (PlayerActivity)getActivity();
        PlayerUIStateHandler uiStateHandler = activity.getUiStateHandler();
        uiStateHandler.requestState(PlayerUIStateHandler.PlayerUIState.STATE_NONE);
    }

    /**
     * Every step is null-guarded, so this runs whether or not the view, activity or button is
     * currently present.
     */
    private void showControls() {
        if(!controlsVisible) {
            if(getView() != null) getView().setVisibility(View.VISIBLE);
            if(getActivity() != null) getActivity().getActionBar().show();
            if(playPauseButton != null) playPauseButton.requestFocus();
            controlsVisible = true;
        }
        updatePlayPauseIcon();
    }

    private void toggleOverlay() {
        if (overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.GONE);
        } else {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The follow button stays disabled until onResponse re-enables it, blocking repeat requests
     * while the call is in flight. A logged-out user gets the login dialog instead and no call is
     * made.
     */
    private void follow() {
        if (accountManager.isLoggedIn()) {
            FollowCall call = new FollowCall(broadcast.getUser(), accountManager.getUsername(), accountManager.getToken(), true);
            backend.execute(call, this);
            followButton.setEnabled(false);
            tracker.trackFollow(broadcast);
        } else {
            new LoginFragment().show(getFragmentManager(), null);
        }
    }

    /**
     * Mirror of follow with the final flag false; it disables unfollowButton instead, which is
     * what lets onError tell the two calls apart.
     */
    private void unfollow() {
        if (accountManager.isLoggedIn()) {
            FollowCall call = new FollowCall(broadcast.getUser(), accountManager.getUsername(), accountManager.getToken(), false);
            backend.execute(call, this);
            unfollowButton.setEnabled(false);
            tracker.trackUnfollow(broadcast);
        } else {
            new LoginFragment().show(getFragmentManager(), null);
        }
    }

    private void toggleZoom() {
        // The icon follows the value returned by toggleSurfaceZoomed, not a separately kept zoom
        // state.
        boolean zoomed = player.toggleSurfaceZoomed();
        if (zoomed) {
            zoomButton.setImageResource(R.drawable.ic_zoom_in);
        } else {
            zoomButton.setImageResource(R.drawable.ic_zoom_out);
        }
    }

    /**
     * Logged-out users are sent to the chat login state instead of chat itself.
     */
    private void openChat() {
        ((PlayerActivity)getActivity()).getUiStateHandler().requestState(accountManager.isLoggedIn() ? PlayerUIStateHandler.PlayerUIState.STATE_CHAT : PlayerUIStateHandler.PlayerUIState.STATE_CHAT_LOGIN);
    }

    private void backToControls() {
        // player_playpause is the play/pause button, so a tap toggles playback and then requests the
        // control state.
        togglePlayback();
        ((PlayerActivity)getActivity()).getUiStateHandler().requestState(PlayerUIStateHandler.PlayerUIState.STATE_CONTROL);
    }

    /**
     * With no player this does nothing, icon included.
     */
    private void togglePlayback() {
        if(player != null) {
            if(player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
            updatePlayPauseIcon();
        }
    }

    public void updatePlayPauseIcon() {
        if(player != null) {
            if (player.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.ic_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_play);
            }
        }
    }

    /**
     * If the fragment is detached or has no activity when the backend answers, nothing is touched.
     * Each success and its already-done twin converge on the same visible state, e.g.
     * AlreadyFollowing shows unfollow just like FollowSuccess. Errors leave visibility unchanged
     * and only toast, and both buttons are re-enabled whichever call finished.
     */
    @Override
    public void onResponse(Object id, FollowCall.FollowResult result) {
        Activity activity = getActivity();
        if(isDetached() || activity == null) return;
        switch (result) {
            case FollowSuccess:
            case AlreadyFollowing:
                followButton.setVisibility(View.GONE);
                unfollowButton.setVisibility(View.VISIBLE);
                Toast.makeText(activity, getString(R.string.favourite_set), Toast.LENGTH_SHORT).show();
                break;
            case UnfollowSuccess:
            case AlreadyNotFollowing:
                followButton.setVisibility(View.VISIBLE);
                unfollowButton.setVisibility(View.GONE);
                Toast.makeText(activity, getString(R.string.favourite_unset), Toast.LENGTH_SHORT).show();
                break;
            case FollowError:
                Toast.makeText(activity, getString(R.string.favourite_set_error), Toast.LENGTH_SHORT).show();
                break;
            case UnfollowError:
                Toast.makeText(activity, getString(R.string.favourite_unset_error), Toast.LENGTH_SHORT).show();
                break;
        }

        followButton.setEnabled(true);
        unfollowButton.setEnabled(true);
    }

    @Override
    public void onError(Object id, BaseError error) {
        // follow and unfollow each disable their own button, so the disabled one names the call.
        onResponse(id, followButton.isEnabled() ? FollowCall.FollowResult.UnfollowError : FollowCall.FollowResult.FollowError);
    }

    /**
     * A newly attached player may already be zoomed or playing, so both icons are synced to it; a
     * null player leaves the zoom icon unchanged.
     */
    public void setPlayer(HlsPlayer player) {
        this.player = player;
        // Touches zoomButton and playPauseButton, so it must only be called after onCreateView has
        // bound them.
        if (player != null) {
            if(player.isSurfaceZoomed()) {
                zoomButton.setImageResource(R.drawable.ic_zoom_in);
            } else {
                zoomButton.setImageResource(R.drawable.ic_zoom_out);
            }
        }
        updatePlayPauseIcon();
    }

    @Override
    public void onSourceReady(SourceProvider provider) {
        List<HlsVariant> variants = provider.getVariants();
        HlsVariant activeVariant = provider.getVariant();
        // With three variants, entry 0 goes to First, 1 to Middle and 2 to Last. With two, Middle
        // is hidden and First and Last take 0 and 1. With five, only entries 0, 1 and 4 get
        // buttons. Fewer than two, or no list, hides all three.
        if(variants == null || variants.size() < 2) {
            qualityButtonLast.setVisibility(View.GONE);
            qualityButtonMiddle.setVisibility(View.GONE);
            qualityButtonFirst.setVisibility(View.GONE);
        } else {
            if (variants.size() == 2) {
                qualityButtonMiddle.setVisibility(View.GONE);
            } else {
                qualityButtonMiddle.setTag(variants.get(1));
                qualityButtonMiddle.setVisibility(View.VISIBLE);
                // Selection uses reference equality with the provider's active variant, the same
                // test selectVariant applies.
                qualityButtonMiddle.setSelected(activeVariant == variants.get(1));
            }
            qualityButtonFirst.setVisibility(View.VISIBLE);
            qualityButtonFirst.setTag(variants.get(0));
            qualityButtonFirst.setSelected(activeVariant == variants.get(0));
            qualityButtonLast.setVisibility(View.VISIBLE);
            qualityButtonLast.setTag(variants.get(variants.size() - 1));
            qualityButtonLast.setSelected(activeVariant == variants.get(variants.size() - 1));
        }
    }

    /**
     * Left empty; the PlayerFragment listening on the same provider shows the error dialog.
     */
    @Override
    public void onSourceError(SourceProvider provider, Throwable error) { }

    /**
     * Called from PlayerFragment.attachControl during this fragment's onCreateView, after all
     * buttons are bound, so an onSourceReady arriving later can update them.
     */
    public void setSourceProvider(SourceProvider provider) {
        this.sourceProvider = provider;
        provider.addListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The broadcast must be set before onCreateView, which reads its title, user, view count
        // and favourite flag.
        broadcast = ((PlayerActivity)activity).getBroadcast();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each quality button carries its HlsVariant as the view tag set in onSourceReady.
            case R.id.player_highres:
            case R.id.player_mediumres:
            case R.id.player_lowres:
                selectVariant((HlsVariant)v.getTag());
                break;
            case R.id.player_variants:
                toggleOverlay();
                break;
            case R.id.player_follow:
                follow();
                break;
            case R.id.player_unfollow:
                unfollow();
                break;
            case R.id.player_chat:
                openChat();
                break;
            case R.id.player_zoom:
                toggleZoom();
                break;
            case R.id.player_playpause:
                backToControls();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.player_control, container, false);

        titleView = (TextView)res.findViewById(R.id.player_title);
        titleView.setText(broadcast.getTitle());

        channelView = (TextView)res.findViewById(R.id.player_channel);
        channelView.setText(broadcast.getUser());

        viewCountView = (TextView)res.findViewById(R.id.player_viewers);
        int viewCount = broadcast.getViewCount();
        int textRes;
        // Exactly 1 takes the singular string; 0 and anything larger take the plural, e.g. 0 gives
        // viewers.
        if(viewCount == 1) {
            textRes = R.string.viewer;
        } else {
            textRes = R.string.viewers;
        }

        viewCountView.setText(getString(textRes, viewCount));

        overlayView = res.findViewById(R.id.player_layout_variants);

        qualityButtonLast = (TextView)res.findViewById(R.id.player_highres);
        qualityButtonMiddle = (TextView)res.findViewById(R.id.player_mediumres);
        qualityButtonFirst = (TextView)res.findViewById(R.id.player_lowres);
        qualityButtonLast.setOnClickListener(this);
        qualityButtonMiddle.setOnClickListener(this);
        qualityButtonFirst.setOnClickListener(this);

        toggleOverlayButton = (ImageButton) res.findViewById(R.id.player_variants);
        toggleOverlayButton.setOnClickListener(this);

        followButton = (ImageButton)res.findViewById(R.id.player_follow);
        followButton.setOnClickListener(this);
        // Exactly one of follow and unfollow is visible, chosen from the favourite flag;
        // onResponse flips them afterwards.
        followButton.setVisibility(broadcast.isFavourite() ? View.GONE : View.VISIBLE);
        unfollowButton = (ImageButton)res.findViewById(R.id.player_unfollow);
        unfollowButton.setOnClickListener(this);
        unfollowButton.setVisibility(broadcast.isFavourite() ? View.VISIBLE : View.GONE);

        chatButton = (ImageButton)res.findViewById(R.id.player_chat);
        chatButton.setOnClickListener(this);

        zoomButton = (ImageButton)res.findViewById(R.id.player_zoom);
        zoomButton.setOnClickListener(this);

        playPauseButton = (ImageButton)res.findViewById(R.id.player_playpause);
        playPauseButton.setOnClickListener(this);
        // Only the play/pause button listens for keys, and showControls gives it focus, so
        // hardware keys reach onKey through it.
        playPauseButton.setOnKeyListener(this);

        // The PlayerFragment must already be added under tag_player before this view is created.
        PlayerFragment pf = (PlayerFragment)getFragmentManager().findFragmentByTag(getString(R.string.tag_player));
        pf.attachControl(this);

        return res;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Keys are consumed unless they fall through to the volume or default branches
        boolean res = true;

        // With no player, every key is consumed.
        if(player != null) {
            // True only for the first down event of a press, so key-up and auto-repeat events are
            // consumed without acting; holding space toggles playback once.
            boolean down = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
            switch(keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if(down) {
                        togglePlayback();
                        showControls();
                        if(playPauseButton != null) {
                            playPauseButton.requestFocus();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if(down && !player.isPlaying()) {
                        player.play();
                        updatePlayPauseIcon();
                        showControls();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if(down && player.isPlaying()) {
                        player.pause();
                        updatePlayPauseIcon();
                        showControls();
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    res = false;
                    break;
                // Menu and Back are swallowed while a player exists, so they go no further from
                // this button.
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BACK:
                    break;
                // Any other key reveals the controls, on any action, and is passed on to normal
                // handling.
                default:
                    showControls();
                    res = false;
                    break;
            }
        }
        return res;
    }

    /**
     * Runnable that applies one of two system UI flag sets to targetView; both fields must be set
     * before it runs, and below Jelly Bean it does nothing.
     */
    static class SystemUiUpdater implements Runnable {
        boolean systemUiHidden;
        View targetView;

        @Override
        public void run() {
            // Switches between hidden system bars and the plain stable layout
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // systemUiHidden false selects the set that also hides the status and navigation
                // bars and dims them; true keeps only the three layout flags, so content stays
                // laid out full screen while the bars show.
                int newVis = !this.systemUiHidden
                        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                this.targetView.setSystemUiVisibility(newVis);
            }

        }
    }
}
