/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action to loadPlaylist, the inline expand step or savePlaylist. Each step records
 * a PlaylistStatus through updateStatus, which keeps it in a field and also writes it to shared
 * preferences, so the static getStatus helpers can read it without a service instance. The current
 * playlist lives in a static field shared across calls. Cancel requests skip the queue in
 * onStartCommand and set flags that the worker checks after each step.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio112084_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; replaced only after a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and write these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio112084_PlaylistManager() {
        super("Radio112084_PlaylistManager");
    }
    /**
     * Builds a LOAD request whose max age is 0, which loadPlaylist treats as accepting the stored
     * playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112084.PlaylistManager.action.LOAD", null, context, Radio112084_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and its timestamp
     * passes the age check; other paths return null with the reason in status, except a cancelled
     * or failed loader, which leaves status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ((loader != null)) {
            try {
                // Time is taken before load, so the age is measured from when the request started
                // and not after the file read.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled() || loader.isFailed())) {
                } else {
                    // Example: with max age 86,400,000 ms, a file stamped 3,600,000 ms before the
                    // request gives age 3,600,000 and is accepted; a timestamp later than the
                    // request gives a negative age and is STALE unless max age is 0 or less.
                    long age = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and STATUS key that saveStatus writes, so any component
        // can poll the last status; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences sharedPref = context.getSharedPreferences("com.galravik.usanycradio.Radio112084.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPref != null && sharedPref.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112084.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING with an error broadcast; success returns early after broadcasting
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException e = null;
        if (((playlist != null) && (filename != null) && ! "".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy checks for SAVING before marking the
            // loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if ((loader == null)) { return; }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                e = ex;
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Keeps the in-memory copy used in broadcasts and the persisted copy read by getStatus in
     * step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences("com.galravik.usanycradio.Radio112084.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the last value passed to updateStatus, so callers set the error status before
        // calling this.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        if ((filename != null)) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        }
        if ((playlistId != null)) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is busy saving is left alone; a loading loader or a running expander is
        // marked cancelled so the cancellation checks in onHandleIntent can see it.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null && (expander.isPending() || expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted, so it is ignored.
        if (intent == null) { return; }
        final String action = intent.getAction();
        if ("com.galravik.usanycradio.Radio112084.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
            // Without the extra the age limit is one day (86,400,000 ms); createLoadIntent always
            // passes 0, which turns the check off.
            final long maxAge = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
            Playlist playlist = null;
            if ((filename != null) && ! "".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            }
            else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Checked after loading because a cancel from onStartCommand can arrive during the
            // load; a cancelled request broadcasts ERROR with CANCELLED_LOADING instead of a
            // result.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ((playlist != null)) {
                if ((playlist != null)) {
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced before receivers are told, so a
                    // receiver calling getCurrentPlaylist sees the new one.
                    loadedPlaylist = playlist;
                    returnIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                    returnIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(returnIntent);
                }
            } else {
                Intent returnIntent = new Intent();
                returnIntent.setAction("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
                // LOADING when the loader reported failure without throwing.
                returnIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
                returnIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(returnIntent);
            }
            return;
        }
        else if ("com.galravik.usanycradio.Radio112084.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            boolean error = false;
            Resources resources = null;
            // Expansion works on whatever playlist is current; with none loaded it ends at once
            // with ERROR_EXPANDING.
            Playlist unexpandedPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            String unexpandedPlaylistId = null;
            String filename = null;
            boolean saveAfter = false;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            if ((unexpandedPlaylist != null)) {
                unexpandedPlaylistId = unexpandedPlaylist.id;
                filesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs the flag and a filename that is not empty; a missing
                // filename still lets the flag through, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfter = ("".equals(filename) == false && intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            } else {
                error = true;
            }
            if (error) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            } else if (unexpandedPlaylist != null) {
                resources = this.getResources();
                if ((resources != null)) {
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    if ((expander != null)) {
                        // The four arrays come from the resource ids in the intent extras, and the
                        // expander combines them with the header fields copied below from the
                        // unexpanded playlist.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = unexpandedPlaylist.title;
                        expander.info = unexpandedPlaylist.info;
                        expander.description = unexpandedPlaylist.description;
                        expander.image = unexpandedPlaylist.image;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that onStartCommand applied to the expander while expand was
            // running.
            if ((expander != null) && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            }
            if ((expandedPlaylist != null)) {
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(unexpandedPlaylist);
                if ((expandedPlaylist != null)) {
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before PLAYLIST_EXPANDED is sent, so receivers reading
                    // getCurrentPlaylist see the expanded version.
                    loadedPlaylist = expandedPlaylist;
                    returnIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(returnIntent);
                }
                // The save runs in the same worker call, so its SAVING, SAVED or ERROR_SAVING
                // status follows EXPANDED and overwrites it in preferences.
                if ((saveAfter)) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }
        }
        else if ("com.galravik.usanycradio.Radio112084.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves the current static playlist, not one carried in the intent.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        else if ("com.galravik.usanycradio.Radio112084.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112084.PlaylistManager.action.CANCEL".equals(action)) {
                // Never reset, so each later load or expand handled by this instance reports
                // cancellation.
                cancelled = true;
                if ((loader != null)) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ((expander != null)) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
