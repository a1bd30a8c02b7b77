/*
 * Runs playlist work for the app on the IntentService worker thread: it loads a playlist file,
 * expands the current playlist from string-array resources, saves it, or cancels whatever is
 * running. The current playlist is kept in a static field that other components read and replace
 * through the static accessors. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through getStatus and the is... helpers.
 * Results go out as local broadcasts. A CANCEL intent is acted on in onStartCommand, and
 * onHandleIntent checks for it only after the loader or expander returns.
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

public class Radio112087_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is set after a successful load or
     * expansion, and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to updateStatus; broadcastError and onDestroy read it, so the status must
     * be updated before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the loader or expander
     * the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that asks this service to load a playlist.
     *
     * @param context  used to create the {@link Intent}
     * @param filename the file with the playlist.
     * @return the constructed {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file at any age, because maxAge <= 0 skips
        // the age test. Without this extra, onHandleIntent would default to one day.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112087.PlaylistManager.action.LOAD", null, context, Radio112087_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Creates a service that will perform long-running tasks for the app.
     */
    public Radio112087_PlaylistManager() {
        super("Radio112087_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. After
     * a cancel or failure the caller's LOADING is left as it was. Example: with maxAge 86400000, a
     * timestamp 90000000 ms before now gives an age over the limit, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if( playlistFile != null ) {
            try {
                // Taken before load so that the time spent loading is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
                    final long age = now - playlistFile.timestamp;
                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless maxAge <= 0.
                    if( maxAge <= 0 || (age >= 0 && age <= maxAge) ) {
                        playlist = playlistFile.read(this);
                        updateStatus( PlaylistStatus.FRESH );
                        // AudioService is told before onHandleIntent stores the playlist in
                        // loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        updateStatus( PlaylistStatus.STALE );
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }


    /**
     * Reads the same preference file that saveStatusPref writes, so any component can check
     * progress without binding to the service. Returns UNKNOWN when nothing has been stored.
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences("com.galravik.usanycradio.Radio112087.PlaylistManager", Context.MODE_PRIVATE);
        if( pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf( pref.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }




    public static String getActionPrefix() { return "com.galravik.usanycradio.Radio112087.PlaylistManager."; }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Radio112087_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return skips that error path, and an IOException falls
     * through to it.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if( playlistFile == null ) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                updateStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError(filename, null);
    }

    /**
     * Keeps the {@link PlaylistStatus} and copies it to the shared preferences, where it can be
     * queried with {@link #readStatus(ContextWrapper)}.
     *
     * @param status the status of the playlist.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set before the preference so that a broadcast sent right afterwards carries
        // the new status.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        // Local broadcasts reach only receivers registered inside this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status in the shared preferences under the given key.
     * @param label the preference key
     * @param status the status to store
     */
    private void saveStatusPref(String label, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.galravik.usanycradio.Radio112087.PlaylistManager", Context.MODE_PRIVATE);
        if( pref != null ) {
            SharedPreferences.Editor editor = pref.edit();
            if( editor != null ) {
                editor.putString( label, status.name() );
                // commit writes synchronously, so the status is stored before the next step of the
                // worker runs.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failure status first.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers here, it reads the stored status rather than the instance field, so
     * it also works from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();      // if you override onCreate(), make sure to call super().
        // Every broadcast method uses this manager; it is ready before any intent is handled,
        // because onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so an interrupted teardown does not cut off a
        // write. A pending or running load or expansion is marked cancelled.
        if( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves the playlist depending on the action of the intent.
     *
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if( "com.galravik.usanycradio.Radio112087.PlaylistManager.action.LOAD".equals(action) ) {
                // LOADING is set before the filename is checked, so an empty filename goes LOADING
                // then ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if( filename != null && !"".equals(filename) ) {
                    final Playlist playlist = loadPlaylist( filename, maxAge );
                    // A cancel seen after loading wins over the result, even when a playlist was
                    // read.
                    if( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if( playlist != null ) {
                        if( playlist != null ) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            bcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                            bcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        bcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.galravik.usanycradio.Radio112087.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the current static playlist. With none, the else branch
                // reports ERROR_EXPANDING with a null id.
                Playlist unexpandedPlaylist = loadedPlaylist;
                String unexpandedId = null;
                if(unexpandedPlaylist != null) {
                    unexpandedId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");

                    // True only when the flag extra is true and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false;
                    // A cancel that arrived before expansion starts ends the request without
                    // building anything.
                    if( cancelled ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else {
                        if(unexpandedPlaylist != null) {
                            Resources resources = this.getResources();
                            if(resources != null) {
                                // The expander takes the id, name, title, info, description and
                                // image of the unexpanded playlist. build() produces the new
                                // playlist from the four resource arrays.
                                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if( expander != null ) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    expander.title = unexpandedPlaylist.title;
                                    expander.info = unexpandedPlaylist.info;
                                    expander.description = unexpandedPlaylist.description;
                                    expander.image = unexpandedPlaylist.image;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards any
                    // built playlist.
                    if( expander != null && expander.isCancelled() ) {
                        updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, unexpandedId);
                    }
                    else {
                        if(playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(unexpandedPlaylist);
                            if( playlist != null ) {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so that a save and later requests use it.
                                loadedPlaylist = playlist;
                                bcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                            // Saving comes after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            if( saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            updateStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError(null, unexpandedId);
                        }
                    }
                }
                else {
                    updateStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, unexpandedId);
                }
            }
            else if( "com.galravik.usanycradio.Radio112087.PlaylistManager.action.SAVE".equals(action) ) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME"));
            }
            else if( "com.galravik.usanycradio.Radio112087.PlaylistManager.action.CANCEL".equals(action) ) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancels a running load or expansion of the playlist and stops the service when the
     * cancel action arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued. That lets a
        // cancel reach a load or expansion the worker is already busy with. The CANCEL intent is
        // still passed to super and queued, and onHandleIntent then ignores it.
        if (intent != null) {
            if( "com.galravik.usanycradio.Radio112087.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
                cancelled = true;
                if( playlistFile != null ) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
