/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND builds a larger playlist from string-array resources named in the intent, and
 * SAVE writes the current playlist to a file. The result of a load or expansion is kept in the
 * static currentPlaylist, which other code reads and replaces through the static accessors. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * status queries work from any ContextWrapper without the service instance. Outcomes go out as
 * local broadcasts, and a CANCEL intent is acted on in onStartCommand while onHandleIntent is
 * still busy.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio112097_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and callers; it is replaced only after a successful load or
     * expansion, and SAVE and EXPAND read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * this class never resets it, so once set, later LOAD and EXPAND requests in this instance end
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy acts on whichever of those ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept after an expansion ends, so a later LOAD still sees its cancelled state in the
     * cancellation check.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Radio112097_PlaylistManager() {
        super("Radio112097_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any file that reads successfully is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112097.PlaylistManager.action.LOAD", null, context, Radio112097_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Writes aCurrentPlaylist through a new loader. Success gives SAVED and a PLAYLIST_SAVED
     * broadcast. A null playlist, a null or empty name, or an IOException gives ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist aCurrentPlaylist, String aFileName) {
        IOException pglException;

        if (aCurrentPlaylist == null || aFileName == null || "".equals(aFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigning the field rather than a local lets a cancel request reach this loader, though
        // onDestroy skips it while status is SAVING.
        loader = new Playlist.PlaylistLoader(aCurrentPlaylist);
        if (loader == null) {
            return;
        }
        try {
            this.loader.save(this, aFileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(aFileName);
            return;
        } catch (IOException e) {
            pglException = e;
        }
        pglException.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(aFileName, null);
    }

    /**
     * Every status change goes through here so the field and the stored value stay in step; the
     * static getStatus sees only the stored copy.
     */
    private void setStatus(PlaylistStatus aPlaylistStatus) {
        this.status = aPlaylistStatus;
        this.saveStatus("STATUS", aPlaylistStatus);
    }

    private void broadcastPlaylistSaved(String aFileName) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", aFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String aName, PlaylistStatus tPlaylistStatus) {
        SharedPreferences tPrefs = getSharedPreferences("com.galravik.usanycradio.Radio112097.PlaylistManager", Context.MODE_PRIVATE);
        if(tPrefs != null) {
            SharedPreferences.Editor tEditor = tPrefs.edit();
            if(tEditor != null) {
                tEditor.putString(aName, tPlaylistStatus.name());
                // commit writes synchronously, so the new status is visible to getStatus as soon
                // as setStatus returns.
                tEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String aFileName, String aPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        if (aFileName != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", aFileName);
        }
        if (aPlaylistId != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus tStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences tPrefs = wrapper.getSharedPreferences("com.galravik.usanycradio.Radio112097.PlaylistManager", Context.MODE_PRIVATE);
        if(tPrefs != null && tPrefs.contains("STATUS")) {
            tStatus = PlaylistStatus.valueOf(tPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return tStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Common start of the action strings used here; for example, the LOAD action and the
     * PLAYLIST_SAVED broadcast both begin with it.
     */
    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112097.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper uses it; these
        // broadcasts stay inside the app process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any current tasks
        if (status != PlaylistStatus.SAVING) {
            // The loader is left alone while a save runs, so a write in progress is not marked
            // cancelled; the expander is cancelled either way.
            if (loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        Intent intent;
        Resources tResources;
        String fileName;

        if (aIntent == null) {
            return;
        }
        String action = aIntent.getAction();
        if ("com.galravik.usanycradio.Radio112097.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            fileName = aIntent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent always
            // sends 0 instead.
            long tMaxAge = aIntent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // loadPlaylist returns null for stale, missing, failed or cancelled loads and leaves
            // the reason in status, which the not-loaded broadcast reports.
            Playlist tLoadedPlaylist = loadPlaylist(fileName, tMaxAge);
            // The expander check also catches an expansion cancelled earlier in this instance,
            // since the field outlives that request.
            if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (tLoadedPlaylist != null) {
                if (tLoadedPlaylist != null) {
                    intent = new Intent();
                    intent.setAction("com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = tLoadedPlaylist;
                    intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
                    intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", tLoadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent);
                }
            } else {
                intent = new Intent();
                intent.setAction("com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // For a load that failed, this still reads LOADING, because loadPlaylist returns
                // without setting a new status.
                intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
            }
        } else if ("com.galravik.usanycradio.Radio112097.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist loaded earlier; without one it fails at once,
            // with no playlist id in the error.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist aPlaylist = null;
            // Kept so the cancel and error broadcasts name the source playlist even after
            // currentPlaylist is replaced.
            String tPlaylistId = currentPlaylist.id;

            int tFilesResId = aIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
            int tTitlesResId = aIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int tDescriptionsResId = aIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int tTrackTypeResId = aIntent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String tLoadResId = aIntent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING flag and a file name that is not empty; a null
            // name still passes this test and then ends in ERROR_SAVING inside savePlaylist.
            boolean tSave = !"".equals(tLoadResId) && aIntent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                if (currentPlaylist == null) {
                    aPlaylist = null;
                } else {
                    tResources = this.getResources();
                    if (tResources != null) {
                        // The expander takes the id and name, and the title, info, description and
                        // image are copied over before expand builds the new playlist.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] tFiles = tResources.getStringArray(tFilesResId);
                            String[] tTitles = tResources.getStringArray(tTitlesResId);
                            String[] tDescriptions = tResources.getStringArray(tDescriptionsResId);
                            String[] tTypes = tResources.getStringArray(tTrackTypeResId);
                            this.expander.title = currentPlaylist.title;
                            this.expander.info = currentPlaylist.info;
                            this.expander.description = currentPlaylist.description;
                            this.expander.image = currentPlaylist.image;
                            aPlaylist = this.expander.expand(tFiles, tTitles, tDescriptions, tTypes).build();
                        } else {
                            aPlaylist = null;
                        }
                    } else {
                        aPlaylist = null;
                    }
                }
            }

            // A cancel arriving while expand ran is seen here and wins over a result that was
            // already built.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, tPlaylistId);
                return;
            } else {
                if (aPlaylist != null) {
                    // AudioService is notified with currentPlaylist before the expanded one
                    // replaces it below.
                    setStatus(PlaylistStatus.EXPANDED);
                    //fire the expanded event
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (aPlaylist != null) {
                        intent = new Intent();
                        intent.setAction("com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in the LOAD path.
                        currentPlaylist = aPlaylist;
                        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", aPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent);
                    }
                    if (tSave) {
                        // A save here moves the status from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        savePlaylist(aPlaylist, tLoadResId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, tPlaylistId);
                    return;
                }
            }
        } else if ("com.galravik.usanycradio.Radio112097.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no file name.
            setStatus(PlaylistStatus.SAVING);
            fileName = aIntent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.galravik.usanycradio.Radio112097.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation was already applied in onStartCommand; the queued CANCEL intent only
            // has to be drained here.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of the queued work, so a
        // CANCEL can stop the loader or expander that onHandleIntent is running now. The intent is
        // still passed to super and queued after stopSelf.
        if (intent != null) {
            if ("com.galravik.usanycradio.Radio112097.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads aFileName and returns the playlist only when it is fresh; otherwise it returns null
     * with the reason in status.
     */
    private Playlist loadPlaylist(String aFileName, long aMaxAge) {
        Playlist tRetval = null;
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus tStatus;
        if (this.loader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the age.
                long tNow = System.currentTimeMillis();
                this.loader.load(this, aFileName);
                // Returns null with status unchanged, still LOADING from onHandleIntent.
                if (loader.isCancelled() || loader.isFailed()) {
                    return tRetval;
                }

                long tAge = tNow - loader.timestamp;
                // Example: with tNow 10000, timestamp 4000 and aMaxAge 5000, the age is 6000,
                // above the limit, so the result is STALE and null. A negative age counts as stale
                // too, and an aMaxAge of 0 or less accepts any age.
                if (aMaxAge > 0 && (tAge < 0 || tAge > aMaxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    tRetval = loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(tRetval);
                }
                return tRetval;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND; this is caught before the wider
                // IOException.
                tStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                tStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(tStatus);
        }
        return tRetval;
    }

}
