/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share getActionPrefix. Every
 * status change goes through setStatus, which keeps it in the volatile field and also writes it to
 * shared preferences, so static helpers such as getStatus and isLoadingOrExpanding can read it
 * from any context. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests read. A CANCEL request is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112106_PlaylistManager extends IntentService {
	/**
	 * Last status set. It is volatile because onHandleIntent writes it on the worker thread while
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared. Once it is set, every later LOAD on this
	 * instance reports CANCELLED_LOADING, and every EXPAND with a current playlist reports
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the job in progress so that onStartCommand and onDestroy can flag it as cancelled from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance of the service and survives the service being
	 * stopped and recreated between requests.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Radio112106_PlaylistManager() {
		super("Radio112106_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of zero. Zero fails the maxAgeMillis > 0 test in
	 * loadPlaylist, so the staleness check is skipped and a file of any age is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio112106_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio112106_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 00000000L);
		return intent;
	}
	
	/**
	 * Calls load, then compares the loader's timestamp with the time taken just before loading.
	 * With a positive limit, an age below zero or above the limit sets STALE and returns null
	 * without reading. For example, a limit of 86400000 and an age of 90000000 gives STALE. Only a
	 * successful read sets FRESH and notifies AudioService. A missing file sets NOT_FOUND and
	 * other I/O errors set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null and leaves the status unchanged. For a
			// failed load, onHandleIntent then broadcasts PLAYLIST_NOT_LOADED with the status
			// still LOADING.
			if ((loader.isCancelled()) || (loader.isFailed())) {
				return result;
			}
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0) {
				if (age < 0 || age > maxAgeMillis) {
					errorStatus = PlaylistStatus.STALE;
					setStatus(errorStatus);
					return result;
				}
			}
			result = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus(errorStatus);
		return result;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save ends the same way after the stack trace is printed.
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saver in the loader field makes it visible to onDestroy. There, the
			// SAVING status keeps it from being flagged as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		setStatus(errorStatus);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status name, so callers must set the failure status first. The filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String statusType, PlaylistStatus status) {
		// The preferences file is named by the action prefix minus its trailing dot, and getStatus
		// must use the same name. commit writes synchronously, so a getStatus call right after
		// sees the new value.
		SharedPreferences values = getSharedPreferences(Radio112106_PlaylistManager.getActionPrefix().substring(0, Radio112106_PlaylistManager.getActionPrefix().length() - 1),  0);
		if (values != null) {
			SharedPreferences.Editor edit = values.edit();
			if (edit != null) {
				edit.putString(statusType, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences values = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),  0);
		if (values != null) {
			if (values.contains("STATUS")) {
				String s = values.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112106.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not flag a write
		// in progress.
		if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ((Radio112106_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
			// If the extra is absent, the limit is 24 hours. createLoadIntent always supplies
			// zero, which disables the limit.
			final long maxAgeMillis = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours is the default max age
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, because CANCEL only sets flags from the main
				// thread. A cancellation overrides any playlist already loaded, and that playlist
				// is then dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// broadcast a message saying the playlist is available
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}										
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached when loadPlaylist returned null without a cancellation. The status says why:
			// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} else if ((Radio112106_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist original = getCurrentPlaylist();
			boolean saveAfterExpanding = false;
			String filename = null;
			Playlist playlist = null;
			PlaylistStatus errorStatus = PlaylistStatus.ERROR_EXPANDING;
			if (original != null) {
				String playlistId = original.id;
				int filesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
				// An empty filename becomes null and leaves saveAfterExpanding false. A missing
				// filename also stays null, but the save flag is still read, so a true flag then
				// makes savePlaylist report ERROR_SAVING.
				if ("".equals(filename)) {
					filename = null;
				} else {
					saveAfterExpanding = intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.title = original.title;
							expander.info = original.info;
							expander.description = original.description;
							expander.image = original.image;
							playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand while expand was
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			// Without a current playlist, playlist stays null and the else branch broadcasts
			// ERROR_EXPANDING with no id.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(original);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before any save, so a later SAVE request writes
					// the expanded playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}										
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;
			} else {
				setStatus(errorStatus);
				broadcastError(null, original != null ? original.id : null);
			}
		} else if ((Radio112106_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist original = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds; when it is null, the result is ERROR_SAVING.
			savePlaylist(original, filename);
		} else if ((Radio112106_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio112106_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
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
	
	/**
	 * These checks read the saved status rather than the field, so they work without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
