/*
 * A background intent service that loads, expands and saves a playlist on its worker thread,
 * handling queued intents one at a time. onHandleIntent branches on the intent's action, and each
 * step records its progress through setStatus. setStatus keeps the status in a field and in shared
 * preferences, so static helpers such as getStatus can read it from any component that has a
 * context. The load, expand and save paths each end with a local broadcast reporting success or an
 * error. A loaded or expanded playlist goes into the static currentPlaylist, which expand and save
 * then work on, so a load or setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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

public class Radio112086_PlaylistManager extends IntentService {
	/**
	 * Action names are this prefix plus a suffix, and getActionPrefix exposes the prefix with a
	 * trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.galravik.usanycradio.Radio112086.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    /**
     * The preferences file reuses the action prefix as its name and holds only the PREF_KEY_STATUS
     * entry.
     */
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Extras use a different prefix from actions. The filename and playlist id keys are
     * package-visible so receivers can read them from this service's broadcasts.
     */
    static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 =
     * 86,400,000.
     */
    private static final long DEFAULT_MAX_CACHE_PERIOD_MILLISECS = 86400000;//24 hours
    
    /**
     * Static, so it outlives a single service instance and is what getCurrentPlaylist returns to
     * other classes.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so any later load or expand
     * this instance handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; error broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an intent that starts this service to load the given playlist file
     * without a limit on the cache age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // the limit is positive.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112086_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio112086_PlaylistManager() {
        super("Radio112086_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();

		// Broadcasts go through the local manager, so only receivers inside this app's process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
    	// While a save is in progress its loader is left alone so the file write can finish; any
    	// other pending or running load is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	
    	// The expander is cancelled whatever the status is.
    	if  (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    	
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the load succeeds and the cache is young enough. Otherwise it
	 * returns null, leaving the status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
	 * the loader reports it was cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxCachePeriodMillisecs) {
    	Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {			
			try {
				// The current time is taken before loading and compared with the loader's
				// timestamp. For example, with a limit of 86,400,000 and a timestamp 90,000,000 ms
				// earlier, the age exceeds the limit and the result is STALE without reading. A
				// negative age, from a timestamp in the future, is also treated as stale.
				long cachedTime = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					long cacheAge = cachedTime - loader.timestamp;
					if (maxCachePeriodMillisecs > 0 && (cacheAge < 0 || cacheAge > maxCachePeriodMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * Reads the value persisted by writeStatus, giving UNKNOWN if nothing was stored. Enum valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX + ".";
    }
    
    /**
     * Lets another component supply the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * A null or empty filename, or an IOException during the write, ends in ERROR_SAVING plus an
	 * error broadcast. Success sets SAVED and then broadcasts the filename. SAVING is set first so
	 * onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means a cancel from onStartCommand targets this save's loader.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Both the field and the preference are updated, so this instance and the static getters
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so the new status is visible to getStatus before
				// the next step runs.
				editor.commit();
			}
		}
	}
    
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + ".ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These helpers read the persisted status, so they work from any component that has a context,
	 * not only from this instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;	
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before anything else so isLoadingOrExpanding reports true for the
            	// whole load.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to 24 hours only when the extra is absent; createLoadIntent always
            	// sends 0.
            	long maxCachePeriodMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHE_PERIOD_MILLISECS);

            	boolean success = false;
            	// An empty or missing filename fails at once with ERROR_LOADING, without trying to
            	// load.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	else {
		            final Playlist playlist = loadPlaylist(filename, maxCachePeriodMillisecs);
		            // Cancellation is checked before the result is used, so a playlist read while
		            // a cancel arrived is thrown away.
		            if (cancelled || (loader != null && loader.isCancelled())
		            								|| (expander != null && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	return;
		            }
		            if (playlist != null) {
			            success = true;
			            if (playlist != null) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PREFIX + ".PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist is set before sending, so receivers that call
				            // getCurrentPlaylist see the new playlist.
				            currentPlaylist = playlist;
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
			            }
            			return;
		            }
            	}
            	
            	// Reached when loadPlaylist returned null. EXTRA_STATUS tells receivers why:
            	// STALE, NOT_FOUND, ERROR_LOADING or LOADING.
            	if (!success) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the current playlist; with none set it fails as
            	// ERROR_EXPANDING with no playlist id.
            	final Playlist playlist = currentPlaylist;
            	String errorExpandingPlaylistId = null;
            	int filesResId;
            	int titlesResId;
            	int descriptionsResId;
            	int trackTypesResId;
            	boolean savePlaylistAfterExpanding;
            	String filename;
            	boolean success = false;
            	
            	if (playlist != null) {
            		errorExpandingPlaylistId = playlist.id;
                	// Each id is later passed to getStringArray, so the intent must carry valid
                	// array resource ids.
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this check, but savePlaylist then rejects it with
                	// ERROR_SAVING.
                	savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
            	else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);            		
            		broadcastError(null, null);
                	return;
            	}
            	
            	Resources resources = null;
            	Playlist expandedPlaylist = null;
            	// A cancel that arrived before expansion starts skips the work entirely.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	}
            	else if (playlist != null 
            			&& (resources = getResources()) != null) {
    				expander = new PlaylistExpander(playlist.id, playlist.name);
    				if (expander != null) {
	    				String[] files = resources.getStringArray(filesResId);
	    				String[] titles = resources.getStringArray(titlesResId);
	    				String[] descriptions = resources.getStringArray(descriptionsResId);
	    				String[] trackTypes = resources.getStringArray(trackTypesResId);
    					// Metadata is copied onto the expander so the built playlist keeps the
    					// original title, info, description and image.
    					expander.title = playlist.title;
    					expander.info = playlist.info;
    					expander.description = playlist.description;
    					expander.image = playlist.image;

	    				// The four arrays are passed in this order and the builder's result
	    				// becomes the expanded playlist.
	    				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
	    													.build();
    				}
            	}
            	
				// Cancellation during expansion wins over any result that was built.
				if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);            		
            		broadcastError(null, playlist.id);
                	return;
				}
				else if (expandedPlaylist != null) {
					success = true;
            		setStatus(PlaylistStatus.EXPANDED);            		
    	            // AudioService receives the original playlist object, while currentPlaylist
    	            // below is replaced by the expanded one.
    	            AudioService.onPlaylistExpanded(playlist);
            
    	            if (expandedPlaylist != null) {
	    	            Intent broadcastIntent = new Intent();
	    	            broadcastIntent.setAction(BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
	    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            // Replaced before the broadcast so receivers read the expanded playlist.
	    	            currentPlaylist = expandedPlaylist;
	    	            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    	            broadcastManager.sendBroadcast(broadcastIntent);
    	            }
    	            
                	// Saving runs after the expanded broadcast, moving the status from EXPANDED to
                	// SAVED or ERROR_SAVING.
                	if (savePlaylistAfterExpanding) {
                		savePlaylist(expandedPlaylist, filename);
                	}
				}
                
            	// Reached when no expanded playlist was built, for example when getResources
            	// returned null.
            	if (!success) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);            		
	            	broadcastError(null, errorExpandingPlaylistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
    			// SAVING is set even when savePlaylist will reject its inputs and switch to
    			// ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null) expander.cancel();
            	
            	// Stopping triggers onDestroy, which cancels any loader or expander that is still
            	// pending or running.
            	stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
