/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService's single worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent picks a path by intent
 * action. Loads go through loadPlaylist. Expansions build a new playlist around the static
 * currentPlaylist from string-array resources. Saves, including optional saves after an expansion,
 * go through savePlaylist. Every status change passes through setStatus, which keeps a volatile
 * copy and persists it to private shared preferences for the static getStatus queries. Cancel
 * intents are caught in onStartCommand on the calling thread, which flags the loader, expander and
 * cancelled field that the worker thread rechecks.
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

public class Radio112115_PlaylistManager extends IntentService
{
	/**
	 * Shared-preferences key under which setStatus stores the status name and getStatus reads it
	 * back.
	 */
	public static final String STATUS_KEY = "STATUS";
	
	// Extras:
	private static final String EXTRA_PREFIX = "com.galravik.usanycradio.Radio112115.PlaylistManager.";
	/**
	 * Returns EXTRA_PREFIX with its trailing dot; getStatus and saveStatus strip that dot to name
	 * the preferences file.
	 */
	public static String getActionPrefix ()
	{
		return EXTRA_PREFIX;
	}
	
	public static final String EXTRA_FILENAME = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long in milliseconds. A value of 0 or less turns off the staleness check in
	 * loadPlaylist, and onHandleIntent uses one day when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string; see onHandleIntent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
	
	// Actions:
	private static final String ACTION_BASE = "com.galravik.usanycradio.Radio112115.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	/**
	 * Handled in onStartCommand on the caller's thread, so it can reach work already running in
	 * onHandleIntent.
	 */
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";	// To use from external to cancel loading or expanding
	
	// Broadcast names:
	private static final String BROADCAST_BASE = "com.galravik.usanycradio.Radio112115.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	
    /**
     * Set in onCreate; every broadcast goes through it, so nothing may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;
	
	// All thread access to 'status', union '(loader != null || expander != null)' and field 'cancelled' VOLATILE
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Holds whichever loader is doing the current load or save; onStartCommand and onDestroy can
     * mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;	// All thread access to field VOLATILE
								// Volatile ok as long as don't need deep state, but shallow compound operations
								// will need lock etc.
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared here, so once it is set, later load and expand
     * intents on this instance report cancellation.
     */
    private volatile boolean cancelled;
    
