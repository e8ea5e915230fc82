/*
 * Runs the login dialog over BrowseActivity against a local video site: form checks, wrong and
 * unreachable logins, a good login that updates the drawer and persists the account, the browser
 * links, and logging out. submit fills the fields, taps Log in and waits out the progress dialog
 * to read the resulting message.
 */
package tv.justin.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.justin.R;
import tv.justin.TestSite;
import tv.justin.account.AccountManager;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.LoginCall;
import tv.justin.ui.BaseAdapter;
import tv.justin.ui.browse.BrowseActivity;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
	private VideoSite site;
	private BrowseActivity browse;
	private AlertDialog login;

	@Before
	public void setUp() throws Exception {
		site = TestSite.start();
		// The account singleton outlives a test; logging out makes the login dialog appear on
		// open.
		AccountManager.getInstance().logout();
	}

	/** Starts the browse screen; logged out, the login dialog shows over it. */
	private void open() {
		browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		// Logged out, the newest alert dialog is the login one.
		login = ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills the dialog, taps Log in and returns the message shown (waiting past the progress dialog). */
	private String submit(String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.txt_username)).setText(user);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a newest dialog that is neither the login form nor its progress message, which
		// is the result message.
		TestSite.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != login
				&& !"Logging in...".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Errors leave the login dialog open for another try.
		assertTrue(login.isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private int visibility(int id) {
		return browse.findViewById(id).getVisibility();
	}

	@Test
	public void checksThenLogsInAndKeepsTheAccount() throws Exception {
		open();
		// Checks run in order: user name, then password, then the server.
		assertEquals("Please enter your user name.", submit("", ""));
		assertEquals("Please enter your password.", submit("tester", ""));
		assertEquals("Wrong user name or password.", submit("tester", "wrong"));
		assertFalse(AccountManager.getInstance().isLoggedIn());
		// With the site unreachable the failure is shown too, and the app keeps running.
		System.setProperty("http.proxyPort", String.valueOf(TestSite.closedPort()));
		// An unreachable site gives the same message as a wrong password.
		assertEquals("Wrong user name or password.", submit("tester", "secret"));
		System.setProperty("http.proxyPort", String.valueOf(site.port()));

		((EditText) login.findViewById(R.id.txt_password)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSite.waitFor(() -> AccountManager.getInstance().isLoggedIn());
		// Runs the success handling posted to the main looper, the toast included.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Logged in as tester.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isShowing());
		// The drawer swaps login and signup for logout.
		assertEquals(View.GONE, visibility(R.id.drawer_login));
		assertEquals(View.GONE, visibility(R.id.drawer_signup));
		assertEquals(View.VISIBLE, visibility(R.id.drawer_logout));

		// A restarted app reads the stored account.
		Constructor<AccountManager> restart = AccountManager.class.getDeclaredConstructor();
		restart.setAccessible(true);
		AccountManager restarted = restart.newInstance();
		assertEquals("tester", restarted.getUsername());
		assertEquals(AccountManager.getInstance().getToken(), restarted.getToken());
	}

	@Test
	public void forgotPasswordAndSignupLinkOpenTheBrowser() throws Exception {
		open();
		// The neutral button opens the password reset page and leaves the dialog up.
		login.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent reset = shadowOf(browse).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, reset.getAction());
		assertEquals("http://www.video-portal.example/user/reset_password", reset.getDataString());
		assertTrue(login.isShowing());

		TextView signup = (TextView) login.findViewById(R.id.txt_signup);
		Spanned text = (Spanned) signup.getText();
		// Clicks the first link span in the signup text directly.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(signup);
		assertEquals("http://www.video-portal.example/user/signup_mobile",
				shadowOf(browse).getNextStartedActivity().getDataString());
	}

	@Test
	public void logOutAsksThenDropsAccountAndCachedAnswers() throws Exception {
		// Logged in before the screen starts, so no login dialog opens and the list loads for this
		// account.
		AccountManager.getInstance().login((LoginResponse) new LoginCall("tester", "secret").execute());
		browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		ListView list = (ListView) browse.findViewById(R.id.listview);
		TestSite.waitFor(() -> !((BaseAdapter) list.getAdapter()).isLoading());
		// Six entries while logged in; one channel then goes offline, so a list fetched again has
		// five.
		assertEquals(6, list.getAdapter().getCount());
		site.setOnline("worldwire", false);

		browse.findViewById(R.id.drawer_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to log out?", shadowOf(question).getMessage().toString());
		// Confirming the question logs out.
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Logged out. Goodbye, tester!", ShadowToast.getTextOfLatestToast());
		assertFalse(AccountManager.getInstance().isLoggedIn());
		assertEquals(View.VISIBLE, visibility(R.id.drawer_login));
		assertEquals(View.GONE, visibility(R.id.drawer_logout));

		// The list, asked again, comes from the site, not from the answer cached while logged in.
		browse.findViewById(R.id.drawer_recommended).performClick();
		browse.findViewById(R.id.drawer_trending).performClick();
		TestSite.waitFor(() -> !((BaseAdapter) list.getAdapter()).isLoading());
		// Five entries show the list came from the site after logout.
		assertEquals(5, list.getAdapter().getCount());
	}
}
