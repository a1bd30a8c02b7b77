/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by action strings built from getActionPrefix. Each step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. Each outcome goes out as a local broadcast carrying filename, playlist
 * id or status extras. The static currentPlaylist links the actions: LOAD sets it, EXPAND reads it
 * and replaces it with the expanded result, and SAVE writes it out. CANCEL is acted on in
 * onStartCommand on the main thread, ahead of the queue.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112078_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand and never reset, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be updated before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives one service instance and is shared with callers of
     * getCurrentPlaylist; the worker replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist unplayable)
    {
        currentPlaylist = unplayable;
    }

    public static String getActionPrefix() {
        return "com.galravik.usanycradio.Radio112078.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                         null, context, Radio112078_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * error broadcast on IOException.
     */
    private void savePlaylist(Playlist unplayable, String filename) {
        if (unplayable == null ||
            filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the shared field; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(unplayable);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    public Radio112078_PlaylistManager() {
        super("Radio112078_PlaylistManager");
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either id may be null and is then left out; the STATUS extra always carries the current
     * status name.
     */
    private void broadcastError(final String filename, String playlistid) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistid != null) {
            intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(final String key, final PlaylistStatus newValue) {
        final SharedPreferences sp = getSharedPreferences("com.galravik.usanycradio.Radio112078.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {                   
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously, so the value is stored before the worker moves on
                // and a later getStatus from another component sees it.
                editor.commit();
            }    
        }          
    }
    
    private void updateStatus(final PlaylistStatus newValue) {
        status = newValue;
        storeStatus("STATUS", newValue);
    }
    
    /**
     * Returns the parsed playlist, or null on cancel, loader failure, staleness or an exception;
     * staleness and exceptions record their own status, while cancel and failure leave it
     * unchanged. A successful read records FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        Playlist playlist = null;
        try {
            // Taken before the load, so age is measured from the start of the request.
            long loadTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) return null;
            final long age = loadTime - loader.timestamp;
            // A limit of 0 or less skips the check. Example: with the one-day default of
            // 86,400,000 ms and a timestamp 90,000,000 ms old, age exceeds the limit and the
            // result is STALE; a timestamp later than loadTime gives a negative age and is also
            // stale.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            } else {
                playlist = loader.read(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.galravik.usanycradio.Radio112078.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf needs the stored string to be an exact PlaylistStatus name.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These read the persisted status rather than the field, so they work from any context,
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);       
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);       
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // abort any ongoing activity
        if (status != PlaylistStatus.SAVING && loader != null && 
            (loader.isPending() || loader.isRunning())) {
            // Marks the loader cancelled by setting its state directly; a loader is skipped while
            // the status is SAVING.
            Playlist.PlaylistLoader.LoaderState cancelledState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            loader.state = cancelledState;
        }
        if (expander != null && 
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        final String actionPrefix = getActionPrefix();
        if ((actionPrefix + "action.LOAD").equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins even when a playlist came back, overwriting the FRESH status
                // set in loadPlaylist; a cancelled expander left from an earlier expand counts
                // too.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {                    
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist already
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure.
                    broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if ((actionPrefix + "action.EXPAND").equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist unplayable = currentPlaylist;
            String playlistid = null;
            // With no current playlist nothing can be expanded, and control falls through to
            // ERROR_EXPANDING below with a null playlist id.
            if (unplayable != null) {
                playlistid = unplayable.id;
                // All four array IDs default to 0, which is not a valid resource ID, so callers
                // must supply each one for getStringArray to succeed.
                final int filesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a missing one does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL received earlier stops the expand before any work.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unplayable.id);
                    return;
                } else if (unplayable != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(unplayable.id, unplayable.name);
                        if (expander != null) {
                            String[] fileResources = resources.getStringArray(filesResId);
                            String[] titleResources = resources.getStringArray(titlesResId);
                            String[] descriptionResources = resources.getStringArray(descriptionsResId);
                            String[] trackTypeResources = resources.getStringArray(trackTypesResId);
                            expander.title = unplayable.title;
                            expander.info = unplayable.info;
                            expander.description = unplayable.description;
                            expander.image = unplayable.image;
                            playlist = expander.expand(fileResources, titleResources, descriptionResources, trackTypeResources).build();
                        }
                    }
                }
                // onStartCommand or onDestroy may cancel the expander while expand runs; a
                // cancelled expander discards any result.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistid);
                    return;
                }
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(unplayable);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Same order as LOAD: replace currentPlaylist before broadcasting its id.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or the error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistid);
                }
                return;
            }

            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistid);

        } else if ((actionPrefix + "action.SAVE").equals(action)) {
            // savePlaylist sets its own final status; with no current playlist it ends in
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ((actionPrefix + "action.CANCEL").equals(action)) {
            // nothing to do, onStartCommand will have set the cancelled flag
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the running
        // loader or expander while onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
