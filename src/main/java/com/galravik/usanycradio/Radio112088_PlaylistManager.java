/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a full playlist from the shared current playlist and four string-array
 * resources, and SAVE writes the shared playlist to a file. Every status change is kept both in
 * the instance and in private SharedPreferences, so the static status helpers work without a
 * service instance. Results go out as local broadcasts, and a loaded or expanded playlist replaces
 * the static shared playlist before its broadcast is sent. CANCEL is caught in onStartCommand on
 * the main thread, so it can reach a loader or expander that is still running.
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
 * Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE never
 * overlap within one service instance.
 */
public class Radio112088_PlaylistManager extends IntentService {
    // Intent extras use a prefix without the "Radio112088." part used by actions and broadcasts
    private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.";

    /**
     * Set in onCreate, and every broadcast helper uses it, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each EXPAND, so a cancel only reaches the most recent expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy only reaches the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last status written to SharedPreferences; broadcastError and
     * broadcastPlaylistNotLoaded copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Radio112088_PlaylistManager() {
        super("Radio112088_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started this way reads the
     * file however old it is; without the extra, onHandleIntent would fall back to its one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio112088_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file loaded without being cancelled or failing and
     * passed the age check; otherwise it returns null. A cancelled or failed load sets no status,
     * so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long loadStartTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.isFailed()) {
                        // Age runs from the timestamp recorded in the file to the moment this load
                        // began.
                        long ageMillis = loadStartTimeMillis - this.loader.timestamp;
                        // A zero or negative max age accepts any file; otherwise the age must lie
                        // in 0..max, so a timestamp in the future also counts as stale. Example:
                        // timestamp 1000, start 5000 and max 3000 give an age of 4000, so the
                        // status becomes STALE and nothing is read.
                        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                            playlist = this.loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist here, before onHandleIntent
                            // sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, kept apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers without the service instance, or calling after it has
     * stopped, see the last step reached; it is UNKNOWN when nothing was ever stored. The
     * preference file name must match the one used in saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.galravik.usanycradio.Radio112088.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112088.PlaylistManager.";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Process-wide and shared by every instance and caller: it is the source for EXPAND and SAVE
     * and is replaced after each successful load or expand.
     */
    private static Playlist sharedPlaylist;

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
     * the loader is touched; on success the status ends as SAVED and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader here means a later CANCEL marks this save's loader, but onDestroy
        // leaves the loader alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(str);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(str, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; every status change goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.galravik.usanycradio.Radio112088.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out of the intent; the STATUS extra always
     * holds the current status, so receivers can tell which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor, because the service Context is not ready
        // until onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a loader that is pending or running as cancelled, except while the status is
        // SAVING.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled as the service is destroyed.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the stored status, so they reflect work by any instance, including one
     * that has already ended.
     */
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // The status stays LOADING throughout the load; because it is persisted,
                // isLoadingOrExpanding can see it from other components.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // The default of 86400000 ms is 24 hours; createLoadIntent always supplies 0
                // instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty filename fails at once with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes precedence over any result: the cancelled flag, a cancelled
                // loader or a cancelled expander each give CANCELLED_LOADING, even when a playlist
                // was read.
                if (this.cancelled || !((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null playlist here is reported with whatever status loadPlaylist left:
                    // STALE, NOT_FOUND, ERROR_LOADING or, after a failed load, LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the static shared playlist, so setCurrentPlaylist or an
                // earlier LOAD must have set it; otherwise the result is ERROR_EXPANDING with no
                // playlist ID.
                Playlist audioFiles = sharedPlaylist;
                if (audioFiles != null) {
                    String playlistId = audioFiles.id;
                    int saveAfterExpanding = 0;
                    // Each ID must name a string-array resource, since each of these extras falls
                    // back to 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null filename passes this test, so the later save is still attempted and
                    // ends in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = 1;
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before the expander was created stops the work here,
                    // before anything is built.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, audioFiles.id);
                        return;
                    } else if (audioFiles != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(audioFiles.id, audioFiles.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new expander copies the source playlist's title, info,
                                // description and image, then builds from the four resource
                                // arrays.
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.title = audioFiles.title;
                                currentExpander.info = audioFiles.info;
                                currentExpander.description = audioFiles.description;
                                currentExpander.image = audioFiles.image;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander gives
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the broadcast below
                        // carries the expanded one and stores it as the shared playlist.
                        AudioService.onPlaylistExpanded(audioFiles);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // The save runs within the same intent, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding != 0) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
                // playlist or filename is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            } else {
                (getActionPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist get this playlist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent for each load that was not cancelled but produced no playlist; the status name tells
     * receivers why.
     */
    private void broadcastPlaylistNotLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Stored before sending, so receivers reading getCurrentPlaylist see the expanded
            // playlist.
            sharedPlaylist = playlist;
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL is acted on here. This runs on the main thread while the worker may still be
        // inside onHandleIntent, so the flags are set directly instead of waiting in the queue.
        if (!(intent == null || !(getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to super and queued for the worker.
        return super.onStartCommand(intent, flags, startId);
    }
}
