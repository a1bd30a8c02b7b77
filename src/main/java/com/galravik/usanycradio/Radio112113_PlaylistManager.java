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
 * Runs playlist operations as a background service
 */
public class Radio112113_PlaylistManager extends IntentService {

	// -- Playlist Actions

	// LOAD: loads the playlist specified by FILENAME, or else
	// writes STATUS=NOT_FOUND to prefs
	// if max age == 0, then loaded playlist will always be used
	public static final String ACTION_LOAD =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.action.LOAD";

	// -- EXPAND: expands the playlist from LOAD (above) using string-array resources
	// If SAVE_AFTER_EXPANDING is set, resulting playlist is stored to FILENAME
	public static final String ACTION_EXPAND =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.action.EXPAND";

	// -- SAVE: saves the playlist from LOAD or EXPAND to a
	// file specified by FILENAME
	public static final String ACTION_SAVE =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.action.SAVE";

	// -- CANCEL: signals that any pending background operations should be cancelled
	public static final String ACTION_CANCEL =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.action.CANCEL";

	// -- Broadcast messages

	// -- PLAYLIST_LOADED: playlist loaded successfully
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// -- PLAYLIST_EXPANDED: playlist was expanded successfully
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// -- PLAYLIST_SAVED: playlist was saved successfully
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// -- PLAYLIST_NOT_LOADED: playlist could not be loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// -- ERROR: there was a problem; extras contain the status & details
	public static final String BROADCAST_ERROR =
			"com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.ERROR";

	// All extras include the extra prefix: EXTRA_PREFIX + [the name of the extra]
	private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.extra.";

	// -- FILENAME: used to pass the name of a playlist file to be loaded
	//              or saved
	public static final String EXTRA_FILENAME = "FILENAME";

	// -- STATUS: current result status for this playlist manager
	public static final String EXTRA_STATUS = "STATUS";
	// -- PLAYLIST_ID is used to identify the playlist
	public static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";

	// -- if true, the playlist service will save after EXPANDing
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

	// -- Resource IDs for string[] arrays to be used in constructing a playlist
	public static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";

	/**
	 * Long extra. When it is absent, LOAD uses MAX_AGE_MILLISECS (24 h = 86,400,000 ms). A value
	 * of 0 or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";

	// Use this for shared preferences
	public static final String PREFS_NAME =
			"com.galravik.usanycradio.Radio112113.PlaylistManager";

	// Store the playlist status in this Shared Pref
	public static final String PREF_STATUS = "STATUS";

	// Default max. age of a loaded playlist file
	public static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Written on the worker thread and read from onStartCommand() and onDestroy() on the main
	 * thread, so each of these fields is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	public Radio112113_PlaylistManager() {
		super("Radio112113_PlaylistManager");
	}
	/**
	 * Static, so the current playlist outlives each service instance, which stops itself once its
	 * intent queue is empty.
	 */
	private static Playlist loadedPlaylist;
	// Broadcasts are sent with LocalBroadcastManager
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Utility method to create a PlaylistManager LOAD intent
	 * @param context The context of the caller
	 * @param filename The playlist filename
	 * @return the configured service Intent
	 */
	static Intent createLoadIntent(Context context,
										  String filename) {

		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Radio112113_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);

