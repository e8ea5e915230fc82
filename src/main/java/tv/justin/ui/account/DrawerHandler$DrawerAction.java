package tv.justin.ui.account;

public enum DrawerHandler$DrawerAction
{
    /**
     * Category and Subcategory pass the clicked item as payload. All other actions pass null.
     */
    Live, Recommended, Trending, Category, Subcategory, Search, Login, Logout, Signup, Tos, Privacy;
}
