/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus that
 * setStatus writes both to a field and to shared preferences, so static callers can query it
 * through getStatus. Loading goes through a PlaylistLoader and publishes the result in the static
 * currentPlaylist. Expanding reads that playlist, builds a new one from four string-array
 * resources with a PlaylistExpander, and can then save it. Cancel requests are caught in
 * onStartCommand, before they are queued, so they can reach a job that is already running by
 * flagging its loader and expander.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galravik.usanycradio.Playlist.PlaylistExpander;
import com.galravik.usanycradio.Playlist.PlaylistLoader;
import com.galravik.usanycradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112089_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;

	private static final String NAME = "Radio112089_PlaylistManager";
	/**
	 * PREFIX is both the prefix of the action strings and the name of the shared-preferences file
	 * that holds the persisted status.
	 */
	private static final String PREFIX = "com.galravik.usanycradio.Radio112089.PlaylistManager."; 
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
	
	// extras use a prefix without the "Radio112089." part
	private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives any one service instance. It is written by
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and read by the
	 * expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and this class never clears it, so it applies to every
	 * later job handled by the same instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {return PREFIX;}
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus reloadingStatus = getStatus(context);
		return (reloadingStatus == PlaylistStatus.LOADING || reloadingStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus reloadingStatus = getStatus(context);
		return (reloadingStatus == PlaylistStatus.SAVING || reloadingStatus == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN until a status has been stored; setStatus writes only enum names, which
	 * valueOf turns back into constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * gets the 86400000 ms (24 hours) default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Radio112089_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio112089_PlaylistManager() {
		super(NAME);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    } 
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so that a save in progress finishes writing; the
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// cancel loading
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// cancel expanding
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	    	final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the work starts, so isLoadingOrExpanding reports
				// true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as an error and its playlist is never published.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// Reached when the load returned null without a cancel. If the loader
						// failed without throwing, status is still LOADING, and that is the value
						// sent here.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());  //status set by loadPlaylist()
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				// Snapshot of the playlist, so a concurrent setCurrentPlaylist cannot change it
				// partway through the expansion.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test but savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						// expand playlist and create a new Playlist object:
						final Context context = this;
						playlist = null;  // new playlist created below
						if (oldPlaylist != null && context != null) {
							final Resources resources = context.getResources();
							if (resources != null) {
								// Stored in the field so that onStartCommand and onDestroy can
								// cancel it while expand runs.
								expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expander gets the old playlist's metadata, so the
									// expanded playlist keeps its title, info, description and
									// image.
									expander.title = oldPlaylist.title;
									expander.info = oldPlaylist.info;
									expander.description = oldPlaylist.description;
									expander.image = oldPlaylist.image;
									playlist = 
		    							expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancellation during expand wins over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (playlist != null) {
						//expanding succeeded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist. broadcastPlaylistExpanded then
						// replaces currentPlaylist, so the save below is passed the new playlist
						// explicitly.
						AudioService.onPlaylistExpanded(oldPlaylist);
						broadcastPlaylistExpanded(playlist);
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					// expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; null is reported as
				// ERROR_SAVING by savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
    	}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	// Cancel is handled here because IntentService queues intents; if it waited in the
	    	// queue, the running job would finish before the cancel was seen.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// stopSelf leads to onDestroy, which cancels any loader or expander still pending
	    		// or running.
	    		stopSelf();
	    	}
    	}
    	// The cancel intent is still queued by super, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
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
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
			// currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
			// see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
    
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the status field as it is at call time, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time the load itself takes does not
				// add to the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// loading cancelled or failed
				}
				else {  // loaded ok
					final long fileAge = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
					// fileAge is 90000000 > 86400000, so the status is STALE and null is returned.
					// A timestamp in the future gives a negative age and is also STALE. A maxAge
					// of 0 skips this check.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the loaded
						// playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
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

	private void saveStatus(String prefKey, PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putString(prefKey, value.name());
					// commit writes before it returns, so a getStatus call made after the
					// following broadcast reads the new value.
					prefsEditor.commit();
				}
			}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
}
