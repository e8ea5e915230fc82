/*
 * Keeps the browse query in static fields, so it outlives one activity instance and carries into
 * the next: its type, category, subcategory, language, filter flags and title. It also turns that
 * query into a backend URL for the list fragment. Each input edits that state and then calls
 * refreshList: a drawer action, a search submit, a category or language submenu pick, an account
 * change, a fragment attach or menu creation. refreshList sets the action-bar title and the menu
 * item titles, and hands the list fragment a new call when a fragment is present. Opening and
 * closing the drawer hides and restores the menu items and the title.
 */
package tv.justin.ui.browse;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;

import java.util.Locale;

import tv.justin.R;
import tv.justin.account.AccountManager;
import tv.justin.account.AccountManager.AccountListener;
import tv.justin.data.Category;
import tv.justin.data.Subcategory;
import tv.justin.oldbackend.BroadcastListCall;
import tv.justin.oldbackend.ChannelListCall;
import tv.justin.oldbackend.StreamListCall;
import tv.justin.tracking.MixpanelTrack;
import tv.justin.ui.UIBlocker;
import tv.justin.ui.account.DrawerHandler;
import tv.justin.ui.browse.list.BroadcastListFragment;

public class BrowseController implements OnQueryTextListener, AccountListener {

	public enum QueryType {
		List,
		Search,
		Favourites
	}

	private static boolean drawerOpen;
	private boolean menuCreated;
	/**
	 * These record whether a filter item's title was changed, so it is reset to the default label
	 * only when needed. Language starts as true because the language filter starts set.
	 */
	private static boolean categoryTitleApplied;
	private static boolean languageTitleApplied = true;

	private static int titleResId;
	private static String titleText;
	private static Subcategory subcategory;
	private static Category category;
	/**
	 * Defaults to the English code, and null means no language filter.
	 */
	private static String language = Locale.ENGLISH.getLanguage();
	private static String searchQuery;
	private static boolean gamingExcluded = true;
	private static boolean featuredOnly = false;
	private static boolean liveOnly = false;
	private static QueryType queryType = QueryType.List;

	private BrowseActivity activity;
	private BroadcastListFragment listFragment;
	private MenuItem searchItem;
	private MenuItem categoryItem;
	private MenuItem languageItem;
	private SearchView searchView;
	private CategoryActionProvider categoryProvider;
	private LanguageActionProvider languageProvider;

	public BrowseController(BrowseActivity activity) {
		this.activity = activity;
		// BrowseActivity.onDestroy removes this listener.
		AccountManager.getInstance().addListener(this);
	}

	private void refreshList() {
		// A title is derived only when none is set, and resetQuery clears both, so the next
		// refresh works it out again. Example: a search for cats gives the title "cats" in quotes.
		if (titleResId == 0 && titleText == null) {
			if (queryType == QueryType.Search) {
				titleText = String.format("\"%s\"", searchQuery);
			} else if (subcategory != null) {
				titleText = subcategory.getName();
			} else if (category != null) {
				titleText = category.getName();
			} else {
				titleResId = R.string.all_channels_title;
			}
		}

		// While the drawer is open the title stays cleared, and onDrawerClosed restores it.
		if (!drawerOpen) {
			if (titleResId != 0) {
				activity.getActionBar().setTitle(titleResId);
			} else {
				activity.getActionBar().setTitle(titleText);
			}
		}

		// The menu item fields are null until onMenuCreated has run.
		if (menuCreated) {
			if (subcategory != null) {
				categoryItem.setTitle(subcategory.getName());
				categoryTitleApplied = true;
			} else if (category != null) {
				categoryItem.setTitle(category.getName());
				categoryTitleApplied = true;
			} else if (categoryTitleApplied) {
				categoryItem.setTitle(R.string.action_category);
			}

			if (language != null) {
				languageItem.setTitle(new Locale(language).getDisplayLanguage());
				languageTitleApplied = true;
			} else if (languageTitleApplied) {
				languageItem.setTitle(R.string.action_language);
			}
		}

		if (listFragment != null) {
			StringBuilder url = new StringBuilder();

			switch (queryType) {
				case List:
					url.append("stream/list.json?");
					break;

				case Search:
					// The %d placeholders mark the URL as a format pattern, so the encoded escapes
					// are doubled. Example: a space encodes to %20 and is written as %%20.
					url.append("stream/search/").append(Uri.encode(searchQuery).replace("%", "%%")).append(".json?");
					break;

				case Favourites:
					String username = AccountManager.getInstance().getUsername();
					String token = AccountManager.getInstance().getToken();
					// The user's name goes in the path and the access token as a parameter, and
					// the trailing & lets the limit follow.
					url.append("user/favorites/").append(username).append(".json?iphone_access_token=")
							.append(token).append('&');
					if (liveOnly) url.append("live=true&");
					break;
			}

			url.append("limit=%d&offset=%d");

			// The category, language and featured filters apply only to List queries. Example:
			// Trending with the defaults gives
			// stream/list.json?limit=%d&offset=%d&category=!gaming&language=en.
			if (queryType == QueryType.List) {
				if (category != null) {
					url.append("&category=").append(category.keyword);
					if (subcategory != null) {
						url.append("&subcategory=").append(subcategory.keyword);
					}
				} else if (gamingExcluded) {
					url.append("&category=!gaming");
				}

				if (language != null) {
					url.append("&language=").append(language);
				}

				if (featuredOnly) {
					url.append("&featured=true");
				}
			}

			BroadcastListCall call;
			// Favourites are loaded as a channel list, and the other two types as a stream list.
			if (queryType == QueryType.Favourites) {
				call = new ChannelListCall(url.toString());
			} else {
				call = new StreamListCall(url.toString());
			}

			listFragment.setCall(call);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getApplicationWindowToken(), 0);
	}

