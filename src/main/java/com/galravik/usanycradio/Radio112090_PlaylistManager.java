/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can read progress from any context. A successful load or
 * expansion stores its result as the static current playlist. A later EXPAND uses that playlist as
 * its stub, and SAVE writes it out. CANCEL is acted on at once in onStartCommand on the main
 * thread, which flags the running loader or expander so the worker reports a cancelled status.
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

public class Radio112090_PlaylistManager extends IntentService {
	
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last status written by setStatus. Error and not-loaded broadcasts send its name,
	 * so setStatus must run before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the most recent loader and expander so cancel requests and onDestroy can reach the
	 * operation in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Shared by all instances in the process. It is set by a successful load or expansion and by
	 * setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String PREFS = "com.galravik.usanycradio.Radio112090.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.galravik.usanycradio.Radio112090.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.galravik.usanycradio.Radio112090.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	
	public static String getActionPrefix() {
		return PREFS + ".";
	}
	
	public Radio112090_PlaylistManager() {
		super("Radio112090_PlaylistManager");
	}
	
	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so any existing
	 * file is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Radio112090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. The stored string is turned back into an
	 * enum with valueOf, so it must be a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.
				getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			String status_str = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(status_str);
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled unless status is SAVING, when the
		// loader is the one savePlaylist created. The expander is cancelled whenever it is pending
		// or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent for one queued intent at a time, so CANCEL is acted on
		// here, on the main thread, instead of waiting behind the running job. The intent still
		// goes to the superclass and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
				// without a playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load because onStartCommand may have set the flag or the
				// loader state while loadPlaylist ran.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The loaded broadcast also makes this playlist current before it is sent, so
				// receivers can fetch it with getCurrentPlaylist.
				if (playlist != null) {
					notifyWhenPlaylistLoadedBroadcast(playlist, filename);
					return;
				}
				// Reached when loadPlaylist returned null. The status extra tells receivers why,
				// such as STALE or NOT_FOUND.
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				// Broadcast whatever event occurred
				broadcaster.sendBroadcast(bcastIntent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so the stub stays the same even if the static field is
				// replaced meanwhile.
				Playlist playlistStub = loadedPlaylist;
				if (playlistStub != null) {
					String originalId = playlistStub.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a filename that is not empty and the flag. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistStub.id);
						return;
					}
					else if (playlistStub != null) {
						Resources res = getResources();
						if (res != null) {
							playlist = createExpandedPlaylist(playlistStub.id, 
									playlistStub.name, playlistStub.title, 
									playlistStub.info, playlistStub.description, 
									playlistStub.image, filesResId, titlesResId, 
									descriptionsResId, trackTypesResId, res);
						}
					}
					// A cancel that arrives during expansion is seen through the expander's state.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the stub, while the broadcast carries the
						// expanded playlist, which becomes current.
						AudioService.onPlaylistExpanded(playlistStub);
						notifyWhenPlaylistExpandedBroadcast(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This local hides the static field but holds the same value.
				Playlist loadedPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Replaces the loader field first so a cancel request can reach this load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus endStatus;
			try {
				// The time is taken before load, so a slow load does not add to the measured age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the default max of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, age exceeds the max, so status becomes STALE and null is
					// returned. A negative age, from a timestamp in the future, is handled the
					// same way, and a max of 0 skips the test.
					long age = currentTimeMillis - loader.timestamp;
					// a file older than the allowed age is reported as stale and not read
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				// If the loader ended cancelled or failed, null is returned and no new status is
				// set, so LOADING remains.
				return playlist;
			}
			catch (FileNotFoundException fnfe) {
				endStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				endStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(endStatus);
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Success ends in SAVED and a saved broadcast. A null playlist, a null or empty filename, or
	 * an IOException from save ends in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader, which also becomes the loader field.
			// Because status is SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist.PlaylistExpander createPlaylistExpander(String playlistId, String playlistName) {
		return new Playlist.PlaylistExpander(playlistId, playlistName);
	}
	
	/**
	 * Reads the four string arrays named by the resource ids and copies baseUrl, userAgent, author
	 * and description into the expander's title, info, description and image. It then builds the
	 * expanded playlist from the arrays.
	 */
	private Playlist createExpandedPlaylist(String playlistId, String playlistName, 
			String baseUrl, String userAgent, String author, String description, 
			int filesResId, int titlesResId, int descriptionsResId, 
			int track_typesResId, Resources resources) {
			
		// Stored in the field so onStartCommand and onDestroy can cancel it.
		expander = createPlaylistExpander(playlistId, playlistName);
		if (expander != null) {
			String[] filenames = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(track_typesResId);
			expander.title = baseUrl;
			expander.info = userAgent;
			expander.description = author;
			expander.image = description;
			return expander.expand(filenames, titles, 
					descriptions, trackTypes).build();
		}
		return null;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcastIntent);
	}
	
	private void notifyWhenPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// Broadcast whatever event occurred
			broadcaster.sendBroadcast(bcastIntent);
		}
	}
	
	private void notifyWhenPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// Broadcast whatever event occurred
			broadcaster.sendBroadcast(bcastIntent);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS, 
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sent through the local broadcast manager, so only receivers in this process get it. Filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcastIntent);
	}
}
