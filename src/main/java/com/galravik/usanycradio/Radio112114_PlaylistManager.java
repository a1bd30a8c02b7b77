/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in the instance field and in private shared preferences, so the static query methods can read
 * progress from any component without a service reference. The last loaded or expanded playlist
 * lives in a static field, which the expand and save actions use as their input, so a load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand before queueing
 * and flag the loader and expander that the worker thread checks.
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

/**
 * Manages playlist save, load, etc tasks in the background via Intents.
 */
@SuppressWarnings("deprecation") 
public class Radio112114_PlaylistManager extends IntentService {
	/**
	 * Last playlist that was loaded or expanded. 
	 */
    private static Playlist currentPlaylist = null;
    
	/**
	 * Status of the most recent step in this instance; sendErrorBroadcast and
	 * sendNotLoadedBroadcast copy its name into their broadcasts, so it must be set before they
	 * are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Wraps access to a playlist file. 
	 */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    /**
     * Created anew for each expand request and held in a field so that onStartCommand and
     * onDestroy, on the main thread, can cancel it while the worker thread expands.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset in this instance, so load or expand intents still
     * queued in the same instance report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate; all broadcasts go only to receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Radio112114_PlaylistManager()
    {
        super("Radio112114_PlaylistManager");
    }
     
    /**
     * A max age of 0 disables the age check in loadPlaylist, so the saved file is read however old
     * it is; a load intent without this extra gets TWENTYFOUR_HOURS_MILLISECS instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio112114_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled, and leaves
	 * the reason in the status; only a successful read sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
			try {
    			// Taken before the load, so time spent loading does not count toward the file's
    			// age.
    			long now = System.currentTimeMillis();
	            playlistFile.load(this, filename);

	            // These early returns leave the status at LOADING; onHandleIntent then detects
	            // cancellation through playlistFile.isCancelled().
	            if (playlistFile.isCancelled() || playlistFile.isFailed())
	            	return playlist;
	            
    			long ageMillis = now - playlistFile.timestamp;
    			
	            // A negative age (timestamp in the future) also counts as stale. Example: max age
	            // 86,400,000 and a file saved 25 hours ago gives age 90,000,000, which is greater,
	            // so STALE is set and nothing is read.
	            if ((maxAgeMillis> 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
	            {
	            	setStatus(PlaylistStatus.STALE);
	            }
    			else
    			{	
    				playlist = playlistFile.read(this);
    				
    				setStatus(PlaylistStatus.FRESH);
    				
    				AudioService.onPlaylistLoaded(playlist);
    			}
    		} catch (FileNotFoundException ex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
        
        return playlist;
    }
 
    /**
     * Reads the status persisted by setStatus, or UNKNOWN if none was ever written; valueOf
     * requires the stored string to be an exact PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    	
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 
    																						MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(SHARED_PREF_STATUS))
    		status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
    
    /**
     * Shared by the action and broadcast name constants below, which call it from their static
     * initializers.
     */
    public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112114.PlaylistManager.";
	}
    
    /**
     * Lets other components supply the playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename sends an error broadcast without writing
     * anything; otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
        }
        else
        {
    		setStatus(PlaylistStatus.SAVING);

        	// Storing the loader in the field makes it visible to onDestroy, which skips
        	// cancelling it while the status is SAVING.
        	playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
            	return;
            
			try {
	            playlistFile.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	            sendSavedBroadcast(filename);
    		} catch (IOException ex) {
    			ex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	sendErrorBroadcast(filename, null);
    		}
        }
	}

    /**
     * Writes the status to memory and to preferences; the preference copy is what getStatus and
     * the static is... queries read.
     */
    private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
    	
    	putStatus(SHARED_PREF_STATUS, aStatus);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

    private void putStatus(String key, PlaylistStatus aStatus)
    {
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
																				MODE_PRIVATE);
    	if (prefs != null)
		{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(key, aStatus.name());
    			
    			// commit writes synchronously, so the new status is readable by other components
    			// as soon as setStatus returns.
    			editor.commit();
    		}
		}
    }

    /**
     * Receivers learn which step failed from the status extra; filename and playlist id are added
     * only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	boolean isExpanding = false;
    	
    	PlaylistStatus status = getStatus(context);

    	isExpanding = (status == PlaylistStatus.EXPANDING); 
    	
    	return isExpanding;
    }

    /**
     * EXPANDING counts here as well as in isSavingOrExpanding, so an expand in progress makes both
     * queries true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	boolean isLoading = false;
    	
    	PlaylistStatus status = getStatus(context);
    	
    	isLoading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
    	
    	return isLoading;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	boolean isSaving = false;
    	
    	PlaylistStatus status = getStatus(context);
    	
    	isSaving = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
    	
    	return isSaving;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Marks a pending or running loader cancelled unless a save is in progress, and cancels a
	 * pending or running expander.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = com.galravik.usanycradio.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	            
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to 24 hours only when the extra is absent; createLoadIntent always
            	// sets 0.
            	long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTYFOUR_HOURS_MILLISECS);

            	Playlist playlist = null;
            	// A null or empty filename ends the request with ERROR_LOADING and an error
            	// broadcast.
            	if ((filename != null) && (!"".equals(filename)))
            	{
            		playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
            		return;
            	}
            	
            	// Cancellation is checked before the result, so a cancel wins even if a playlist
            	// was loaded; the expander may be left over from an earlier expand intent.
            	if (cancelled || (((playlistFile != null) && playlistFile.isCancelled())
						|| ((expander != null) && expander.isCancelled())))
				{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
			 
            		sendErrorBroadcast(filename, null);
				}
            	else if (playlist != null)
            	{
            		if (playlist != null)
            		{
            			sendLoadedBroadcast(filename, playlist);
            		}
            	}
            	else
					sendNotLoadedBroadcast(filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
            	// Copied once so later changes to the static field cannot change the input partway
            	// through the expansion.
            	Playlist originalPlaylist = currentPlaylist;
            	
            	if (originalPlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            		return;
            	}

            	String playlistId = originalPlaylist.id;
            	
            	// A missing extra gives resource id 0, so callers must supply all four array ids
            	// for getStringArray to find them.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving after expansion needs both the flag and a non-empty filename.
            	boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	
            	if (cancelled)
            	{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, originalPlaylist.id);
            		return;
            	}
            	else
            	{
                	if (originalPlaylist != null)
                	{ 
                		Resources res = getResources();
                    	if (res != null) {
                    		// The expander takes the original's id, name, title, info, description
                    		// and image, and builds tracks from the four parallel arrays.
                    		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    		if (expander != null)
                    		{ 
                    	    	String[] files = res.getStringArray(filesResId);
                    	    	String[] titles = res.getStringArray(titlesResId);
                    	    	String[] descriptions = res.getStringArray(descriptionsResId);
                    	    	String[] trackTypes = res.getStringArray(tracktypesResId);
        	                    
	                    	    expander.title = originalPlaylist.title;
	                    	    expander.info = originalPlaylist.info;
	                    	    expander.description = originalPlaylist.description;
	                    	    expander.image = originalPlaylist.image;
	                    	    
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    		}
                    	}
                	}
            	}

            	// Checked after expansion so a cancel that arrived during it discards the result.
            	if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
				}
            	else if (playlist != null)
            	{
    	    		setStatus(PlaylistStatus.EXPANDED);

    				// AudioService receives the original playlist, while the expanded one becomes
    				// currentPlaylist in sendExpandedBroadcast.
    				AudioService.onPlaylistExpanded(originalPlaylist);

            		sendExpandedBroadcast(playlist);

            		// Runs on the same thread after the expanded broadcast, so receivers get
            		// EXPANDED before SAVED.
            		if (saveAfterExpanding)
                		savePlaylist(playlist, filename);
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            
				// Saves whatever the static field holds; savePlaylist reports ERROR_SAVING if it
				// is null.
				Playlist playlist = currentPlaylist;
				
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * currentPlaylist is set before the broadcast so receivers calling getCurrentPlaylist see the
     * new playlist.
     */
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
	    if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
	    }
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the expanded playlist as current before broadcasting, for the same reason as
	 * sendLoadedBroadcast.
	 */
	private void sendExpandedBroadcast(Playlist playlist) {
	    if (playlist != null) {
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);	    	
	    }
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while the worker thread is still busy; the intent is still passed on and later
     * reaches the empty ACTION_CANCEL branch.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistFile != null)
				playlistFile.state = com.galravik.usanycradio.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
	    
		return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Intent actions accepted by onHandleIntent, all under the shared prefix.
     */
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Broadcast actions sent to local receivers.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Preferences file and key where setStatus persists the status name.
     */
    private final static String SHARED_PREFS_NAME = "com.galravik.usanycradio.Radio112114.PlaylistManager";
    private final static String SHARED_PREF_STATUS = "STATUS";
    
    // Extras use a shorter prefix than actions and broadcasts.
    private final static String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.extra.";
    
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * 86,400,000 ms; the int product fits below 2^31 before it widens to long.
     */
    final static long TWENTYFOUR_HOURS_MILLISECS = 24 * 60 * 60 * 1000;
}
