/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. It keeps the current playlist in a static field that other components share, and reports
 * each outcome through local broadcasts that carry the status name. Every status change is also
 * written to shared preferences, so the static getStatus helpers can read progress from outside
 * the service. Loading goes through PlaylistLoader and rejects files older than a maximum age.
 * Expanding builds a new playlist from the current one plus four string-array resources and can
 * then save it. Cancel is caught in onStartCommand on the main thread, which sets flags that the
 * worker checks after loading or expanding.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.galravik.usanycradio.Playlist.PlaylistExpander;
import com.galravik.usanycradio.Playlist.PlaylistLoader;
import com.galravik.usanycradio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112093_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112093.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.galravik.usanycradio.Radio112093.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.galravik.usanycradio.Radio112093.PlaylistManager.action.EXPAND";
	/**
	 * ACTION_CANCEL is acted on in onStartCommand rather than onHandleIntent, so it can reach work
	 * that is already running.
	 */
	public static final String ACTION_CANCEL = "com.galravik.usanycradio.Radio112093.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.galravik.usanycradio.Radio112093.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";	
	/**
	 * Resource ids of the string arrays read by ACTION_EXPAND; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The preferences file holding the persisted "STATUS" key; it also forms the prefix that
	 * getActionPrefix returns.
	 */
	private static final String SHARED_PREFS_NAME = "com.galravik.usanycradio.Radio112093.PlaylistManager";
	
	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; its name is what broadcasts put in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio112093_PlaylistManager() {
		super("Radio112093_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service go only to receivers in the same process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a save can finish during destruction; the
		// expander is cancelled in any status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = LoaderState.CANCELLED;
				}
			}
		}	
		if (this.expander != null) { 
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}	
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);                
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms (one day) when the extra is absent; createLoadIntent
            	// passes 0, which accepts a file of any age.
            	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename reports ERROR_LOADING without creating a loader.
                if ((filename == null) || ("".equals(filename))) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);                	
                } else {
                	final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                	// Cancellation is checked after the load returns, so a cancel turns even a
                	// loaded playlist into CANCELLED_LOADING and nothing is stored.
                	if (!this.cancelled && ((this.loader == null) || (!this.loader.isCancelled())) &&
                		((this.expander == null) || (!this.expander.isCancelled()))) {
                        // A null playlist here means stale, missing, failed or unreadable; the
                        // status extra lets receivers tell which.
                        if (playlist == null) {
                        	Intent i = new Intent()
                        		.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                        		.addCategory(Intent.CATEGORY_DEFAULT)
                        		.putExtra(EXTRA_STATUS, this.status.name())
								.putExtra(EXTRA_FILENAME, filename);
    			            this.broadcastManager.sendBroadcast(i);
                        } else {
                        	// The current playlist is stored before the broadcast so that
                        	// receivers calling getCurrentPlaylist see the new one.
                        	Radio112093_PlaylistManager.setCurrentPlaylist(playlist);
                        	this.broadcastPlaylistLoaded(filename, playlist);
                        }
                	} else {
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                		this.broadcastError(filename, null);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);                
            	// Expansion starts from whatever playlist the last load or expand stored; if there
            	// is none, the outer else reports ERROR_EXPANDING with no ids.
            	final Playlist sourcePlaylist = Radio112093_PlaylistManager.getCurrentPlaylist();
            	Playlist expandedPlaylist = null;
            	String playlistId;
            	if (sourcePlaylist != null) {
            		playlistId = sourcePlaylist.id;;
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving needs the extra set to true and a filename other than ""; a null
	            	// filename passes this test, but savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = (!("".equals(filename)) &&
	            			(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
	            	// A cancel seen before expansion starts ends handling without building
	            	// anything.
	            	if (this.cancelled) {
	                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, sourcePlaylist.id);
	                	return;
	            	} else if (sourcePlaylist == null) {
	                	expandedPlaylist = null;
	            	} else {
		            	final Resources resources = this.getResources();
		        		if (resources == null) {
		                	expandedPlaylist = null;
		        		} else {        		
			            	this.expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			            	if (this.expander == null) {
			                	expandedPlaylist = null;
			            	} else {
					        	// Each array is looked up by the id from its extra; together with
					        	// the source's title, info, description and image, they feed
					        	// expand(), and build() yields the new playlist.
					        	final String[] filesArray = resources.getStringArray(filesResId);
					        	final String[] titlesArray = resources.getStringArray(titlesResId);
					        	final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
					        	final String[] trackTypesArray = resources.getStringArray(trackTypesResId);					        	
					        	this.expander.title = sourcePlaylist.title;
					        	this.expander.info = sourcePlaylist.info;
					        	this.expander.description =  sourcePlaylist.description;
					        	this.expander.image = sourcePlaylist.image;
	                            expandedPlaylist = this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			            	}
		        		}
	            	}
                	// A cancel during expand() takes precedence over any result: nothing is stored
                	// and only an error is broadcast.
                	if ((this.expander != null) && (this.expander.isCancelled())) {
	                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, playlistId);
	                	return;
	            	} else {
	                	if (expandedPlaylist == null) {
	                    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	this.broadcastError(null, playlistId);
	                	} else {
	                    	this.setStatus(PlaylistStatus.EXPANDED);
	        				// AudioService is given the source playlist before the static current
	        				// playlist is replaced by the expanded one.
	        				AudioService.onPlaylistExpanded(sourcePlaylist);
	        				Radio112093_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
	                		this.broadcastPlaylistExpanded(expandedPlaylist);
	                		// Handling stops here unless a save was requested; the save then sends
	                		// its own SAVED or error broadcast.
	                		if (!saveAfterExpanding) {
	                			return;
	                		}
	                    }
	                	if (expandedPlaylist != null) {
	                		this.savePlaylist(expandedPlaylist, filename);
	                	}
	            	}
            	} else {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; a null playlist or missing filename gives
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);                
            	final Playlist playlist = Radio112093_PlaylistManager.getCurrentPlaylist();
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		this.savePlaylist(playlist, filename);
        		return;
        	} else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
	
	/**
	 * The max age of 0 makes loadPlaylist skip the age check, so a cached file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context, 
				Radio112093_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, cancelled, failed, missing or unreadable file; for cancelled or
	 * failed loads the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAllowedAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// The start time is taken before loading, so age is measured from the request.
				// Example: a timestamp one hour earlier gives an age of 3600000, accepted under
				// 86400000; a timestamp later than the start gives a negative age and STALE.
				final long loadStartMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled()) {
					if (!this.loader.isFailed()) {
						final long ageMilliseconds = loadStartMillis - this.loader.timestamp;
						// a non-positive maximum age accepts a file of any age
						if (maxAllowedAgeMilliseconds > 0) {
							if ((ageMilliseconds < 0) || (ageMilliseconds > maxAllowedAgeMilliseconds)) {
							   	this.setStatus(PlaylistStatus.STALE);
								return null;
							}
						}
						// The playlist is read only after the age check passes, so a stale file is
						// never read.
						playlist = this.loader.read(this);
					    this.setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from other I/O errors.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;		
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	this.setStatus(PlaylistStatus.ERROR_LOADING);
		    	playlist = null;
		    }	    	
		 }
		return playlist;
	}    
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader puts this save under onDestroy's SAVING check, which leaves it
			// running.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only when save() throws, since the success path returns early.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}	
	}    
	
	/**
	 * Reads the persisted status, so any component with a context can check progress without
	 * binding; it returns UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Each change updates both the in-memory field and the preferences copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		this.persistStatus("STATUS", newStatus);
	}
	
	/**
	 * For example, this returns the preferences name followed by a single dot.
	 */
	public static String getActionPrefix() {
		return SHARED_PREFS_NAME + ".";
	}
	
	private void persistStatus(String status, PlaylistStatus value) {
		final SharedPreferences sharedPrefs = this.getSharedPreferences(
				SHARED_PREFS_NAME, 
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(status, value.name());
				// commit() writes synchronously, so a getStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread, so a cancel reaches a load or expand that is running
    	// instead of waiting behind it in the queue. The intent still goes to super, which queues
    	// it; onHandleIntent then does nothing with it.
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			this.cancelled = true;
    			if (this.loader != null) {
    				this.loader.state = LoaderState.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every error broadcast carries the current status; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent()
        	.setAction(BROADCAST_ERROR)
        	.addCategory(Intent.CATEGORY_DEFAULT)
        	.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }    
    
    /**
     * No broadcast is sent for a null playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
    	if (playlist != null)  {
    		Intent i = new Intent()
            	.setAction(BROADCAST_PLAYLIST_LOADED)
            	.addCategory(Intent.CATEGORY_DEFAULT)
        		.putExtra(EXTRA_FILENAME, filename);
    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(i);
    	}
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
    	if (playlist != null)  {
    		Intent i = new Intent()
            	.setAction(BROADCAST_PLAYLIST_EXPANDED)
            	.addCategory(Intent.CATEGORY_DEFAULT);
    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(i);
    	}
    }

    private void broadcastPlaylistSaved(final String filename) {
   		Intent i = new Intent()
       		.setAction(BROADCAST_PLAYLIST_SAVED)
          	.addCategory(Intent.CATEGORY_DEFAULT)
       		.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }
	
	/**
	 * Package-level accessors for the static playlist shared by this service and other components.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects whatever state the last service instance
	 * recorded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
