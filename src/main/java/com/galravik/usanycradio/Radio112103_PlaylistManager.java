/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a named playlist through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An expand builds a
 * fuller playlist from four string-array resources with Playlist.PlaylistExpander, and a save
 * writes a playlist back through a loader. The last loaded or expanded playlist is held in a
 * static field that expand and save work on, so a load, an expand or setCurrentPlaylist must come
 * first. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * where static helpers read it back, and cancel requests are acted on in onStartCommand rather
 * than waiting in the queue.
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

public class Radio112103_PlaylistManager extends IntentService {
    /**
     * Every action string shares this prefix; getActionPrefix exposes it so receivers can build
     * the matching broadcast action names.
     */
    private static final String ACTION_PREFIX = "com.galravik.usanycradio.Radio112103.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays handed to the expander; each defaults to 0 when
     * absent, and Resources.getStringArray throws Resources.NotFoundException for an id that does
     * not exist, so an expand intent needs all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Shared-preferences file and key under which the name of the current status is persisted for
     * getStatus.
     */
    private static final String PREF_NAME = "com.galravik.usanycradio.Radio112103.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";

    // Default maximum playlist age when the load intent does not specify one.
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile; each holds the most recent loader or expander, which is what a cancel
     * request reaches.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the playlist outlives a service instance: IntentService stops itself once its
     * queue is empty, and a later request runs on a new instance that still sees this value.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only in onStartCommand when a cancel intent arrives; it is checked after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio112103_PlaylistManager() {
        super("Radio112103_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any onHandleIntent call; onCreate runs before
        // the worker handles the first intent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one created by savePlaylist, so it is not
        // marked cancelled; otherwise a running or pending load is stopped by setting its state,
        // and a running or pending expander is cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra means one day, 86,400,000 ms; createLoadIntent passes 0,
                // which turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is tested before the result, so it wins even when a playlist
                    // came back; the error broadcast then carries CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the static current playlist before the
                            // broadcast is sent, so a receiver can fetch it with
                            // getCurrentPlaylist; only its id travels in the intent.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra names the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or
                        // stays LOADING when the loader reports failure without throwing.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist; with none, it ends with
                // ERROR_EXPANDING and an error broadcast that carries no filename or id.
                final Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    final String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is allowed only when the filename is not empty; a
                    // null filename still reads the flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist resultPlaylist;
                    // This check happens once, before the resources are read; a cancel that
                    // arrives during expand is seen afterwards through the expander's own
                    // cancelled state.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = ((playlist != null) ? getResources() : null);
                        if(resources != null) {
                            // A new expander replaces the previous one so that a cancel request
                            // reaches this expansion; it takes the id and name, and the title,
                            // info, description and image are copied from the source playlist
                            // before expand and build produce the result.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.info = playlist.info;
                                playlistExpander.description = playlist.description;
                                playlistExpander.image = playlist.image;
                                resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                resultPlaylist = null;
                            }
                        } else {
                            resultPlaylist = null;
                        }
                    }

                    // The expander's cancelled state is tested before the result, so a cancel
                    // during expansion reports CANCELLED_EXPANDING with the source playlist id
                    // even if a playlist was built.
                    if((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(resultPlaylist != null) {
                        // After EXPANDED is recorded, the result replaces the current playlist
                        // before the broadcast so receivers can fetch it by id; an optional save
                        // then follows and sends its own saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if(resultPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(save) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this request is dequeued; savePlaylist
                // sets SAVING again and reports its own outcome.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent would see it only after the running request finished, so flagging the
        // loader and expander here lets the worker stop early. The intent is still passed to
        // super, so it is queued and then ignored by onHandleIntent.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which again cancels a running or pending loader or
            // expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request for the given file with a max age of 0, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio112103_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the load is cancelled, fails, is stale or throws;
     * it sets the matching status except on cancel or failure, where the caller's LOADING remains.
     * The loader is stored in the field first so that cancel requests can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The age is measured from the moment before loading starts, so the time spent
                // loading does not count toward it.
                final long requestTime = System.currentTimeMillis();

                playlistLoader.load(Radio112103_PlaylistManager.this, filename);
                if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    playlist = null;
                } else {
                    final long lastModified = playlistLoader.timestamp;
                    final long ageMilliSecs = requestTime - lastModified;
                    // With a positive limit, a timestamp in the future or older than the limit
                    // counts as stale: with the default 86,400,000 ms, a request at 100,000,000
                    // and a timestamp of 10,000,000 give an age of 90,000,000, which is over the
                    // limit, so null is returned with STALE. A limit of 0 or less accepts any age.
                    if((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(Radio112103_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND apart from other I/O errors.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(final IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast.
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The save uses a new loader wrapping the playlist, which replaces playlistLoader;
            // onDestroy leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(Radio112103_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch(final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when known, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Each status change goes to both the field and preferences; commit blocks the worker thread
     * until the value is written.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status from any context, giving UNKNOWN when nothing is stored; valueOf
     * accepts only PlaylistStatus names, which saveStatus writes with name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if((settings != null) && settings.contains(STATUS)) {
            final String s = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(s);
        }
        return playlistStatus;
    }

    /**
     * These helpers tell other components from the persisted status whether work is in progress;
     * it reflects the last step recorded by any service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * setCurrentPlaylist lets callers supply the playlist that a later expand or save will use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio112103_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
