/*
 * Builds the category filter submenu from a category list requested from the backend when the
 * provider is constructed. It maps submenu item ids back to Category or Subcategory objects for
 * BrowseController. Until the response arrives, onPrepareSubMenu leaves the submenu untouched.
 */
package tv.justin.ui.browse;

import android.content.Context;
import android.util.SparseArray;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.List;

import tv.justin.backend.call.CategoryListCall;
import tv.justin.data.Category;
import tv.justin.data.Subcategory;
import tv.justin.error.BaseError;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.oldbackend.BackendProxy.BackendListener;

public class CategoryActionProvider extends ActionProvider implements BackendListener<List<Category>> {

	/**
	 * Both are keyed by menu item id from one shared counter, so a given id is stored in at most
	 * one of them. An id missing from a map gives null.
	 */
	private SparseArray categoriesById;
	private SparseArray subcategoriesById;
	private boolean categoriesLoaded;

	public CategoryActionProvider(Context context) {
		super(context);

		categoriesById = new SparseArray();
		subcategoriesById = new SparseArray();

		BackendProxy.getInstance().execute(new CategoryListCall(), this);
	}

	Category getCategory(MenuItem item) {
		return (Category)categoriesById.get(item.getItemId());
	}

	@Override
	public void onResponse(Object request, List<Category> categories) {
		// Only stores the list; the submenu is built from it the next time it is prepared.
		this.categories = categories;
		categoriesLoaded = true;
	}

	@Override
	public void onError(Object request, BaseError error) {

	}

	Subcategory getSubcategory(MenuItem item) {
		return (Subcategory)subcategoriesById.get(item.getItemId());
	}

	private List categories;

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
		if (categoriesLoaded) {
			// Rebuilt each time it opens, assigning ids in the same order, so the maps are
			// rewritten the same way each time.
			subMenu.clear();

			subMenu.add(0, 0, 0, "All");
			categoriesById.put(1, null);

			// Example: category A with two subcategories and category B with none give All A=2,
			// A's subcategories 3 and 4, and All B=5.
			int itemId = 2;
			for (Object obj : categories) {
				Category category = (Category)obj;
				subMenu.add(0, itemId, itemId, "All "+category.getName());
				categoriesById.put(itemId++, category);

				for (Object subObj : category.getSubcategories()) {
					Subcategory subcategory = (Subcategory)subObj;
					subMenu.add(0, itemId, itemId, category.getName() + " - " + subcategory.getName());
					subcategoriesById.put(itemId++, subcategory);
				}
			}
		}
	}
}
