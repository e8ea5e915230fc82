/*
 * Sends usage events through one lazily created Mixpanel client. Each public method names an event
 * and passes it to track. track builds a JSON property object from an optional broadcast's user
 * and title plus name/value pairs, then hands it to the client.
 */
package tv.justin.tracking;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

import tv.justin.JTVApplication;
import tv.justin.account.AccountManager;
import tv.justin.data.BroadcastItem;
import tv.justin.util.JLog;

/**
 * Sends the app's usage events to Mixpanel.
 */
public class MixpanelTrack {
	private static final String TOKEN = "streaming-app";
	/**
	 * Created on the first getInstance call; synchronized so that concurrent first calls make only
	 * one client.
	 */
	private static MixpanelTrack instance;

	private final MixpanelAPI mixpanel;

	private MixpanelTrack() {
		mixpanel = MixpanelAPI.getInstance(JTVApplication.getInstance(), TOKEN);
	}

	public static synchronized MixpanelTrack getInstance() {
		if (instance == null) {
			instance = new MixpanelTrack();
		}
		return instance;
	}

	private void track(String event, BroadcastItem broadcast, Object... extras) {
		JSONObject properties = new JSONObject();
		try {
			if (broadcast != null) {
				properties.put("channel", broadcast.getUser());
				properties.put("title", broadcast.getTitle());
			}
			// Reads extras as key, value pairs; keys must be Strings, and an odd trailing element
			// is ignored, e.g. (query, cats, x) sends only query.
			for (int i = 0; i + 1 < extras.length; i += 2) {
				properties.put((String) extras[i], extras[i + 1]);
			}
		} catch (JSONException e) {
			// A failed put is logged, and the event still goes out with whatever properties were
			// added before it.
			JLog.logThrowable("App-Analytics", e);
		}
		mixpanel.track(event, properties);
	}

	public void trackLogin() {
		// Identifies the user before tracking, so the Login event is attributed to that username.
		mixpanel.identify(AccountManager.getInstance().getUsername());
		track("Login", null);
	}

	public void trackLogout() {
		track("Logout", null);
	}

	public void trackAppOpen() {
		track("App Open", null);
	}

	public void trackSearch(String query) {
		track("Search", null, "query", query);
	}

	public void trackFollow(BroadcastItem broadcast) {
		track("Follow", broadcast);
	}

	public void trackUnfollow(BroadcastItem broadcast) {
		track("Unfollow", broadcast);
	}

	public void trackPlayStart(BroadcastItem broadcast) {
		track("Play Start", broadcast);
	}

	public void trackWatchTime(BroadcastItem broadcast, int seconds) {
		track("Watch Time", broadcast, "seconds", seconds);
	}

	/**
	 * A chat message was sent on the given broadcast.
	 */
	public void trackChatMessage(BroadcastItem broadcast) {
		track("Chat Message", broadcast);
	}
}
