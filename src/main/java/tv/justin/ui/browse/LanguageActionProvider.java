/*
 * Builds the language filter submenu once from a string-array resource of language codes, sorted
 * by their display labels. It maps a picked item back to its code for BrowseController.
 */
package tv.justin.ui.browse;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import tv.justin.R;

public class LanguageActionProvider extends ActionProvider {

	/**
	 * Orders entries by their label, in column 1, ignoring case.
	 */
	static class LanguageComparator implements Comparator {
		public int compareByDisplayName(final String[] m1, final String[] m2) {
			return m1[1].compareToIgnoreCase(m2[1]);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByDisplayName((String[])o1, (String[])o2);
		}
	}

	private Context context;
	private String[][] languageNames;
	private boolean populated;

	public LanguageActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	private void loadLanguages(Context context) {
		String[] languages = context.getResources().getStringArray(R.array.languages);

		languageNames = new String[languages.length][];
		for (int i = 0; i < languageNames.length; i++) {
			languageNames[i] = new String[2];
			Locale locale = new Locale(languages[i]);
			languageNames[i][0] = languages[i];
			// Example: the code de in an English locale gives the label German (de).
			languageNames[i][1] = String.format("%s (%s)", locale.getDisplayLanguage(), languages[i]);
		}

		// After the sort, each row's index is the item id used in the submenu, so getLanguageCode
		// can index straight into the array.
		Arrays.sort(languageNames, new LanguageComparator());
	}

	String getLanguageCode(MenuItem item) {
		// Languages are in group 1. The All item is in group 0 and gives null, which
		// BrowseController treats as no language filter.
		if (item.getGroupId() == 1) {
			return languageNames[item.getItemId()][0];
		} else {
			return null;
		}
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Deprecated
	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public View onCreateActionView(MenuItem forItem) {
		return null;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Built only on first open; later opens reuse the items already added.
		if (!populated) {
			loadLanguages(context);

			// The All item takes id languageNames.length, which cannot clash with the language ids
			// 0 to length-1, and order 0 puts it first.
			subMenu.add(0, languageNames.length, 0, R.string.all);

			for (int i = 0; i < languageNames.length; i++) {
				subMenu.add(1, i, i + 1, languageNames[i][1]);
			}

			populated = true;
		}
	}
}
