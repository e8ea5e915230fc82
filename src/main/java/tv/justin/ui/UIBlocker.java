package tv.justin.ui;

import java.util.ArrayList;

import tv.justin.util.JLog;
import tv.justin.util.WeakSet;

/**
 * Counts the blocks taken on the UI, e.g. while the drawer moves. Listeners hear when the UI
 * becomes blocked and when the last block is released. Main thread only.
 */
public class UIBlocker {
	public interface UIBlockListener {
		public void onUiBlockChanged(boolean blocked);
	}

	private static final UIBlocker instance = new UIBlocker();

	private final WeakSet listeners = new WeakSet();
	private int blocks;

	public static UIBlocker getInstance() {
		return instance;
	}

	public void block(Object tag) {
		JLog.logObject(this, tag);
		if (blocks++ == 0) {
			notifyListeners(true);
		}
	}

	/**
	 * Releases one block, whichever tag took it. Without a block it does nothing.
	 */
	public void unblock(Object tag) {
		JLog.logObject(this, tag);
		if (blocks > 0 && --blocks == 0) {
			notifyListeners(false);
		}
	}

	public boolean isBlocked() {
		return blocks > 0;
	}

	public void addListener(UIBlockListener listener) {
		listeners.add(listener);
	}

	public void removeListener(UIBlockListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(boolean blocked) {
		// Copied first, because a listener may remove itself while it is told.
		ArrayList list = new ArrayList();
		for (Object listener : listeners) {
			list.add(listener);
		}
		for (Object listener : list) {
			((UIBlockListener) listener).onUiBlockChanged(blocked);
		}
	}
}
