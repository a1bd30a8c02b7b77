/*
 * Runs playlist loading, expansion and saving as queued background work on one worker thread, and
 * reports results to in-process listeners as local broadcasts. Each stage's status is written to
 * shared preferences, so static helpers can report progress without a reference to the running
 * service. A load stores the playlist in a static field. A later expand intent reads that field,
 * builds the expanded playlist from string-array resources, puts it back in the field and can then
 * save it. Cancel intents are handled on the calling thread in onStartCommand, which flags the
 * running loader and expander and stops the service.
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

public class Radio112119_PlaylistManager extends IntentService {
    /**
     * Prefix for actions, broadcasts and the preferences file name; the EXTRA_ keys spell out
     * their own prefix, so changing this one does not rename them.
     */
    public static final String KEY_PREFIX = "com.galravik.usanycradio.Radio112119.PlaylistManager.";

    public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_KEY_PREFIX = KEY_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_KEY_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_KEY_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_KEY_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_KEY_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_KEY_PREFIX + "ERROR";

    /**
     * The prefix minus its final dot, so the preferences file is named
     * "com.galravik.usanycradio.Radio112119.PlaylistManager".
     */
    private static final String SHARED_PREF_NAME = KEY_PREFIX.substring(0,KEY_PREFIX.length()-1);
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";
    
    /**
     * Static, so the playlist outlives a single intent and a single service instance within the
     * process; written after a successful load or expansion, and read by expand and save.
     */
    private static Playlist sharedPlaylist = null;
    
    /**
     * The volatile fields cross threads: status, loader and expander are written on the worker
     * thread and read in onDestroy or onStartCommand on the main thread, while cancelled is
     * written on the main thread and read on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return KEY_PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 accepts a playlist of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the saved file through a new loader kept in the field so a cancel can reach it.
     * Returns the playlist only when it is young enough; otherwise returns null and leaves the
     * reason in the status. A cancelled or failed load sets no status here and also returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        try {
            if (loader != null) {
                // The clock is read before loading, so the age is measured from the start of this
                // call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // If we find a playlist, return it unless an age threshold is exceeded.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Status is already FRESH when the audio service is called, so a status
                        // query made from that call sees the load as done.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        // It's stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException nfex) {
            // A missing file is reported as NOT_FOUND rather than as a load error; this catch has
            // to stay ahead of the IOException one because FileNotFoundException is a subclass of
            // it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } 
        return loadedPlaylist;
    }

    /**
     * These queries read the persisted value, not the field, so they work from any component with
     * a context and reflect the last stage any instance recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw); 
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw); 
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw); 
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    /**
     * Writes the playlist through a loader that wraps it, kept in the loader field so onDestroy
     * and a cancel can see it. Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an
     * error broadcast when the playlist or filename is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            // Shouldn't happen.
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
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every status change is persisted at once, so the static queries never see a value older than
     * the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SHARED_PREF_STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent publishIntent = new Intent();
        publishIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
        publishIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(publishIntent);
    }
    
    /**
     * Stores the enum constant's name, which getStatus turns back into a constant with valueOf;
     * commit blocks the calling thread, which for every setStatus call here is the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());

                // Ensure value is persisted.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
     * constant name, as saveStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus pls = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            pls = sharedPref.contains(SHARED_PREF_STATUS_KEY) ? 
                      PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : 
                      PlaylistStatus.UNKNOWN;
        }
        return pls;
    }


    /**
     * The error broadcast carries the current status name, which tells receivers which stage
     * failed, for example ERROR_SAVING or CANCELLED_EXPANDING; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify listeners of the error.
        Intent publishIntent = new Intent();
        publishIntent.setAction(BROADCAST_ERROR);
        publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
        publishIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            publishIntent.putExtra(EXTRA_FILENAME, filename);            
        }
        if (playlistId != null) {
            publishIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        }
        broadcastManager.sendBroadcast(publishIntent);
    }

    public Radio112119_PlaylistManager() {
        super("Radio112119_PlaylistManager");
    }

        @Override
    public void onCreate() {
        // The manager must exist before any intent is handled, because every broadcast helper
        // dereferences it.
        super.onCreate();
        // Create local broadcast manager for communications with Service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While saving, the loader is left alone so a write in progress is not marked cancelled; a
     * pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel background load or expansion. 
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true until this
                // branch sets a final status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Intents built by createLoadIntent carry 0 and so skip the one-day default. A
                // null or empty filename fails before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from onStartCommand can land at any point during the load, so all three
                // cancel signals are checked afterwards; a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    // Notify listeners that the playlist has loaded.
                    if (loadedPlaylist != null) {
                        Intent publishIntent = new Intent();
                        publishIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared field is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        sharedPlaylist = loadedPlaylist;
                        publishIntent.putExtra(EXTRA_FILENAME, filename);
                        publishIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(publishIntent);
                    }
                } else {
                    Intent publishIntent = new Intent();
                    publishIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    publishIntent.putExtra(EXTRA_STATUS, status.name());
                    publishIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(publishIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = sharedPlaylist;
                
                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one it fails with an error broadcast that has no filename or id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each of the four string-array resource ids has to be supplied; a missing one
                // defaults to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename. An empty filename turns saving off,
                // while a null one leaves it on, and savePlaylist then reports ERROR_SAVING.
                final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Load the track data from the application's resources.
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in its field before expand runs, so a cancel or
                        // onDestroy on the main thread can stop it mid-run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The playlist's display fields are copied onto the expander, then the
                            // expanded playlist is built from the four arrays.
                            expander.title = playlist.title;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                if (expander != null && expander.isCancelled()) {
                    // Expansion cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                
                if (expandedPlaylist != null) {
                    // The shared field is replaced by the expanded playlist before the broadcast,
                    // and only then does the optional save run, so the saved copy is the one
                    // receivers were told about.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Notify listeners that the playlist has expanded.
                    if (expandedPlaylist != null) {
                        Intent publishIntent = new Intent();
                        publishIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist =  expandedPlaylist;
                        publishIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(publishIntent);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);                    
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, whose input check can still
                // turn it into ERROR_SAVING, for example when no playlist has been loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, whereas onHandleIntent
            // takes intents one at a time behind the current work, so a cancel reaches a load or
            // expansion that is already running.
            if (ACTION_CANCEL.equals(action)) {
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
        // The cancel intent is still passed to the superclass; if onHandleIntent receives it, it
        // matches no action branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
