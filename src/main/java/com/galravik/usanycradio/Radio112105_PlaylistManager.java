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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. CANCEL
 * is acted on in onStartCommand, on the main thread, so it can reach a job that is already
 * running. The status is also stored in shared preferences, so other components can read it
 * through getStatus.
 */
public class Radio112105_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return ACTION_PREFIX; }
	/**
	 * Returns UNKNOWN when no status is stored. The stored value is an enum name(), so renaming a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException on an older stored
	 * value.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Shared across the process. LOAD and EXPAND replace it; EXPAND and SAVE read it.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because an expansion may end with a save.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// The playlist is being expanded
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates a LOAD intent for starting this service.
	 * 
	 * @param callerContext			activity context
	 * @param playlistFilename		path to playlist to load
	 * @return the LOAD intent
	 */
	static Intent createLoadIntent(
			final Context callerContext, final String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				callerContext, Radio112105_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// The maximum allowed age of the playlist is always 0 here.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	// Constructor
	public Radio112105_PlaylistManager() {
		super("Radio112105_PlaylistManager");
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		/* Get an instance of the broadcast manager. We will use this to send
		 * broadcasts back to other components within this application. */
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// The loader is also used for writing (see savePlaylist), so cancelling it while SAVING
		// would abort the write.
		if (this.status != PlaylistStatus.SAVING) { // Don't cancel saving
			// Stop loader
			if (this.loader != null && 
					(this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop expander
		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
    
	/**
	 * The IntentService calls this method from the default worker thread
	 * with the intent that started the service. When this method returns, 
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String action;
		// A null intent or a null action is ignored.
		if (intent != null && 
				(action = intent.getAction()) != null) {
			if (ACTION_LOAD.equals(action)) { // Load
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, PLAYLIST_REFRESH_MILLISECS);
				Playlist playlist = null; // Playlist will be returned here
				// A null or empty filename is reported as ERROR_LOADING. The filename extra is
				// left out of the error broadcast when it is null.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Cancellation wins over the result, so a playlist that finished loading just
				// before CANCEL is dropped.
				if (this.cancelled ||
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
				else if (playlist != null) { // LOADED
					if (playlist != null) {
						final Intent sendIntent = new Intent();
						sendIntent.setAction(PLAYLIST_LOADED_ACTION);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast so that receivers can
						// read it through getCurrentPlaylist.
						Radio112105_PlaylistManager.setCurrentPlaylist(playlist);
						sendIntent.putExtra(EXTRA_FILENAME, filename);
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(sendIntent); // Broadcast
					}
				}
				else { // NOT LOADED
					final Intent sendIntent = new Intent();
					sendIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					// If the loader reports failure without throwing, the status is still LOADING.
					sendIntent.putExtra(EXTRA_STATUS, this.status.name());
					sendIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(sendIntent); // Broadcast
				}
			}
			else if (ACTION_EXPAND.equals(action)) { // Expand
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = this.getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Callers must pass all four resource IDs. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename still counts as a save request, because !"".equals(null) is
					// true; savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = 
						((!"".equals(filename) && 
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false))); 
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					// Expand the playlist
					else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (this.expander != null) {
								final String[] files = 
										res.getStringArray(filesResId);
								final String[] titles = 
										res.getStringArray(titlesResId);
								final String[] descriptions = 
										res.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										res.getStringArray(trackTypesResId);
								this.expander.title = playlist.title;
								this.expander.info = playlist.info;
								this.expander.description = playlist.description;
								this.expander.image = playlist.image;
								final Playlist.PlaylistExpander playlistExpander =
									this.expander.expand(
										files, titles, descriptions, 
										trackTypes);
								expandedPlaylist = playlistExpander.build();
							}
						}
					}
					// As with LOAD, a cancelled expander wins over any result it built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) { // EXPANDED
							/* After playlist is expanded, send broadcast. Will 
							 * be handled by activities currently visible. */
							final Intent sendIntent = new Intent();
							sendIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and the save runs after it. The status therefore goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							Radio112105_PlaylistManager.setCurrentPlaylist(
									expandedPlaylist);
							sendIntent.putExtra(
									EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(sendIntent); // Broadcast
						}
						// Write a copy of the expanded playlist.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else { // ERROR
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send a broadcast
						this.broadcastError(null, playlistId);
					}
				}
				else { // ERROR
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send a broadcast
					this.broadcastError(null, null);
				}	
			}
			else if (ACTION_SAVE.equals(action)) { // Save
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = this.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends as ERROR_SAVING.
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) { // Cancel
				/* This action does not do anything here.
				 * 
				 * See onStartCommand for actual cancellation.
				 */
			}
		}
	}

	/**
	 * Handle CANCEL intents
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, 
			final int startId) {
		// Runs on the main thread before the intent is queued. Setting the flags here lets the job
		// running on the worker thread see them. The CANCEL intent is still passed to super, so it
		// is queued and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never cleared on this instance; a new service instance starts with false.
				this.cancelled = true; 
				if (this.loader != null) { // Stop parsing
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel(); // Cancel expanding
				}
				this.stopSelf(); // Stop service
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads & parses playlist corresponding to a filename.
	 * 
	 * @param filename name of the playlist to load
	 * @param maxAgeMillisecs maximum allowed age of the playlist (0: any age)
	 * 
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null; // Playlist will be returned
    	this.loader = new Playlist.PlaylistLoader(); // Create the loader
    	if (this.loader != null) {
	    	try {
				// Taken before parsing, so parse time does not count toward the age. Example: file
				// timestamp 10:00, load at 10:30 gives an age of 1,800,000 ms, which is fresh
				// under the one-day default. A timestamp in the future (negative age) counts as
				// STALE unless the limit is <= 0.
				final long loadStartMillisecs = System.currentTimeMillis(); 
		    	this.loader.load(this, filename); // Parse the playlist
		    	// A cancelled or failed load returns null and leaves the status as LOADING.
		    	if (!this.loader.isCancelled() && !this.loader.isFailed()) { // SUCCEEDED
		    		// Check the age of the loaded playlist.
					final long age = loadStartMillisecs - 
						this.loader.timestamp;
					/* Get the loaded playlist only if the age of the
					 * playlist is within the maximum.
					 */
					if (maxAgeMillisecs <= 0 ||
							(age >= 0 && age <= maxAgeMillisecs)) {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else { // Playlist is too old
						this.setStatus(PlaylistStatus.STALE);
					}
		    	}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
	}

	/**
	 * Writes the playlist file for a filename.
	 * 
	 * @param playlist the Playlist to save
	 * @param filename name of the playlist file
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist == null || filename == null || 
				"".equals(filename)) { // ERROR_SAVING
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null); // ERROR
		}
		else { // Save playlist
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load. onDestroy leaves it running because the status
			// is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
		    	try {
		    		this.loader.save(this, filename); // Write playlist file
					// SAVED is stored before the broadcast so that receivers calling getStatus see
					// it.
					this.setStatus(PlaylistStatus.SAVED);
		    		this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null); // ERROR
				}
			}
		}
	}

	/**
	 * Sets the "status" field of this class. The status is being stored in the 
	 * shared preferences with key "STATUS".
	 * 
	 * @param status		 Playlist status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts; the preference lets other components
		// read the status. Callers always pass a constant, because name() on null would throw.
		this.status = status; // Set the status
		this.putStatus(STATUS_KEY, status); // Store the status
	}
	
	/**
	 * Send a broadcast intent.
	 * 
	 * @param filename name of playlist being saved
	 */
	private void broadcastPlaylistSaved(final String filename) {
		// Create an intent
		final Intent sendIntent = new Intent();
		// Set the intent action
		sendIntent.setAction(PLAYLIST_SAVED_ACTION);
		// Add a category
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(sendIntent); // Broadcast!
	}
	
	/**
	 * Stores a status for a given key in the shared preferences of
	 * this service. This class uses this method to store
	 * the value of the "status" field in the "STATUS" key in the 
	 * shared preferences.
	 * 
	 * @param key			Unique ID of the field being stored
	 * @param status		Status, stored as its name
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		// Store it in the preferences
		final SharedPreferences prefs = this.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, unlike apply(), so the new status is on disk
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error with the current status.
	 * 
	 * @param filename		Name of the playlist file (null, if not known)
	 * @param playlistId	ID of the playlist (null, if not known)
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Create an intent
		final Intent sendIntent = new Intent();
		// Set the intent action
		sendIntent.setAction(PLAYLIST_ERROR_ACTION);
		// Add a category
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add status to broadcast intent
		sendIntent.putExtra(EXTRA_STATUS, this.status.name());
		// Null values are left out, so receivers must treat a missing extra as unknown.
		if (filename != null) {
			sendIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(sendIntent); // Broadcast!
	}
	
	/**
	 * Written on the main thread (onStartCommand) and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled; // True, if action was cancelled
	private LocalBroadcastManager broadcastManager;// Broadcast manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Status
	private volatile Playlist.PlaylistLoader loader; // Loads the playlist
	private volatile Playlist.PlaylistExpander expander;	// Expands the playlist
	private static Playlist currentPlaylist;	// Current playlist
	private static final String ACTION_PREFIX = 
    		"com.galravik.usanycradio.Radio112105.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.galravik.usanycradio.PlaylistManager.extra.";
	private static final String SHARED_PREFERENCES_NAME =
			"com.galravik.usanycradio.Radio112105.PlaylistManager";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This is the max age when a LOAD intent lacks
	 * the extra.
	 */
	private static final long PLAYLIST_REFRESH_MILLISECS = 86400000L;
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + 
			"broadcast.PLAYLIST_SAVED"; // Playlist was saved
	private static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + 
			"broadcast.ERROR"; // An error occurred
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + 
			"broadcast.PLAYLIST_LOADED"; // Playlist was loaded
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + 
			"broadcast.PLAYLIST_EXPANDED"; // Playlist was expanded
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + 
			"broadcast.PLAYLIST_NOT_LOADED"; // Couldn't load playlist
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + 
		"action.EXPAND"; // Expand playlist
	private static final String ACTION_SAVE = ACTION_PREFIX + 
		"action.SAVE"; // Write playlist file
	private static final String ACTION_CANCEL = ACTION_PREFIX + 
		"action.CANCEL"; // Cancel playlist loading, expanding or writing
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX +
			"STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
			"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + 
			"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
			"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
			"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
			"PLAYLIST_ID"; // Playlist ID of current playlist
    private static final String STATUS_KEY = "STATUS";
}
