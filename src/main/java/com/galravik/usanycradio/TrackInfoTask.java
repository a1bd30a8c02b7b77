package com.galravik.usanycradio;

import android.os.AsyncTask;

// Common type of the track information tasks, so a station can hold any of them and cancel it
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
