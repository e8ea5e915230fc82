/*
 * Hosts the browse screen: a navigation drawer, an action-bar menu and a broadcast list, and
 * passes drawer, menu, fragment-attach and account events to a BrowseController that builds the
 * list query. onCreate builds the controller before super.onCreate, so fragments restored during
 * that call can already reach it through onAttachFragment. Drawer picks that change the list go to
 * the controller, while login, logout, signup and the legal pages open dialogs or other
 * activities. The start, restart and restore callbacks together decide whether onResume records an
 * app-open event.
 */
package tv.justin.ui.browse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import tv.justin.R;
import tv.justin.account.AccountManager;
import tv.justin.data.BroadcastItem;
import tv.justin.player.ui.PlayerActivity;
import tv.justin.tracking.Analytics;
import tv.justin.tracking.MixpanelTrack;
import tv.justin.ui.JTVDialog;
import tv.justin.ui.JTVDialog.JTVDialogListener;
import tv.justin.ui.UIBlocker;
import tv.justin.ui.account.DrawerHandler;
import tv.justin.ui.account.LoginFragment;
import tv.justin.ui.browse.list.BroadcastListFragment.BroadcastListHolder;
import tv.justin.ui.html.HtmlActivity;

public class BrowseActivity extends Activity
		implements JTVDialogListener, BroadcastListHolder {

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	BrowseController controller;
	private DrawerHandler drawerHandler;
	private DrawerHandler.DrawerAction currentDrawerAction;
	/**
	 * Set by onStart on a start that is not a restart, cleared by onRestoreInstanceState, and used
	 * up by onResume to record one app-open event.
	 */
	boolean pendingResumeTrack;
	/**
	 * Set by onRestart so the onStart that follows does not arm the app-open event.
	 */
	boolean restarting;

	/**
	 * Handles passed to JTVDialog and matched again in onDialogResult to tell which dialog
	 * answered.
	 */
	enum Dialogs {
		Logout
	}

	/*
		Private, interface & abstract
	 */
	private void setupDrawer() {
		// onDestroy removes this handler from AccountManager's listeners.
		drawerHandler = new DrawerHandler(this);

		drawerLayout = (DrawerLayout)findViewById(R.id.main);
		// The toggle must exist before the next line installs it as the drawer listener.
		initDrawerToggle();
		drawerLayout.setDrawerListener(drawerToggle);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Returns true for any non-null intent, whether or not a login is shown. The registered_user
	 * extra is passed to the login dialog and is null when the intent lacks it.
	 */
	private boolean handleIntent(Intent intent) {
		if (intent != null) {
			String registeredUsername = intent.getStringExtra("registered_user");

			LoginFragment loginFragment;
			if (!AccountManager.getInstance().isLoggedIn()) {
				loginFragment = new LoginFragment(registeredUsername);
				loginFragment.show(getFragmentManager(), null);
			}

			return true;
		}

		return false;
	}

	private void initDrawerToggle() {
		// The two zero arguments are the open and close content-description string resources. The
		// settle callbacks go to the controller, which hides or restores the menu items and title.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
				0, 0) {
			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				controller.onDrawerOpened(drawerView);
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				controller.onDrawerClosed(view);
			}
		};
	}

	/*
		Public
	 */
	public static Intent createIntent(Context context, String username) {
		Intent intent = new Intent(context, BrowseActivity.class);
		intent.putExtra("registered_user", username);
		return intent;
	}

	@Override
	public void onDialogResult(Object dialogHandle, boolean confirmed) {
		// Handles that are not Dialogs values are ignored, as are cancelled answers.
		if (dialogHandle instanceof Dialogs) {
			switch((Dialogs)dialogHandle) {
				case Logout:
					if (confirmed) {
						// The toast reads the username before logout() runs.
						Toast.makeText(this, getString(R.string.logged_out_as,
								AccountManager.getInstance().getUsername()), Toast.LENGTH_SHORT).show();
						AccountManager.getInstance().logout();
					}
					break;
			}
		}
	}

	@Override
	public void onBroadcastSelected(BroadcastItem broadcast) {
		Intent playerIntent = PlayerActivity.createIntent(this, broadcast);
		startActivity(playerIntent);
	}

	/**
	 * Picking the action already in currentDrawerAction skips the switch, but the drawer still
	 * closes below. The six list actions rebuild the query through the controller, and the rest
	 * open a dialog or another activity.
	 */
	public void onDrawerActionSelected(DrawerHandler.DrawerAction drawerAction, Object arg) {
		if (drawerAction != currentDrawerAction) {
			switch (drawerAction) {
				case Live:
				case Recommended:
				case Trending:
				case Category:
				case Subcategory:
				case Search:
					controller.onDrawerAction(drawerAction, arg);
					break;

				case Login:
					new LoginFragment().show(getFragmentManager(), null);
					break;

				case Logout:
					// The user's answer comes back later through onDialogResult with the
					// Dialogs.Logout handle.
					JTVDialog.newInstance(Dialogs.Logout, getString(R.string.logout_question),
							R.string.drawer_logout, R.string.cancel, true).show(getFragmentManager(), null);
					break;

				case Signup: {
					Intent intent = LoginFragment.createSignupIntent();
					startActivity(intent);
					break;
				}

				case Tos: {
					Intent intent = HtmlActivity.createIntent(this, "terms.html", R.string.tos_title);
					startActivity(intent);
					break;
				}

				case Privacy: {
					Intent intent = HtmlActivity.createIntent(this, "privacy.html", R.string.privacy_title);
					startActivity(intent);
					break;
				}
			}
		}

		drawerLayout.closeDrawers();
	}

	/*
		Activity lifecycle
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Lets the controller capture the list fragment and push the current query into it as soon
		// as it attaches.
		controller.onFragmentAttached(fragment);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle's indicator in step with the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		controller = new BrowseController(this);
		super.onCreate(savedInstanceState);
		// Only on a fresh start (after recreation the user's query is kept), and before the list
		// fragment attaches, which must not get the last run's static query: a logged-out Live crashes it.
		if (savedInstanceState == null) {
			controller.onDrawerAction(DrawerHandler.DrawerAction.Trending, null);
		}
		setContentView(R.layout.browse_activity);

		setupDrawer();

		// A null intent is the only case that returns false.
		boolean hadIntent = handleIntent(getIntent());

		if (savedInstanceState == null) {
			// On a fresh start, prompt for login only when handleIntent returned false and no one
			// is logged in, because handleIntent already shows the login for a non-null intent.
			if (!hadIntent && !AccountManager.getInstance().isLoggedIn()) {
				new LoginFragment().show(getFragmentManager(), null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar, menu);
		// The controller needs the inflated items to find the search, category and language
		// entries.
		controller.onMenuCreated(menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroyed screen's controller and drawer no longer hear account changes.
		AccountManager.getInstance().removeListener(controller);
		AccountManager.getInstance().removeListener(drawerHandler);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Intents delivered to the running instance can show the login prompt again.
		handleIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle.onOptionsItemSelected(item)) {
			// Blocks the UI while the drawer moves. The controller's onDrawerOpened and
			// onDrawerClosed call unblock once it settles.
			UIBlocker.getInstance().block(drawerToggle);
			return true;
		}

		// Other items, such as category and language submenu picks, go to the controller before
		// the framework.
		controller.onMenuItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle after state is restored, so the indicator matches whether the drawer is
		// open.
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Example: on a first launch, onStart arms the flag and it is tracked here. On a return
		// from another activity, onRestart sets restarting, so onStart only clears it and nothing
		// is tracked. On recreation, onRestoreInstanceState runs after onStart and clears the
		// flag.
		if (pendingResumeTrack) {
			MixpanelTrack.getInstance().trackAppOpen();
			pendingResumeTrack = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		restarting = true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		pendingResumeTrack = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!restarting) {
			pendingResumeTrack = true;
		} else {
			restarting = false;
		}

		// Paired with Analytics.onActivityStop in onStop.
		Analytics.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Analytics.onActivityStop(this);
	}
}
