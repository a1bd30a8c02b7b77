/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping progress
 * as a PlaylistStatus both in a field and in a private SharedPreferences file, and reporting each
 * outcome with a LocalBroadcastManager broadcast. A load reads a file through
 * Playlist.PlaylistLoader and stores the result in the static currentPlaylist. An expand builds a
 * new playlist from four string-array resources with Playlist.PlaylistExpander, replaces
 * currentPlaylist and may then save it. A save writes currentPlaylist to a file. Cancel intents
 * are handled in onStartCommand on the calling thread, so they can flag a loader or expander that
 * onHandleIntent is still running, while the static helpers let other components read the stored
 * status and the current playlist.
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

public class Radio112109_PlaylistManager extends IntentService {
	/**
	 * Returned by getActionPrefix; every action and broadcast name below begins with it.
	 */
	private static final String ACTION_PREFIX = "com.galravik.usanycradio.Radio112109.PlaylistManager.";
	private static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112109.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galravik.usanycradio.Radio112109.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galravik.usanycradio.Radio112109.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galravik.usanycradio.Radio112109.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_SAVED = "com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACKTYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	private static final String PREFERENCE_FILE = "com.galravik.usanycradio.Radio112109.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 hours in milliseconds, used as the maximum playlist age when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE both work from whatever
	 * playlist is stored here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
	 * onDestroy read it to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Radio112109_PlaylistManager() {
		super("Radio112109_PlaylistManager");
	}

	/**
	 * The returned intent is meant for startService; a null or empty file makes the load end with
	 * an ERROR broadcast.
	 */
	static Intent createLoadIntent(Context ctx, String file) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Radio112109_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, file);
		// max age 0 :  always load it again
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * Returns the playlist only when loading succeeded and it is fresh enough; otherwise returns
	 * null. If the loader reports failure or cancellation without throwing, no status is set, so
	 * it stays LOADING.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// We have the playlist
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp two hours old, age is
					// 7200000, within range, so the file is read; a timestamp in the future gives
					// a negative age and the playlist counts as STALE.
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and stores the playlist.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the stored status rather than an instance field, so callers need no running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel during a save targets this save loader,
			// while onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts; the stored copy feeds the static getStatus
	 * helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String file) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(key, val.name());
				// commit writes synchronously on the worker thread instead of queuing the write.
				edits.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which stage failed; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other status helpers, this reflects the last stored status, which may have been
	 * written by an earlier service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// We can't destroy the saving status,
		// it would cause the saving operation to be aborted
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the current status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent sends 0 here, which skips the age check; only intents without
				// the extra get the 24-hour default.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAge);

				// Checked even when a playlist was read, so a cancel that arrives during loading
				// drops the result, although AudioService was already told of it.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (pl == null) {
					// The status sent can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
					// when the loader failed without throwing.
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} else {

					if (pl != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful, uncancelled load.
						currentPlaylist = pl;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPl = currentPlaylist;
				if (oldPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPl = null;
				final String playlistId = oldPl.id;
				// Resource IDs of the track arrays
				int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typeResID = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, so doSave can be true; savePlaylist then
				// rejects the null name and reports ERROR_SAVING.
				boolean doSave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (oldPl != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes id, name, title, info, description and image from the
						// old playlist, so the expanded one keeps its metadata.
						expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
						if (expander != null) {
							String[] files = res.getStringArray(fileResID);
							String[] titles = res.getStringArray(titleResID);
							String[] descriptions = res.getStringArray(descrResID);
							String[] typeStrings = res.getStringArray(typeResID);
							expander.title = oldPl.title;
							expander.info = oldPl.info;
							expander.description = oldPl.description;
							expander.image = oldPl.image;
							newPl = expander
									.expand(files, titles, descriptions, typeStrings)
									.build();
						}
					}
				}
				// A cancel that arrives while expand runs is seen here, after the expander
				// returns.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist, before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(oldPl);
					if (newPl != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(CATEGORY_DEFAULT);
						currentPlaylist = newPl;
						i.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
						broadcastManager.sendBroadcast(i);
					}
					if (doSave) {
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(newPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist reports ERROR_SAVING with the given
				// filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so cancelling acts at once instead
			// of waiting behind the running intent; the CANCEL intent is still passed to super and
			// later reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending, except a loader while the status is SAVING.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
