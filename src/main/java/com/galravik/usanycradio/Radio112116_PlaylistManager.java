/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, the playlist id or
 * the status name. A successful load or expand replaces the static current playlist, which all
 * instances share; a save writes whichever playlist is current at that moment. Every status change
 * is stored both in a field and in private SharedPreferences, so the static is* helpers can check
 * progress without a service instance. A cancel request is caught in onStartCommand on the main
 * thread and flags the running loader or expander, and the worker checks those flags after each
 * step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * The {@link Intent} extras are used to configure which operation to perform 
 * (loading, expanding or saving) and some of its parameters.
 */
public class Radio112116_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it keeps the most recent loader even after that loader has finished.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String ACTION_LOAD = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILES_RES_ID = 
			"com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.galravik.usanycradio.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = 
			"com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Playlist is static, shared across service instances. Also cf. getCurrentPlaylist()
	private static Playlist currentPlaylist;
	/**
	 * Once a cancel request sets this, it stays true for the life of this instance, so a later
	 * load or expand handled by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, so setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	
	public Radio112116_PlaylistManager() {
		super("Radio112116_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Radio112116_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		PlaylistStatus ps = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			long loadStartTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long savedTime = loader.timestamp;
				// Age is measured from the start of this call, and a negative age (a saved
				// timestamp in the future) also counts as stale. Example: maxAgeMs 86,400,000 with
				// a file saved 25 hours earlier gives an age of 90,000,000, so the status is STALE
				// and nothing is read.
				long age = loadStartTime - savedTime;
				
				if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
					ps = PlaylistStatus.STALE;
				}
				else {
					playlist = loader.read(this);
					ps = PlaylistStatus.FRESH;
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, separate from read errors, and is not logged.
			ps = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			ps = PlaylistStatus.ERROR_LOADING;
		}
		// ps stays null when the loader reports cancelled or failed, which leaves the status at
		// LOADING for onHandleIntent to deal with.
		if (ps != null) {
			setStatus(ps);
		}
		return playlist;
	}
	
	/**
	 * Reads the stored value rather than the field, so it reflects the last setStatus of any
	 * instance; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(
				"com.galravik.usanycradio.Radio112116.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				ps = PlaylistStatus.valueOf(
						settings.getString(
								"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps;
	}
	
	/**
	 * Shared prefix of the action and broadcast strings; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112116.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio112116_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, ends at once with ERROR_SAVING and an
		// error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader used for loading, so onStartCommand and onDestroy now see this one;
		// onDestroy leaves it running because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored value in step; commit blocks until the change is written.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.galravik.usanycradio.Radio112116.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always included, but the filename and playlist id only when they are
	 * known, so receivers must cope with either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps.equals(PlaylistStatus.LOADING) || ps.equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = getStatus(cw);
		return ps.equals(PlaylistStatus.SAVING) || ps.equals(PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while any pending or running load or expand is
		// cancelled.
		if (!status.equals(PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60l * 60 * 24);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// Checked after the load returns because a cancel arrives on the main thread while
				// the load runs; a flag on the service, the loader or the expander each counts.
				if (cancelled 
						|| ((loader != null) && loader.isCancelled()) 
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						Radio112116_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
				// Reached for a stale file, a missing file, a read error or a failed loader;
				// EXTRA_STATUS tells receivers which, and after a loader failure it still reads
				// LOADING.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				int filesResId, titlesResId, trackTypesResId, descriptionsResId;
				Playlist playlist = Radio112116_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				// Each id defaults to 0, which is not a valid resource id, so getStringArray
				// throws Resources.NotFoundException if any of these extras is missing.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfter = !"".equals(saveFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				String[] newFiles;
				String[] newTitles;
				String[] newTrackTypes;
				String[] newDescriptions;
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							newFiles = res.getStringArray(filesResId);
							newTitles = res.getStringArray(titlesResId);
							newDescriptions = res.getStringArray(descriptionsResId);
							newTrackTypes = res.getStringArray(trackTypesResId);

							expander.title = playlist.title;
							expander.info = playlist.info;
							expander.description = playlist.description;
							expander.image = playlist.image;
							
							// Builds a new playlist from the current one's metadata plus the four
							// resource arrays; the current playlist is only replaced in the
							// success branch below.
							expanded = expander
									.expand(newFiles, newTitles, newDescriptions, newTrackTypes)
									.build();
						}
					}
				}
				
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers read the expanded playlist.
						Radio112116_PlaylistManager.currentPlaylist = expanded;
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(i);
					}
					if (saveAfter) {
						// Runs in the same worker call after the broadcast and moves the status on
						// to SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expanded, saveFilename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; an empty or missing filename, or no current
				// playlist, ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio112116_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// takes effect while onHandleIntent is still busy with an earlier request; the
				// CANCEL intent itself is then queued and does nothing there.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service calls onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
