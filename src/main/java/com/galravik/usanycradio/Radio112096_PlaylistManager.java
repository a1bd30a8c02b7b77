/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading goes through loadPlaylist, which rejects stale files, and the result is cached
 * in the static currentPlaylist. Expansion builds a new playlist from four string-array resources
 * and may then call savePlaylist, while saving writes the cached playlist to a named file. Every
 * status change goes through setStatus, which keeps it in a volatile field and persists it to
 * shared preferences so the static getStatus helpers can read it without an instance. Cancel
 * intents are handled in onStartCommand before they are queued: it sets a flag and stops the
 * active loader or expander.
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
 * An {@link android.app.IntentService} subclass for loading, expanding, and saving
 * {@link Playlist}s in a background thread. An IntentService will complete its work before
 * stopping itself.
 */
public class Radio112096_PlaylistManager extends IntentService
{
    private static final String KEY_PREFIX =
        "com.galravik.usanycradio.Radio112096.PlaylistManager.";
    /**
     * Name of the private shared-preferences file that holds the persisted status under
     * KEY_STATUS; storeStatus writes it and getStatus reads it.
     */
    private static final String PREFERENCES_NAME =
        "com.galravik.usanycradio.Radio112096.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is also intercepted in onStartCommand
     * before it reaches the queue.
     */
    public static final String ACTION_LOAD =
        "com.galravik.usanycradio.Radio112096.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.galravik.usanycradio.Radio112096.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.galravik.usanycradio.Radio112096.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.galravik.usanycradio.Radio112096.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME =
        "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses one day; loadPlaylist treats zero or a
     * negative value as no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays handed to the expander; each defaults to 0 when the extra is
     * missing and is passed to getStringArray unchanged.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name in NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS =
        "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in LOADED and EXPANDED broadcasts and in error broadcasts raised
     * during expansion.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX =
        "com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.";
    /**
     * Broadcast actions are sent through the local broadcast manager with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** Indicates that the load finished without a playlist. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent for cancelled loads and expansions and for load, expand and save failures; EXTRA_STATUS
     * tells which one occurred.
     */
    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance within the process. Successful loads and
     * expansions set it, expand and save intents read it, and setCurrentPlaylist can also replace
     * it.
     */
    private static Playlist currentPlaylist;        // Cache the playlist

