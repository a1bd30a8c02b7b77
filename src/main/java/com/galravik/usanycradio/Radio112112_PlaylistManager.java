/*
 * Runs playlist jobs on an IntentService worker thread, one queued Intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND rebuilds the shared playlist from four string-array
 * resources and may save it. SAVE writes the shared playlist to a file. Results go out as local
 * broadcasts, and the shared playlist sits in a static field that successful loads and expansions
 * replace. Each status is held in a volatile field and persisted to SharedPreferences for the
 * static query helpers, while a CANCEL Intent is acted on from onStartCommand so the running
 * loader or expander can be flagged mid-job.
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

/*
  Background service that manages the shared playlist.
  Intents sent to this service do the following:
  - load a playlist from a file
  - save the playlist to a file
  - expand the playlist, i.e. build it from string array resources
  When done, the service reports the result as a local broadcast.
*/

public class Radio112112_PlaylistManager extends IntentService 
{
	// Global data and status
	private LocalBroadcastManager broadcastManager;
	/**
	 * Every action and broadcast name is this prefix plus a suffix; with its trailing dot removed
	 * it also names the SharedPreferences file that holds the status.
	 */
	public static String getActionPrefix() { return "com.galravik.usanycradio.Radio112112.PlaylistManager."; }
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * also supplies the STATUS extra of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  
	/**
	 * Set by the worker before each job and read by onStartCommand and onDestroy on the main
	 * thread, which is how a cancel reaches the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is reachable from the package through
	 * the accessors below.
	 */
	private static Playlist sharedPlaylist;
	static Playlist getCurrentPlaylist() { return sharedPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { sharedPlaylist = playlist; }		

	public Radio112112_PlaylistManager() 
	{
		super("Radio112112_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio112112_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file loaded through
		// this Intent is accepted however old it is.
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent; 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{		
		// While status is SAVING the loader is left untouched, so destroying the service does not
		// mark a save in progress as cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	/*
	 * onStartCommand is called on the main thread for each Intent as it arrives,
	 * while the IntentService queues the Intents and hands them to onHandleIntent
	 * one at a time on its worker thread.
	 * So onStartCommand can stop the service and cancel the running work right away.
	 */
	@Override
	  public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if(intent != null)
	    {
			final String action = intent.getAction();
			// The flags and job states are set before stopSelf so the worker, still inside its
			// job, sees them when the job returns; the Intent still goes to super and reaches
			// onHandleIntent, where it does nothing.
			if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;				
		        if(loader != null) 
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        if(expander != null)
		        	expander.cancel();
	            stopSelf();
			}
	    }
	    return super.onStartCommand(intent, flags, startId);   
	}
	
	// Run stuff in a background thread
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");				
				// The 86,400,000 ms (24 h) default applies only when the extra is absent;
				// createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 24 hours
				if(fileName != null && !"".equals(fileName)) 
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after the load returns because a cancel arrives asynchronously from
					// the main thread; any one of the three signals turns the result into a
					// cancelled report even if a playlist was read.
					if(!cancelled && ( loader == null || !loader.isCancelled() ) && ( expander == null || !expander.isCancelled()))
					{
						// Broadcast whether a playlist was loaded
						handlePlaylistLoaded(playlist, fileName);								
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast about the cancelled load
						broadcastError(fileName, null); 
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcast about the error
					broadcastError(fileName, null); 
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null)
				{
					final String playlistId = playlist.id;
					// The four array ids are handed to expand in this order: file names, titles,
					// descriptions, track types.
					final int filesRid = 
						intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", /*default*/ 0);
					
					final int titlesRid = 
						intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", /*default*/ 0);
					
					final int descriptionsRid = 
						intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", /*default*/ 0);

					final int trackTypesRid = 
						intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", /*default*/ 0);
					
					// No default since we don't know what the default name should be.
					// It should have been passed in via the Intent.  
					final String fileName = 
						intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
					
					// A null file name passes this test; savePlaylist then rejects it and
					// broadcasts a save error.
					final boolean saveAfterExpanding = 
						intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", /*default*/false) 
							&& !"".equals(fileName);
					
					Playlist expandedPlaylist = null;
					if(!cancelled) 
					{
						if(playlist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// Stored in the field before expanding so that a CANCEL arriving
								// during the expansion can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if(expander != null)
								{
									String files[] = 
											resources.getStringArray(filesRid);									
									String titles[] = 
											resources.getStringArray(titlesRid);									
									String descriptions[] = 
											resources.getStringArray(descriptionsRid);									
									String trackTypes[] = 
											resources.getStringArray(trackTypesRid);
									
									// Carry the properties of the current playlist over
									expander.title = playlist.title;
									expander.info = playlist.info;
									expander.description = playlist.description;
									expander.image = playlist.image;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Cancellation is tested first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						// This replaces the shared playlist and broadcasts EXPANDED before any
						// save, so a later save failure does not undo the expansion.
						handlePlaylistExpanded(expandedPlaylist);
						
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else // playlist==null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{ 
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds when this Intent is handled, not when
				// it was sent.
				Playlist playlist = sharedPlaylist;
				String fileName = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand
			}
		}        
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save goes through a new loader wrapping the playlist, kept in the field where
			// onDestroy and onStartCommand look for it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or file name is null or empty, or when the save threw
		// IOException; success returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);						
	}
	
	// Loads the playlist from a file; returns null if it is missing, stale or unreadable
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) 
		{
			try 
			{				
				// The clock is read before loading, so the age is measured from the moment the
				// load started.
				long before = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader reports cancelled or failed without throwing, playlist stays null
				// and status stays LOADING, which the not-loaded broadcast then carries.
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// With the 24 h default, a file stamped 25 h earlier gives 90,000,000 ms,
					// above 86,400,000, so it is STALE; a negative age (stamp in the future) is
					// also stale unless maxAgeMillis is 0 or less.
					long playlistAge = before - loader.timestamp;															
					if(maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
					else // STALE playlist
						{ setStatus(PlaylistStatus.STALE); }
				}
			}
			catch (FileNotFoundException e)
				{ setStatus(PlaylistStatus.NOT_FOUND); } 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Both copies are needed: the field feeds this instance's broadcasts, and the preference lets
	 * the static helpers read the status from any context.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = 
				context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if(p != null)
			if(p.contains("STATUS"))
				status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences p = 
			getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
		if(p != null)
		{
	        SharedPreferences.Editor e = p.edit();
	        if(e != null)
	        {
	        	e.putString(key, status.name());
	        	// commit writes synchronously, so a status set on the worker is stored before the
	        	// broadcast that follows it.
	        	e.commit();
	        }
		}
	}	
	
	// Broadcast the loaded playlist, or that none could be loaded
	private void handlePlaylistLoaded(Playlist playlist, String fileName)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The shared playlist is replaced only on success, just before receivers are told its
			// id.
			sharedPlaylist = playlist;
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);

		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers learn why nothing loaded from this status, for example NOT_FOUND, STALE or
			// ERROR_LOADING.
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", this.status.name());
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void handlePlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			sharedPlaylist = playlist;
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);				
		}
	}
	
	/**
	 * Shared by all three actions; the file name and playlist id extras are added only when
	 * non-null, and STATUS is the current field value.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null) 
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null)
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
}
