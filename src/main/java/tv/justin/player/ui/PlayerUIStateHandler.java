/*
 * Tracks which player overlay is shown (none, controls, chat login or chat) and tells a listener
 * about each change. Every change goes through setState, which does nothing while inactive. It
 * fills a UIStateTransition with codes for the state left and the state entered, fires
 * onTransition, then records the new state. The nested ControlHider is a Handler that reads the
 * owner's active flag. It returns to STATE_NONE seven seconds after the control state is entered
 * or requested again, and a move to any other state cancels that timer.
 */
package tv.justin.player.ui;

import android.os.Handler;
import android.os.Message;

public class PlayerUIStateHandler {

	public static interface PlayerUiStateListener {
		public void onTransition(UIStateTransition transition);
		public void onControlsVisibilityChanged(boolean visible);
		public void onChatClosed();
	}

	public static enum PlayerUIState {
		STATE_NONE,
		STATE_CONTROL,
		STATE_CHAT_LOGIN,
		STATE_CHAT
	}

	private PlayerUIState state = PlayerUIState.STATE_NONE;

	private PlayerUiStateListener listener;

	boolean active;

	/**
	 * Built with the constructing thread's Looper, so the handler must be created on a thread that
	 * has one.
	 */
	ControlHider controlHider = new ControlHider(this);

	public PlayerUIStateHandler(PlayerUiStateListener listener) {
		assert(listener != null);
		this.listener = listener;
	}

	/**
	 * Enter codes are control 1, chat 2, chat login 3; STATE_NONE leaves enterCode at 0 and hides
	 * the controls, and every other state shows them.
	 */
	private void prepareEnter(PlayerUIState dst, UIStateTransition transition) {
		switch(dst) {
			case STATE_CONTROL:
				transition.enterCode = 1;
				listener.onControlsVisibilityChanged(true);
				break;
			case STATE_CHAT_LOGIN:
				transition.enterCode = 3;
				listener.onControlsVisibilityChanged(true);
				break;
			case STATE_CHAT:
				transition.enterCode = 2;
				listener.onControlsVisibilityChanged(true);
				break;
			case STATE_NONE:
				listener.onControlsVisibilityChanged(false);
				break;
		}
	}

	/**
	 * Uses the same numbering as prepareEnter; leaving chat also fires onChatClosed, and leaving
	 * STATE_NONE sets no code.
	 */
	private void prepareExit(PlayerUIState src, UIStateTransition transition) {
		switch(src) {
			case STATE_CONTROL:
				transition.exitCode = 1;
				break;
			case STATE_CHAT_LOGIN:
				transition.exitCode = 3;
				break;
			case STATE_CHAT:
				transition.exitCode = 2;
				listener.onChatClosed();
				break;
		}
	}

	/**
	 * Example: going from chat to none gives exitCode 2 and enterCode 0, and calls onChatClosed,
	 * then onControlsVisibilityChanged(false), then onTransition. The timer is rescheduled even
	 * when the state does not change, so a repeated showControls restarts the seven seconds.
	 */
	private void setState(PlayerUIState nextState) {
		if (active) {
			if (nextState != state) {
				UIStateTransition transitionInfo = new UIStateTransition(this);
				prepareExit(state, transitionInfo);
				prepareEnter(nextState, transitionInfo);
				listener.onTransition(transitionInfo);
				state = nextState;
			}
			controlHider.scheduleHide(nextState == PlayerUIState.STATE_CONTROL);
		}
	}

	public void showControls() {
		setState(PlayerUIState.STATE_CONTROL);
	}

	public void requestState(PlayerUIState state) {
		setState(state);
	}

	/**
	 * Activating while in STATE_NONE sends the hidden visibility again; deactivating leaves a
	 * pending hide in place, but handleMessage ignores it while inactive.
	 */
	public void setActive(boolean active) {
		if(active != this.active) {
			this.active = active;
			if(active && state == PlayerUIState.STATE_NONE)
				listener.onControlsVisibilityChanged(false);
		}
	}

	public void toggleControls() {
		if (state == PlayerUIState.STATE_NONE)
			setState(PlayerUIState.STATE_CONTROL);
		else
			setState(PlayerUIState.STATE_NONE);
	}

	/**
	 * Ignored unless the handler is in chat login; success moves to chat, and failure goes back to
	 * controls, which starts the hide timer.
	 */
	public void resolveChatLogin(boolean loggedIn) {
		if (state == PlayerUIState.STATE_CHAT_LOGIN)
			setState(loggedIn ? PlayerUIState.STATE_CHAT : PlayerUIState.STATE_CONTROL);
	}
	
	public static class UIStateTransition {
		int enterCode;
		int exitCode;
		final PlayerUIStateHandler owner;
		public UIStateTransition(PlayerUIStateHandler owner) {
			this.owner = owner;
		}
	}

	// Hides the controls again after 7 seconds in the control state
	class ControlHider extends Handler {
		final PlayerUIStateHandler owner;

		ControlHider(PlayerUIStateHandler owner) {
			this.owner = owner;
		}

		void scheduleHide(boolean schedule) {
			removeMessages(1);
			if(schedule)
				sendEmptyMessageDelayed(1, 7000);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					if(owner.active) {
						owner.setState(PlayerUIState.STATE_NONE);
					}
					break;
			}
		}
	}
}
