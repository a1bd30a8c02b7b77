/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each phase as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll it through the static helpers without a running instance. A load reads
 * a stored playlist, rejects it when it is older than the allowed age, and publishes it as the
 * static current playlist. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and can then save it; a save writes the current playlist to a
 * file. Results go out as local broadcasts, and cancel intents are caught on the main thread in
 * onStartCommand, which flags the objects the worker checks after each long step.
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

public class Radio112082_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.galravik.usanycradio.Radio112082.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.galravik.usanycradio.Radio112082.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.galravik.usanycradio.Radio112082.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance; it is replaced inside broadcastLoaded and
     * broadcastExpanded just before their broadcasts are sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, by a cancel intent, so once set it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written to preferences; onDestroy and the error and
     * not-loaded broadcasts read it.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(final Context ctx, final String file) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio112082_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MS, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs == null) || !prefs.contains(PREFS_KEY_STATUS)) return PlaylistStatus.UNKNOWN;
        return PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio112082_PlaylistManager() {
        super("Radio112082_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a save in progress is not cancelled by
        // destruction; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when the
            // extra is absent; createLoadIntent always sends 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24L * 60L * 60L * 1000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading returns, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist was read.
            if (cancelled ||
                    ((store != null) && store.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result covers stale, not found, read error and a failed or cancelled loader;
            // the not-loaded broadcast carries the status loadPlaylist left so receivers can tell
            // these apart.
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if ((EXPAND_ACTION).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static once so the rest of the expansion works on one playlist, even if
            // setCurrentPlaylist is called meanwhile.
            final Playlist current = currentPlaylist;
            Playlist playlist = null;
            if (current != null) {
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both the flag and a non-empty filename; a null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if ((current != null)) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new expander takes the id and name; the next lines copy the
                        // remaining metadata so the built playlist keeps title, info, description
                        // and image.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            final String[] fileNames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = current.title;
                            expander.info = current.info;
                            expander.description = current.description;
                            expander.image = current.image;
                            playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel sent through onStartCommand during expand() is detected here, and the
                // expanded result is discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, because currentPlaylist is
                    // switched to the expanded one only inside broadcastExpanded.
                    AudioService.onPlaylistExpanded(current);
                    broadcastExpanded(playlist);
                    // Saving runs after the EXPANDED broadcast, so listeners see the expansion
                    // first and then a SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, current.id);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((SAVE_ACTION).equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this request is handled, not when it was
            // sent.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if ((CANCEL_ACTION).equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }


    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy; super still queues the intent, which then reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((CANCEL_ACTION).equals(action)) {
                cancelled = true;
                if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // request started.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or failed loader falls through to return null without a new status,
                // leaving LOADING in place.
                if (!store.isCancelled() && !store.isFailed()) {
                    final long age = ((now - store.timestamp));
                    // Example: max age 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a
                    // timestamp in the future (negative age) is also stale; a max age of 0 or less
                    // skips this check.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist playlist = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the LOADED broadcast goes
                    // out.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or filename, or an empty filename, is reported as ERROR_SAVING with no
        // write attempted.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a cancel intent reaches the saver too, while onDestroy
        // leaves it alone during SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        writeStatus(PREFS_KEY_STATUS, value);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which phase failed or was cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist get the newly loaded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before listeners are told.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