    // Used from other classes for finer control over intent startup:
    static Intent createLoadIntent(Context p_context, String p_filename)
    {
	    // A max age of 0 disables the staleness check, so this intent accepts a saved playlist of
	    // any age, unlike a load intent without the extra, which uses one day.
	    Intent loadIntent = new Intent(ACTION_LOAD, null, p_context, Radio112115_PlaylistManager.class);
	    loadIntent.putExtra(EXTRA_FILENAME, p_filename);
	    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return loadIntent;
    }
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the playlist is fresh. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves status at LOADING when the loader reports failure or cancellation
	 * without throwing.
	 */
	private Playlist loadPlaylist(String p_filename,
							   	  long p_maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
		{
			try
			{
			    // Prepare to load
				final long now = System.currentTimeMillis();
			    // now is taken before the load, so age is measured from the request. A timestamp
			    // in the future gives a negative age, which also counts as stale.
			    loader.load(this, p_filename);

				if (false == loader.isCancelled()
					&& false == loader.isFailed())
				{
					final long playlistAgeMillisecs = now - loader.timestamp;
					// Example: with the default max age of 86,400,000 ms, a playlist saved
					// 90,000,000 ms ago is STALE. With a max age of 0 the first test fails and any
					// age passes.
					if (0L < p_maxAgeMillisecs &&
						(0L > playlistAgeMillisecs ||
						 playlistAgeMillisecs > p_maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else	// All looks good
					{
						// Status becomes FRESH only after read returns, and AudioService is told
						// before onHandleIntent broadcasts.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fe)
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// If from some other context than the sharedPreferences, wrap it here:
	static PlaylistStatus getStatus(ContextWrapper p_contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same file name and mode as saveStatus to see its writes.
		SharedPreferences sharedPreferences = p_contextWrapper.getSharedPreferences(EXTRA_PREFIX.substring(0, EXTRA_PREFIX.length() - 1),	// Trim '.' from end
																					Context.MODE_PRIVATE);
		if (null != sharedPreferences &&
			// Key exists
			true == sharedPreferences.contains(STATUS_KEY))
		{
			// The stored string must be a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException otherwise. A missing key yields UNKNOWN.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p_playlist)
	{
		// Static, so it is shared by every instance of the service; the expand and save actions
		// read it as their source.
		currentPlaylist = p_playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Status as last saved to the shared preferences
	static boolean isExpanding(ContextWrapper p_contextWrapper)
	{
		return PlaylistStatus.EXPANDING == Radio112115_PlaylistManager.getStatus(p_contextWrapper);
	}
	static boolean isLoadingOrExpanding(ContextWrapper p_contextWrapper)
	{
		boolean loadingOrExpanding = false;

		// Reflects the last persisted status, not the live volatile field of a running instance.
		PlaylistStatus status = Radio112115_PlaylistManager.getStatus(p_contextWrapper);
		switch (status)
		{
			case LOADING :
			case EXPANDING :
				loadingOrExpanding = true;
				break;

			default :
				// Not loading or expanding
				break;
		}
		return loadingOrExpanding;
	}
	static boolean isSavingOrExpanding(ContextWrapper p_contextWrapper)
	{
		boolean savingOrExpanding = false;

		PlaylistStatus status = Radio112115_PlaylistManager.getStatus(p_contextWrapper);
		switch (status)
		{
			case SAVING :
			case EXPANDING :
				savingOrExpanding = true;
				break;

			default :
				// Not saving or expanding
				break;
		}
		return savingOrExpanding;
	}
	
    public Radio112115_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Radio112115_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    	// Created before any intent is handled, because onHandleIntent and the broadcast helpers
    	// all send through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
    	// A save reuses the loader field, so while the status is SAVING the save loader is not
    	// marked cancelled.
    	if (PlaylistStatus.SAVING != status)
    	{
    		if (null != loader)
    		{
    			if (true == loader.isPending() ||
    				true == loader.isRunning())
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	// Only an expander that is still pending or running is cancelled.
    	if (null != expander)
    	{
    		if (true == expander.isPending() ||
    			true == expander.isRunning())
    		{
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent p_intent)
    {
        if (null != p_intent)
        {
            final String action = p_intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is persisted first, so isLoadingOrExpanding sees it while the load runs.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = p_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60L * 60L * 1000L);
                if (null == filename ||
            		"".equals(filename) )
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename,
	    						   null);	// No playlist loaded
                }
                else	// Got filename
                {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            	
	    			// Cancellation wins over the load result: even a playlist that loaded is
	    			// dropped, and CANCELLED_LOADING is reported.
	    			if (true == cancelled ||
	    				(null != loader		&& true == loader.isCancelled()) ||
	    				(null != expander	&& true == expander.isCancelled()))
	    		    {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename,
	        						   null);	// No playlist loaded
	        	    }
	            	else	// Done load without cancelled, check result
	            	{
	            		if (null != playlist)
	            		{
	            			if (null != playlist)
	            			{
	            				Intent loadedIntent = new Intent();
	            				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				// The static currentPlaylist is replaced only on a successful
	            				// load, so later expand and save intents act on it.
	            				currentPlaylist = playlist;
	            				loadedIntent.putExtra(EXTRA_FILENAME,
	            									  filename);
	            				loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
	            									  playlist.id);
	        	            	broadcastManager.sendBroadcast(loadedIntent);
	            			}
	            		}
	            		else	// Didn't get playlist
	            		{
	            			Intent notLoadedIntent = new Intent();
	            			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Here status can be STALE, NOT_FOUND or ERROR_LOADING, or still
	            			// LOADING if the loader failed without throwing.
	            			notLoadedIntent.putExtra(EXTRA_STATUS,
	            									 status.name());
	            			notLoadedIntent.putExtra(EXTRA_FILENAME,
	            									 filename);
	        	            broadcastManager.sendBroadcast(notLoadedIntent);
	            		}
	            	}
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Local snapshot of the static playlist, so a later setCurrentPlaylist does not
            	// change the source during this expansion.
            	final Playlist sourcePlaylist = Radio112115_PlaylistManager.currentPlaylist;
            	if (null == sourcePlaylist)	// Couldn't get current playlist locally to expand
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,
            					   null);
            	}
            	else
            	{
	            	String playlistId = sourcePlaylist.id;
	            	// All four string-array resource ids must be supplied; the 0 default names no
	            	// resource.
	            	final int filesResId = p_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = p_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = p_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = p_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String saveFilename = p_intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename forces no save. A null filename does not, and if saving
	            	// was requested, savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterExpand =
	    				"".equals(saveFilename) ?
	    				false :
	    			    p_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	// No filename passed, don't save
	            	Playlist playlist;
	        	    // A cancel that arrived before this point skips the expansion and returns
	        	    // early, with the source id in the error.
	        	    if (true == cancelled)
	        	    {
	        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	    broadcastError(null,
		        	    			   sourcePlaylist.id);	// No playlist expanded
		        	    return;
	        	    }
	        	    else if (null != sourcePlaylist)	// Not cancelled yet, do current long-running action
	        	    {
		            	Resources resources = getResources();
		    			if (null != resources)
		    			{
		        	    	// The expander starts from the source's id and name, then copies its
		        	    	// title, info, description and image before expanding with the
		        	    	// resource arrays.
		        	    	expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
									    							 sourcePlaylist.name);
		        	    	if (null != expander)
		        	    	{
			    	            String[] files = resources.getStringArray(filesResId);
			    	            String[] titles = resources.getStringArray(titlesResId);
			    	            String[] descriptions = resources.getStringArray(descriptionsResId);
			    	            String[] trackTypes = resources.getStringArray(trackTypesResId);
				    
			    	        	expander.title = sourcePlaylist.title;
			    	        	expander.info = sourcePlaylist.info;
			    	        	expander.description = sourcePlaylist.description;
			    	        	expander.image = sourcePlaylist.image;
			    	        	playlist = expander.
			    	        		expand(files,
			    	        		  titles,
								      descriptions,
								      trackTypes).
								      build();
		        	    	}
		        	    	else
		        	    	{
		        	    		playlist = null;
		        	    	}
		            	}
		    			else
		    			{
		    				playlist = null;
		    			}
	        	    }
	        	    else
	        	    {
	        	    	playlist = null;
	        	    }
	            	// A cancel that arrives during expansion is caught here, and the result is
	            	// dropped.
	            	if (null != expander &&
	            		true == expander.isCancelled())
	            	{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,
	        	    			   	   playlistId);	// No playlist expanded
	            	}
	            	else if (null != playlist)
	 	            {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(sourcePlaylist);

		            	if (null != playlist)
	        			{
	        				Intent expandedIntent = new Intent();
	        				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// currentPlaylist becomes the expanded playlist, so a later save
	        				// intent writes it.
	        				currentPlaylist = playlist;
	        				expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
	        										playlist.id);
	    	            	broadcastManager.sendBroadcast(expandedIntent);
	        			}
		
		            	// Saving follows the EXPANDED broadcast; savePlaylist then moves the
		            	// status to SAVING and then to SAVED or ERROR_SAVING.
		            	if (true == saveAfterExpand)
		            	{
		            		savePlaylist(playlist,
		            					 saveFilename);
		            	}
		            }
		            else
		            {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null,
		            				   playlistId);
		            }
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
	            // Saves whatever currentPlaylist holds now, which is null unless a load, an expand
	            // or setCurrentPlaylist has set it.
	            savePlaylist(Radio112115_PlaylistManager.currentPlaylist,
	            			 p_intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {	
            	// Handled in onStartCommand
            }
        }
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
     * loader wrapping the playlist writes it, and SAVED or ERROR_SAVING is broadcast.
     */
    private void savePlaylist(Playlist p_playlist,
    						  String p_filename)
    {
    	if (null == p_playlist ||
    		null == p_filename ||
    		"".equals(p_filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(p_filename,
	    				   null);	// No playlist saved
    	}
    	else	// Have filename
    	{
    		setStatus(PlaylistStatus.SAVING);

		    // Stored in the shared loader field; onDestroy relies on the SAVING status to leave it
		    // alone.
		    loader = new Playlist.PlaylistLoader(p_playlist);
	    	if (null != loader)
	    	{
	        	try
	        	{
	    		    loader.save(this, p_filename);
			    	setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved(p_filename);
	        	}
	    	    catch (IOException ex)
	    	    {
	    	    	ex.printStackTrace();
	    	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	    	broadcastError(p_filename,
	    	    				   null);	// No playlist saved
	    	    }
	    	}
    	}
    }

    private void setStatus(PlaylistStatus p_status)
    {
		// The volatile field is set first, so broadcasts sent next on this thread carry the new
		// status.
		status = p_status;
		saveStatus(STATUS_KEY, p_status);
	}

	private void broadcastPlaylistSaved(String p_filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME,
							p_filename);
    	broadcastManager.sendBroadcast(broadcast);
	}

    private void saveStatus(String p_key, PlaylistStatus p_status)
    {
		SharedPreferences sharedPreferences = getSharedPreferences(EXTRA_PREFIX.substring(0, EXTRA_PREFIX.length() - 1),	// Trim '.' from end
																	Context.MODE_PRIVATE);
		if (null != sharedPreferences)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (null != sharedPreferencesEditor)
			{
				sharedPreferencesEditor.putString(p_key, p_status.name());
				
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				sharedPreferencesEditor.commit();
			}
		}
	}

	private void broadcastError(String p_filename,
								String p_playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause of the error only from this status name; filename and playlist
		// id are added only when non-null.
		broadcast.putExtra(EXTRA_STATUS,
						   status.name());
		if (null != p_filename)
		{
			broadcast.putExtra(EXTRA_FILENAME,
							   p_filename);
		}
		if (null != p_playlistId)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID,
							   p_playlistId);
		}
    	broadcastManager.sendBroadcast(broadcast);
	}

    @Override
    public int onStartCommand(Intent p_intent,
    						  int p_flags,
    						  int startId)
    {
        // Runs on the main thread for each start, before the intent is queued. Cancellation is
        // done here because the worker thread is busy with the task being cancelled.
        if (null != p_intent)
        {
            final String action = p_intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;	// Checked in onHandleIntent
            	if (null != loader)
            	{
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (null != expander)
            	{
            		expander.cancel();
            	}
        		// stopSelf ends the service, and onDestroy repeats the cancellation for any loader
        		// or expander still pending or running.
        		stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(p_intent, p_flags, startId);
    }
}
