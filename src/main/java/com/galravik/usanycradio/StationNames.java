package com.galravik.usanycradio;

import android.content.Context;

// The station's display name, shared as "listening to ..." when no track says more
public final class StationNames {

    // the key of the name, handed back to getStationName
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int key) {
        return context.getString(key);
    }
}
