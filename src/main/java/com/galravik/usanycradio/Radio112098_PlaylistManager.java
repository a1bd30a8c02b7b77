/*
 * An IntentService that loads, expands and saves playlists on its worker thread, choosing the job
 * from the incoming intent's action, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus twice: in the volatile field that the broadcasts read, and in private
 * SharedPreferences that the static getStatus helpers read. Other components can therefore poll
 * progress without a service instance. The loaded or expanded playlist lives in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD (or setCurrentPlaylist) must come first
 * or those actions report ERROR_EXPANDING or ERROR_SAVING. CANCEL intents are caught in
 * onStartCommand on the main thread, which flags the loader, the expander and the cancelled field
 * that the worker checks after each step.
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
import java.util.concurrent.TimeUnit;

public class Radio112098_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result goes out through it, so only receivers registered in this
     * process hear them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread change its state while
     * onHandleIntent may be running it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class clears it, so once a CANCEL arrives it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Radio112098_PlaylistManager() { super("Radio112098_PlaylistManager"); }

    /**
     * Returns the read playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled or failed loader also yields null but leaves the caller's LOADING status. A
     * maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Captured before load so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a timestamp 1000 ms before now with a one-day limit (86,400,000 ms)
                    // passes; a timestamp in the future gives a negative age and is treated as
                    // stale.
                    long loadAge = now - loader.timestamp;
                    if (maxAgeMillis > 0)
                        if (loadAge < 0 || loadAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    // Reading happens only after the age check, so a stale file is never parsed.
                    playlist = loader.read(this);
                    result = playlist;
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist reaches here when SAVE arrives before anything set currentPlaylist; that
     * case, like a missing name, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means onDestroy sees this saving loader, and it skips
        // cancelling while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field feeds status.name() in broadcasts; the persisted copy is what the static getStatus
     * queries see.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PLAYLIST_MANAGER_STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(key, value.name());
                // commit blocks until the write finishes; callers run on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Actions and broadcast names share this prefix; extras use a different one.
     */
    public static String getActionPrefix() { return PLAYLIST_MANAGER_PREFIX; }
    /**
     * Puts a max age of 0 so loadPlaylist skips the age check; a LOAD intent without that extra
     * gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, caller, Radio112098_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0L);
        return intent;
    }
    /**
     * Lets other code provide the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the persisted value, so it answers without a live service; it returns UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PLAYLIST_MANAGER_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * True only when the last recorded step is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Pairs SAVING with EXPANDING because an EXPAND with save-after goes on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write in progress is not abandoned; the
        // expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued; handling CANCEL only in
        // onHandleIntent would wait until the current job finished, since intents are processed
        // one at a time.
        if (null != intent)
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which again cancels any pending or running loader
                // or expander.
                stopSelf();
            }

        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            Playlist newPlaylist = null;
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Without the extra, the limit is one day, 86,400,000 ms.
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, TimeUnit.DAYS.toMillis(1));
                if (null != fileName && !"".equals(fileName)) {
                    newPlaylist = loadPlaylist(fileName, maxAge);
                    // Checked after loadPlaylist returns because a cancelled loader just returns
                    // null without setting a status; an expander left cancelled by an earlier
                    // EXPAND in this instance also triggers this branch.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (null != newPlaylist) {
                        if (null != newPlaylist) {
                            Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers that call getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                            broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                    }
                    else {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the loader reported failure.
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                }
                else {
                    // Reached for a missing or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // Works on currentPlaylist as it was when this intent was handled; the resource
                // ids default to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist ogPlaylist = currentPlaylist;
                String playlistId = null;
                if (null != ogPlaylist) {
                    playlistId = ogPlaylist.id;
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Only an empty name is excluded here; a missing name is left to savePlaylist,
                    // which reports ERROR_SAVING.
                    boolean saveAfter =
                            !"".equals(fileName) &&
                            intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER, false);
                    // Load the list of Playlist Item file-names, titles, and descriptions resources,
                    // create the Expander object for that playlist, and pass them in to the Expander
                    // object to create fully populated Playlist items from the original data set
                    //
                    if (cancelled) {
                        // Checked before any resources are read, so a cancel that arrived earlier
                        // skips all expansion work.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ogPlaylist.id);
                        return;
                    }
                    else if (null != ogPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(ogPlaylist.id, ogPlaylist.name);
                            if (null != expander) {
                                // All four string arrays are read first and then passed together
                                // to expand.
                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(typesResId);

                                // Pass the meta-data of the station up to the Expander
                                //
                                expander.title = ogPlaylist.title;
                                expander.info = ogPlaylist.info;
                                expander.description = ogPlaylist.description;
                                expander.image = ogPlaylist.image;

                                // build() gives the new playlist; a null result falls through to
                                // ERROR_EXPANDING below.
                                newPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand is caught here before any EXPANDED status or
                    // broadcast.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(ogPlaylist);

                        if (null != newPlaylist) {
                            Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // version.
                            currentPlaylist = newPlaylist;
                            broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastMessage);
                        }
                        // Saving follows the broadcast, so receivers hear PLAYLIST_EXPANDED before
                        // the status moves to SAVING and SAVED.
                        if (saveAfter)
                            savePlaylist(newPlaylist, fileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist ogPlaylist = currentPlaylist;
                String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(ogPlaylist, fileName);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastMessage);
    }
    /**
     * The status extra is the field at send time, so every caller calls setStatus first; file name
     * and id are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (null != fileName)
            broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        if (null != id)
            broadcastMessage.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastMessage);
    }

    private static final String PLAYLIST_MANAGER_PREFIX = "com.galravik.usanycradio.Radio112098.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    /**
     * This prefix lacks the class-specific part used by the action prefix.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    /**
     * The prefix without its trailing dot: "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = PLAYLIST_MANAGER_PREFIX.substring(0,PLAYLIST_MANAGER_PREFIX.length()-1);
    /**
     * Key for the status inside that preferences file.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
 }
