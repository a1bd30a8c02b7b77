/*
 * Runs playlist work on the IntentService's single worker thread: LOAD reads a playlist file and
 * checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources and may then save it, and SAVE writes the current playlist to a file. Each step
 * records its PlaylistStatus both in a field and in a private preferences file, so the static
 * queries can read it with only a context. Results go out as local broadcasts carrying the
 * filename, playlist id or status. The static currentPlaylist links the actions: LOAD sets it,
 * EXPAND needs it and replaces it, and SAVE writes it. CANCEL is acted on in onStartCommand on the
 * main thread, by setting flags that the worker checks after loading or expanding.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

/*
 * This class processes any and all requests to load, expand or save a playlist.
 *
 */
public class Radio112121_PlaylistManager extends IntentService {

    // Actions this IntentService can handle:
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * A CANCEL intent is still queued to onHandleIntent after onStartCommand has acted on it, and
     * does nothing there.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras this IntentService accepts:
    public static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds. Zero or a negative value turns off the age check in
     * loadPlaylist, and a LOAD intent without this extra uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras are read as ints during EXPAND, with 0 when absent, and each
     * must name a string-array resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the FILENAME extra is not the empty string. A null filename still lets
     * the save run, and that save then ends in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts that this IntentService sends:
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Name of the preferences file holding the last status:
    private static final String PREFERENCES_NAME = "com.galravik.usanycradio.Radio112121.PlaylistManager";

    // State variables:
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. Only a CANCEL sets cancelled, and it
     * then stays true for this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status.
    /**
     * Also holds the loader used for saving, which is why onDestroy checks for SAVING before it
     * cancels the loader.
     */
    private volatile Playlist.PlaylistLoader loader; // Used to load a playlist.
    private volatile Playlist.PlaylistExpander expander; // Used to expand a playlist.

    // Current playlist:
    private static Playlist currentPlaylist;

    /*
     * Convenience method for loading a playlist.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112121_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With zero the maxAgeMillis > 0 test in loadPlaylist fails, so an existing file is read
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always load.
        return intent;
    }

    /*
     * Loads a playlist from a local file if it exists and was saved recently.
     */

    private Playlist loadPlaylist (String filename, long maxAgeMillis) {

        // Stays null unless the file exists, loads without cancellation or failure, and passes the
        // age check. The caller treats null as not loaded.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Check file last modified time:
                    long fileAge = now - loader.timestamp;
                    // A negative age means a timestamp later than now, and that is treated as
                    // stale too. Example: maxAgeMillis of one day (86,400,000) and a file written
                    // two days ago give fileAge 172,800,000, so the status becomes STALE and null
                    // is returned.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (java.io.FileNotFoundException e) {
                // This catch must come before the IOException one because it is a subclass. It
                // separates a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Returns the current status.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {

        // Default status:
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Try to retrieve last status saved:
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Without a stored status the UNKNOWN default is returned.
        if (settings != null && settings.contains("STATUS")) {
            // putStatus stores the value as an enum name.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /*
     * Returns base for action names:
     */
    public static String getActionPrefix() {
        // Also the base of the broadcast names, so receivers must register with these same
        // strings.
        return "com.galravik.usanycradio.Radio112121.PlaylistManager.";
    }

    /*
     * Sets the current playlist.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        // Lets other code choose what SAVE and EXPAND act on without a LOAD.
        currentPlaylist = playlist;
    }

    /*
     * Saves the current playlist to the given file.
     */
    private void savePlaylist (Playlist playlist, String filename) {

        // If there is nothing to save, or a filename was not provided:
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status must be set before broadcastError, which copies the status field into its
            // intent. When the filename is null, the extra is left out.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the playlist:
        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so that onStartCommand and onDestroy can see it. onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is set only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /*
     * Sets the current status.
     */
    private void setStatus (PlaylistStatus status) {
        // The field feeds broadcastError, and the preferences feed the static getStatus.
        this.status = status;
        putStatus("STATUS", status);
    }

    /*
     * Broadcasts that a playlist has been saved.
     */
    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Local broadcasts reach only receivers inside this app's process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Saves the current status.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the write finishes.
                editor.commit();
            }
        }
    }

    /*
     * Broadcasts that an error has occurred while processing an intent.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, for example ERROR_LOADING, so it names the cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Convenience method that returns true if the PlaylistManager is currently expanding a playlist.
     */
    static boolean isExpanding (ContextWrapper context) {
        // Reads the saved value, so it reports the last status written even after the service that
        // wrote it is gone.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
     * Convenience method that returns true if the PlaylistManager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Convenience method that returns true if the PlaylistManager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio112121_PlaylistManager() {
        // The name is given to the worker thread.
        super("Radio112121_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast method uses it, and onHandleIntent runs only after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any work in progress:
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Continue preparing to exit the service:
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Ensure intent parameter is set:
        if (intent == null) {
            // There is nothing to do without an intent.
            return;
        }

        // Get intent for work to be done:
        String action = intent.getAction();

        // Respond to intent:
        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded before the filename check, so isLoadingOrExpanding is true from
            // the start of the request.
            setStatus(PlaylistStatus.LOADING);

            // Get extras including the filename to load:
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Load current playlist if it has been modified recently:
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return; // No filename given.
            }
            Playlist playlist = loadPlaylist (filename, maxAgeMillis);
            // Any of the three cancel signals turns the result into CANCELLED_LOADING, even when a
            // playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return; // Work canceled.
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intentNew = new Intent();
                    intentNew.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentNew.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed load keeps the previous
                    // playlist.
                    currentPlaylist = playlist;
                    intentNew.putExtra(EXTRA_FILENAME, filename);
                    intentNew.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(intentNew);
                }
            }
            else {

                // Failure, playlist was not loaded:
                Intent intentNew = new Intent();
                intentNew.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentNew.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status that loadPlaylist left, for example STALE or NOT_FOUND.
                intentNew.putExtra(EXTRA_STATUS, status.name());
                intentNew.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intentNew);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Get the open playlist just loaded:
            Playlist openPlaylist = currentPlaylist;
            String playlistId;
            // EXPAND needs an earlier LOAD or setCurrentPlaylist.
            if (openPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = openPlaylist.id;

            // Get extras including the filename to load:
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename makes "".equals(filename) false, so the flag follows the
            // extra alone.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the current playlist into an expanded playlist:
            Playlist expandedPlaylist = null;
            // A cancel seen before the expansion starts stops it right away.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, openPlaylist.id);
                return;
            }
            else if (openPlaylist != null) {
                Resources res = getResources();
                if (res != null) {

                    // Create a new expander to build a playlist based on station metadata:
                    expander = new Playlist.PlaylistExpander(openPlaylist.id, openPlaylist.name);
                    if (expander != null) {

                        // Get lists of all station metadata:
                        String[] urls = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(trackTypesResId);

                        // Create playlists from metadata:
                        expander.title = openPlaylist.title;
                        expander.info = openPlaylist.info;
                        expander.description = openPlaylist.description;
                        expander.image = openPlaylist.image;
                        expandedPlaylist = expander.expand(urls, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel during expand discards any built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return; // Work canceled.
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(openPlaylist);
                if (expandedPlaylist != null) {
                    Intent intentNew = new Intent();
                    intentNew.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentNew.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced here, so a later SAVE writes the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    intentNew.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(intentNew);
                }

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, and moves the status on to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            // Set again inside savePlaylist. If currentPlaylist is null, the status becomes
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /*
     * Handles cancel requests right away, before they are queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // while the worker is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        // super queues the intent, CANCEL included, for onHandleIntent and returns the restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
