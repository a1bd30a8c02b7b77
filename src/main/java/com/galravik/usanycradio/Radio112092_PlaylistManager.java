/*
 * A background IntentService that loads, expands and saves a playlist on its single worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylistFile, the PlaylistExpander branch or savePlaylist. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, which lets the static
 * is… helpers report progress to other components. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, EXPAND reads it as its source, and SAVE writes it out.
 * Cancel intents are intercepted in onStartCommand on the main thread, so they can flag and cancel
 * a loader or expander while onHandleIntent is still running.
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

public class Radio112092_PlaylistManager extends IntentService 
{
	/**
	 * EVENT_PREFIX starts every broadcast action and the EXPAND, SAVE and CANCEL actions, and
	 * ACTION_LOAD spells out the same prefix literally. Extras use EXTRA_PREFIX, which is a
	 * different string, so receivers must read them through these constants.
	 */
	static final String EVENT_PREFIX = "com.galravik.usanycradio.Radio112092.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.";
	static final String PREFS_NAME = "com.galravik.usanycradio.Radio112092.PlaylistManager";
	static final String PLAYLIST_LOADED_BROADCAST_EVENT = EVENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_EVENT = EVENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String MAIN_PLAYLIST_ERROR_BROADCAST_EVENT = EVENT_PREFIX + "broadcast.ERROR";
	static final String PLAYLIST_EXPANDED_BROADCAST_EVENT = EVENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST_EVENT = EVENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    static final String ACTION_LOAD = "com.galravik.usanycradio.Radio112092.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = EVENT_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = EVENT_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = EVENT_PREFIX + "action.CANCEL";
    static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
