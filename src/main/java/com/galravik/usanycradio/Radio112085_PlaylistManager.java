/*
 * Runs playlist work requested by intents on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND builds an expanded copy of the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * the static helpers without binding to the service. Outcomes go out as local broadcasts. The
 * static currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, and later
 * EXPAND or SAVE intents read it, so it must be set first. CANCEL is acted on in onStartCommand on
 * the main thread, through volatile fields that the worker checks.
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
 * An IntentService to load and expand playlists and to save playlists to storage.
 * Runs asynchronously on a background (non-UI) thread.
 *
 * In the case of save, this service is "best effort". It is quite possible for
 * the activity/service to be killed before the save completes.
 */
public class Radio112085_PlaylistManager extends IntentService {

    /**
     * Key for the playlist filename included with each intent.
     */
    private static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";

    /**
     * Key for the playlist ID included with each intent.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key for the playlist file resource ID included with each intent
     * for EXPAND actions.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Key for the playlist title resource ID included with each intent
     * for EXPAND actions.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Key for the playlist description resource ID included with each intent
     * for EXPAND actions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Key for the playlist track type resource ID included with each intent
     * for EXPAND actions.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Key for the playlist age max indicating that if the age is exceeded, then
     * the playlist is stale (only applies to LOAD actions).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key for the boolean flag to indicate whether to save the playlist
     * after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action to take on the playlist (LOAD, EXPAND, SAVE, or CANCEL)
     */
    private static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112085.PlaylistManager.action.LOAD";
    /**
     * Action and broadcast names share the prefix returned by getActionPrefix; the extra keys use
     * a different prefix.
     */
    private static final String ACTION_EXPAND = "com.galravik.usanycradio.Radio112085.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.usanycradio.Radio112085.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.usanycradio.Radio112085.PlaylistManager.action.CANCEL";

    /**
     * List of broadcast actions
     */
    private static final String PLAYLIST_LOADED = "com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = "com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.ERROR";

    /**
     * List of broadcast extras
     */
    private static final String STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE operate on whatever it holds when
     * their intent is handled.
     */
    private static Playlist currentPlaylist; // sometimes the expanded version of the currentPlaylist

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * while the worker thread uses it. A SAVE replaces the loader from a LOAD.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only during EXPAND; onStartCommand and onDestroy cancel it while expand runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set once a CANCEL arrives and never cleared here, so later LOAD and EXPAND intents on the
     * same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Per-instance copy of the persisted status; the broadcasts include its name and onDestroy
     * reads it.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate; every broadcast method needs it.
     */
    private LocalBroadcastManager broadcastManager;

    /** Create a new service call for load actions. */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 as the maximum age turns the staleness check in loadPlaylist off, so the
        // 24-hour default in onHandleIntent applies only to intents built without this extra.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112085_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Radio112085_PlaylistManager() {
        super("Radio112085_PlaylistManager");

        // Only this field starts as UNKNOWN; the persisted value keeps whatever an earlier
        // instance last wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    private static final String PREFS_NAME = "com.galravik.usanycradio.Radio112085.PlaylistManager";

    /**
     * Returns UNKNOWN when the key is absent. A stored value must match a current PlaylistStatus
     * constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Each check reads the persisted status, so it reflects the last setStatus call even after the
     * service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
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

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Same string as the preference file name plus a dot, which matches the start of each action
     * and broadcast name, such as "…Radio112085.PlaylistManager." followed by
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress is left to finish
        // on a best-effort basis. The expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent always
                // sends 0L, which disables the age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename ends the LOAD with ERROR_LOADING and an error broadcast
                // that carries only the status.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist specified by the filename
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals turns the result into CANCELLED_LOADING. The
                // expander is checked because a CANCEL cancels both the loader and the expander.
                if (! cancelled && (null == loader  || !loader.isCancelled()) &&
                        (expander == null || ! expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist covers stale, not found, failed, cancelled-by-loader and
                        // I/O-error cases; the broadcast status tells them apart.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once, so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                final Playlist topLevelPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (topLevelPlaylist != null) {
                    playlistId = topLevelPlaylist.id;
                    // All four resource IDs are preconditions: the default 0 is not a valid
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, topLevelPlaylist.id);
                        return;
                    } else if (topLevelPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving
                            // meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(topLevelPlaylist.id, topLevelPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander copies the descriptive fields from the top-level
                                // playlist, while the track data comes from the four parallel
                                // resource arrays.
                                expander.title = topLevelPlaylist.title;
                                expander.info = topLevelPlaylist.info;
                                expander.description = topLevelPlaylist.description;
                                expander.image = topLevelPlaylist.image;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so an expansion that completed but was
                    // cancelled reports CANCELLED_EXPANDING rather than EXPANDED.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the top-level playlist, and only then does
                        // broadcastPlaylistExpanded replace currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(topLevelPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // Runs after the broadcast, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no ID to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before the save keeps onDestroy from marking the save loader
                // cancelled.
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist in the background
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent handles one intent
        // at a time and would reach a queued CANCEL only after the running work ends. The super
        // call still queues the intent, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check. Otherwise it
     * returns null, and the status set here gives the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the call.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure the status stays LOADING here; onHandleIntent then reports
                // CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.isFailed()) {
                    // do not update the playlist
                } else {
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. Example:
                    // maxAge 86,400,000, timestamp 1,000, now 90,000,000 gives age 89,999,000,
                    // which is over the limit, so the status is STALE and the playlist is not
                    // read.
                    if (maxAgeMillis > 0 && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent broadcasts
                        // PLAYLIST_LOADED and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, since FileNotFoundException is a subclass of
                // IOException; it maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends with ERROR_SAVING without touching the
        // loader.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onStartCommand can cancel this save loader. onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is persisted, which is what getStatus and the is… helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit writes synchronously on the worker thread, so the new value can be read as soon as
     * setStatus returns. The key "STATUS" must match the literal getStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast notification that a playlist has been loaded.
     *
     * @param filename the filename corresponding to the playlist
     * @param playlist the playlist that was loaded
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // A null playlist sends nothing and leaves currentPlaylist as it was.
        if (null == playlist) return;

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist get the playlist named in
        // the broadcast.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast notification that a playlist could not be loaded.
     *
     * @param filename the filename corresponding to the playlist
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name carries the reason, such as STALE or NOT_FOUND.
        intent.putExtra(STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast notification that a playlist has been expanded.
     *
     * @param playlist the playlist that was expanded
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null == playlist) return;

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the top-level playlist with the expanded one before receivers are notified.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast notification that a playlist has been saved.
     *
     * @param filename the filename corresponding to the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast error.
     *
     * @param filename the filename corresponding to the playlist
     * @param playlistId the ID of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status before calling this, so the name sent reflects the failure
        // being reported.
        intent.putExtra(STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