    /**
     * In-memory status of this instance; onDestroy reads it to decide whether to cancel the
     * loader, and every broadcast copies its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and never reset in this class, so it affects
     * each later load and expansion handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. loadPlaylist and savePlaylist both replace this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate; every broadcast method depends on it being non-null.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Static accessors for the cached playlist and the stored status.
     */
    public static String getActionPrefix() { return KEY_PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; };
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /**
     * Reads the persisted status rather than the instance field, so it reports the last status any
     * instance stored, or UNKNOWN when nothing was stored. valueOf throws if the stored string
     * names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, result.name()));

        return result;
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Updates both copies of the status; storeStatus commits synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    public Radio112096_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Radio112096_PlaylistManager");
    }

    /**
     * Obtains the local broadcast manager used for all broadcasts of this service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops work still pending or running when the service is destroyed. The loader is left alone
     * while the status is SAVING, because savePlaylist reuses the loader field for the write.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * This call will be made serially until the work is completed or the service is terminated
     * while the work thread is running.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
            {
            final String action = intent.getAction();
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;

            if (ACTION_LOAD.equals(action))
                {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. createLoadIntent passes 0L
                // instead, which loadPlaylist treats as no limit.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                    {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over a successful read: a loaded playlist is
                    // then neither cached nor announced as loaded. A cancelled expander left over
                    // from an earlier expansion also counts here.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                        {
                        // Cancel the load even if we have the playlist
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        }
                    else if (playlist != null)
                        {
                        if (playlist != null)
                            {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a load that was not cancelled replaces the cached playlist,
                            // which later expand and save intents use.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    else
                        {
                        // Reached when loadPlaylist returned null without cancellation.
                        // EXTRA_STATUS holds the status it set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    }
                }
            else if (ACTION_EXPAND.equals(action))
                {
                // Expansion works on the cached playlist; without one it fails at once with
                // ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null)
                    {
                    // Captured before expansion so the error broadcasts below can name the
                    // playlist.
                    final String playlistId = currentPlaylist.id;
                    final boolean saveAfterExpanding;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. A null one lets the extra through,
                    // and savePlaylist then rejects the name and broadcasts ERROR_SAVING.
                    if ("".equals(filename))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Checked once before any resources are read; a cancel that arrives while
                    // expand is running is caught through expander.isCancelled below.
                    if (cancelled)
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                        }
                    else if (currentPlaylist != null)
                        {
                        final Resources res = getResources();
                        if (res != null)
                            {
                            // Assigned to the field before expanding so a cancel from
                            // onStartCommand or onDestroy can reach it mid-expansion.
                            expander =
                                new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                                {
                                // The four arrays are read from resources and passed to expand in
                                // this order; how their entries line up is decided by the
                                // expander.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata that expand does not take as arguments is copied from
                                // the cached playlist onto the expander before build.
                                expander.title = currentPlaylist.title;
                                expander.info = currentPlaylist.info;

                                expander.description = currentPlaylist.description;
                                expander.image = currentPlaylist.image;

                                expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                    // Cancellation is checked before the result, so an expansion cancelled mid-run
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        }
                    else if (expandedPlaylist != null)
                        {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is only replaced below.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expandedPlaylist != null)
                            {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                        // Saving runs on this same worker thread before the next queued intent,
                        // moving the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                        }
                    else
                        {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    }
                }
            else if (ACTION_SAVE.equals(action))
                {
                // Saves whatever is cached; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                }
            else if (ACTION_CANCEL.equals(action))
                {
                // Ignore this when the intent service processes it
                }
            }
    }

    /**
     * Handles a cancel request as soon as it arrives, before it reaches the work queue, by
     * flagging the cancellation and stopping any running load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
            {
            if (ACTION_CANCEL.equals(intent.getAction()))
                {
                // Runs on the main thread while onHandleIntent may be busy, so the cancel cannot
                // wait in the queue; the fields it sets are volatile so the worker sees them.
                cancelled = true;

                // This will stop the loading
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stops the service even with intents still queued; onDestroy then cancels any
                // loader or expander that is still pending or running.
                stopSelf();
                }
            }

        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the error. Only the file name or the playlist identifier will be supplied, not
     * both; both parameters may be null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio112096_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers which failure or cancellation occurred.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new loader per load replaces the field, so cancel requests reach the current one.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
            try
            {
            // Age is measured from the moment loading started.
            final long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.isFailed())
                {
                // With the default one-day limit, a file stamped 25 hours ago gives ageMillis
                // 90,000,000, which is above 86,400,000, so the result is STALE. A timestamp in
                // the future gives a negative age and is treated as stale too.
                long ageMillis = currentTimeMillis - loader.timestamp;

                // Don't use stale lists
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                    }

                // The playlist is read only after the age check passes, and AudioService is told
                // about it before onHandleIntent checks for cancellation.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex)
            {
            setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            }

        // The returned playlist will be null on cancellation, failure, or staleness
        return playlist;
    }

    /**
     * Success returns early after broadcasting SAVED. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
            {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try
                {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
                }
                catch (IOException ex)
                {
                ex.printStackTrace();
                }
            }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus)
    {
        // Written with commit, which blocks until the value is stored; setStatus calls this on the
        // worker thread.
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
                {
                editor.putString(key, playlistStatus.name());
                editor.commit();
                }
            }
    }

    /**
     * Creates an intent that loads the named playlist without any limit on its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0L makes loadPlaylist skip the staleness check. The long literal matters
        // because onHandleIntent reads the value with getLongExtra.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112096_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
