/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and also in shared preferences under "STATUS", so other components can check
 * progress through the static getStatus helpers without binding to the service. Loaded or expanded
 * playlists go into a static field that getCurrentPlaylist and setCurrentPlaylist share, and the
 * expand and save actions work on whatever that field holds, so a load or setCurrentPlaylist must
 * come first. A cancel intent is caught in onStartCommand on the main thread, where it flags the
 * loader and expander the worker may be running.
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
public class Radio112117_PlaylistManager extends IntentService {
    /**
     * These actions choose the branch taken in onHandleIntent, and any other action is ignored
     * there.
     */
    private static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112117.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.usanycradio.Radio112117.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.usanycradio.Radio112117.PlaylistManager.action.SAVE";
    // Action for cancelling loading, expanding or saving a playlist.
    private static final String ACTION_CANCEL = "com.galravik.usanycradio.Radio112117.PlaylistManager.action.CANCEL";

    /**
     * Extras read from request intents; the four resource-ID extras name string-array resources
     * for the expand action, and a missing one reads as 0.
     */
    public static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Only save the playlist if the string extra PlaylistManager.extra.FILENAME has a length greater than 0.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Maximum age in millisecs of a loaded playlist.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras put on outgoing broadcasts: the playlist id and the name of the current status.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.ERROR";
    /**
     * Also the name of the shared preferences file that holds the persisted status.
     */
    public static final String PREFS_NAME = "com.galravik.usanycradio.Radio112117.PlaylistManager";

    /**
     * Assigned in onCreate, and every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so later load and expand requests handled by
     * the same service instance end as cancelled.
     */
    private volatile boolean expandCancelled;
    /**
     * Static so it outlives service instances, since an IntentService stops itself once its queue
     * is empty.
     */
    private static Playlist currentPlaylist;

    public Radio112117_PlaylistManager() {
        super("Radio112117_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action Load. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112117_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would use its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads the playlist from a file.
     *
     * @param filename Playlist filename.
     * @param maxAge Maximum age in milliseconds of the loaded playlist, or 0 for no limit.
     * @return The playlist if it was loaded and its age is within maxAge.
     *         Otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field so a cancel from onStartCommand or onDestroy can mark it while the
        // load is running.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist;

        if (loader != null) {
            try {
                // Taken before the load so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns without changing status, so a failed load leaves it at LOADING;
                // onHandleIntent reports a cancelled load separately.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                long age = now - loader.timestamp;

                // Example: maxAge 3600000 and a file timestamp two hours before now give age
                // 7200000, which is over the limit, so the result is STALE and null. A negative
                // age (timestamp in the future) also counts as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before it is returned to
                // onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // The NOT_LOADED broadcast later carries this status, so receivers can tell a
                // missing file apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status, so it works from any context even when the service isn't
     * running; Enum.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, and onDestroy skips cancelling the loader while the status is
        // SAVING, so a save in progress is left to finish.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously on the calling
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers learn which stage failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running load as cancelled when the service is torn down, but leaves
        // the loader alone during a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio112117_PlaylistManager.EXTRA_FILENAME);
                // Falls back to one day (86400000 ms) when the extra is absent, although
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after the load so a cancel that arrives mid-load ends as
                // CANCELLED_LOADING and not LOADED or NOT_LOADED; it also trips on the expander
                // left in the field by an earlier cancelled expand.
                if (expandCancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent eventIntent = new Intent();
                        eventIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        eventIntent.putExtra(EXTRA_FILENAME, filename);
                        eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(eventIntent);
                    }
                }
                else {
                    Intent eventIntent = new Intent();
                    eventIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // or still LOADING when the loader reported failure.
                    eventIntent.putExtra(EXTRA_STATUS, status.name());
                    eventIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(eventIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist the last load or setCurrentPlaylist stored.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean doSave = false;

                // A null filename passes this test because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    doSave = true;

                if (expandCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {
                            // Resources.getStringArray throws Resources.NotFoundException for an
                            // id that names no array, such as the 0 default.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source playlist's metadata.
                            expander.title = playlist.title;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;

                            expandedPlaylist = expander.expand(files, titles, descs, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during expansion wins over any result that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the source playlist object, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent eventIntent = new Intent();
                        eventIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Swapped before broadcasting so receivers read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        eventIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(eventIntent);
                    }

                    if (doSave) {
                        // Runs after the EXPANDED broadcast, so the status moves on to SAVED or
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; savePlaylist sets SAVING again and
                // reports a null playlist or empty filename as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Radio112117_PlaylistManager.EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches a loader or
        // expander that is busy on the worker thread; stopSelf then ends the service, and
        // onDestroy cancels as well.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            expandCancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
