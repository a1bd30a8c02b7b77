/*
 * Runs playlist work requested by intents: LOAD reads a saved playlist from a file, EXPAND builds
 * a larger playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. IntentService queues these intents and handles them one at a time on
 * its worker thread, while CANCEL is acted on in onStartCommand on the main thread, which is why
 * the fields it touches are volatile. Every step records a PlaylistStatus through setStatus, which
 * also persists it to shared preferences so the static getStatus and is… helpers can read it from
 * any context. Results go out as local broadcasts, and a successful load or expand replaces the
 * static currentPlaylist that EXPAND and SAVE read as input.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Radio112079_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; broadcasts copy its name, and onDestroy checks it to leave
     * a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save; loadPlaylist and savePlaylist each replace it, so
     * cancelling affects only the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL from the main thread and checked by the worker after loading and before
     * expanding; nothing in this class clears it, so it lasts for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112079.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent addressed explicitly to this service class, carrying the filename and a
     * zero max age.
     */
    static Intent createLoadIntent(final Context context, final String
            playlistFilename) {
        Intent loadIntent = new Intent(
                "com.galravik.usanycradio.Radio112079.PlaylistManager.action.LOAD",
                null, context, Radio112079_PlaylistManager
                .class);
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                playlistFilename);
        // A max age of 0 disables the staleness check when loading.
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws;
     * stale and exception cases record their reason in status, while a cancel or a failure without
     * an exception leaves status as the caller set it.
     */
    private Playlist loadPlaylist(final String playlistFilename,
                                  final long maxAgeMillis)
    {
        Playlist ret = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when this
                // request began.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    final long savedAgeMillis = start - playlistLoader
                            .timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // start, savedAgeMillis is 90000000, above the limit, so STALE is recorded and
                    // null returned; a negative age, from a timestamp later than start, counts as
                    // stale too.
                    if (maxAgeMillis > 0L && (savedAgeMillis < 0L ||
                            savedAgeMillis > maxAgeMillis)) {
                        // Don't load a playlist that is older than we want
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This callback runs before onHandleIntent stores the result in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, apart from other I/O errors, so receivers
                // can tell the cases apart by the status name in the broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    public Radio112079_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio112079_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast from this service goes through it, so receivers must
        // be registered with the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Be sure to drop any current playlist loading or expanding we're
        // doing when our service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Skipped while status is SAVING, when playlistLoader is the save loader, so a write
            // in progress is not cancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the status last persisted by setStatus from any instance, or UNKNOWN when nothing is
     * stored; stored values are enum names, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.galravik.usanycradio.Radio112079.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString
                    ("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Updates the in-memory field first, then the persisted copy, so a broadcast sent right after
     * this call carries the new status name.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.galravik.usanycradio.Radio112079.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor =
                    prefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, value.name());
                // commit() writes synchronously, so the status can be read
                // right away.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers set the error status before
     * calling; filename and playlist ID are added only when non-null, and EXPAND errors pass no
     * filename.
     */
    private void broadcastError(final String playlistFilename, final
    String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name of the error status is communicated in the status so
        // receiver can determine cause of error.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                    playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static accessors let other classes read or replace the shared playlist without a service
     * instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112079.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                // Intents from createLoadIntent carry 0, which disables the age check; an intent
                // without the extra uses 86400000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename is rejected without touching the file system.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation wins over the result: even a loaded playlist is discarded here
                    // and not stored in currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader
                            .isCancelled()) || (playlistExpander != null &&
                            playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        // We know what filename we attempted to load, so can broadcast.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                                "com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent
                                .CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, for example STALE or NOT_FOUND, so
                        // receivers can see why nothing was loaded.
                        playlistNotLoadedIntent.putExtra(
                                "com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra(
                                "com.galravik.usanycradio.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else if (playlist != null) {
                        // We know what filename we attempted to load, so can
                        // broadcast.
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(
                                "com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent
                                .CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(
                                "com.galravik.usanycradio.PlaylistManager.extra.FILENAME", playlistFilename);
                        playlistLoadedIntent.putExtra(
                                "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112079.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the shared playlist; expansion works from this reference even
                // if currentPlaylist is replaced meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;
                // Callers must supply all four resource IDs; each is passed to getStringArray
                // below.
                int filesResId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String newFilename = intent.getStringExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING; only an empty string or a false or absent flag skips saving.
                final boolean saveAfterExpanding = !"".equals(newFilename) &&
                        intent.getBooleanExtra(
                                "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                final Playlist playlist;
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else {
                    if (basePlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The expander starts from the base playlist's ID and name, and the
                            // base title, info, description and image are handed to it below.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(basePlaylist
                                            .id, basePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] songTitles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                playlistExpander.title =
                                        basePlaylist.title;
                                playlistExpander.info =
                                        basePlaylist.info;
                                playlistExpander.description =
                                        basePlaylist.description;
                                playlistExpander.image =
                                        basePlaylist.image;
                                // The four arrays go in the same order as their resource IDs;
                                // build turns the expander's result into the new playlist.
                                playlist = playlistExpander.expand(files,
                                        songTitles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                }
                // Checked after expanding, because CANCEL can cancel the expander from the main
                // thread while expand runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the base playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    "com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent
                                    .CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra
                                    ("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist
                                            .id);
                            broadcastManager.sendBroadcast
                                    (playlistExpandedIntent);
                        }
                        // Saving follows the PLAYLIST_EXPANDED broadcast and moves status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, newFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112079.PlaylistManager.action.SAVE".equals(action)) {
                // The file is written from whatever currentPlaylist holds now; a null playlist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String playlistFilename = intent.getStringExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);
            } else if ("com.galravik.usanycradio.Radio112079.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a new loader wrapping it; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename. The new loader replaces playlistLoader, so CANCEL now targets this save.
     */
    private void savePlaylist(final Playlist playlist,
                              final String playlistFilename)
    {
        boolean saved = false;
        if (playlist != null && playlistFilename != null && !"".equals(
                playlistFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFilename);
                // Set only once save returns, so an IOException leaves it false and falls through
                // to the error branch.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * These checks read the persisted status, so they work from any context and see the last
     * status set by any service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus
                .EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus
                .EXPANDING;
    }

    /**
     * Called on the main thread for each start request before the intent is queued, so CANCEL
     * takes effect at once instead of waiting behind the intent being handled.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112079.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel any running load or expand and stop the service.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
