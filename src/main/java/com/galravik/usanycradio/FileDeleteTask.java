package com.galravik.usanycradio;

import android.os.AsyncTask;

import java.io.File;

// Deletes files in the background, then tells on the main thread whether all of them went
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
