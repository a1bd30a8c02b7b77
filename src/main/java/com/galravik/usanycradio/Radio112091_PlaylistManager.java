/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports progress as a status kept in SharedPreferences and sends results as local broadcasts.
 * onHandleIntent picks the work from the intent action. Load reads a file through a PlaylistLoader
 * and checks its age. Expand builds a new playlist from the current one plus four string-array
 * resources. Save writes the current playlist. The static currentPlaylist links these requests, so
 * expand and save rely on an earlier load or on setCurrentPlaylist. Cancel requests are acted on
 * in onStartCommand on the main thread, and the worker checks the resulting flags after each step.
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

public class Radio112091_PlaylistManager extends IntentService {
	/**
	 * Actions that onHandleIntent dispatches on; CANCEL takes effect in onStartCommand and is then
	 * ignored by onHandleIntent.
	 */
	private static final String ACTION_CANCEL =
			"com.galravik.usanycradio.Radio112091.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
			"com.galravik.usanycradio.Radio112091.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD =
			"com.galravik.usanycradio.Radio112091.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.galravik.usanycradio.Radio112091.PlaylistManager.action.SAVE";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see them; ERROR and
	 * PLAYLIST_NOT_LOADED carry EXTRA_STATUS so receivers can tell the cause apart.
	 */
	private static final String BROADCAST_ERROR =
		"com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME =
		"com.galravik.usanycradio.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Long extra; onHandleIntent uses one day (86400000 ms) when it is absent, and a value of zero
	 * or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Honoured only when EXTRA_FILENAME is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = 
		"com.galravik.usanycradio.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID = 
		"com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Also names the SharedPreferences file that holds the persisted status under the key
	 * "STATUS".
	 */
	public static final String TASK_TAG =
		"com.galravik.usanycradio.Radio112091.PlaylistManager";

	/**
	 * Static so it outlives one service instance; replaced by a successful load or expand, or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
	 * thread, hence volatile; it is per instance, so it resets when a new instance starts.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;

	public Radio112091_PlaylistManager() {
		super("Radio112091_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Radio112091_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale or missing, or on
	 * I/O error; the status records stale, missing and I/O cases, and is left unchanged in the
	 * other two.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
	
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, a file stamped 1000 ms before now with a max age of 86400000 is
					// FRESH, while a stamp later than now gives a negative latency and counts as
					// STALE.
					long latency = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (0L >= maxAgeMillis || (0 <= latency && latency <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the instance field, so any component can query it
	 * without a running service; falls back to UNKNOWN, and valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper receiver) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = receiver.getSharedPreferences(
							TASK_TAG, Context.MODE_PRIVATE);
	
		if (null != sharedPrefs) {
			String strStatus = PlaylistStatus.UNKNOWN.name();
			if (sharedPrefs.contains("STATUS"))
				strStatus = sharedPrefs.getString(
					"STATUS", strStatus);
			status = PlaylistStatus.valueOf(strStatus);
		}
	
		return status;
	}

	public static String getActionPrefix() {
		return TASK_TAG + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename records ERROR_SAVING and broadcasts an error
	 * instead of writing; otherwise the playlist is wrapped in a new loader, which replaces the
	 * loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	
		setStatus(PlaylistStatus.SAVING);
	
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader)
			return;
	
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so broadcasts built from the field agree with
	 * what getStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
								TASK_TAG, Context.MODE_PRIVATE);
	
		if (null != sharedPrefs) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper receiver) {
		PlaylistStatus status = getStatus(receiver);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper receiver) {
		PlaylistStatus status = getStatus(receiver);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper receiver) {
		PlaylistStatus status = getStatus(receiver);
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
		// A running save is not cancelled, so the file write can finish; a running expander is
		// always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// An empty filename fails before any loader is created.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after the load, so a cancel that arrives during loading overrides a
				// successful result and reports CANCELLED_LOADING.
				if (cancelled
					|| (null != loader && loader.isCancelled())
					|| (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
		
				if (null != playlist) {
					if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// that call getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// The status sent here says why nothing was returned, for example STALE or
					// NOT_FOUND.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so a setCurrentPlaylist call during expansion does not change the
				// source.
				Playlist sourcePlaylist = currentPlaylist;
				if (null == sourcePlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
		
				String playlistId = sourcePlaylist.id;
				// Callers must supply all four ids: 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Only an empty filename turns saving off; a null one leaves it on, and
				// savePlaylist then records ERROR_SAVING.
				if ("".equals(filename))
					saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
		
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (null == sourcePlaylist) {
					expandedPlaylist = null;
				}
				else {
					Resources resources = getResources();
					if (null != resources) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (null != expander) {
							String[] fileItemArray = resources.getStringArray(filesResId);
							String[] titleItemArray = resources.getStringArray(titlesResId);
							String[] descItemArray = resources.getStringArray(descResId);
							String[] typeItemArray = resources.getStringArray(trackTypesResId);
							// The expander gets only the id and name from its constructor, so the
							// remaining metadata is copied from the source here.
							expander.title = sourcePlaylist.title;
							expander.info = sourcePlaylist.info;
							expander.description = sourcePlaylist.description;
							expander.image = sourcePlaylist.image;
							expandedPlaylist = expander.expand(
							fileItemArray, titleItemArray, descItemArray, typeItemArray).build();
						}
					}
				}
		
				// Checked before the null test, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
		
				if (null == expandedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// AudioService is given the source playlist, while currentPlaylist and the
				// broadcast id switch to the expanded one.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(sourcePlaylist);
				if (null != expandedPlaylist) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
		
				// Runs on the same worker thread after the expand broadcast, so PLAYLIST_SAVED or
				// ERROR always follows PLAYLIST_EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds now, which may be null if nothing was
				// loaded, expanded or set.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
		
	/**
	 * Runs on the main thread when the intent arrives, while an earlier request may still be busy
	 * on the worker; it sets the flag, marks the loader cancelled and cancels the expander, then
	 * still passes the intent to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
