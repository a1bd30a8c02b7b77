/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept both in the volatile status
 * field and in SharedPreferences, so the static isLoadingOrExpanding-style queries can read it
 * from any context without a service instance. The loaded or expanded playlist lives in the static
 * currentPlaylist. Expand works on that playlist, so it needs a prior load or setCurrentPlaylist,
 * or it reports ERROR_EXPANDING. Save writes currentPlaylist. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags cancelled and stops the running loader or
 * expander.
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

public class Radio112081_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112081.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galravik.usanycradio.Radio112081.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galravik.usanycradio.Radio112081.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galravik.usanycradio.Radio112081.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the SharedPreferences file holding the persisted status, stored under PREF_STATUS as
     * the enum name so getStatus can rebuild it with valueOf.
     */
    private static final String PLAYLIST_MANAGER_PREF_STORE = "com.galravik.usanycradio.Radio112081.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask; // needed so we can cancel the load or save if required
    private volatile Playlist.PlaylistExpander expandTask; // needed so we can cancel the expansion if required
    /**
     * Nothing resets this within an instance, so after a cancel any later load or expand handled
     * by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled; // set once a cancel action has been received
    private LocalBroadcastManager broadcaster; // used to broadcast intents

    // this holds the currently loaded or expanded playlist
    private static Playlist currentPlaylist;

    public Radio112081_PlaylistManager() {
        super("Radio112081_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the staleness check in loadPlaylist, whereas an intent without this
        // extra gets the 24-hour default in onHandleIntent.
        Intent intent = new Intent(Radio112081_PlaylistManager.ACTION_LOAD, null, context,
                Radio112081_PlaylistManager.class);
        intent.putExtra(Radio112081_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio112081_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so callers without a service instance
        // still see the last value written by setStatus.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and its timestamp
     * passes the age check; only then is AudioService told about it. Example: with maxAgeMillis
     * 86,400,000 and a file stamped 90,000,000 ms before the load began, loadedMillis exceeds the
     * limit, so status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) return null;

        Playlist result = null;
        long loadedMillis = 0;
        try {
            // Taken before the load runs, so the time spent loading does not count toward the
            // file's age.
            long currentMillis = System.currentTimeMillis();
            loadTask.load(this, filename);
            // On cancel or failure the status stays LOADING, as set by onHandleIntent, and null is
            // returned; the caller then checks the cancel flags to tell the cases apart.
            if (loadTask.isCancelled() || loadTask.isFailed()) {
                // cancelled or failed: nothing loaded
            } else if (maxAgeMillis > 0 && ((loadedMillis = (currentMillis - loadTask.timestamp)) < 0 ||
                    (loadedMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = loadTask.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Null playlist, null filename and empty filename all fail with ERROR_SAVING plus an error
     * broadcast. The save runs through the loadTask field so a cancel in onStartCommand can reach
     * it, while onDestroy leaves it running because status is SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loadTask = new Playlist.PlaylistLoader(playlistToSave);
        if (loadTask == null) return;

        boolean saved_ok = false;
        try {
            loadTask.save(this, filename);
            saved_ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (saved_ok) {
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the store or key is missing. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name; putStatus only ever writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_STORE,
                Context.MODE_PRIVATE);
        if (settings == null) {
            return status;
        }

        if (settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, status.name()));
        }

        return status;
    }

    /**
     * Updating the field and the preference together keeps the status in broadcasts and the status
     * seen by the static queries in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREF_STORE,
                Context.MODE_PRIVATE);

        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit writes synchronously on the calling worker thread, so the new status is stored
        // before the next step of the action runs.
        editor.commit();
    }

    /**
     * Matches the prefix of the ACTION_ and BROADCAST_ constants. The EXTRA_ keys use a shorter
     * prefix without the Radio112081 segment.
     */
    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112081.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, so they may only be called after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // cancel a running load unless we're currently saving, and any running expansion.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // notify the UI that we've started loading
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after the load returns because the cancel arrives on another
            // thread. It takes precedence over a null result, so a cancelled load sends an error
            // broadcast instead of PLAYLIST_NOT_LOADED.
            if (cancelled ||
                    (loadTask != null && loadTask.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // broadcast failed-to-load intent with filename and status
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status carries the reason set by loadPlaylist: NOT_FOUND, STALE,
                // ERROR_LOADING, or LOADING if the loader failed quietly.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistNotLoadedIntent);

                return;
            }

            // broadcast loaded intent with ID
            if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed load leaves the
                // previously loaded playlist in place.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(playlistLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlistToSave = null;
            String playlistId = playlistToExpand.id;
            // All four array resource IDs must be supplied. The default 0 is not a valid resource
            // ID, and getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set savePlaylist runs and reports
            // ERROR_SAVING; an empty filename skips saving.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources r = getResources();
                if (r != null) {
                    expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expandTask != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // The expander takes id and name from its constructor and the remaining
                        // metadata from the source playlist, so the expanded playlist keeps title,
                        // info, description and image.
                        Playlist.PlaylistExpander expander = expandTask;
                        expander.title = playlistToExpand.title;
                        expander.info = playlistToExpand.info;
                        expander.description = playlistToExpand.description;
                        expander.image = playlistToExpand.image;
                        playlistToSave = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // onStartCommand can cancel the expander while expand runs, so its state is checked
            // after expansion finishes.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlistToSave == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the playlist as it was before expansion; currentPlaylist is
            // switched to the expanded one just below.
            AudioService.onPlaylistExpanded(playlistToExpand);

            // broadcast expanded intent with ID
            if (playlistToSave != null) {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlistToSave;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                broadcaster.sendBroadcast(playlistExpandedIntent);
            }

            // Saving happens after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
            // first and then PLAYLIST_SAVED or ERROR.
            if (saveAfterExpanding) {
                savePlaylist(playlistToSave, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy. The cancel intent is still passed to super and reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            /* Stop on-going tasks, if any are present */
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null){
                expandTask.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
}
