/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a saved
 * playlist from a file, expanding the current playlist from string-array resources, or saving it.
 * Each step is recorded as a PlaylistStatus, both in a field and in private shared preferences, so
 * the static helpers can report progress to activities. Results go out as local broadcasts
 * carrying a filename, a playlist id or a status. The last loaded or expanded playlist is kept in
 * a static field, and the expand and save actions read it. A cancel intent is caught in
 * onStartCommand before it is queued, and it marks the loader and expander cancelled;
 * onHandleIntent checks them after each step.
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

public class Radio112110_PlaylistManager extends IntentService {

	// Values used in extra info.
    static final String PLAYLIST_MANAGER_ACTION_PREFIX =
    		"com.galravik.usanycradio.Radio112110.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
            "com.galravik.usanycradio.PlaylistManager.";
    /**
     * The shared preference file name is the action prefix without its trailing dot.
     */
    private static final String PLAYLIST_MANAGER_SP_NAME =
    		PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1);
	private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE =
			PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_FILES_RES =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_MANAGER_FILENAME =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Actions.
	static final String ACTION_PLAYLIST_MANAGER_LOAD =
			PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	static final String ACTION_PLAYLIST_MANAGER_EXPAND =
			PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_PLAYLIST_MANAGER_SAVE =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_PLAYLIST_MANAGER_CANCEL =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    // Broadcasts.
	static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_MANAGER_ERROR =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

	// Infos used with broadcasts.
	private static final String EXTRA_PLAYLIST_MANAGER_STATUS =
			PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Written on the worker thread by setStatus and read in onDestroy on the main thread, so it is
	 * volatile; the loader, expander and cancelled fields below are volatile for the same reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every broadcast sent below goes through it, so it needs onCreate to
     * have run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Last playlist that was loaded or expanded.
    private static Playlist _currentPlaylist;

    public Radio112110_PlaylistManager() {
        super("Radio112110_PlaylistManager");
    }

    /**
     * Reads the persisted status, so any component can query progress without holding the service.
     * If the key is absent it returns UNKNOWN; a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String resultString = "";
        SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SP_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                resultString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(resultString);
            }
        }

        return result;
    }

    /**
     * Updates the field before persisting it, so broadcastError, which reads the field, sends the
     * same status that getStatus will return.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

	private void persistStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SP_NAME,
                Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				String statusString = status.name();
				editor.putString(key, statusString);
				// commit writes synchronously, so a getStatus call from another thread sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
    }

	/**
	 * Create intent with filename of playlist file.
	 */
	static Intent createLoadIntent(final Context context,
            final String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context,
                Radio112110_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // used when the extra is absent.
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Deserialize and return playlist in playlist file.
	 * @param maxAge If this is > 0, we only load the playlist if it
     * is within this age in milliseconds. Otherwise, we do not load it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// DO NOTHING
				}
				else {
					final long age = now - loader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        _currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
     * without touching storage.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saver in the loader field while the status is SAVING lets onDestroy see
            // it and leave the write to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The error broadcast carries the current status, so receivers can tell which step failed, for
     * example ERROR_SAVING or CANCELLED_EXPANDING; the filename and id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Return last playlist that was loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    /**
     * Like the checks below, this reads the persisted status rather than the field, so it works
     * from any ContextWrapper, and the value outlives the service instance.
     */
    static boolean isExpanding(final ContextWrapper activity) {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if loading or expanding is in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Runs on the main thread, possibly while onHandleIntent is still working, so cancellation is
	 * signalled through the volatile loader and expander state.
	 */
	@Override
	public void onDestroy() {
        // Note that if the loader was saving a playlist to disk,
        // we leave it alone to finish saving.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load: sets LOADING first, so isLoadingOrExpanding is true for the whole read.
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// Defaults to one day.
				final long maxAge =
						intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE,
                        86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            _currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,
									filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,
									playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
						// The status extra carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME,
								filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
				}
			}
			else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				// Expand: works on the static current playlist. If there is none, the branch ends
				// with ERROR_EXPANDING and an error broadcast with no id.
				setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = _currentPlaylist;
                String playlistId = null;
                if (toExpand != null) {
                    playlistId = toExpand.id;
                    // All four resource ids must be supplied; an absent one defaults to 0, which
                    // getStringArray cannot resolve.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                    // Saving happens only if the flag is set and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save =
                            intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING,
                                    false) && (!"".equals(filename));

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        // Returns without building anything, so a cancel that arrived before this
                        // intent was handled skips the expansion entirely.
                        return;
                    }
                    else {
                        if (toExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander =
                                        new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                                if (expander != null) {
                                    String [] files =
                                            resources.getStringArray(filesResId);
                                    String [] titles =
                                            resources.getStringArray(titlesResId);
                                    String [] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String [] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // Copies the source playlist's metadata so the expanded
                                    // playlist keeps its title, info, description and image.
                                    expander.title = toExpand.title;
                                    expander.info = toExpand.info;
                                    expander.description = toExpand.description;
                                    expander.image = toExpand.image;
                                    expanded =
                                            expander.expand(files, titles,
                                                    descriptions, trackTypes).build();
                                }
                            }
                        }
                       }

                    // Cancellation during expand is checked before the result, so a finished
                    // expansion is still dropped if the expander was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was expanded from, before the
						// current playlist is switched to the expanded one.
						AudioService.onPlaylistExpanded(toExpand);

						// Let activities know that we have created an expanded playlist.
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            _currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID,
									expanded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // Save: writes the static current playlist. If none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave = _currentPlaylist;
                String filename = intent.getStringExtra(Radio112110_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);
                savePlaylist(toSave, filename);
            }
            else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is then passed to super and
     * queued like any other, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id ends the service, and onDestroy then cancels any
                // loader or expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