		// With 0, a LOAD built here always uses the file however old it is. Without this extra the
		// 24 h default would apply.
		intent.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,  0L);

		return intent;
	}

	/**
	 * Loads a playlist file
	 * @param filename The name of the file to load
	 * @param maxAgeMillis The maximum age of the file, in milliseconds; 0 or less means no limit
	 * @return Playlist object (if loaded successfully) or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// This local shadows the static loadedPlaylist. The static field is only set later, by
		// setCurrentPlaylist() in onHandleIntent().
		Playlist loadedPlaylist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Age is measured from when loading started, not from when reading finished.
				long now = System.currentTimeMillis();

				// Read the playlist file
				fileTask.load(this, filename);

				// Status is left unchanged here, so the cancellation check in onHandleIntent()
				// decides what gets reported.
				if (fileTask.isCancelled() || fileTask.isFailed()) {
					// Loader was interrupted or cancelled
					return null;
				}

				boolean isUpToDate = true;

				// if maxAgeMillis is 0, then loaded playlist will always be used
				if (maxAgeMillis > 0) {
					long age = now - fileTask.timestamp;
					// A negative age (file timestamp in the future) also counts as stale. Example:
					// max age 86,400,000 and age 90,000,000 gives STALE, null is returned, and
					// NOT_LOADED carries STATUS=STALE.
					if (age < 0 || age > maxAgeMillis) {
						isUpToDate = false;
					}
				}

				if (isUpToDate) {
					loadedPlaylist = fileTask.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before the manager sends its own
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, since FileNotFoundException is a
				// subclass and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Gets the current playlist manager processing status
	 * @return the status stored in the shared prefs, or UNKNOWN
	 */
	static PlaylistStatus getStatus(
			ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Matches the action and broadcast names only. Extra keys use EXTRA_PREFIX, which differs from
	 * this.
	 */
	public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112113.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Radio112113_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist to file
	 * @param playlist The playlist to save
	 * @param filename Where to save the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is an error. The error broadcast then omits the filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * The field feeds the STATUS extra of later broadcasts. The pref lets other components read
	 * the status through getStatus().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Store the status in the shared prefs
		writeStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastMessage = new Intent();
		// BROADCAST_PLAYLIST_SAVED is fully-qualified
		broadcastMessage.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_FILENAME,
				filename);
		localBroadcaster.sendBroadcast(broadcastMessage);
	}

	/**
	 * Writes a new value to the specified shared preferences
	 * @param key The preference key
	 * @param status The PlaylistStatus value to store
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
		}
		else {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
			}
			else {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status can be read as soon as
				// setStatus() returns. It runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR message
	 * @param filename	The name of the playlist file
	 * @param playlistId the ID of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastMessage = new Intent();
		// BROADCAST_ERROR is fully-qualified
		broadcastMessage.setAction(BROADCAST_ERROR);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports the status most recently set, e.g. ERROR_SAVING or CANCELLED_LOADING.
		broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_STATUS,
									status.name());
		if (filename != null) {
			broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcaster.sendBroadcast(broadcastMessage);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * This and the two checks below read the persisted pref, so they report the last status
	 * written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean doingExpansion = false;
		PlaylistStatus plStatus = getStatus(context);
		if (plStatus!= null) {
			doingExpansion = (plStatus== PlaylistStatus.EXPANDING);
		}
		return doingExpansion;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean doingLoad = false;
		PlaylistStatus plStatus = getStatus(context);
		if (plStatus!= null) {
			doingLoad = (plStatus== PlaylistStatus.LOADING
						|| plStatus == PlaylistStatus.EXPANDING);
		}
		return doingLoad;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean doingLoad = false;
		PlaylistStatus plStatus = getStatus(context);
		if (plStatus!= null) {
			doingLoad = (plStatus== PlaylistStatus.SAVING
						 || plStatus == PlaylistStatus.EXPANDING);
		}
		return doingLoad;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish its write. Only load work is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& fileTask != null 
				&& (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles intents passed in by activities or services
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist loadedPlaylist
							=  loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns. Any cancel flag reports CANCELLED_LOADING
					// even if the playlist loaded, though AudioService may already have been told.
					if (cancelled
							|| (fileTask != null && fileTask.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Null covers stale, not found, read error and a failed or cancelled
						// loader. The STATUS extra tells them apart.
						if (loadedPlaylist == null) {
							// Broadcast the filename
							Intent broadcastMessage = new Intent();
							// BROADCAST_PLAYLIST_NOT_LOADED is fully-qualified
							broadcastMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_STATUS,
									status.name());
							// Send the filename in the broadcast
							broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_FILENAME,
									filename);

							localBroadcaster.sendBroadcast(broadcastMessage);
						}
						else {
							// Broadcast the filename (if any)
							// and the playlist ID
							Intent broadcastMessage = new Intent();
							// BROADCAST_PLAYLIST_LOADED is fully-qualified
							broadcastMessage.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers can fetch it with
							// getCurrentPlaylist().
							Radio112113_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							// Send the filename in the broadcast
							broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_FILENAME,
									filename);

							// Send the playlist ID in the broadcast
							broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);

							localBroadcaster.sendBroadcast(broadcastMessage);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist;
				// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist().
				// With none, it ends as ERROR_EXPANDING with no ids.
				Playlist playlist = Radio112113_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;

					// All four IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray() throws Resources.NotFoundException for it.
					int filesId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);

					// A null filename passes this test, but savePlaylist() then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (intent.getBooleanExtra(EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING, false)
							&& !"".equals(filename));

					// Service-level cancel is only checked before expansion starts. The expander's
					// own flag is checked afterwards.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						expandedPlaylist = null;
					} else {
						Resources r = getResources();
						if (r == null) {
							expandedPlaylist = null;
						} else {
							// Expand the playlist with the string-array resources
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								// The files resource must be a string-array
								String[] files = r.getStringArray(filesId);

								String titles[] = r.getStringArray(titlesId);
								String descriptions[] = r.getStringArray(descriptionsId);
								String trackTypes[] = r.getStringArray(trackTypesId);

								expander.title = playlist.title;
								expander.info = playlist.info;
								expander.description = playlist.description;
								expander.image = playlist.image;
								Playlist.PlaylistExpander loadedExpandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes);
								expandedPlaylist = loadedExpandedPlaylist.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion. The
							// expanded one becomes current just below.
							AudioService.onPlaylistExpanded(playlist);
							// Broadcast the playlistId
							Intent broadcastMessage = new Intent();
							broadcastMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast so receivers see the expanded playlist.
							Radio112113_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastMessage.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							localBroadcaster.sendBroadcast(broadcastMessage);
							// Saving happens after the EXPANDED broadcast and sends its own SAVED
							// or ERROR broadcast, leaving status SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist. If there is none, savePlaylist() sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio112113_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Pass the cancel() request on down
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent(), where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
