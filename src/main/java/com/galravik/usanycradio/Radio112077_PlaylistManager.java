/*
 * Runs playlist work on a background worker thread, one intent at a time, for four actions: load a
 * saved playlist, expand the current playlist from string-array resources, save it, and cancel.
 * Results go out as app-local broadcasts. Each status change is written both to a field and to
 * SharedPreferences, so the static helpers can report progress without a service instance. The
 * playlist being worked on is kept in a static field, so EXPAND and SAVE only succeed after a
 * LOAD, or a setCurrentPlaylist call, has supplied one. CANCEL is handled in onStartCommand on the
 * main thread, through volatile flags that the worker checks after its work returns.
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

public class Radio112077_PlaylistManager extends IntentService {


    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy read
     * and cancel it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;


    /**
     * Set only by EXPAND; cancelled from the main thread in the same way as the loader.
     */
    private volatile Playlist.PlaylistExpander expander;


    /**
     * In-memory copy of the last status. Broadcast extras read this copy, while other components
     * see the persisted one through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private LocalBroadcastManager broadcastManager;


    /**
     * Set by CANCEL in onStartCommand; LOAD and EXPAND check it after their work finishes.
     */
    private volatile boolean cancelled;


    public Radio112077_PlaylistManager() {
        super("Radio112077_PlaylistManager");
    }


    /**
     * Max age is 0 here, which skips the staleness test in loadPlaylist, so a saved file of any
     * age is accepted. The one-day default in onHandleIntent applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                getActionPrefix() + "action.LOAD", null, context, Radio112077_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }


    /**
     * Returns a playlist only on the FRESH path. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING when the loader ends cancelled or failed
     * without throwing. Example: max age 86400000 and a file stamped two days before the start
     * gives an age of 172800000, which is above the limit, so the status is STALE and the result
     * is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        // The time is taken before loading, so the age compares the file's timestamp with the time
        // of the request, not the time the load finished.
        final long millisecondsAtStart = System.currentTimeMillis();
        if (loader != null) {
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillis = millisecondsAtStart - loader.timestamp;
                    // A negative age, meaning a timestamp later than the start, also counts as
                    // stale whenever a max age is set.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before it is returned and
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Works from any context because it reads only the shared preferences file, not the service's
     * field. It returns UNKNOWN when no status has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112077.PlaylistManager.";
    }


    /**
     * Static so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * plus an error broadcast. Success returns early after the SAVED broadcast, so only an
     * IOException falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Every change is persisted at once, so callers of isLoadingOrExpanding and the other helpers
     * see each step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", this.status);
    }


    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit writes synchronously, blocking the worker thread until the status is stored.
     */
    private void persistStatus(final String statusKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Null arguments are left out of the extras. The status extra carries the current status name
     * so receivers can tell failure kinds apart.
     */
    private void broadcastError(String sourceFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        if (sourceFilename != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", sourceFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * The three helpers below decide from the persisted status alone.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this app-local manager, so it must exist
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but not while SAVING, because savePlaylist
        // reuses the loader field for the save in progress.
        if (this.status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, taking queued intents in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                String playlistId = null;
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns. Any of the three flags
                    // gives CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    } else if (playlist != null) {
                        playlistId = playlist.id;
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(
                                    "com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra(
                                    "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // The status extra gives the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                // EXPAND works on whatever playlist is current, so a LOAD or setCurrentPlaylist
                // call has to come first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                String sourcePlaylistId = null;
                Playlist expandedPlaylist = null;
                boolean expandAfterSaving = false;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The four resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four ids.
                int itemsId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
                int labelsId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                // The save-after-expanding flag is read only when the filename is not the empty
                // string.
                if (!"".equals(filename)) {
                    expandAfterSaving = intent.getBooleanExtra(
                            "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            final String[] items = resources.getStringArray(itemsId);
                            final String[] labels = resources.getStringArray(labelsId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.title = sourcePlaylist.title;
                            expander.info = sourcePlaylist.info;
                            expander.description = sourcePlaylist.description;
                            expander.image = sourcePlaylist.image;
                            // The four arrays are passed to the expander in this order: items,
                            // labels, descriptions, track types.
                            expandedPlaylist = expander.expand(items, labels, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand wins over any result that was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast goes
                        // out.
                        setCurrentPlaylist(expandedPlaylist);
                        playlistExpandedIntent.putExtra(
                                "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (expandAfterSaving) {
                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
