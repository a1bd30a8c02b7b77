package com.galravik.usanycradio;

import android.content.Context;
import android.preference.PreferenceManager;

// The player settings kept in the app's preferences
public final class PodcastPreferences {

    // the PlayerType named under "player_type", or STREAM when none or an unknown one is stored
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
