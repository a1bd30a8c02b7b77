/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL action intents. Each stage records its progress through
 * setStatus, which keeps the status in a field and in private SharedPreferences, so the static
 * helpers can query it from any context. Outcomes go out as local broadcasts carrying the file
 * name, playlist id or status name. A loaded or expanded playlist becomes the static current
 * playlist, which EXPAND and SAVE read as their input, so they depend on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, so it can flag
 * running work without waiting in the queue.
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

public class Radio112111_PlaylistManager extends IntentService {
    /**
     * Shared across instances: broadcastPlaylistLoaded, broadcastPlaylistExpanded and
     * setCurrentPlaylist set it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * creates and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the persisted status. Error and not-loaded broadcasts include its name, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;
    /**
     * Only a CANCEL intent sets this, and nothing shown resets it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate. Every broadcast method depends on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio112111_PlaylistManager() {
        super("Radio112111_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112111.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist accept the stored file
     * however old it is. The 24-hour default in onHandleIntent applies only when the extra is
     * missing.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        long maxAge = 0;
        Intent intent = new Intent("com.galravik.usanycradio.Radio112111.PlaylistManager.action.LOAD", null, context,
                Radio112111_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio112111_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so any component can call them without
     * binding. In the last two, EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding;
        switch (getStatus(context)) {
        case EXPANDING:
            expanding = true;
            break;
        default:
            expanding = false;
            break;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading;
        switch (getStatus(context)) {
        case LOADING:
        case EXPANDING:
            loading = true;
            break;
        default:
            loading = false;
            break;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving;
        switch (getStatus(context)) {
        case SAVING:
        case EXPANDING:
            saving = true;
            break;
        default:
            saving = false;
            break;
        }
        return saving;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored value must be an exact
     * PlaylistStatus name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus curr = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.galravik.usanycradio.Radio112111.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            curr = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return curr;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.galravik.usanycradio.Radio112111.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the caller moves on
                // to its next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sets the field first, then the persisted copy. Broadcasts sent afterwards read the field, so
     * call setStatus before any broadcast that should report the new state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null unless the file loads, the loader is neither cancelled nor failed, and the data
     * is young enough. The status left behind tells the caller which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus stat = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. Example:
                // with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, loadedAge
                // exceeds maxAge, so the status becomes STALE and null is returned. A negative
                // age, from a timestamp after now, is also stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadedAge = now - loader.timestamp;
                    // A non-positive max age accepts the stored playlist whatever its age.
                    if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException f) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from other I/O errors through the STATUS extra.
                stat = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
            }
        }
        // The status from an exception is applied after the try block, so only one of them is
        // written.
        if (stat != null) {
            setStatus(stat);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING at once. Otherwise the
     * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
     * with an ERROR broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus stat = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy does not mark this loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    stat = PlaylistStatus.ERROR_SAVING;
                }
            }
            if (stat != null) {
                setStatus(stat);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is under way. A pending or running expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112111.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                // 1440 minutes × 60 s × 1000 ms = 86,400,000 ms, which is 24 hours. It is used
                // only when the intent has no MAX_AGE extra.
                long defaultAge = 1440 * 60 * 1000;
                long maxAge = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading and takes precedence. Even a
                    // successfully loaded playlist is then reported as CANCELLED_LOADING and never
                    // made current.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status name: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING if the loader was cancelled or failed.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112111.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist. With none, it reports
                // ERROR_EXPANDING and the broadcast carries no file name or id.
                Playlist audioPlaylist = getCurrentPlaylist();
                Playlist result = null;
                if (audioPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = audioPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and is passed to
                    // getStringArray as it is.
                    int filesId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int namesId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs a filename other than the empty string and also
                    // the SAVE_AFTER_EXPANDING flag, which defaults to false.
                    boolean saveAfterExpanding = !"".equals(filename);
                    if (saveAfterExpanding) {
                        saveAfterExpanding = intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived earlier skips the expansion. The status set here is
                    // what the check below uses to avoid a second error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, audioPlaylist.id);
                        result = null;
                    } else if (audioPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(audioPlaylist.id, audioPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] names = resources.getStringArray(namesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                expander.title = audioPlaylist.title;
                                expander.info = audioPlaylist.info;
                                expander.description = audioPlaylist.description;
                                expander.image = audioPlaylist.image;
                                // The expander copies the source playlist's metadata, receives the
                                // four resource arrays, and build produces the expanded playlist.
                                result = expander.expand(files, names, descriptions, types).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(audioPlaylist);
                        broadcastPlaylistExpanded(result);
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112111.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static current playlist. If that playlist is null, or the
                // filename is missing or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist expandedPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                savePlaylist(expandedPlaylist, filename);
            } else if ("com.galravik.usanycradio.Radio112111.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Publishes the playlist as current before broadcasting, so receivers that call
     * getCurrentPlaylist see it.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (playlist != null) {
            currentPlaylist = playlist;
        }
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also makes the expanded playlist current before broadcasting its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (playlist != null) {
            currentPlaylist = playlist;
        }
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService handles intents one at a time on its worker thread, but onStartCommand runs on
     * the main thread as each one arrives. So CANCEL acts here at once: it flags cancellation,
     * cancels the loader and expander, and stops the service. super still queues the intent, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.galravik.usanycradio.Radio112111.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
