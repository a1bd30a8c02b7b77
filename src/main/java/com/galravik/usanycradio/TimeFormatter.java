package com.galravik.usanycradio;

import java.util.Locale;

// Formats a playback position for the time text
public final class TimeFormatter {

    // m:ss, or h:mm:ss from one hour on; "0:00" for a negative position
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
