/*
 * Runs playlist work queued as intents on the IntentService worker thread: loading a playlist
 * file, rebuilding the current playlist from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in the instance and in SharedPreferences, so other components can
 * poll it through the static helpers without binding to the service. The resulting playlist lives
 * in a static field shared across service instances, and results are announced through
 * LocalBroadcastManager. A cancel intent is intercepted in onStartCommand on the main thread.
 * There it sets a flag and cancels the loader or expander, which the worker thread checks once its
 * current step returns.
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

public class Radio112102_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances, so the playlist outlives one service run; the worker thread writes
	 * it after a successful load or expand, and getCurrentPlaylist reads it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Last value written by setStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared within this instance.
	 */
	private volatile boolean cancelled;	
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel work in progress from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	private static final String PLAYLIST_SAVED = "com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = "com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = "com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name to use with SharedPreferences.
	 */
	private static final String PREFS_NAME = "com.galravik.usanycradio.Radio112102.PlaylistManager";

	/**
	 * Key under which the status is stored in SharedPreferences.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112102.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galravik.usanycradio.Radio112102.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galravik.usanycradio.Radio112102.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galravik.usanycradio.Radio112102.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
	
    public Radio112102_PlaylistManager() {
        super("Radio112102_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the age check in loadPlaylist; the 24-hour default in
     * onHandleIntent applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }

	/**
	 * Loads the playlist from a file.
	 * 
	 * @param filename the name of the file to load the playlist from.
	 * @param maxAgeMilliSecs if the file is older than this, it won't be used. If
	 * 0 the age of the file will not be checked.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {

			try {
				
				// Sampled before loading, so age is measured from when the load started. Example:
				// a timestamp 1,000 ms earlier with a max age of 500 gives STALE, and a negative
				// age (timestamp in the future) is rejected too.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);
				
				// A cancelled or failed loader leaves the playlist null without touching the
				// status, so onHandleIntent decides what to report.
				if (!loader.isCancelled() && !loader.isFailed()) {
				
					long age = currentTime - loader.timestamp;

					// check the file's age (if we've been asked to)
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						
						// the file is too old to be used
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// AudioService is notified here, before onHandleIntent stores the result in
					// loadedPlaylist.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				// Both error paths return null, which onHandleIntent broadcasts as
				// PLAYLIST_NOT_LOADED unless cancellation was flagged.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the status persisted by saveStatus, so it reflects the last step of any instance, even
	 * after the service has stopped; returns UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null && settings.contains(STATUS_PREF_KEY)) {

			String result = settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			
			theStatus = PlaylistStatus.valueOf(result);
		}
		
		return theStatus;
	}
	
	/**
	 * True while a load or expand is under way, according to the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus theStatus = Radio112102_PlaylistManager.getStatus(context);
		
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus theStatus = Radio112102_PlaylistManager.getStatus(context);
		
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus theStatus = Radio112102_PlaylistManager.getStatus(context);
		
		return theStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other components replace the shared playlist; a later load or expand overwrites it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio112102_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * The in-memory copy feeds broadcast extras, and the committed copy feeds the static readers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREF_KEY, newStatus);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// IntentService delivers intents only after onCreate, so the manager exists before any
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// During a save the loader is left alone, so a save in progress is not marked cancelled;
		// any running expansion is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
        // Runs on the worker thread one intent at a time, so load, expand and save never overlap
        // within this instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted first, so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours when the extra is absent.
                final long max_age_milli_secs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendError(filename, null);
                } else {
                	
                	// Cancellation is checked after loading, so a cancel that arrives mid-load
                	// overrides even a successful result and the playlist is not stored, although
                	// loadPlaylist has already notified AudioService.
                	Playlist theplaylist = loadPlaylist(filename, max_age_milli_secs);
                    // loading or expanding may have been cancelled meanwhile
                    if (cancelled || (loader != null && loader.isCancelled()) 
                    		|| (expander != null && expander.isCancelled())) {
                    	
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	sendError(filename, null);
                    	
                    } else if (theplaylist == null) {
                        // tell listeners the playlist was not loaded
                        Intent newIntent = new Intent();
                        newIntent.setAction(PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                        // failed without throwing.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    } else if (theplaylist != null) {
                    	// tell listeners the playlist was loaded
                        Intent newIntent = new Intent();
                        newIntent.setAction(PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        loadedPlaylist = theplaylist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, theplaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                	}
                }

            } else if (ACTION_EXPAND.equals(action)) {
            	
            	Playlist theplaylist = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                String filenameToUse;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current shared playlist; without one it ends with
                // ERROR_EXPANDING and an error broadcast that has neither filename nor id.
                Playlist oldPlaylist = loadedPlaylist;
                
                if (oldPlaylist != null) {
                	
                	String oldPlaylistId = oldPlaylist.id;

                	// The four arrays are fetched by these ids and handed to the expander in
                	// matching order.
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	// An empty filename turns off saving after expansion; a null one is left for
                	// savePlaylist to reject with ERROR_SAVING.
                	saveAfterExpanding = "".equals(filenameToUse) ? false : saveAfterExpanding;

                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendError(null, oldPlaylist.id);
                	} else if (oldPlaylist != null) {

                		Resources resources = getResources();
                		if (resources != null) {
                			// Carries over the old id, name, title, info, description and image,
                			// so the built playlist keeps the old identity with tracks from the
                			// resource arrays.
                			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                			if (expander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] trackTypes = resources.getStringArray(trackTypesResId);

                				Playlist.PlaylistExpander theExpander = expander;
                				theExpander.title = oldPlaylist.title;
                				theExpander.info = oldPlaylist.info;
                				theExpander.description = oldPlaylist.description;
                				theExpander.image = oldPlaylist.image;

                				theplaylist = theExpander.expand(files, titles, descriptions, trackTypes).build();
                			}
                		} 
                	}

                	// Status can only be CANCELLED_EXPANDING here if the early cancel branch set
                	// it, since EXPANDING was written just before.
                	if (status == PlaylistStatus.CANCELLED_EXPANDING) {

                		// cancellation was already reported above

                	} else if (cancelled || (expander != null && expander.isCancelled())) {

                		// A cancel during expansion discards the built playlist.
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendError(null, oldPlaylistId);

                	} else if (theplaylist != null) {

                		setStatus(PlaylistStatus.EXPANDED);

                		// AudioService receives the previous playlist object, before
                		// loadedPlaylist is replaced below.
                		AudioService.onPlaylistExpanded(oldPlaylist);

                		if (theplaylist != null) {
                			Intent newIntent = new Intent();
                			newIntent.setAction(PLAYLIST_EXPANDED);
                			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			loadedPlaylist = theplaylist;
                			newIntent.putExtra(EXTRA_PLAYLIST_ID, theplaylist.id);
                			broadcastManager.sendBroadcast(newIntent);
                		}

                		// Saving runs in the same worker call, so status moves from EXPANDED
                		// through SAVING to SAVED or ERROR_SAVING, and its broadcast follows
                		// PLAYLIST_EXPANDED.
                		if (saveAfterExpanding) {
                			savePlaylist(theplaylist, filenameToUse);
                		}

                	} else {

                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		sendError(null, oldPlaylistId);
                	}
                } else {

                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

            	// Saves whatever playlist is currently shared; a null playlist or filename ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

            	Playlist oldPlaylist = loadedPlaylist;

            	savePlaylist(oldPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // do nothing - handled in onStartCommand below
            }
        }
	}

	/**
	 * Saves the playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
				
       	// A failed check reports ERROR_SAVING with only the filename, which may be null.
       	if (playlist == null || filename == null || "".equals(filename)) {
        	
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendError(filename, null);
        	
        } else {
        	
        	setStatus(PlaylistStatus.SAVING);

        	// Held in the field so a cancel intent can reach the loader while it writes.
        	loader = new Playlist.PlaylistLoader(playlist);
        	
        	if (loader != null) {

        		try {
        			
        			loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			sendPlaylistSaved(filename);

        		} catch (IOException e) {
        			e.printStackTrace();
        			
        			setStatus(PlaylistStatus.ERROR_SAVING);
                   	sendError(filename, null);
        		}
        	}
        }
	}
	
	/**
	 * Error broadcasts always carry the current status so receivers can tell which step failed;
	 * filename and playlist id are added only when known.
	 */
	private void sendError(String filename, String playlistId) {

        Intent newIntent = new Intent();
        newIntent.setAction(ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {

            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(newIntent);
	}
	
	private void sendPlaylistSaved(String filename) {
		
		Intent newIntent = new Intent();
		newIntent.setAction(PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the caller continues to the next
	 * step or broadcast.
	 */
	private void saveStatus(String key, PlaylistStatus theStatus) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, theStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy instead of waiting behind earlier intents.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent still goes to super and is queued, and onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Shared leading part of the action and broadcast strings above.
	 */
	public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112102.PlaylistManager.";
	}
}
