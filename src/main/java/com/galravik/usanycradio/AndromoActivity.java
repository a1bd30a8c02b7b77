package com.galravik.usanycradio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

// Base class of the station screens: sets their layout and the action bar, and declares the hooks they fill in
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // sets the screen's layout; called by onCreate right after super.onCreate
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    // Checks whether the parent activity can be reached; asks once, then keeps the answer
    public static class ActivityHelper {

        private Boolean reachable;

        public ActivityHelper() {
        }

        public boolean isReachable(Activity activity, String style) {
            if (reachable == null) {
                reachable = activity.getParentActivityIntent() != null;
            }
            return reachable;
        }
    }
}
