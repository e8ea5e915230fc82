/*
 * Exercises the sign-up dialog over BrowseActivity against a local video site: each form check in
 * order, the date picker, the terms links, a sign-up that logs in, a taken name and network
 * failures. setUp shows a SignupFragment tagged signup and keeps its dialog. type, pickBirthDate
 * and fillIn fill fields, and submit taps Sign up and returns the message that follows the
 * progress dialog.
 */
package tv.justin.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.justin.R;
import tv.justin.TestSite;
import tv.justin.account.AccountManager;
import tv.justin.backend.call.LoginCall;
import tv.justin.ui.browse.BrowseActivity;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class SignupFragmentTest {
	private VideoSite site;
	private ActivityController<BrowseActivity> activity;
	private BrowseActivity browse;
	private AlertDialog signup;

	@Before
	public void setUp() throws Exception {
		site = TestSite.start();
		AccountManager.getInstance().logout();
		// Shown only after the browse screen is up, so the newest dialog is the signup one and not
		// the login dialog browse shows when logged out.
		activity = Robolectric.buildActivity(BrowseActivity.class).setup();
		browse = activity.get();
		new SignupFragment().show(browse.getFragmentManager(), "signup");
		// Idling commits the show transaction so the dialog exists.
		shadowOf(Looper.getMainLooper()).idle();
		signup = ShadowAlertDialog.getLatestAlertDialog();
	}

	private void type(int id, String text) {
		((EditText) signup.findViewById(id)).setText(text);
	}

	/** Taps Sign up and returns the message shown, once the progress dialog has gone. */
	private String submit() throws Exception {
		signup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Done once the newest dialog is neither the form nor its Signing up... progress.
		TestSite.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != signup
				&& !"Signing up...".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Touches the birth date field and sets the date in the picker that opens. */
	private void pickBirthDate(int year, int month, int day) {
		// A down event on the birth date field opens the picker.
		signup.findViewById(R.id.txt_birthdate).dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Months count from 0, so Calendar.MARCH is 2 and shows as 03.
		picker.updateDate(year, month, day);
		// Confirming writes the date into the field.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills every field the way a new user does, terms accepted. */
	private void fillIn(String user) {
		type(R.id.txt_username, user);
		type(R.id.txt_password1, "sun+moon5");
		type(R.id.txt_password2, "sun+moon5");
		pickBirthDate(1990, Calendar.MARCH, 5);
		type(R.id.txt_email, user + "@mail.example");
		((CheckBox) signup.findViewById(R.id.chk_terms)).setChecked(true);
	}

	@Test
	public void checksRunInOrderAndPickerFillsBirthDate() throws Exception {
		// Each submit fails on the first unmet rule; filling that field moves on to the next.
		assertEquals("Please enter a user name.", submit());
		type(R.id.txt_username, "newbie");
		assertEquals("Please enter a password.", submit());
		type(R.id.txt_password1, "abc");
		// Three characters, under the five-character minimum.
		assertEquals("The password must have at least 5 characters.", submit());
		type(R.id.txt_password1, "abcde");
		assertEquals("Please repeat the password.", submit());
		type(R.id.txt_password2, "abcdx");
		assertEquals("The passwords do not match.", submit());
		type(R.id.txt_password2, "abcde");
		assertEquals("Please enter your birth date.", submit());
		// Born 1 January twelve years back, the user is exactly 12 on any day of this year, one
		// short of 13.
		pickBirthDate(Calendar.getInstance().get(Calendar.YEAR) - 12, Calendar.JANUARY, 1);
		assertEquals("You must be at least 13 years old to sign up.", submit());
		pickBirthDate(1990, Calendar.MARCH, 5);
		// The picked date shows as year-month-day.
		assertEquals("1990-03-05", ((EditText) signup.findViewById(R.id.txt_birthdate)).getText().toString());
		assertEquals("Please enter your e-mail address.", submit());
		type(R.id.txt_email, "newbie@mail.example");
		assertEquals("Please accept the Terms of Service and the Privacy Policy.", submit());
		// After every failed check the form stays open and no account is logged in.
		assertTrue(signup.isShowing());
		assertFalse(AccountManager.getInstance().isLoggedIn());

		TextView terms = (TextView) signup.findViewById(R.id.txt_terms);
		Spanned text = (Spanned) terms.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// The first link opens the terms asset, the second the privacy one.
		links[0].onClick(terms);
		assertEquals("terms.html", shadowOf(browse).getNextStartedActivity().getStringExtra("asset"));
		links[1].onClick(terms);
		assertEquals("privacy.html", shadowOf(browse).getNextStartedActivity().getStringExtra("asset"));
	}

	@Test
	public void newUserIsCreatedAndLoggedIn() throws Exception {
		fillIn("newbie");
		// The picked birth date outlives a turn of the device.
		activity.recreate();
		// Recreation builds a new dialog, found again through the fragment's tag.
		signup = (AlertDialog) ((SignupFragment) activity.get().getFragmentManager().findFragmentByTag("signup")).getDialog();
		// Submitted without picking the date again.
		signup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSite.waitFor(() -> AccountManager.getInstance().isLoggedIn());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("newbie", AccountManager.getInstance().getUsername());
		// Sign-up logs in and confirms with a toast.
		assertEquals("Signed up and logged in as newbie.", ShadowToast.getTextOfLatestToast());
		assertFalse(signup.isShowing());
	}

	@Test
	public void takenNameShowsTheServersError() throws Exception {
		fillIn("Tester");
		// The message comes from the server, not from the form checks.
		assertEquals("The username Tester is already taken", submit());
		assertTrue(signup.isShowing());
		assertFalse(AccountManager.getInstance().isLoggedIn());
	}

	@Test
	public void failuresCloseTheProgressAndSayWhat() throws Exception {
		fillIn("newbie");
		// With the site unreachable, the sign-up request fails.
		System.setProperty("http.proxyPort", String.valueOf(TestSite.closedPort()));
		assertEquals("Sign-up failed. Please try again.", submit());
		// The form stays open for another try.
		assertTrue(signup.isShowing());

		// Signed up, but the login that follows fails: the signup dialog closes with the login error.
		System.setProperty("http.proxyPort", String.valueOf(site.port()));
		signup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls every 20 ms, for at most 10 seconds, until a login with the new account answers,
		// meaning the sign-up reached the server.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& new LoginCall("newbie", "sun+moon5").execute() == null;) {
			Thread.sleep(20);
		}
		// The site then becomes unreachable for the app's own follow-up login.
		System.setProperty("http.proxyPort", String.valueOf(TestSite.closedPort()));
		// The signup dialog closes even though that login failed.
		TestSite.waitFor(() -> !signup.isShowing());
		assertEquals("Wrong user name or password.",
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(AccountManager.getInstance().isLoggedIn());
	}
}
