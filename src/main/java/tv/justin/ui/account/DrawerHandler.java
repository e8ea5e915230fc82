/*
 * Fills and runs a navigation drawer inside a BrowseActivity. It binds the fixed buttons and shows
 * either login and signup or logout, depending on account state. It puts one row per backend
 * category where a placeholder view was. Each click becomes a DrawerAction passed to the
 * activity's onDrawerActionSelected, and category rows also pass their Category object. The
 * category list is static, so it is fetched once and reused by later handlers; the constructor
 * starts the fetch only while that list is still null.
 */
package tv.justin.ui.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tv.justin.R;
import tv.justin.account.AccountManager;
import tv.justin.backend.call.CategoryListCall;
import tv.justin.data.Category;
import tv.justin.data.Subcategory;
import tv.justin.error.BaseError;
import tv.justin.oldbackend.BackendProxy;
import tv.justin.ui.browse.BrowseActivity;
import tv.justin.util.JLog;

/**
 * Controller that populates the navigation drawer.
 */
public class DrawerHandler implements View.OnClickListener, AccountManager.AccountListener, BackendProxy.BackendListener {

    /**
     * Maps a category keyword to its drawer icon resource; a keyword missing from this map gets no
     * icon.
     */
    private static HashMap categoryIcons = new HashMap();
    
    static
    {
        categoryIcons.put("animals", R.drawable.ic_drawer_animals);
        categoryIcons.put("creativity", R.drawable.ic_drawer_creativity);
        categoryIcons.put("entertainment", R.drawable.ic_drawer_entertainment);
        categoryIcons.put("gaming", R.drawable.ic_drawer_gaming);
        categoryIcons.put("news", R.drawable.ic_drawer_news);
        categoryIcons.put("other", R.drawable.ic_drawer_other);
        categoryIcons.put("poker", R.drawable.ic_drawer_poker);
        categoryIcons.put("science_tech", R.drawable.ic_drawer_science_tech);
        categoryIcons.put("social", R.drawable.ic_drawer_social);
        categoryIcons.put("sports", R.drawable.ic_drawer_sports);
    }

    private View liveButton, recommendedButton, trendingButton;

    private View searchButton;

    private View loginButton, logoutButton, signupButton;

    private View tosButton, privacyButton;

    private BrowseActivity activity;

    /**
     * Shared by all instances and null until the first category response; while it is null,
     * populateCategories does nothing.
     */
    private static List categories;

    /**
     * Views must be bound before onAccountChanged runs, because that call sets button
     * visibility.
     */
    public DrawerHandler(BrowseActivity activity) {
        JLog.logObject(this);
        this.activity = activity;

        initViews();

        AccountManager accountManager = AccountManager.getInstance();
        accountManager.addListener(this);

        // Applies the current login state now instead of waiting for a change callback.
        onAccountChanged(accountManager.getUsername(), accountManager.isLoggedIn());

        // When an earlier instance already cached the list, initViews has already added the rows,
        // so no request is sent.
        if (categories == null) {
            CategoryListCall call = new CategoryListCall();
            BackendProxy.getInstance().execute(call, this);
        }
    }
    
    private void populateCategories() {
        // Skips the work when no categories have arrived yet, or when the response lands after the
        // activity has started finishing.
        if ((this.categories != null) && (!this.activity.isFinishing()))
        {
            View placeholder = this.activity.findViewById(R.id.drawer_categories);

            ViewGroup parent = (ViewGroup)placeholder.getParent();

            // Rows take the placeholder's place: it is removed and each row goes in at the next
            // index, which keeps list order. With the placeholder at index 4 and three categories,
            // the rows end up at 4, 5 and 6.
            int insertIndex = parent.indexOfChild(placeholder);

            parent.removeView(placeholder);

            LayoutInflater inflater = this.activity.getLayoutInflater();
            for (Iterator iterator = this.categories.iterator(); iterator.hasNext(); )
            {
                Category category = (Category)iterator.next();
                TextView row = (TextView)inflater.inflate(R.layout.drawer_category_item, null);
                row.setText(category.getName());
                // An unknown keyword gives null, which becomes resource 0, and 0 means no left
                // drawable.
                Integer iconId = (Integer)categoryIcons.get(category.keyword);
                row.setCompoundDrawablesWithIntrinsicBounds(iconId == null ? 0 : iconId, 0, 0, 0);
                // The tag carries the Category so the default branch of onClick can tell category
                // rows from other views.
                row.setTag(category);
                row.setOnClickListener(this);
                parent.addView(row, insertIndex);
                insertIndex++;
            }
        }
        
    }

