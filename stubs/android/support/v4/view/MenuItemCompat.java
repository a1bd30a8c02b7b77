package android.support.v4.view;

import android.view.MenuItem;

/** Stand-in for the support library's MenuItemCompat: hands each call on to MenuItem. */
public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
