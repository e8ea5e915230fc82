/*
 * Drives PlayerActivity under Robolectric against a local video site. setUp installs a
 * ProxySelector that sends http requests to the site's port, logs every URI into requested, and
 * holds requests to the usher host while the stall write lock is taken. Each test opens a channel
 * from the site's stream list, hands the view a surface and waits for buffering to end. It then
 * checks the requested segments, the controls fragment, follow calls or failure dialogs, changing
 * the site with setOnline and polling background results with waitFor. tearDown releases the
 * stall, ends the activity, restores the default selector and stops the site.
 */
package tv.justin.player.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.justin.TestSite.waitFor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.mixpanel.android.util.MPLog;

import tv.justin.R;
import tv.justin.TestSite;
import tv.justin.account.AccountManager;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.FollowCall;
import tv.justin.backend.call.FollowCall.FollowResult;
import tv.justin.backend.call.LoginCall;
import tv.justin.data.BroadcastItem;
import tv.justin.error.BaseError;
import tv.justin.hls.HlsVariant;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.oldbackend.StreamListCall;
import tv.justin.player.TextureViewSurfaceProvider;
import tv.justin.ui.account.LoginFragment;
import videosite.VideoSite;

/** The player against the video-site replacement: watching, its controls, and following. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private VideoSite site;
    /**
     * The selector in place before setUp, put back in tearDown so later tests are not routed to a
     * stopped site.
     */
    private ProxySelector previousSelector;
    /**
     * Stays null if a test never opens the player, which tearDown checks.
     */
    private ActivityController<PlayerActivity> controller;
    /** Every URL the app asks for, in order. */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Write-locked, it stalls the video host's network. Robolectric's SystemClock.sleep moves the
     * looper clock instead of sleeping, so a feeder waiting for the next segment would otherwise
     * race the controls' 7-second timer.
     */
    private final ReentrantReadWriteLock stall = new ReentrantReadWriteLock();

    @Before
    public void setUp() throws Exception {
        site = TestSite.start();
        // The account singleton outlives a test, so each one starts logged out.
        AccountManager.getInstance().logout();
        previousSelector = ProxySelector.getDefault();
        // Every http request goes to the local site, whatever host its URL names.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", site.port()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requested.add(uri.toString());
                // Taking and dropping the read lock returns at once unless a test holds the write
                // lock; then a fetch to the usher host waits here until it is released.
                if ("usher.videosite.example".equals(uri.getHost())) {
                    stall.readLock().lock();
                    stall.readLock().unlock();
                }
                // Only http goes through the site; other schemes connect directly.
                return Collections.singletonList("http".equals(uri.getScheme()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        // Only the controls test takes the write lock, and only an assertion failing before its
        // unlock leaves it held; unlocking a lock this thread does not hold would throw
        // IllegalMonitorStateException.
        if (stall.isWriteLockedByCurrentThread()) {
            stall.writeLock().unlock();
        }
        if (controller != null) {
            // Runs the rest of the activity lifecycle before the site is stopped.
            controller.pause().stop().destroy();
        }
        ProxySelector.setDefault(previousSelector);
        // Undoes the verbose level the first test sets for watchTimeQueued.
        MPLog.setLevel(MPLog.NONE);
        site.stop();
    }

    /** Opens the player on a channel of the server's stream list, as a tap on its row does. */
    private PlayerActivity open(String channel) {
        BroadcastItem item = null;
        // If several rows share the user the last one wins; an absent channel leaves item null.
        for (BroadcastItem b : new StreamListCall("stream/list.json?limit=%d&offset=%d").getItems()) {
            if (b.getUser().equals(channel)) {
                item = b;
            }
        }
        // setup() takes the activity through create, start and resume, so the player screen is up
        // before the test goes on.
        controller = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.createIntent(RuntimeEnvironment.getApplication(), item)).setup();
        return controller.get();
    }

    /** The host's part: the compositor hands the TextureView its SurfaceTexture. */
    private static void giveSurface(PlayerActivity a, int width, int height) {
        TextureView view = a.findViewById(R.id.player_surface);
        // Robolectric has no compositor, so the listener the activity installed is called by hand
        // with a new texture and the given size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
    }

    private static PlayerControl tap(PlayerActivity a) {
        // A down event at (5, 5); idling commits any fragment transaction it posted before the
        // lookup, which yields null if no controls are shown.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(getMainLooper()).idle();
        return (PlayerControl) a.getFragmentManager().findFragmentByTag("PlayerControl");
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs whatever the click posted to the main looper before the test checks the result.
        shadowOf(getMainLooper()).idle();
    }

    private static AlertDialog stoppedDialog(PlayerActivity a, AlertDialog previous) throws Exception {
        // Passing the dialog already seen waits for a newer one, so a second stop is told apart
        // from the first; null accepts any dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.player_stream_stopped), shadowOf(dialog).getMessage());
        return dialog;
    }

    private boolean requestedSegment(String variant) {
        // Matches against the joined URL list, e.g. .../pitchside/720p/12345.ts for variant 720p;
        // the list has no line breaks, so .* spans all of it.
        return requested.toString().matches(".*/pitchside/" + variant + "/\\d+\\.ts.*");
    }

    /** Whether Mixpanel's worker has queued a Watch Time event (it logs each one while verbose). */
    private static boolean watchTimeQueued() {
        // Only entries logged while MPLog is verbose appear here, which is why the first test
        // raises the level before waiting.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MixpanelAPI.Messages")) {
            if (item.msg.contains("\"Watch Time\"")) {
                return true;
            }
        }
        return false;
    }

    private static int drawable(View button) {
        // The resource id the button's drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void watchPlaysTheVariantNearest600kFromTwoBehindTheNewestUntilTheChannelStops() throws Exception {
        // Newest sequence before opening, in 2-second steps: an epoch time of 2001000 ms gives
        // 1000.
        long newest = Instant.now().toEpochMilli() / 2000;
        PlayerActivity a = open("pitchside");
        // While watching, the navigation bar and the action bar are hidden.
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertFalse(a.getActionBar().isShowing());
        View buffering = a.findViewById(R.id.player_buffering);
        giveSurface(a, 1280, 720);
        // Buffering shows as soon as the surface arrives and goes once playback starts.
        assertEquals(View.VISIBLE, buffering.getVisibility());
        waitFor(() -> buffering.getVisibility() == View.GONE);

        // The server's newest sequence is the wall clock in 2-second steps.
        String first = requested.toString().replaceAll(".*?/pitchside/360p/(\\d+)\\.ts.*", "$1");
        long sequence = Long.parseLong(first);
        // The first segment lies two behind the newest: with newest 1000 taken before opening, it
        // is at least 998 and at most the clock's current sequence minus 2.
        assertTrue(sequence >= newest - 2 && sequence <= Instant.now().toEpochMilli() / 2000 - 2);
        // Two segments further shows the player keeps fetching in order.
        waitFor(() -> requested.toString().contains("/360p/" + (sequence + 2) + ".ts"));
        // No other variant has been requested.
        assertFalse(requested.toString().matches(".*/(240p|480p|720p)/.*"));

        MPLog.setLevel(MPLog.VERBOSE);
        // Moves the looper clock three seconds on, after which a Watch Time event must reach
        // Mixpanel's queue.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> watchTimeQueued());

        // Retry reloads the variant: off the air that stops again, back on the air it plays.
        site.setOnline("pitchside", false);
        AlertDialog stopped = stoppedDialog(a, null);
        click(stopped, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, buffering.getVisibility());
        stopped = stoppedDialog(a, stopped);
        // Counting from here isolates the requests the second retry makes.
        int before = requested.size();
        site.setOnline("pitchside", true);
        click(stopped, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> buffering.getVisibility() == View.GONE);
        // The second retry requested the 360p playlist again.
        assertTrue(requested.subList(before, requested.size()).toString().contains("/360p/index.m3u8"));

        site.setOnline("pitchside", false);
        // The negative button leaves the player and finishes the activity.
        click(stoppedDialog(a, stopped), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void controlsShowTheBroadcastAndDrivePlaybackZoomAndQuality() throws Exception {
        PlayerActivity a = open("pitchside");
        // A square view makes the zoom scales below easy to check.
        giveSurface(a, 1000, 1000);
        waitFor(() -> a.findViewById(R.id.player_buffering).getVisibility() == View.GONE);
        // With the feeder held at its next request, only the test moves the looper clock.
        stall.writeLock().lock();
        // Waits until a feeder is blocked on the read lock in the selector, so no request moves
        // while the looper clock does.
        waitFor(() -> stall.hasQueuedThreads());

        // Looper time the controls appear; the hide timer counts from here.
        long shown = SystemClock.uptimeMillis();
        PlayerControl controls = tap(a);
        View v = controls.getView();
        assertTrue(a.getActionBar().isShowing());
        assertEquals("Sunday league live", ((TextView) v.findViewById(R.id.player_title)).getText().toString());
        assertEquals("pitchside", ((TextView) v.findViewById(R.id.player_channel)).getText().toString());
        assertEquals("2210 viewers", ((TextView) v.findViewById(R.id.player_viewers)).getText().toString());
        // At 6900 ms after showing, just short of the 7-second timer, the controls are still
        // there; 200 ms more, at 7100, they are gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(shown + 6900 - SystemClock.uptimeMillis()));
        assertTrue(controls.isAdded());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(controls.isAdded());
        assertFalse(a.getActionBar().isShowing());

        v = tap(a).getView();
        View playPause = v.findViewById(R.id.player_playpause);
        // While playing the button offers pause; clicks and media keys each switch the icon.
        assertEquals(R.drawable.ic_pause, drawable(playPause));
        playPause.performClick();
        assertEquals(R.drawable.ic_play, drawable(playPause));
        playPause.performClick();
        assertEquals(R.drawable.ic_pause, drawable(playPause));
        playPause.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(R.drawable.ic_play, drawable(playPause));
        playPause.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(R.drawable.ic_pause, drawable(playPause));

        // 640x360 video in a square view: fit scales the height down, fill scales the width up.
        TextureView surface = a.findViewById(R.id.player_surface);
        // Fit: 360 / 640 = 0.5625 of the square's height.
        assertEquals(0.5625f, surface.getScaleY(), 0.001f);
        v.findViewById(R.id.player_zoom).performClick();
        // Fill: 640 / 360 gives about 1.778 times the width, with the height at full size.
        assertEquals(1.778f, surface.getScaleX(), 0.001f);
        assertEquals(1f, surface.getScaleY(), 0f);
        v.findViewById(R.id.player_zoom).performClick();
        // A second click returns to fit.
        assertEquals(1f, surface.getScaleX(), 0f);

        View panel = v.findViewById(R.id.player_layout_variants);
        View toggle = v.findViewById(R.id.player_variants);
        // The variants button toggles the panel; the third click leaves it open for the picks
        // below.
        toggle.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        toggle.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        toggle.performClick();
        View low = v.findViewById(R.id.player_lowres);
        View medium = v.findViewById(R.id.player_mediumres);
        View high = v.findViewById(R.id.player_highres);
        // Each quality button carries its HlsVariant as tag, lowest to highest.
        assertEquals("240p 360p 720p", ((HlsVariant) low.getTag()).id + " " + ((HlsVariant) medium.getTag()).id
                + " " + ((HlsVariant) high.getTag()).id);
        // The playing 360p variant is the one marked.
        assertTrue(medium.isSelected() && !low.isSelected() && !high.isSelected());
        high.performClick();
        assertTrue(high.isSelected() && !medium.isSelected());
        // Choosing a variant also closes the panel.
        assertEquals(View.GONE, panel.getVisibility());
        // Releasing the network lets the feeder request segments of the newly chosen variant.
        stall.writeLock().unlock();
        waitFor(() -> requestedSegment("720p"));
        // Offline, every feeder ends, so none outlives the test.
        site.setOnline("pitchside", false);
        stoppedDialog(a, null);
    }

    private static int loginDialogs(PlayerActivity a) {
        // Idles first so pending fragment transactions are counted.
        shadowOf(getMainLooper()).idle();
        int n = 0;
        for (Fragment f : a.getFragmentManager().getFragments()) {
            n += f instanceof LoginFragment ? 1 : 0;
        }
        return n;
    }

    private static void login() throws Exception {
        BackendProxy.getInstance().execute(new LoginCall("tester", "secret"),
                new BackendProxy.BackendListener<LoginResponse>() {
                    @Override
                    public void onResponse(Object call, LoginResponse response) {
                        AccountManager.getInstance().login(response);
                    }

                    @Override
                    public void onError(Object call, BaseError error) {
                        throw new AssertionError(error);
                    }
                });
        // The listener may run after execute returns, so the test polls for the login.
        waitFor(() -> AccountManager.getInstance().isLoggedIn());
    }

    /** The same user following or unfollowing from elsewhere. */
    private static FollowResult followElsewhere(boolean follow) {
        AccountManager account = AccountManager.getInstance();
        // Calls the follow endpoint directly with the logged-in account's name and token and
        // returns the server's verdict.
        return (FollowResult) new FollowCall("pitchside", account.getUsername(), account.getToken(), follow).execute();
    }

    private static void assertSwapped(View hidden, int toast) {
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(hidden.getContext().getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followAndUnfollowReachTheServerLoggedInAndAskForLoginLoggedOut() throws Exception {
        PlayerActivity a = open("pitchside");
        View v = tap(a).getView();
        View follow = v.findViewById(R.id.player_follow);
        View unfollow = v.findViewById(R.id.player_unfollow);
        // Logged out, only the follow button shows.
        assertEquals(View.GONE, unfollow.getVisibility());
        follow.performClick();
        // Following while logged out asks for a login instead.
        assertEquals(1, loginDialogs(a));

        login();
        follow.performClick();
        waitFor(() -> unfollow.getVisibility() == View.VISIBLE);
        assertSwapped(follow, R.string.favourite_set);
        // Following again from outside meets AlreadyFollowing, showing the app's follow reached
        // the server.
        assertEquals(FollowResult.AlreadyFollowing, followElsewhere(true));

        // Unfollowed elsewhere first, the app hears "already not following" and still swaps.
        assertEquals(FollowResult.UnfollowSuccess, followElsewhere(false));
        unfollow.performClick();
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        assertSwapped(unfollow, R.string.favourite_unset);

        // Followed elsewhere first, the app hears "already following" and still swaps.
        assertEquals(FollowResult.FollowSuccess, followElsewhere(true));
        follow.performClick();
        waitFor(() -> unfollow.getVisibility() == View.VISIBLE);
        assertSwapped(follow, R.string.favourite_set);

        AccountManager.getInstance().logout();
        unfollow.performClick();
        // The first login fragment is still attached, so asking again brings the count to two.
        assertEquals(2, loginDialogs(a));
        login();
        unfollow.performClick();
        waitFor(() -> follow.getVisibility() == View.VISIBLE);
        assertSwapped(unfollow, R.string.favourite_unset);
        // The server confirms the app's unfollow went through.
        assertEquals(FollowResult.AlreadyNotFollowing, followElsewhere(false));
    }

    @Test
    public void aRecreatedTextureOrActivityKeepsOnePlayerAndItsBroadcast() throws Exception {
        PlayerActivity a = open("pitchside");
        giveSurface(a, 1280, 720);
        waitFor(() -> a.findViewById(R.id.player_buffering).getVisibility() == View.GONE);
        TextureView view = a.findViewById(R.id.player_surface);
        // The texture goes away and comes back, as when the view is detached and reattached.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        giveSurface(a, 1280, 720);
        // A provider without a surface listener also lets its texture go.
        TextureViewSurfaceProvider bare = new TextureViewSurfaceProvider(new TextureView(a));
        bare.onSurfaceTextureAvailable(new SurfaceTexture(0), 10, 10);
        bare.onSurfaceTextureDestroyed(new SurfaceTexture(0));

        site.setOnline("pitchside", false);
        stoppedDialog(a, null);
        // Two seconds of real time give the feeder threads room to report the stop, then idling
        // shows any dialog they posted.
        Thread.sleep(2000);
        shadowOf(getMainLooper()).idle();
        String message = a.getString(R.string.player_stream_stopped);
        // Exactly one stop dialog, so the surface given again did not start a second player.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());

        // Recreating the activity keeps the broadcast it was opened with.
        assertEquals("pitchside", controller.recreate().get().getBroadcast().getUser());
    }

    @Test
    public void followAndLoginReportANetworkFailure() throws Exception {
        PlayerActivity a = open("pitchside");
        login();
        View follow = tap(a).getView().findViewById(R.id.player_follow);
        // With the site down, the follow request fails.
        site.stop();
        follow.performClick();
        // The button is enabled again once the failed request returns.
        waitFor(() -> follow.isEnabled());
        assertEquals(a.getString(R.string.favourite_set_error), ShadowToast.getTextOfLatestToast());

        AccountManager.getInstance().logout();
        // Logged out, the chat button brings up the login dialog.
        a.findViewById(R.id.player_chat).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) login.findViewById(R.id.txt_username)).setText("viewer");
        ((TextView) login.findViewById(R.id.txt_password)).setText("hunter2");
        click(login, DialogInterface.BUTTON_POSITIVE);
        // The login error appears in a dialog of its own while the login dialog stays open.
        waitFor(() -> a.getString(R.string.login_error).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(login.isShowing());
        // The login progress fragment has been removed.
        assertEquals(null, a.getFragmentManager().findFragmentByTag("login_progress"));
    }
}
