package com.galravik.usanycradio;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not to be had here: shows no ad
public final class AdManager {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
