/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records
 * progress as a status that is kept in a field and also written to shared preferences, so other
 * components can query it through the static helpers. Load reads a stored file through
 * Playlist.PlaylistLoader, can reject it as stale, and publishes it as currentPlaylist. Expand
 * builds a full playlist from currentPlaylist plus four string-array resources through
 * Playlist.PlaylistExpander, and can then save it. Each outcome is reported with a local
 * broadcast, and load and expand also notify AudioService. Cancel requests are handled in
 * onStartCommand on the main thread: they set a flag and cancel the loader or expander, and
 * onHandleIntent checks for this once its work returns.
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

public class Radio112083_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers. It is replaced after a successful load or
	 * expansion, and it is the input for both expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread. broadcastError and the not-loaded broadcast send its name, whereas
	 * getStatus reads the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by every load and save. Cancellation from the main thread sets its state field to
     * CANCELLED directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared for the life of this instance, so every later load
     * or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
	
	/**
	 * Builds an intent that, once delivered to this service, runs the load path in onHandleIntent
	 * for the given file.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(context, Radio112083_PlaylistManager.class);
		
		intent.setAction(ACTION_LOAD);		
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the playlist is fresh enough; otherwise
	 * it returns null. When the file is stale, missing or unreadable, the reason is left in
	 * status. If the loader is cancelled or reports failure without throwing, status is left
	 * unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge_millisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (null != playlistLoader) {
			try {
				// Taken before load, so the age is measured from when loading began rather than
				// from after the file has been read.
				long loadStartTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAge = loadStartTimeMillis - playlistLoader.timestamp;
					
					// With a one-day limit of 86,400,000 ms, a loader timestamp 90,000,000 ms
					// before the start time gives STALE. A negative age, meaning a timestamp later
					// than the start, is also stale. A limit of 0 or less skips this test.
					if ((maxAge_millisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAge_millisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					
						// AudioService is notified only for a fresh load, before the caller
						// publishes currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException, of which FileNotFoundException is a
				// subclass, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				playlist = null;				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance even after the
	 * service has stopped. It returns UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if ((null != settings) && settings.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	
    	return status;
    }
	
	/**
	 * Prefix for the action and broadcast names below; extras use the separate EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112083.PlaylistManager.";
	}
	
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences.
     */
    public static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.galravik.usanycradio.Radio112083.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";    
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";	
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX  + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * When this extra is absent, the load path falls back to one day; createLoadIntent always sets
     * it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
    public Radio112083_PlaylistManager() {
        super("Radio112083_PlaylistManager");
    }    
    
	@Override
	public void onCreate() {
		super.onCreate();

		// Fetched here rather than in the constructor because the service has no usable context
		// until onCreate runs. Every broadcast below depends on this field.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// A pending or running loader is marked cancelled unless status is SAVING, so a loader
    	// that is writing a file is left to finish. A pending or running expander is always
    	// cancelled.
    	if ((status != PlaylistStatus.SAVING) && (null != playlistLoader) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * commit writes synchronously, so the new value is stored before this method returns and
     * before any broadcast that follows.
     */
    private void persistStatus(String status, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (null != settings) {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (null != editor) {
		        editor.putString(status, value.name());
		        editor.commit();
	        }
        }
    }
    
    /**
     * Every status change goes through here, so the field and the persisted copy stay equal after
     * each call.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
    	
    	persistStatus(PREF_STATUS, value);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Receivers tell kinds of failure apart by the current status name in EXTRA_STATUS. The file
     * name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (null != fileName) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
     * without touching the loader. Otherwise a new loader wrapping the playlist writes the file,
     * and any IOException becomes ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
    	if ((null == playlist) || (null == playlistFileName) || "".equals(playlistFileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFileName, null);
    		return;
    	}    	
    	
        boolean success = true;
		
        // SAVING is set before playlistLoader is replaced, so onDestroy, which checks for SAVING,
        // leaves the saving loader running.
        setStatus(PlaylistStatus.SAVING);
        
        playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (null == playlistLoader) {
			return;
		} else {
			try {
				playlistLoader.save(this, playlistFileName);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}		
		}
    	
		if (success) {
        	setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(playlistFileName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the intent is queued. This lets a
		// cancel reach a load or expand that is still running in onHandleIntent.
		if (null != intent) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				
				// Stopping the service triggers onDestroy, which cancels any running loader or
				// expander again.
				stopSelf();
			}
		}
		
		// Every intent, including a cancel, is passed on to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		
        		Playlist playlist;        		
        		final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        		final long maxAge_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000); // one day
        		
        		if ((null == playlistFileName) || "".equals(playlistFileName)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFileName, null);
        			playlist = null;
        		} else {
        			playlist = loadPlaylist(playlistFileName, maxAge_millisecs);
                	
                	// Checked after loadPlaylist returns, so a cancel that arrives during the load
                	// discards the result, even one already passed to AudioService. A cancelled
                	// expander left over from an earlier expand in this instance also counts.
                	if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) || 
                			                                     ((null != playlistExpander) && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(playlistFileName, null);
            		} else if (null != playlist) {
        		        if (null != playlist) {
        		            Intent broadcastIntent = new Intent();
        		            
        		            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		            
        		            // Published before the broadcast is sent, so receivers that call
        		            // getCurrentPlaylist see the new playlist.
        		            currentPlaylist = playlist;
        		            
        		            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		            
        		            localBroadcastManager.sendBroadcast(broadcastIntent);
        		        }
        			} else {
        	            Intent broadcastIntent = new Intent();
        	            
        	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        	            // Carries whatever loadPlaylist left in status, such as STALE or
        	            // NOT_FOUND, so receivers can tell why nothing was loaded.
        	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        	            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        	            
        	            localBroadcastManager.sendBroadcast(broadcastIntent);
        	        }
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from the playlist last published as currentPlaylist. Without
            	// one, the request ends in ERROR_EXPANDING and the error broadcast has no file
            	// name or id.
            	final Playlist playlistShell = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	
            	if (null != playlistShell) {
                	final String playlistId = playlistShell.id;
                	// Each resource id defaults to 0 when the extra is absent, and getStringArray
                	// throws Resources.NotFoundException for id 0, so callers must supply all four
                	// ids.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                	
                	final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving follows only when the flag is set and the name is not the empty
                	// string. A null name passes this test and then fails in savePlaylist with
                	// ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	} else if (null != playlistShell) {
            	        Resources res = getResources();
            	        
            	        if (null != res) {
            	            // The expander starts from the shell's id and name and takes the other
            	            // metadata copied below. expand(...).build() then produces the new
            	            // playlist from the four resource arrays.
            	            playlistExpander = new Playlist.PlaylistExpander(playlistShell.id, playlistShell.name);
                	        
            	            if (null != playlistExpander) {
            		            String[] files = res.getStringArray(filesResId);
            		            String[] titles = res.getStringArray(titlesResId);
            		            String[] descriptions = res.getStringArray(descriptionsResId);
            		            String[] trackTypes = res.getStringArray(trackTypesResId);
            		            
            		            playlistExpander.title = playlistShell.title;
            		            playlistExpander.info = playlistShell.info;
            		            playlistExpander.description = playlistShell.description;
            		            playlistExpander.image = playlistShell.image;
            		            
            		            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            	            }		            
            	        }				
        			}
                	
                	// If the expander was cancelled, the result is discarded even when expand has
                	// finished.
                	if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                		expandedPlaylist = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
            		} else if (null != expandedPlaylist) {
            			setStatus(PlaylistStatus.EXPANDED);
            			
            			// AudioService receives the shell, not the expanded playlist, and is
            			// notified before currentPlaylist is replaced.
            			AudioService.onPlaylistExpanded(playlistShell);
            			
            			if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = expandedPlaylist;
                            
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
            			
        				if (saveAfterExpanding) {
        					// Runs on the same worker thread right after the expanded broadcast,
        					// so SAVED or ERROR_SAVING replaces EXPANDED as the status.
        					savePlaylist(expandedPlaylist, playlistFileName);
        				}        				
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        			}
                	
                	return;
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
        	} else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever currentPlaylist holds at this moment, which may come from an
        		// earlier load or expand. A null playlist or file name gives ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		
        		final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        		final Playlist currentPlaylist = Radio112083_PlaylistManager.currentPlaylist;
        		savePlaylist(currentPlaylist, playlistFileName);
        	} else if (ACTION_CANCEL.equals(action)) {
        		// cancellation is handled in onStartCommand
        	}
        }
    }	
}
