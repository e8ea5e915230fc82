/*
 * Runs the player's chat against a local IRC server on port 6667, starting one for the class when
 * none answers. Peer is a raw-socket second user that joins the broadcast's channel and records
 * every line. Tests can therefore wait on what the app's client sends and make the server deliver
 * messages to it. setUp opens the player on the first listed stream with a logged-out account. One
 * test logs in first and checks joining, display, sending and closing; the other walks through the
 * login dialog reached from the chat button.
 */
package tv.justin.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.justin.R;
import tv.justin.TestSite;
import tv.justin.account.AccountManager;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.LoginCall;
import tv.justin.data.BroadcastItem;
import tv.justin.oldbackend.StreamListCall;
import tv.justin.player.ui.PlayerActivity;

/** Chat in the player against a real ngircd (stubs/ngircd.conf). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Set only when this class started the server itself, so stopChatServer leaves a server it
     * found already running alone.
     */
    private static Process ngircd;
    private BroadcastItem broadcast;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    /**
     * Probes by opening a connection; try-with-resources closes the probe socket at once, and any
     * IOException, including a refused connection, counts as not serving.
     */
    private static boolean serving() {
        try (Socket s = new Socket("127.0.0.1", 6667)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @BeforeClass
    public static void startChatServer() throws Exception {
        if (serving()) return; // e.g. the start script's ngircd
        // Errors are merged into output and discarded, so unread output cannot fill a pipe and
        // stall the process.
        ngircd = new ProcessBuilder("ngircd", "-n", "-f", new File("stubs/ngircd.conf").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 100 ms, at most 100 times or about ten seconds, and fails early if the
        // process has exited.
        for (int i = 0; !serving(); i++) {
            assertTrue("ngircd did not start", i < 100 && ngircd.isAlive());
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopChatServer() {
        if (ngircd != null) ngircd.destroy();
    }

    /** A second chat user: a plain socket speaking IRC, keeping every line it receives. */
    static class Peer {
        /**
         * Written by the reader thread and read by count on the test thread, which is why a
         * copy-on-write list is used.
         */
        final List<String> lines = new CopyOnWriteArrayList<String>();
        final Socket socket;

        Peer(String nick, String channel) throws IOException {
            socket = new Socket("127.0.0.1", 6667);
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Reads until readLine returns null or the socket is closed in the test's finally
            // block, whose IOException ends the thread quietly.
            new Thread(() -> {
                try {
                    // The line is stored after the loop body runs, so PING lines are kept as well.
                    for (String line; (line = in.readLine()) != null; lines.add(line)) {
                        // Answers server pings with the same token so the peer is not dropped; for
                        // example "PING :abc" gets "PONG :abc".
                        if (line.startsWith("PING")) send("PONG" + line.substring(4));
                    }
                } catch (IOException closed) {
                }
            }).start();
            // Registration and join go out in one write as four IRC commands; send appends the
            // CRLF after the last one.
            send("PASS acme-chat\r\nNICK " + nick + "\r\nUSER " + nick + " 0 * :" + nick + "\r\nJOIN " + channel);
        }

        /**
         * Synchronized because the reader thread sends PONG replies while the test thread sends
         * messages, and their bytes must not interleave.
         */
        synchronized void send(String text) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // A failed write becomes an AssertionError, so the test fails at the send itself.
                throw new AssertionError(e);
            }
        }

        /**
         * Matches the substring anywhere in a line, which is why callers pad numerics like " 366 "
         * with spaces.
         */
        long count(String part) {
            return lines.stream().filter(l -> l.contains(part)).count();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSite.start();
        AccountManager.getInstance().logout();
        // The chat channel is "#" followed by this broadcast's user.
        broadcast = new StreamListCall("stream/list.json?limit=%d&offset=%d").getItems().get(0);
        controller = Robolectric.buildActivity(PlayerActivity.class,
                PlayerActivity.createIntent(RuntimeEnvironment.getApplication(), broadcast)).setup();
        activity = controller.get();
        // Shows the player controls so the chat button can be clicked.
        activity.getUiStateHandler().showControls();
        idle();
    }

    /**
     * Runs everything queued on the main looper, so posted UI work is done before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openChat() {
        activity.findViewById(R.id.player_chat).performClick();
        idle();
    }

    private ChatFragment chat() {
        // Null whenever the chat pane is closed, which the tests use to check opening and closing.
        return (ChatFragment) activity.getFragmentManager().findFragmentByTag("ChatFragment");
    }

    private static TextView row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading laid-out children; each row
        // is expected to be a TextView.
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    @Test
    public void loggedInChatConnectsShowsAndSendsMessages() throws Exception {
        AccountManager.getInstance().login((LoginResponse) new LoginCall("tester", "secret").execute());
        String channel = "#" + broadcast.getUser();
        Peer peer = new Peer("watcher", channel);
        try {
            // IRC numeric 366 ends the names list sent after a join, so the peer is in the channel
            // before the app joins.
            TestSite.waitFor(() -> peer.count(" 366 ") == 1); // joined
            openChat();
            // Opening chat removes the player controls fragment.
            assertNull(activity.getFragmentManager().findFragmentByTag("PlayerControl"));
            // Two JOIN lines for the channel: the peer's own and then the app's client.
            TestSite.waitFor(() -> peer.count(" JOIN :" + channel) == 2);

            ListView list = (ListView) chat().getView().findViewById(R.id.chat_history);
            peer.send("PRIVMSG " + channel + " :hello there");
            TestSite.waitFor(() -> list.getCount() == 1);
            // "watcher: hello there" carries a single color span ending at 8, the length of
            // "watcher:", so only the nick and colon are colored.
            Spanned text = (Spanned) row(list, 0).getText();
            assertEquals("watcher: hello there", text.toString());
            ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
            assertEquals(1, spans.length);
            assertEquals("watcher:".length(), text.getSpanEnd(spans[0]));

            EditText input = (EditText) chat().getView().findViewById(R.id.chat_input);
            // The PRIVMSG count of 1 checked below shows this empty send put nothing on the wire.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND); // empty: nothing is sent
            input.setText("hi all");
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // The peer must receive the message and the local list must show it as a second row,
            // so a sent message appears in the history too.
            TestSite.waitFor(() -> peer.count("PRIVMSG " + channel + " :hi all") == 1 && list.getCount() == 2);
            assertEquals("tester: hi all", row(list, 1).getText().toString());
            // The input is cleared after a successful send.
            assertEquals("", input.getText().toString());
            assertEquals(1, peer.count("PRIVMSG " + channel));

            // A tap beside the pane closes it and hides the keyboard.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.requestFocus();
            imm.showSoftInput(input, 0);
            assertTrue(shadowOf(imm).isSoftInputVisible());
            // A down event at x 1 and y one pixel above the root's bottom edge lands in the
            // bottom-left corner of the player.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                    activity.findViewById(R.id.player_root).getHeight() - 1, 0));
            idle();
            assertNull(chat());
            assertFalse(shadowOf(imm).isSoftInputVisible());

            controller.pause().stop().destroy();
            // Destroying the player ends its IRC session, which the peer sees as a QUIT line.
            TestSite.waitFor(() -> peer.count(" QUIT ") == 1);
        } finally {
            // Closing the socket also stops the peer's reader thread, even when an assertion
            // failed.
            peer.socket.close();
        }
    }

    @Test
    public void loggedOutChatAsksForLogin() throws Exception {
        // Logged out, the chat button brings up a login dialog instead of the chat pane.
        openChat();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(login.isShowing());
        // Cancel closes the dialog and restores the player controls fragment, without opening
        // chat.
        login.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(login.isShowing());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("PlayerControl"));

        openChat();
        login = ShadowAlertDialog.getLatestAlertDialog();
        EditText user = (EditText) login.findViewById(R.id.txt_username);
        EditText password = (EditText) login.findViewById(R.id.txt_password);
        // viewer, so this chat's nick never meets the other test's tester on the server
        String[] inputs = { "", "", "viewer", "", "viewer", "wrong" };
        // Inputs at 2i and 2i+1 go with messages[i]: for i = 1, user "viewer" with an empty
        // password must give login_missing_password.
        int[] messages = { R.string.login_missing_user, R.string.login_missing_password, R.string.login_error };
        for (int i = 0; i < messages.length; i++) {
            user.setText(inputs[2 * i]);
            password.setText(inputs[2 * i + 1]);
            login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String message = activity.getString(messages[i]);
            // The error shows as the latest alert dialog's message while the login dialog itself
            // stays open; the wait covers the server round trip for the wrong-password case.
            TestSite.waitFor(() -> message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            assertTrue(login.isShowing());
            assertFalse(AccountManager.getInstance().isLoggedIn());
        }

        password.setText("hunter2");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success opens chat, closes the dialog and shows a toast with the logged-in name.
        TestSite.waitFor(() -> chat() != null);
        assertFalse(login.isShowing());
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.logged_in_as, "viewer"), ShadowToast.getTextOfLatestToast());
        // Destroyed as in the other test, where destroying the player was seen to send QUIT.
        controller.pause().stop().destroy();
    }
}