// For a max age of 1 day, it will be 1000 * 60 * 60 * 24 = 86400000 milliseconds.    
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000L * 60L * 60L * 24L;

    /**
     * Written on the worker thread in onHandleIntent and savePlaylist but cancelled from the main
     * thread in onStartCommand and onDestroy, so it is volatile. savePlaylist reuses this field
     * for its own loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;     
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent. Once set, it stays set for this service instance and is checked
	 * after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the last status passed to setStatus. sendError and sendPlaylistNotLoaded put its name
	 * into their broadcasts, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Every send helper uses this manager, so it must be set here before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    public Radio112092_PlaylistManager() 
    {
        super("Radio112092_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylistFile.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio112092_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the load neither failed nor was cancelled and the file
     * is young enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with status still LOADING when the loader failed or was cancelled.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader(); 
    	if (loader != null)
    	{
    		try 
    		{
	    		// now is taken before load, so the age is measured from the start of loading.
	    		long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed())
    			{
    				long difference = (now - loader.timestamp);
    				// A timestamp in the future (negative difference) also counts as stale.
    				// Example: a max age of 86400000 and a timestamp 90000000 ms before now give
    				// 90000000 > 86400000, so the status is STALE and null is returned.
    				if (maxAgeMilliseconds > 0 && (difference < 0 || difference > maxAgeMilliseconds))
    				{
    					setStatus(PlaylistStatus.STALE);
    				}
    				else
    				{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Let the AudioService know that the playlist is ready.
						AudioService.onPlaylistLoaded(playlist);
    				}
	    		}
    		} 
    		catch (FileNotFoundException e) 
    		{
    			// FileNotFoundException is a subclass of IOException, so this catch must come
    			// first for NOT_FOUND to be reported instead of ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} 
    		catch (IOException e) 
    		{
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
        return playlist;
    }
    
    static PlaylistStatus getStatus(ContextWrapper context)
    {
		// Reads the status persisted by putStatus, so any component with a context can poll
		// progress. An absent key yields UNKNOWN.
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf
					(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    public static String getActionPrefix()
    {
    	return EVENT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * This helper and the two below read SharedPreferences, not the status field, so they see the
     * last committed status from any component.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD
     * queued behind an EXPAND waits for the EXPAND to finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	Playlist playlist = null;
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            	
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default applies only when the intent has no max-age extra.
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                	DEFAULT_MAX_AGE_MILLISECONDS);
                // A null or empty filename fails at once with ERROR_LOADING. The error broadcast
                // includes the filename extra only when it is non-null.
                if (filename == null || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendError(filename, null);
                }
                else
                {
                	playlist = loadPlaylistFile(filename, maxAgeMilliseconds);
                	// Cancellation takes priority over a loaded playlist: the cancel flag or a
                	// cancelled loader or expander reports CANCELLED_LOADING even when playlist is
                	// non-null. The expander checked here can be one left from an earlier EXPAND
                	// in this instance.
                	if (!cancelRequested &&
             			(loader == null || !loader.isCancelled()) &&  
                        (expander == null || !expander.isCancelled()))
                	{
                		if (playlist != null)
                		{
                			sendPlaylistLoaded(playlist, filename);
                		}
                		else
                		{
                			// STATUS_EXTRA carries whatever loadPlaylistFile left, for example
                			// STALE, NOT_FOUND, or LOADING after a failed load.
                			sendPlaylistNotLoaded(filename);
                		}
                	}
                	else
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	sendError(filename, null);
                	}
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
            	// EXPAND builds a new playlist from the current one plus four string-array
            	// resources whose ids come from the intent.
            	setStatus(PlaylistStatus.EXPANDING);

        		
        		Playlist sourcePlaylist = getCurrentPlaylist();
  		   		if (sourcePlaylist != null)
        		{
        			// Keep a copy of the id for the error broadcasts below.
  		   			String playlistId = sourcePlaylist.id;
        			
			        // Missing extras default to 0. Each id must name a string-array resource, or
			        // getStringArray throws Resources.NotFoundException.
			        int filesArrayResourceId = intent.getIntExtra
			        		(FILES_RES_ID_EXTRA, 0);
			        int titlesArrayResourceId = intent.getIntExtra
			        		(TITLES_RES_ID_EXTRA, 0);
			        int descriptionsArrayResourceId = intent.getIntExtra
			        	(DESCRIPTIONS_RES_ID_EXTRA, 0);
			        int trackTypesArrayResourceId = intent.getIntExtra
			        	(TRACK_TYPES_RES_ID_EXTRA, 0);
			        String filename = intent.getStringExtra
			        		(FILENAME_EXTRA);
			        // Saving after expanding needs the SAVE_AFTER_EXPANDING flag and a filename
			        // other than the empty string.
			        boolean save = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
	  		   		// If a cancel arrived before expansion started, the expander is skipped
	  		   		// entirely.
	  		   		if (cancelRequested)
			   		{
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	sendError(null, sourcePlaylist.id);
	        			playlist = null;
			   		}
			   		else if (sourcePlaylist != null)
	        		{
						Resources res = getResources();
						if (res != null)
						{
				            // The expander is stored in the field before expand runs, so
				            // onStartCommand or onDestroy can cancel it mid-expansion.
				            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
				            if (expander != null)
				            {
				        		String [] fileNames = res.getStringArray(filesArrayResourceId);
				        		String [] titles = res.getStringArray(titlesArrayResourceId);
				        		String [] descriptions = res.getStringArray(descriptionsArrayResourceId);
				        		String [] trackTypeStrings = res.getStringArray(trackTypesArrayResourceId);
				        		// These header fields are copied from the source, so the expanded
				        		// playlist keeps its title, info, description and image.
				        		expander.title = sourcePlaylist.title; 
				        		expander.info = sourcePlaylist.info; 
				        		expander.description = sourcePlaylist.description;
				        		expander.image = sourcePlaylist.image;
				        		playlist = expander.expand(fileNames, titles, descriptions, trackTypeStrings).build();
				            }
						}
	        		}
			        
	        		if (status == PlaylistStatus.CANCELLED_EXPANDING)
			        {
			        	// The cancellation has already been reported.
			        }
			        else if (expander != null && expander.isCancelled()) // If the Expander's Cancel method was called...
			        {
			        	// The cancel check comes before the playlist check, so a result from a
			        	// cancelled expander is reported as CANCELLED_EXPANDING and never becomes
			        	// currentPlaylist.
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	sendError(null, playlistId);
			        }
			        else if (playlist != null)
			        {
			        	setStatus(PlaylistStatus.EXPANDED);

		        		// AudioService receives the source playlist, not the expanded one.
		        		AudioService.onPlaylistExpanded(sourcePlaylist);

			        	// Now that AudioService.onPlaylistExpanded() has been executed, set the 
			        	// currentPlaylist to the newly expanded version and broadcast the event.
			        	if (playlist != null)
			        	{
			        		sendPlaylistExpanded(playlist);
			        	}
			        	
			        	// Saving happens after the expanded broadcast, so receivers see EXPANDED
			        	// first and then either SAVED or an ERROR_SAVING error.
			        	if (save)
			        	{
			        		savePlaylist(playlist, filename);
			        	}
			        }
			        else
			        {
			        	// Reached when resources were null or the expander built no playlist.
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	sendError(null, playlistId);
			        }
        		}
  		   		else
  		   		{
  		   			// With no current playlist to expand, the error carries neither a filename nor
  		   			// an id.
  		   			setStatus(PlaylistStatus.ERROR_EXPANDING);
  		   			sendError(null, null);
  		   		}
            } 
            else if (ACTION_SAVE.equals(action))
            {
            	// SAVE writes whatever currentPlaylist holds at this moment; a null playlist ends
            	// in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(FILENAME_EXTRA);
            	savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Wraps the playlist in a new PlaylistLoader that replaces the loader field; onDestroy leaves
     * that loader alone while status is SAVING. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING plus an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
    	boolean errorOccurred = false;
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		errorOccurred = true;
    	}
    	else
    	{
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null)
    		{
	    		try
	    		{
		    		loader.save(this, filename);
					// SAVED is set before the broadcast, so a receiver calling getStatus already
					// sees it.
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
	    		}
	    		catch(IOException ioe)
	    		{
	    			errorOccurred = true;
	    			ioe.printStackTrace();
	    		}
    		}
    	}
		if (errorOccurred)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
        	sendError(filename, null);
		}
	}
    
    private void setStatus(PlaylistStatus status)
    {
    	// Updates the field and SharedPreferences together, so the instance checks and the static
    	// getStatus agree.
    	this.status = status;
    	putStatus("STATUS", status);
    }
    
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}
	
	private void sendPlaylistLoaded(Playlist playlist, String filename)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_LOADED_BROADCAST_EVENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast, so a receiver calling
        // getCurrentPlaylist gets the new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }
	
	private void sendPlaylistNotLoaded(String filename)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_EVENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
	
	private void sendPlaylistExpanded(Playlist playlist)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_EVENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As in sendPlaylistLoaded, the static is replaced before the broadcast.
        currentPlaylist = playlist;
        broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }
	
	private void sendPlaylistSaved(String filename)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST_EVENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
	
	private void sendError(String filename, String playlistId)
	{
        Intent broadcast = new Intent();
        broadcast.setAction(MAIN_PLAYLIST_ERROR_BROADCAST_EVENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers must set the failure status first. The
        // filename and id extras are added only when non-null.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

	@Override
	public void onDestroy()
	{
		// Do not cancel the loader while a playlist is being saved.
		if (status != PlaylistStatus.SAVING)
		{
			// Only a pending or running loader is marked cancelled, and this is done by writing
			// its state directly.
			if (loader != null && (loader.isPending() || loader.isRunning())) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// Cancel requests are handled here as soon as they arrive.
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action))
		    {
	    		// onStartCommand runs on the main thread while onHandleIntent may be busy, so this
	    		// flag and the cancel calls take effect in the middle of an operation.
	    		cancelRequested = true;
	    		if (loader != null)
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null)
	    		{
	    			expander.cancel();
	    		}
		        // Stopping the service leads to onDestroy, which repeats the cancellation for any
		        // loader or expander that is still pending or running.
		        stopSelf();
		    }
		}
		// The cancel intent is still passed on to IntentService. If it reaches onHandleIntent, the
		// ACTION_CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
