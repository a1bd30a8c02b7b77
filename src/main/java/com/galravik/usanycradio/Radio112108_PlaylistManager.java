/*
 * Loads, expands and saves playlists on the IntentService worker thread. It records each step's
 * status in private SharedPreferences and announces results through local broadcasts.
 * onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader and checks
 * its age, EXPAND builds a new playlist from the static currentPlaylist plus string-array
 * resources through a PlaylistExpander, and SAVE writes currentPlaylist to a file. currentPlaylist
 * is shared between intents: LOAD and EXPAND set it, and EXPAND and SAVE read it, so they fail
 * until a playlist has been set. CANCEL takes effect in onStartCommand, which runs on the main
 * thread and can flag a loader or expander that is still working.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112108_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on this prefix and getActionPrefix returns it.
	 */
	private static final String PREFIX = "com.galravik.usanycradio.Radio112108.PlaylistManager.";
	
	private static final String ACTION_PREFIX = PREFIX + "action.";
	/**
	 * Extras use this separate prefix, so senders must build extra keys from it and not from
	 * PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    
    /**
     * The preferences file holds only the STATUS key, which updateStatus writes and getStatus
     * reads.
     */
    private static final String PREFERENCES_NAME = "com.galravik.usanycradio.Radio112108.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
	/* Last status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Local broadcast sender */
	private LocalBroadcastManager broadcastManager;
	
	/* Current playlist */
	private static Playlist currentPlaylist;
	
	/**
	 * The loader and expander fields are volatile because onHandleIntent writes them on the worker
	 * thread while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled
	 * by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Radio112108_PlaylistManager() {
		super("Radio112108_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
	 * maxAgeMillisecs > 0. LOAD intents without this extra get the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "LOAD",
				null, context, Radio112108_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/* ------------------------------------------------------------
	 * 
	 * Tasks
	 * 
	 */
	
	/* 
	 * Load playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it while load runs.
        loader = new PlaylistLoader();
        if (null == loader) return null;
        
        PlaylistStatus currentStatus = null;
        Playlist p = null;
        
        try {
        	long timestamp = System.currentTimeMillis();
        	loader.load(this, filename);
        	
        	// Returns null without changing the status, so onHandleIntent either reports
        	// cancellation or sends PLAYLIST_NOT_LOADED with the status still LOADING.
        	if (loader.isCancelled() || loader.isFailed()) return p;
        	
        	// The age is taken from the time before the load. For example, with a one-day limit of
        	// 86400000 ms, an age of 90000000 gives STALE, and a negative age (loader.timestamp in
        	// the future) is also STALE.
        	long age = timestamp - loader.timestamp;
    		if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
    			currentStatus = PlaylistStatus.STALE;
    			updateStatus(currentStatus);
    			return p;
    		}
        	
			/* Build and return playlist */
        	p = loader.read(this);
        	currentStatus = PlaylistStatus.FRESH;
        	updateStatus(currentStatus);
        	// AudioService hears of the playlist before onHandleIntent stores it as current and
        	// broadcasts.
        	AudioService.onPlaylistLoaded(p);
        	return p;
        }
        catch (FileNotFoundException e) {
        	currentStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
        	e.printStackTrace();
        	currentStatus = PlaylistStatus.ERROR_LOADING;
        }
        
        // currentStatus is non-null here only after one of the catches, and p is then still null.
        if (null != currentStatus) updateStatus(currentStatus);
        
        return p;
	}
	
	/* ------------------------------------------------------------
	 * 
	 * Static accessors
	 * 
	 */
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The result is UNKNOWN when the key is absent. Enum valueOf throws
		// IllegalArgumentException if the stored string is not a PlaylistStatus name.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((null != preferences) && preferences.contains(PREF_STATUS)) {
        	s = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return s;
	}
	
	/**
	 * Returns the bare PREFIX, so callers must append "action." or "broadcast." themselves.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/* 
	 * Save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, fails before any file I/O. The status is set
		// first so the error broadcast carries ERROR_SAVING.
		if (null == playlist || null == filename || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String) null);
			return;
		}
		
		// While the status is SAVING, onDestroy does not cancel the loader, so a write in progress
		// can finish.
		updateStatus(PlaylistStatus.SAVING);
		
		// Replaces any loader left over from a LOAD with one that wraps the playlist to write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) return;
		
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}
	
	/**
	 * The field feeds the STATUS extras of broadcasts, and the persisted copy serves the static
	 * accessors in other components.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so the new status is readable through getStatus before the
	 * following broadcast is sent.
	 */
	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the in-memory status, so every caller runs updateStatus first.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        
        if (null != filename) {
        	intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (null != playlistId) {
        	intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read only the persisted status, so they work without a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		
		return false;
	}
	
	/* ------------------------------------------------------------
	 * 
	 * Service lifecycle
	 * 
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		
        // All broadcast helpers use this manager, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The expander is cancelled in every state, but the loader is spared while saving.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isRunning() || loader.isPending()) {
					// Cancels by writing the loader's state directly. loadPlaylist and
					// onHandleIntent then see isCancelled().
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/* ------------------------------------------------------------
	 * 
	 * Intent handling
	 * 
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
    			updateStatus(PlaylistStatus.LOADING);
                
            	/* Read parameters */
            	String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            	// The default 86400000 ms is 24 × 60 × 60 × 1000. createLoadIntent passes 0
            	// instead.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            			86400000L); // one day
            	
            	// An empty filename is rejected before the LOADING status can lead to a file
            	// access.
            	if ((filename == null) || "".equals(filename)) {
        			updateStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, (String) null);
        			return;
            	}
            	
				/* Load playlist */
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				
                // Besides the CANCEL flag and the loader state, this also catches a cancelled
                // expander left from an earlier EXPAND, because the expander field persists
                // between intents.
                if (cancelled
                		|| ((null != loader) && loader.isCancelled())
                		|| ((null != expander) && expander.isCancelled())) {
        			updateStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, (String) null);
        			return;
                }

            	if (p != null) {
                	/* Broadcast notification to anybody who's interested */
    				if (null != p) {
    					Intent responseIntent = new Intent();
    					responseIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
    					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// currentPlaylist is replaced before the broadcast, so receivers calling
    					// getCurrentPlaylist see the new playlist.
    					setCurrentPlaylist(p);
    					responseIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    					responseIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
    					broadcastManager.sendBroadcast(responseIntent);
    				}
                	return;
            	}
            	
    			// The status here is NOT_FOUND, ERROR_LOADING or STALE, or still LOADING when the
    			// loader failed without throwing.
    			Intent responseIntent = new Intent();
    			responseIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			responseIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    			responseIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    			broadcastManager.sendBroadcast(responseIntent);
            	
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
    			updateStatus(PlaylistStatus.EXPANDING);
    			
    			// The static field is read once, so the source cannot change partway through the
    			// expansion.
    			Playlist sourcePlaylist = currentPlaylist;
    			if (null == sourcePlaylist) {
        			updateStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError((String) null, (String) null);
        			return;
    			}
    			
            	String playlistId = sourcePlaylist.id;

    			/* Read parameters */
    			int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
    			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
    			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    			// Saving happens only when the extra is true and the filename is not "". A null
    			// filename still passes and is then rejected by savePlaylist with ERROR_SAVING.
    			boolean saveAfterExpanding = "".equals(filename)
    					? false
    					: intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
    			
    			
                Playlist p = null;
                
            	if (cancelled) {
        			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError((String) null, sourcePlaylist.id);
        			return;
            	} else if (null != sourcePlaylist) {
            		Resources resources = getResources();
            		if (null != resources) {
            			expander = new PlaylistExpander(sourcePlaylist.id,
            					sourcePlaylist.name);
            			if (null != expander) {
                			
            				String[] files = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
            				String[] trackTypes = resources.getStringArray(trackTypesResId);
            				
            				// The source's metadata is copied onto the expander so the built
            				// playlist carries it.
            				expander.title = sourcePlaylist.title;
            				expander.info = sourcePlaylist.info;
            				expander.description = sourcePlaylist.description;
            				expander.image = sourcePlaylist.image;
            				
            				/* Expand playlist */
                            p = expander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
                }

                // A cancellation during expand wins even if a playlist was built.
                if (expander != null) {
                    if (expander.isCancelled()) {
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError((String) null, playlistId);
            			return;
                    }
                }

                if (p == null) {
        			updateStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError((String) null, playlistId);
        			return;
                }

                updateStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the source playlist, not the expanded one, and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(sourcePlaylist);
                
				/* Broadcast notification to anybody who's interested */
				if (null != p) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// After this, a later SAVE or EXPAND works on the expanded playlist.
					setCurrentPlaylist(p);
					responseIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(responseIntent);
				}
				
				// Runs on the same worker thread, so the status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(p, filename);

            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
    			// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
    			// turns this into ERROR_SAVING.
    			updateStatus(PlaylistStatus.SAVING);
    			
    			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
    				
                savePlaylist(currentPlaylist, filename);
            	
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
            	/* Cancellation is handled in onStartCommand() */
            }
        }
    }
	

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a loader or
	 * expander that onHandleIntent is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "CANCEL").equals(action)) {
            	cancelled = true;
            	if (null != loader) {
            		loader.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (null != expander) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels again with its own SAVING
            	// exception for the loader.
            	stopSelf();
            }
        }
		
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
