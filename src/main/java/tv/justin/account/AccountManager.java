package tv.justin.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import tv.justin.JTVApplication;
import tv.justin.backend.LoginResponse;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.tracking.MixpanelTrack;
import tv.justin.util.JLog;
import tv.justin.util.WeakSet;

public class AccountManager {
	private static final AccountManager instance = new AccountManager();

	private String username;
	private String passwordHash;
	private String token;
	private WeakSet listeners;
	private MixpanelTrack mixpanelTrack;

	public interface AccountListener {
		/**
		 * Lets the listener know the account state has changed, either the user has logged in or
		 * logged out. A renewed login token of the same user triggers no event.
		 * 
		 * @param username The logged in user's username, if logged in, or the previously logged in
		 *            user's username, if logged out.
		 * @param loggedIn True when user has logged in, false when user has logged out.
		 */
		public void onAccountChanged(String username, boolean loggedIn);
	}

	private AccountManager() {
		listeners = new WeakSet();
		mixpanelTrack = MixpanelTrack.getInstance();
		JLog.logObject(this);

		loadCredentials();
	}

	public static AccountManager getInstance() {
		return instance;
	}

	private void loadCredentials() {
		final Context context = JTVApplication.getInstance();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		username = sp.getString("login_username", null);
		passwordHash = sp.getString("login_passwordhash", null);
		token = sp.getString("login_token", null);
	}

	private void saveCredentials() {
		final Context context = JTVApplication.getInstance();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("login_username", username);
		editor.putString("login_passwordhash", passwordHash);
		editor.putString("login_token", token);
		editor.commit();
	}

	synchronized public void addListener(AccountListener listener) {
		JLog.logObject(this, listener.getClass().getSimpleName());
		listeners.add(listener);
	}

	synchronized public void removeListener(AccountListener listener) {
		listeners.remove(listener);
	}

	synchronized public void login(LoginResponse response) {
		JLog.logObject(this, response.getUserName());

		// if the previous user is the same as the new one, don't send out a
		// login event (it's a renewal)
		if (token != null && TextUtils.equals(response.getUserName(), username)) {
			username = response.getUserName();
			token = response.getToken();
		} else {
			username = response.getUserName();
			token = response.getToken();

			BackendProxy.getInstance().reset();

			for (AccountListener listener : (Iterable<AccountListener>) listeners) {
				listener.onAccountChanged(username, true);
			}

			// track user logged in
			mixpanelTrack.trackLogin();
		}

		passwordHash = response.getPasswordHash();
		saveCredentials();
	}

	synchronized public void logout() {
		JLog.logObject(this);

		final String previousUsername = username;

		username = null;
		passwordHash = null;

		if (token != null) {
			token = null;
			BackendProxy.getInstance().reset();

			for (AccountListener listener : (Iterable<AccountListener>) listeners) {
				listener.onAccountChanged(previousUsername, false);
			}

			// track user logged out
			mixpanelTrack.trackLogout();
		}

		saveCredentials();
	}

	public boolean isLoggedIn() {
		JLog.logObject(this);
		return username != null;
	}

	synchronized public String getUsername() {
		JLog.logObject(this);
		return username;
	}

	public String getPasswordHash() {
		JLog.logObject(this);
		return passwordHash;
	}

	synchronized public String getToken() {
		JLog.logObject(this);
		return token;
	}
}
