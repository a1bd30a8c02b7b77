/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static getStatus helpers can report progress from any
 * context. Results go out as local broadcasts carrying the filename, playlist id or status. A
 * loaded or expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE
 * requests use as their source. CANCEL intents are caught on the main thread in onStartCommand,
 * which sets a flag and cancels the active loader or expander; the worker checks these after its
 * work returns.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio112080_PlaylistManager extends IntentService {
    
    /**
     * Assigned in onCreate. Every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report the reason. It is volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read by the worker thread after loading
     * and before expanding.
     */
    private volatile boolean cancelRequested;
    /**
     * The most recent loader, whether created for a load or a save. It is kept in a field so
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The most recent expander, kept for the same main-thread cancellation as loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance and readable through getCurrentPlaylist while the
     * service is not running. It is replaced by a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio112080_PlaylistManager() {
        super("Radio112080_PlaylistManager");
    }

    //--------------------------------------------------------------------------------------------------
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
        // whatever its timestamp. A LOAD intent without this extra gets one day instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            
        return intent;
    }
    
    
    /**
     * Returns the parsed playlist only if the load is neither cancelled nor failed and the file is
     * fresh enough. Otherwise it returns null, and status shows STALE, NOT_FOUND or ERROR_LOADING.
     * If the loader reports cancelled or failed, status stays at the LOADING set by
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The clock is read before load, so time spent reading the file does not count toward
            // the age.
            long now = System.currentTimeMillis();
            try {
                loader.load(this, filename);
                if(! (loader.isCancelled() || loader.isFailed())) {
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
                    // ms before now, the age exceeds the limit and the result is STALE with null
                    // returned. A negative age, meaning a timestamp in the future, is also stale.
                    long age = now - loader.timestamp;
                    
                    // If more time than allowed has passed since the playlist was loaded, then don't use it.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The body is parsed only after the age check passes, so a stale file is
                        // never read in full.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        
                        // AudioService is told before onHandleIntent replaces currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        
                    }
                }
            } 
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                // A missing file is an expected condition, so no stack trace is printed.
            } 
            catch (IOException e) {
                // Any I/O failure other than a missing file ends here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    

    //--------------------------------------------------------------------------------------------------
    private static final String PROP_PREFIX = "com.galravik.usanycradio.Radio112080.PlaylistManager.";
    /**
     * Key of the status entry inside the PROP_PREFS preferences file.
     */
    private static final String PROP_STATUS = "STATUS";

    private static final String PROP_PREFS = "com.galravik.usanycradio.Radio112080.PlaylistManager";
    /**
     * Every ACTION_ and BROADCAST string below begins with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return PROP_PREFIX;
    }


    /**
     * Reads the persisted status, so callers can query it without a reference to the service
     * instance. It returns UNKNOWN when no status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
        SharedPreferences prefs = context.getSharedPreferences(PROP_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null)) {
            if (prefs.contains(PROP_STATUS)) 
            {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
            
        return status;
    }

    

    //--------------------------------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist) {
        // The next EXPAND uses this playlist as its template, and the next SAVE writes it.
        currentPlaylist = playlist;
    }

    
    //--------------------------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename) {
        // With no playlist, or a null or empty filename, the result is ERROR_SAVING. The error
        // broadcast omits the filename extra when the filename is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is recorded before writing so that onDestroy, which skips cancelling the
            // loader while SAVING, does not interrupt the save.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel reaches this save's loader rather
            // than an earlier load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } 
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    
    //--------------------------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts within this instance, and the preference serves the static
        // status queries.
        this.status = status;
        putStatus(PROP_STATUS, status);
    }
    
    
    //--------------------------------------------------------------------------------------------------
    private void broadcastSaved(String filename) {
        // Receivers get the saved filename in EXTRA_FILENAME.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    
    //--------------------------------------------------------------------------------------------------
    private void putStatus(String property, PlaylistStatus status) {
        // commit() writes synchronously on the worker thread, so the new status is stored before
        // the calling step continues.
        SharedPreferences prefs = getSharedPreferences(PROP_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null)) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                editor.commit();
            }
        }
    }
    

    //--------------------------------------------------------------------------------------------------
    private void broadcastError(String filename, String playlistId) {
        
            
        // EXTRA_STATUS comes from the status field, so each caller sets the status first and the
        // broadcast carries the failure reason.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        // Null values are left out entirely, so receivers can test for the extra's presence.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * These helpers read the persisted value, so they reflect the last status written by any
     * instance. For example, a stopped service whose last write was LOADING still reads as
     * loading.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster delivers only to receivers in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // An ongoing save is left alone; otherwise a pending or running loader is marked CANCELLED
        // by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Cancels an expansion that is still pending or running when the service is destroyed.
            expander.cancel();
        }
                
        super.onDestroy();
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach work the worker thread is already doing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            // After stopSelf, onDestroy cancels whatever loader or expander is still active.
            stopSelf();
         }
        
        // The super call queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day limit; createLoadIntent passes 0 to
                // turn the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                
                // LOADING is set before the filename check, so status queries report loading at
                // once.
                setStatus(PlaylistStatus.LOADING);
                
                // A null or empty filename fails with ERROR_LOADING, and the error broadcast has
                // no filename extra when it is null.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns. A cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left
                    // unchanged.
                    if ((cancelRequested) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the template for later EXPAND and SAVE
                        // requests.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra explains the null result, for example STALE or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from whatever playlist is current when the request is handled.
                final Playlist template = currentPlaylist;
                if (template != null) {
                    final String playlistId = template.id;
                    // A missing resource-id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    
                    // A cancel that arrived earlier stops the request before any resources are
                    // read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }
                    else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the template's id and name; title, info,
                            // description and image are copied onto it below.
                            expander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (expander != null) {
                                String[] files  = resources.getStringArray(filesResourceId);
                                String[] titles  = resources.getStringArray(titlesResourceId);
                                String[] descriptions  = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.title = template.title;
                                expander.info = template.info;
                                expander.description = template.description; 
                                expander.image = template.image;
                                // The four arrays go to expand() in the order files, titles,
                                // descriptions, track types, and build() produces the new
                                // playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // The expander may be cancelled from the main thread during expand(), so the
                    // outcome is rechecked here.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the template, before currentPlaylist is replaced
                        // with the expanded playlist.
                        AudioService.onPlaylistExpanded(template);
                        
                        
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when expansion produced no playlist or getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id, so the error broadcast has neither
                    // extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist template = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(template, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    

    /**
     * Request actions; CANCEL is acted on in onStartCommand and ignored in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112080.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galravik.usanycradio.Radio112080.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galravik.usanycradio.Radio112080.PlaylistManager.action.SAVE";  
    public static final String ACTION_CANCEL = "com.galravik.usanycradio.Radio112080.PlaylistManager.action.CANCEL";
    
    /**
     * Keys for intent extras, used both in requests and in the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =  "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * All broadcasts go through LocalBroadcastManager and carry CATEGORY_DEFAULT.
     */
    public static final String BROADCAST = "com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast";
    public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
    
}
