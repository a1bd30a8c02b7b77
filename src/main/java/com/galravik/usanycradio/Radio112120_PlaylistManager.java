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
 * IntentService for handling asynchronous requests to load,
 * expand, and save Playlist files.
 * <p>
 * Supported Intent actions: LOAD, EXPAND, SAVE, CANCEL
 * </p>
 */
public class Radio112120_PlaylistManager extends IntentService {
	/**
	 * Held statically so the result outlives this service instance. Receivers of the loaded or
	 * expanded broadcasts read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Status is also persisted here, so components that missed a broadcast can read it back with
	 * getStatus().
	 */
	private static final String PREFS_NAME =
		"com.galravik.usanycradio.Radio112120.PlaylistManager";
	private static final String PREFS_KEY_PL_STATUS = "STATUS";
	/** Default maximum age of a Playlist file: one day. */
	private static final long MILLISECS_PER_DAY = 1000L*60*60*24;
	/** The prefix used for the Intent actions and broadcasts. */
	public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112120.PlaylistManager.";
	}
	/** The Intent action to load a local Playlist file. */
	private static final String ACTION_LOAD =
		"com.galravik.usanycradio.Radio112120.PlaylistManager.action.LOAD";
	/** The Intent action to expand the current Playlist. */
	private static final String ACTION_EXPAND =
		"com.galravik.usanycradio.Radio112120.PlaylistManager.action.EXPAND";
	/** The Intent action to save the current Playlist to local file. */
	private static final String ACTION_SAVE =
		"com.galravik.usanycradio.Radio112120.PlaylistManager.action.SAVE";
	/** The Intent action to cancel the playlist task in progress. */
	private static final String ACTION_CANCEL =
		"com.galravik.usanycradio.Radio112120.PlaylistManager.action.CANCEL";
	/** The Intent broadcast when the current playlist is loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED =
    	"com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** The Intent broadcast when the current playlist is NOT loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	"com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** The Intent broadcast when the current playlist is saved. */
    private static final String BROADCAST_PLAYLIST_SAVED =
    	"com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** The Intent broadcast when the current playlist is expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    	"com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
    	"com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.ERROR";
	/** The Intent extra used to specify the name of the Playlist file. */
	private static final String EXTRA_FILENAME =
		"com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
	/** The Intent extra used to specify the ID of the Playlist. */
	private static final String EXTRA_PLAYLIST_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
	/** The Intent extra used to specify id of the String resource containing the
	 * filenames or URLs of the local or remote audio files of the Playlist.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
	/** The Intent extra used to specify id of the String resource containing the
	 * titles of the tracks of the Playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
	/** The Intent extra used to specify id of the String resource containing the
	 * descriptions of the tracks of the Playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The Intent extra used to specify id of the String resource containing
	 * string versions of the type values of the tracks of the Playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** The Intent extra used to specify the status of the Playlist. */
	private static final String EXTRA_STATUS =
		"com.galravik.usanycradio.PlaylistManager.extra.STATUS";
	/** The Intent extra used to specify boolean flag indicating whether the Playlist
	 * should be saved after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The Intent extra used to specify the maximum age of a Playlist file
	 * before it is considered stale and needs to be refreshed.
	 * The value should be set in milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Current status of the Playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	/** Flag indicating if any operation on the Playlist has been cancelled. */
	private volatile boolean cancelled = false;
	/** The current playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** The current playlist expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** Builds an Intent to load the given Playlist file, regardless of its age. */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the action.
		Intent i = new Intent(
			ACTION_LOAD,
			null,
			context,
			Radio112120_PlaylistManager.class
		);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist(). Without this extra,
		// onHandleIntent falls back to one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/** Load method.
	 * <p>
	 * Loads the playlist from a local file, unless the file is older
	 * than maxAgeMillis (when positive).
	 * </p>
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is cancelled or failed, the file is stale or not found, or
		// reading throws. The status is left unchanged only in the cancelled or failed case.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) { return playlist; }
		try {
			// The time is taken before loading, so age is measured from when the request started.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				playlist = null;
			} else {
				// Example: with maxAgeMillis 86,400,000 (one day), a file stamped 90,000,000 ms
				// before the start is STALE. A negative age means a timestamp in the future, which
				// is also treated as stale.
				long age = startTime - loader.timestamp;
				if (
					maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis)
				) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The file is read only after the age check, so a stale file is never parsed.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/** Reads playlist status from shared preferences for Activities,
	 * etc., which did not handle the Intent broadcast. */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Returns UNKNOWN when there are no prefs or no stored status.
		SharedPreferences prefs =
			cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (
			null == prefs
			|| !prefs.contains(PREFS_KEY_PL_STATUS)
		) {
			return status;
		}
		String val = prefs.getString(
			PREFS_KEY_PL_STATUS, PlaylistStatus.UNKNOWN.name());
		// The stored value is always written by saveStatus() as an enum name().
		status = PlaylistStatus.valueOf(val);
		return status;
	}
	/** Returns the current playlist object. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newList) {
		currentPlaylist = newList;
	}
	/** Is the current playlist being expanded in the background? */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Like the helpers around it, this reads the persisted status, not the service's in-memory
	 * field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return
			(status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return
			(status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Constructor for Playlist Manager service.
	 */
	public Radio112120_PlaylistManager() {
		// Names the IntentService worker thread. Intents are handled on it one at a time.
		super("Radio112120_PlaylistManager");
	}
	/**
	 * Saves the given playlist to a local file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename or playlist ends as ERROR_SAVING. The error broadcast then
		// carries no filename extra if the filename was null.
		if (
			null == playlist || null == filename || "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. onDestroy() leaves the loader alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) { return; }
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Every broadcast reads the status field, so setStatus must run before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_PL_STATUS, status);
	}
	private void broadcastPlaylistLoaded(
		String filename, Playlist playlist
	) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers see the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell STALE, NOT_FOUND, ERROR_LOADING and other outcomes apart by this extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null == prefs) { return; }
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) { return; }
		editor.putString(key, status.name());
		// commit() writes synchronously, so getStatus() in other components sees the value once
		// setStatus returns. This is acceptable here because it runs on the worker thread.
		editor.commit();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Marks an active load as cancelled unless a save is in progress, so a save is not cut
		// short.
		if (
			status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning())
		) {
			loader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/** Handles asynchronous requests for loading, saving, and expanding
	 * Playlists. Cancellation is handled in onStartCommand().
	 * Supported Intent actions: LOAD, EXPAND, SAVE, and CANCEL .
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL is not handled here. A queued intent would only run after the task it should
		// stop.
		if (null == intent) { return; }
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				MILLISECS_PER_DAY
			);
			// Checked after LOADING is stored, so the persisted status ends as ERROR_LOADING.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load returns. cancelled is never reset, so later
			// requests on this instance also report cancellation.
			if (
				cancelled
				|| (null != loader && loader.isCancelled())
				|| (null != expander && expander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (null == playlist) {
				broadcastPlaylistNotLoaded(filename);
			} else {
				broadcastPlaylistLoaded(filename, playlist);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = getCurrentPlaylist();
			if (null == current) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			Playlist expanded = null;
			// All four resource ids must be supplied. 0 is not a valid id, and getStringArray
			// throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is set and the filename is not empty.
			final boolean save =
				(
					(!("".equals(filename)))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
				) ? true : false;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (null != current) {
				Resources res = getResources();
				if (null == res) { expanded = null; }
				else {
					expander = new Playlist.PlaylistExpander(
						current.id, current.name
					);
					if (null == expander) {
						expanded = null;
					} else {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descr = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Header fields are copied from the current playlist, so the expanded one
						// keeps them.
						expander.title = current.title;
						expander.info = current.info;
						expander.description = current.description;
						expander.image = current.image;
						expanded = expander
							.expand(files,
								titles,
								descr,
								trackTypes
							).build();
					}
				}
			}
			// A cancelled expander wins over any result it produced.
			if ((null != expander) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null == expanded) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion. The broadcast
				// below then makes the expanded one current.
				AudioService.onPlaylistExpanded(current);
				if (null != expanded) {
					broadcastPlaylistExpanded(expanded);
				}
				// This runs after the broadcast. savePlaylist moves the persisted status on from
				// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expanded, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current, which may be null. savePlaylist reports that as
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, so these flags reach a
				// task already running on the worker.
				cancelled = true;
				if (null != loader) {
					loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// This triggers onDestroy(), which cancels any pending loader or expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
