/*
 * Drives the browse screen under Robolectric against the local test site. It checks what the list
 * shows and how drawer rows, filter submenus and search reload it. It also checks how login state
 * and activity recreation change the loading and empty views. Each test starts from setUp's fresh
 * site, a logged-out account and a newly set-up activity. The helpers rows, category and pick wait
 * through TestSite.waitFor before reading, since lists, drawer categories and submenus fill in
 * asynchronously.
 */
package tv.justin.ui.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.justin.R;
import tv.justin.TestSite;
import tv.justin.account.AccountManager;
import tv.justin.backend.LoginResponse;
import tv.justin.backend.call.LoginCall;
import tv.justin.data.BroadcastItem;
import tv.justin.image.ImageLoader;
import tv.justin.ui.BaseAdapter;
import tv.justin.ui.html.HtmlActivity;
import tv.justin.ui.browse.list.BroadcastListFragment;
import videosite.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {
	/**
	 * Channels of the default trending list in server order; the tests compare whole lists, so
	 * both the order and the count of six matter.
	 */
	private static final List<String> TRENDING = Arrays.asList("pitchside", "kittencam", "launchpad", "laughtrack",
			"worldwire", "nightdesk");
	private VideoSite site;
	private ActivityController<BrowseActivity> controller;
	private BrowseActivity browse;

	@Before
	public void setUp() throws Exception {
		site = TestSite.start();
		AccountManager.getInstance().logout();
		// setup() runs the activity through create, start and resume, so its drawer and options
		// menu exist before any test touches them.
		controller = Robolectric.buildActivity(BrowseActivity.class).setup();
		browse = controller.get();
	}

	/**
	 * Looked up on every call because recreating the activity replaces its views, so a ListView
	 * kept from before a recreate would be stale.
	 */
	private ListView list() {
		return (ListView) browse.findViewById(R.id.listview);
	}

	/** Waits for the shown list to load and returns its rows' channels. */
	private List<String> rows() throws Exception {
		// Ready means an adapter is set and it reports no load in progress; the cast expects the
		// app's BaseAdapter.
		TestSite.waitFor(() -> list().getAdapter() != null && !((BaseAdapter) list().getAdapter()).isLoading());
		List<String> channels = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// Reads the adapter's data items rather than child views, so rows outside the visible
			// area are counted too.
			channels.add(((BroadcastItem) list().getAdapter().getItem(i)).getUser());
		}
		return channels;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int drawerRow) {
		// performClick runs the row's click listener directly, with no touch event involved.
		browse.findViewById(drawerRow).performClick();
	}

	/** Waits for the drawer's categories and returns the row with that name. */
	private TextView category(String name) throws Exception {
		// The drawer is taken to be the parent of the Live row, and categories are searched for
		// among its direct children only.
		ViewGroup drawer = (ViewGroup) browse.findViewById(R.id.drawer_live).getParent();
		// Waits until the view with id drawer_categories is gone from the drawer, which this
		// helper treats as the categories having arrived.
		TestSite.waitFor(() -> drawer.findViewById(R.id.drawer_categories) == null);
		for (int i = 0; i < drawer.getChildCount(); i++) {
			View row = drawer.getChildAt(i);
			if (row instanceof TextView && name.equals(((TextView) row).getText().toString())) {
				return (TextView) row;
			}
		}
		// Throwing makes the test fail with the missing name, rather than handing null to the
		// caller.
		throw new AssertionError("no category " + name);
	}

	/** Opens a filter submenu, which its provider fills, and picks the entry with that title. */
	private void pick(int menuId, String title) throws Exception {
		Menu menu = shadowOf(browse).getOptionsMenu();
		SubMenu sub = menu.findItem(menuId).getSubMenu();
		// The non-short-circuit | opens the submenu on every poll, giving a provider that fills it
		// later another chance; the wait ends once the action reports handled or the submenu has
		// entries.
		TestSite.waitFor(() -> menu.performIdentifierAction(menuId, 0) | sub.size() > 0);
		for (int i = 0; i < sub.size(); i++) {
			if (sub.getItem(i).getTitle().toString().equals(title)) {
				// Only the first entry whose title matches exactly is picked, and its action runs
				// as a tap on it would.
				sub.performIdentifierAction(sub.getItem(i).getItemId(), 0);
				return;
			}
		}
		fail("no entry " + title);
	}

	@Test
	public void rowsShowStreamsWithScaledCachedThumbnailsAndPageOn() throws Exception {
		// The first call also waits out the initial Trending load started by setUp.
		assertEquals(TRENDING, rows());
		ListView list = list();
		BaseAdapter adapter = (BaseAdapter) list.getAdapter();
		View first = list.getChildAt(0);
		assertEquals("Sunday league live", text(first, R.id.txt_title));
		assertEquals("pitchside", text(first, R.id.txt_channel));
		assertEquals("2210 viewers", text(first, R.id.txt_viewers));

		// While the list scrolls, the last row's thumbnail waits.
		BroadcastListFragment fragment = (BroadcastListFragment) browse.getFragmentManager().findFragmentById(R.id.content);
		// A fling state is delivered straight to the fragment's scroll listener, standing in for a
		// real scroll.
		fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// Asking for position 5, the last of six rows, is what starts a request for the next
		// batch, so isLoading turns true.
		View last = adapter.getView(5, null, list);
		assertTrue(adapter.isLoading());
		assertEquals("nightdesk", text(last, R.id.txt_channel));
		// A count of one reads "1 viewer", unlike "2210 viewers" above, so the label has a
		// singular form.
		assertEquals("1 viewer", text(last, R.id.txt_viewers));
		ImageView thumb = (ImageView) last.findViewById(R.id.thumbnail);
		// Half a second plus draining the main looper gives a thumbnail load time to land; the
		// bitmap must still be null because loads wait during a fling.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
		fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Once scrolling is idle, the image arrives as a TransitionDrawable whose layer 1 holds
		// the new bitmap; its size is checked against the thumbnail dimensions to show that it was
		// scaled.
		TestSite.waitFor(() -> thumb.getDrawable() instanceof TransitionDrawable);
		Bitmap bitmap = ((BitmapDrawable) ((TransitionDrawable) thumb.getDrawable()).getDrawable(1)).getBitmap();
		assertEquals(browse.getResources().getDimensionPixelSize(R.dimen.stream_thumbnail_width), bitmap.getWidth());
		assertEquals(browse.getResources().getDimensionPixelSize(R.dimen.stream_thumbnail_height), bitmap.getHeight());
		// A new row for the same stream gets it from the cache at once.
		assertNotNull(((BitmapDrawable) ((ImageView) adapter.getView(5, null, list).findViewById(R.id.thumbnail))
				.getDrawable()).getBitmap());

		// The batch asked for at the last row is past the end: nothing is repeated and no more is asked.
		TestSite.waitFor(() -> !adapter.isLoading());
		// Still six rows after the batch finished, so the past-the-end request appended nothing.
		assertEquals(6, adapter.getCount());
		adapter.getView(5, null, list);
		// A second request at the last row starts no new load once the end of the list is known.
		assertFalse(adapter.isLoading());
	}

	@Test
	public void missingThumbnailsLeaveNoConnectionOpen() throws Exception {
		// Loads the list first, so the screen's own initial loading happens before the descriptor
		// baseline is taken.
		rows();
		// The cast needs a Unix JVM whose bean exposes the open file descriptor count; open
		// sockets are counted as descriptors.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long before = os.getOpenFileDescriptorCount();
		// A one-slot array lets the callback lambda increment a counter, which a plain local
		// captured by the lambda would not allow.
		int[] done = { 0 };
		for (int i = 1; i <= 20; i++) {
			// Twenty distinct URLs for thumbnails that do not exist, each loaded with a null tag
			// and zero sizes, and each counted when its callback fires.
			ImageLoader.getInstance().loadImage(null, "http://static.videosite.example/previews/nobody-" + i + "x8.png",
					0, 0, (tag, image) -> done[0]++);
		}
		TestSite.waitFor(() -> done[0] == 20);
		// A connection left open per failed load would add about twenty descriptors; the bound of
		// fewer than ten leaves slack for unrelated files.
		assertTrue(os.getOpenFileDescriptorCount() - before < 10);
	}

	@Test
	public void drawerRowsReloadTheListUnderTheirTitle() throws Exception {
		click(R.id.drawer_recommended);
		assertEquals("Recommended", browse.getActionBar().getTitle());
		assertEquals(Arrays.asList("pitchside", "kittencam", "launchpad", "laughtrack"), rows());

		TextView animals = category("Animals");
		// Index 0 of getCompoundDrawables is the left drawable, so the Animals row carries an icon
		// there.
		assertNotNull(animals.getCompoundDrawables()[0]);
		animals.performClick();
		assertEquals("Animals", browse.getActionBar().getTitle());
		assertEquals(Arrays.asList("kittencam"), rows());

		click(R.id.drawer_trending);
		assertEquals("Trending", browse.getActionBar().getTitle());
		assertEquals(TRENDING, rows());

		// The Search row does not reload the list; it expands the search action view in the
		// options menu.
		click(R.id.drawer_search);
		assertTrue(shadowOf(browse).getOptionsMenu().findItem(R.id.menu_item_search).isActionViewExpanded());
	}

	@Test
	public void liveListsFollowedLiveChannelsOrAsksToLogIn() throws Exception {
		click(R.id.drawer_live);
		TextView empty = (TextView) browse.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("Log in to see the live channels you follow.", empty.getText().toString());
		// The latest dialog is saved first, so the later check proves that a new dialog opened
		// rather than finding one left from earlier.
		Dialog before = ShadowDialog.getLatestDialog();
		Spanned link = (Spanned) empty.getText();
		// The prompt's text is a Spanned; its first ClickableSpan is invoked directly, as a tap on
		// the link would invoke it.
		link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(empty);
		// Runs whatever the click posted to the main looper before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertEquals("Log in", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// Logging in while on Live reloads it with the user's followed channels that are live.
		AccountManager.getInstance().login((LoginResponse) new LoginCall("tester", "secret").execute());
		// The title stays Live channels, showing the same screen was reloaded rather than
		// switched.
		assertEquals("Live channels", browse.getActionBar().getTitle());
		assertEquals(Arrays.asList("kittencam"), rows());
	}

	@Test
	public void aClosedBrowseScreenNoLongerFollowsTheAccount() throws Exception {
		AccountManager.getInstance().login((LoginResponse) new LoginCall("tester", "secret").execute());
		// The first activity is fully destroyed before a second one is built, and the logout below
		// happens only after that.
		controller.pause().stop().destroy();
		browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		click(R.id.drawer_live);
		AccountManager.getInstance().logout();
		// Only the new instance's empty text is checked, and it must show the logged-out prompt
		// again.
		assertEquals("Log in to see the live channels you follow.", ((TextView) browse.findViewById(R.id.empty)).getText().toString());
	}

	@Test
	public void loadingAndEmptyViewsFollowTheListAcrossTurns() throws Exception {
		assertEquals(TRENDING, rows());
		// recreate() tears the activity down and builds a new one, as a configuration change
		// would, so the same rows must come back.
		browse = controller.recreate().get();
		assertEquals(TRENDING, rows());
		// After a completed load, neither the spinner nor the empty text may be showing on the
		// recreated screen.
		assertEquals(View.GONE, browse.findViewById(R.id.loading).getVisibility());
		assertEquals(View.GONE, browse.findViewById(R.id.empty).getVisibility());

		click(R.id.drawer_live);
		// Recreating while on Live and logged out must bring back the login prompt, not a list.
		browse = controller.recreate().get();
		TextView empty = (TextView) browse.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("Log in to see the live channels you follow.", empty.getText().toString());

		AccountManager.getInstance().login((LoginResponse) new LoginCall("tester", "secret").execute());
		// Once logged in, Social yields a list with no rows, whose empty text differs from the
		// logged-out prompt.
		category("Social").performClick();
		assertEquals(Arrays.asList(), rows());
		// empty is the view found after the last recreate; there has been no recreate since, so it
		// is still the live view.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No channels to show.", empty.getText().toString());

		// While the site holds the next list back, the spinner shows in place of the empty text.
		synchronized (site) {
			// The test holds the site object's monitor while it checks; rows() is called only
			// after the block, because its wait needs the held-back response.
			category("Animals").performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, browse.findViewById(R.id.loading).getVisibility());
			assertEquals(View.GONE, empty.getVisibility());
		}
		// Once released, the Animals list arrives with its single channel.
		assertEquals(Arrays.asList("kittencam"), rows());
	}

	@Test
	public void termsAndPrivacyOpenTheirPageAndUpReturns() throws Exception {
		// Each pair is a page title and a phrase expected in that page's HTML, matched by index
		// with drawerRows.
		String[][] pages = { { "Terms of Service", "agree to these terms" }, { "Privacy Policy", "what the app stores" } };
		int[] drawerRows = { R.id.drawer_tos, R.id.drawer_privacy };
		for (int i = 0; i < drawerRows.length; i++) {
			click(drawerRows[i]);
			// The click only records the started intent under Robolectric, so the same intent
			// builds HtmlActivity by hand and its extras choose the page.
			Intent intent = shadowOf(browse).getNextStartedActivity();
			HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
			assertEquals(pages[i][0], html.getActionBar().getTitle());
			// The page's WebView is taken as the first child of the content container.
			WebView web = (WebView) ((ViewGroup) html.findViewById(R.id.content)).getChildAt(0);
			// Waits until the WebView has been handed data through loadData, which happens after
			// the page text is fetched.
			TestSite.waitFor(() -> shadowOf(web).getLastLoadData() != null);
			assertTrue(shadowOf(web).getLastLoadData().data.contains(pages[i][1]));
			// Up goes to the parent named in the manifest (the host does not carry out navigateUpTo).
			assertTrue(shadowOf(html).clickMenuItem(android.R.id.home));
			// NavUtils reads the parent activity declared in the manifest, which must be this
			// browse screen.
			assertEquals(BrowseActivity.class.getName(),
					NavUtils.getParentActivityIntent(html).getComponent().getClassName());
		}
	}

	@Test
	public void filterSubmenusReloadTheList() throws Exception {
		// Waits for the first list, so the filter picks below reload a loaded screen.
		rows();
		pick(R.id.menu_item_category_filter, "Gaming - Strategy");
		// The subcategory entry titled "Gaming - Strategy" sets the title to its last part only.
		assertEquals("Strategy", browse.getActionBar().getTitle());
		assertEquals(Arrays.asList("tacticat"), rows());
		// All Gaming widens back to the parent category, listing both of its channels.
		pick(R.id.menu_item_category_filter, "All Gaming");
		assertEquals("Gaming", browse.getActionBar().getTitle());
		assertEquals(Arrays.asList("pixelknight", "tacticat"), rows());
		pick(R.id.menu_item_language_filter, "German (de)");
		// The language filter combines with the category: German within Gaming leaves one channel.
		assertEquals(Arrays.asList("frag_fest"), rows());

		// All drops the category but keeps German: nothing is on, which the empty text says.
		pick(R.id.menu_item_category_filter, "All");
		assertEquals("All channels", browse.getActionBar().getTitle());
		assertEquals(Arrays.asList(), rows());
		TextView empty = (TextView) browse.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No channels to show.", empty.getText().toString());

		pick(R.id.menu_item_language_filter, "English (en)");
		// English with no category brings back six rows.
		assertEquals(6, rows().size());
	}

	@Test
	public void submittedSearchListsMatchesUnderQuotedQuery() throws Exception {
		MenuItem search = shadowOf(browse).getOptionsMenu().findItem(R.id.menu_item_search);
		// The search view must be expanded before setQuery, whose true argument submits the query
		// as the keyboard's search key would.
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("reef live", true);
		// The submitted query becomes the title, wrapped in double quotes.
		assertEquals("\"reef live\"", browse.getActionBar().getTitle());
		assertEquals(Arrays.asList("reefwatch"), rows());
		// Submitting also collapses the search action view.
		assertFalse(search.isActionViewExpanded());
	}
}