	/**
	 * Leaves language and the drawer and menu state alone, so the language filter survives query
	 * changes.
	 */
	private void resetQuery() {
		queryType = QueryType.List;
		category = null;
		subcategory = null;
		featuredOnly = false;
		gamingExcluded = true;
		searchQuery = null;
		liveOnly = false;
		titleResId = 0;
		titleText = null;
	}

	public void onFragmentAttached(Fragment fragment) {
		if (fragment instanceof BroadcastListFragment) {
			listFragment = (BroadcastListFragment)fragment;
			refreshList();
		}
	}

	public void onMenuCreated(Menu menu) {
		searchItem = menu.findItem(R.id.menu_item_search);
		// The casts rely on the menu resource declaring a SearchView and these two providers.
		searchView = (SearchView)searchItem.getActionView();
		searchView.setOnQueryTextListener(this);

		categoryItem = menu.findItem(R.id.menu_item_category_filter);
		categoryProvider = (CategoryActionProvider)categoryItem.getActionProvider();

		languageItem = menu.findItem(R.id.menu_item_language_filter);
		languageProvider = (LanguageActionProvider)languageItem.getActionProvider();

		menuCreated = true;

		// The menu may be created while the drawer is open, so the items are hidden to match.
		if (drawerOpen) {
			searchItem.setVisible(false);
			searchItem.setEnabled(false);
			categoryItem.setVisible(false);
			categoryItem.setEnabled(false);
			languageItem.setVisible(false);
			languageItem.setEnabled(false);
		}

		refreshList();
	}

	public void onMenuItemSelected(MenuItem item) {
		SubMenu categorySubMenu = categoryItem.getSubMenu();
		// The identity check decides which submenu the item came from. A category pick resets the
		// query, dropping any search or favourites view, but keeps the language.
		if (categorySubMenu.findItem(item.getItemId()) == item) {
			Subcategory subcat = categoryProvider.getSubcategory(item);
			Category cat;
			// A subcategory brings its parent category. Ids that map to nothing give null for
			// both, which clears the category filter.
			if (subcat != null) {
				cat = subcat.parent;
			} else {
				cat = categoryProvider.getCategory(item);
			}

			// Reference comparison, so a pick equal to the current filter does nothing.
			if (cat != category || subcat != subcategory) {
				resetQuery();
				category = cat;
				subcategory = subcat;

				refreshList();
			}
		} else {
			SubMenu languageSubMenu = languageItem.getSubMenu();
			if (languageSubMenu.findItem(item.getItemId()) == item) {
				String lang = languageProvider.getLanguageCode(item);
				// TextUtils.equals treats two nulls as equal, and null comes from the All item.
				if (!TextUtils.equals(lang, language)) {
					language = lang;
					refreshList();
				}
			}
		}
	}

	public void onDrawerOpened(View drawerView) {
		activity.getActionBar().setTitle(null);
		hideKeyboard();

		if (menuCreated) {
			searchItem.collapseActionView();
			searchItem.setVisible(false);
			searchItem.setEnabled(false);
			categoryItem.setVisible(false);
			categoryItem.setEnabled(false);
			languageItem.setVisible(false);
			languageItem.setEnabled(false);
		}

		drawerOpen = true;

		// Ends the UI block started when the toggle handled the app-icon tap.
		UIBlocker.getInstance().unblock(drawerView);
	}

	/*
		Interface implementation
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling.
		return false;
	}

	@Override
	public void onAccountChanged(String username, boolean isLoggedIn) {
		// Rebuilds the call so that, for example, the Favourites URL picks up the new user's name
		// and token.
		refreshList();
	}

	/**
	 * Every drawer action starts from a reset query. Search only expands the search field, so the
	 * list shows all channels until a query is submitted.
	 */
	public void onDrawerAction(DrawerHandler.DrawerAction action, Object arg) {
		resetQuery();

		switch (action) {
			case Live:
				queryType = QueryType.Favourites;
				// Live shows the user's favourites limited to live channels.
				gamingExcluded = false;
				liveOnly = true;
				titleResId = R.string.live_channels_title;
				break;

			case Recommended:
				featuredOnly = true;
				titleResId = R.string.recommended_title;
				break;

			case Trending:
				titleResId = R.string.trending_title;
				break;

			case Search:
				if (menuCreated) {
					searchItem.expandActionView();
				}
				break;

			case Category:
				category = (Category)arg;
				subcategory = null;
				break;

			case Subcategory:
				Subcategory subcat = (Subcategory)arg;
				category = subcat.parent;
				subcategory = subcat;
				break;
		}

		refreshList();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		hideKeyboard();
		resetQuery();

		queryType = QueryType.Search;
		searchQuery = query;

		// Collapses the field after submitting, so the action bar shows the result title.
		searchItem.collapseActionView();

		refreshList();

		MixpanelTrack.getInstance().trackSearch(query);

		// Returning true marks the submit as handled by this listener.
		return true;
	}

	public void onDrawerClosed(View drawerView) {
		// Restores the title worked out by the last refreshList.
		if (titleResId != 0) {
			activity.getActionBar().setTitle(titleResId);
		} else {
			activity.getActionBar().setTitle(titleText);
		}

		if (menuCreated) {
			searchItem.setVisible(true);
			searchItem.setEnabled(true);
			categoryItem.setVisible(true);
			categoryItem.setEnabled(true);
			languageItem.setVisible(true);
			languageItem.setEnabled(true);
		}

		drawerOpen = false;

		UIBlocker.getInstance().unblock(drawerView);
	}
}