    /**
     * Looks up every fixed drawer view in the activity layout and sends its clicks to this
     * handler, then adds category rows if the list is already cached.
     */
    public void initViews() {
        JLog.logObject(this);
        liveButton = activity.findViewById(R.id.drawer_live);
        recommendedButton = activity.findViewById(R.id.drawer_recommended);
        trendingButton = activity.findViewById(R.id.drawer_trending);
        searchButton = activity.findViewById(R.id.drawer_search);

        loginButton = activity.findViewById(R.id.drawer_login);
        logoutButton = activity.findViewById(R.id.drawer_logout);
        signupButton = activity.findViewById(R.id.drawer_signup);

        tosButton = activity.findViewById(R.id.drawer_tos);
        privacyButton = activity.findViewById(R.id.drawer_privacy);

        liveButton.setOnClickListener(this);
        recommendedButton.setOnClickListener(this);
        trendingButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        loginButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);

        tosButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);

        populateCategories();
    }

    @Override
    public void onClick(View view) {
        // Fixed buttons are recognised by view id; any other view falls through to the tag check.
        switch (view.getId()) {
            case R.id.drawer_live:
                activity.onDrawerActionSelected(DrawerAction.Live, null);
                break;
            case R.id.drawer_recommended:
                activity.onDrawerActionSelected(DrawerAction.Recommended, null);
                break;
            case R.id.drawer_trending:
                activity.onDrawerActionSelected(DrawerAction.Trending, null);
                break;
            case R.id.drawer_search:
                activity.onDrawerActionSelected(DrawerAction.Search, null);
                break;
            case R.id.drawer_login:
                activity.onDrawerActionSelected(DrawerAction.Login, null);
                break;
            case R.id.drawer_logout:
                activity.onDrawerActionSelected(DrawerAction.Logout, null);
                break;
            case R.id.drawer_signup:
                activity.onDrawerActionSelected(DrawerAction.Signup, null);
                break;
            case R.id.drawer_tos:
                activity.onDrawerActionSelected(DrawerAction.Tos, null);
                break;
            case R.id.drawer_privacy:
                activity.onDrawerActionSelected(DrawerAction.Privacy, null);
                break;
            default:
                // can be a category or subcategory selection
                Object tag = view.getTag();
                // A view with any other tag, or none, is ignored.
                if (tag instanceof Category) {
                    activity.onDrawerActionSelected(DrawerAction.Category, tag);
                } else if (tag instanceof Subcategory) {
                    activity.onDrawerActionSelected(DrawerAction.Subcategory, tag);
                }
                break;
        }
    }

    @Override
    public void onAccountChanged(String username, boolean isLoggedIn) {
        JLog.logObject(this, username, isLoggedIn);
        // Login and signup show only when logged out, and logout only when logged in.
        loginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        signupButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResponse(Object call, Object response) {
        // The only request this handler sends is the category list, so the response is cast to
        // List.
        setCategories(call, (List) response);
    }

    /**
     * Writes the shared static list, so every later DrawerHandler reuses it without a new request.
     */
    public void setCategories(Object call, List categories) {
        this.categories = categories;
        populateCategories();
    }

    @Override
    public void onError(Object call, BaseError error) {}

    /**
     * Actions handed to the activity; only Category and Subcategory come with a non-null payload.
     */
    public enum DrawerAction
    {
        Live, Recommended, Trending, Category, Subcategory, Search, Login, Logout, Signup, Tos, Privacy;
    }
}
