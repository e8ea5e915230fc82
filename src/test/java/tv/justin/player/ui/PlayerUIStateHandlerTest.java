/*
 * Records each PlayerUIStateHandler listener callback as text and checks the order: controls hide
 * seven seconds after the last show, but only while the handler is active, and a chat login
 * resolves to controls or chat. Transitions print the state codes the handler reports, with 3 for
 * STATE_CHAT_LOGIN.
 */
package tv.justin.player.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.justin.player.ui.PlayerUIStateHandler.PlayerUIState;

@RunWith(RobolectricTestRunner.class)
public class PlayerUIStateHandlerTest {
    private final List<String> events = new ArrayList<String>();
    private final PlayerUIStateHandler handler = new PlayerUIStateHandler(new PlayerUIStateHandler.PlayerUiStateListener() {
        public void onTransition(PlayerUIStateHandler.UIStateTransition t) {
            events.add("exit" + t.exitCode + " enter" + t.enterCode);
        }

        public void onControlsVisibilityChanged(boolean visible) {
            events.add(visible ? "show" : "hide");
        }

        public void onChatClosed() {
            events.add("chat closed");
        }
    });

    /**
     * Compares all events since the last check, then clears them.
     */
    private void expect(String... expected) {
        assertEquals(String.join(", ", expected), String.join(", ", events));
        events.clear();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void controlsHideAfterSevenQuietSeconds() {
        handler.showControls();
        // While inactive, showing the controls reports nothing.
        expect();
        handler.setActive(true);
        expect("hide");
        handler.toggleControls();
        expect("show", "exit0 enter1");
        idle(6000);
        // Showing again restarts the count, so the hide falls 7000 ms after this call rather than
        // after the toggle.
        handler.showControls();
        idle(6999);
        expect();
        idle(1);
        expect("hide", "exit1 enter0");

        handler.showControls();
        handler.setActive(false);
        // Once made inactive, the controls show and no hide follows even after 8 seconds.
        idle(8000);
        expect("show", "exit0 enter1");
    }

    @Test
    public void chatLoginResolvesToChatOrControlsAndLeavingChatClosesIt() {
        handler.setActive(true);
        handler.requestState(PlayerUIState.STATE_CHAT_LOGIN);
        handler.resolveChatLogin(false);
        expect("hide", "show", "exit0 enter3", "show", "exit3 enter1");
        // Resolving outside the chat-login state reports nothing.
        handler.resolveChatLogin(true);
        handler.requestState(PlayerUIState.STATE_CHAT_LOGIN);
        handler.resolveChatLogin(true);
        // In the chat state no hide comes after 8 seconds.
        idle(8000);
        expect("show", "exit1 enter3", "show", "exit3 enter2");
        handler.toggleControls();
        expect("chat closed", "hide", "exit2 enter0");
    }
}
