/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in an instance
 * field and also in private shared preferences, so the static getStatus and is... helpers can
 * check progress from other components without reaching the service. The last loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so those requests need an earlier
 * successful LOAD or a setCurrentPlaylist call. Cancel requests are handled in onStartCommand on
 * the main thread, which marks the running loader or expander; the worker then checks those marks
 * once loading or expanding returns.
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

/** Manages the loading, expansion, and saving of the current playlist on a background thread. */
public class Radio112118_PlaylistManager extends IntentService {

    /**
     * Shared root for the action names and, through BROADCAST_PREFIX, the broadcast names;
     * getActionPrefix exposes it so other code can match these strings.
     */
    private static final String ACTION_PREFIX = "com.galravik.usanycradio.Radio112118.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";

    /**
     * When a LOAD intent lacks this extra, onHandleIntent uses 24 hours; zero or a negative value
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The four resource extras name string arrays that EXPAND reads; a missing extra defaults to
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Only honoured when the FILENAME extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file where setStatus persists the status under STATUS_KEY as the enum
     * constant's name.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_FILE = "com.galravik.usanycradio.Radio112118.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is visible to
     * getCurrentPlaylist; it is replaced only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /** Saves and loads the file representation of a playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** Expands a playlist from resource arrays. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a CANCEL request and read by the worker; nothing resets it, so a
     * later LOAD or EXPAND handled by this same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /** Sends local broadcasts */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status, used for the STATUS extra in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio112118_PlaylistManager() {
        super("Radio112118_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, so a load started from this intent skips the staleness check and
     * uses a file of any age.
     */
    static Intent createLoadIntent(final Context app, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, app, Radio112118_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads the given playlist.
     * @param playlistFilename the filename to load
     * @param maxAgeMillis the maximum age of the playlist file that can be used (in milliseconds)
     * @return the playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured against when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // If the loader reports cancellation or failure without throwing, no status is set
                // here and null is returned, leaving the caller's LOADING status in place.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A positive limit rejects files from the future (negative age) and files
                    // older than the limit; for example, with the 24-hour default of 86,400,000
                    // ms, an age of 90,000,000 ms gives STALE and the method returns null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // playlist file too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the newly read playlist before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than a loading error, and the
                // method returns null.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context; it returns UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                app.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a stored string that is not a constant
            // name.
            status =
                    PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves the given playlist.
     * @param playlist the playlist to save
     * @param playlistFilename the filename to use
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        // Null or empty playlist or filename skips saving and falls through to the ERROR_SAVING
        // path below.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field, so onDestroy leaves a save in progress uncancelled
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                    // Returning here keeps a successful save from reaching the error reporting
                    // below.
                    return;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // playlist or filename is empty or null, or IOException occurred while saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename extra is omitted from the error broadcast when the filename is null.
        broadcastError(playlistFilename, null);
    }

    /**
     * Updates the field and the preferences together so in-process broadcasts and other components
     * see the same status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries whichever status was set just before, letting receivers tell which
     * stage failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not a live instance, so they only reflect what
     * setStatus last stored.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except during SAVING so a
        // save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // cancel expanding
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A LOAD intent without the extra gets a 24-hour limit; createLoadIntent always
                // sends 0 instead.
                final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand may land while loadPlaylist runs, so
                    // cancellation is checked after it returns and overrides any playlist it
                    // produced.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            expander != null && expander.isCancelled()) {
                        // Load operation has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // inform the activity that the playlist has been loaded, sending
                            // the filename and playlist id as extras
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so receivers calling
                                // getCurrentPlaylist see the playlist named in the broadcast.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND, ERROR_LOADING or a silent loader
                            // failure; the STATUS extra tells receivers which one.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a local copy so a concurrent setCurrentPlaylist cannot change the
                // playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, so a request with the flag set but
                    // no FILENAME extra expands successfully and then ends in ERROR_SAVING from
                    // savePlaylist.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // Catches a cancel that arrived before expansion started; returning here skips
                    // the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = playlist != null ? getResources() : null;
                        if (res != null) {
                            // The new expander copies the id, name and descriptive fields of the
                            // current playlist and builds a fresh playlist from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.info = playlist.info;
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked first because a cancel during expand may still leave a built
                    // playlist, which is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        // Expand operation has been cancelled before completion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null){
                        // success
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // inform the activity that the playlist has been expanded, sending
                        // the playlist id as an extra
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static playlist is replaced before broadcasting so
                            // receivers read the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this same worker thread after the EXPANDED broadcast, so
                        // SAVING and SAVED or ERROR_SAVING follow EXPANDED.
                        if (saveAfterExpanding) {
                            // playlist has been expanded -- save it now
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING when no playlist has been loaded or expanded
                // yet.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist,
                        workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while the worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
                }
                if (expander != null) {
                    expander.cancel(); // cancel expanding
                }
                // Stops the service once the queue drains; onDestroy then repeats the cancellation
                // for any loader or expander still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


}
