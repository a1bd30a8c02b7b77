/*
 * Runs playlist jobs for load, expand and save requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus twice: in the volatile status field, which error broadcasts read, and in
 * SharedPreferences, so the static getStatus and is... helpers can query progress from any
 * context. The static currentPlaylist is the hand-off between jobs: a successful load sets it,
 * expand reads it and replaces it with the expanded result, and save writes whatever it holds. A
 * cancel request is handled in onStartCommand on the main thread, which sets flags that the
 * running job checks.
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

public class Radio112104_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate; every broadcast this service sends goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand; load checks it after loading, and expand checks
	 * it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save, so cancellation reaches only the most recent loader.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance and joins load, expand and save requests
	 * that arrive separately.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 turns off the freshness check, so any saved copy is accepted. Without this
	 * extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio112104_PlaylistManager.ACTION_LOAD, null, context, Radio112104_PlaylistManager.class);
		intent.putExtra(Radio112104_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio112104_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the file is
	 * fresh enough; every other path returns null. Stale, not-found and I/O-error paths set their
	 * own status. The current time is taken before loading, so the age excludes load time.
	 * Example: maxAge 3600000 and a timestamp two hours old give an age of 7200000, which is over
	 * the limit, so the status becomes STALE and null is returned. A negative age, from a
	 * timestamp later than now, is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		this.loader = new PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed loader sets no status here, so the status stays LOADING,
				// as set by onHandleIntent.
				if (!this.loader.isCancelled()  &&  !this.loader.isFailed())
				{
					long age = currentTime - this.loader.timestamp;
					
					if (maxAge <= 0  ||  (age >= 0  &&  age <= maxAge))  // non-positive max age means don't care
					{
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);  // loaded AND fresh!
						
						// AudioService is told before onHandleIntent updates currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else  // Playlist is too old!
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, not the instance field, so callers need no reference to the
	 * running service. A missing key yields UNKNOWN, and valueOf throws if the stored text is not
	 * a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains(PLAYLIST_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix()  { return PREFIX; }
	

	static void setCurrentPlaylist(Playlist playlist)  { currentPlaylist = playlist; }
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
	 * error broadcast. Only a completed save sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null  &&  filename != null  &&  !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new PlaylistLoader(playlist);
			
			if (this.loader == null)
			{
				return;
			}
			
			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.sendPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				// I/o error: return to error code below
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendError(filename, null);
	}
	
	/**
	 * Keeps the field and the preference in step, so instance broadcasts and static queries report
	 * the same state.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(PLAYLIST_STATUS, status);
	}
	
	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The date_time argument goes out under EXTRA_PLAYLIST_ID, and callers pass a playlist id
	 * there. The status extra is whatever was last set, so callers set the failure status first.
	 */
	private void sendError(String filename, String date_time)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (date_time != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, date_time);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()  { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
	}
	
	private static final String PREFIX = "com.galravik.usanycradio.Radio112104.PlaylistManager.";
	public static final String	ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String	ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String  ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String	ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String  BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String  BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String  BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";
	
	public static final String	EXTRA_PLAYLIST_ID                = "com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_FILES_RES_ID               = "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID              = "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID        = "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID         = "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_FILENAME                   = "com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING       = "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_MAX_AGE_MILLISECS          = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_STATUS                     = "com.galravik.usanycradio.PlaylistManager.extra.STATUS";
	
	/**
	 * The prefix without its trailing dot, giving
	 * "com.galravik.usanycradio.Radio112104.PlaylistManager".
	 */
	public static final String PREFS_NAME = PREFIX.substring(0, PREFIX.lastIndexOf('.'));
	public static final String PLAYLIST_STATUS = "STATUS";
	
	public Radio112104_PlaylistManager()
	{
		super("Radio112104_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled during SAVING, so a save in progress still runs to the end.
		if (this.status != PlaylistStatus.SAVING  &&  this.loader != null  &&  (this.loader.isPending() || this.loader.isRunning()))
		{
			this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null  &&  (this.expander.isRunning()  ||  this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds is used when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null  &&  !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Any cancel flag makes the result CANCELLED_LOADING, overriding the status
					// loadPlaylist set, even when a playlist was read.
					if (!this.cancelled  &&
						 (this.loader == null  ||  !this.loader.isCancelled())  &&
						 (this.expander == null || !this.expander.isCancelled() ))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// Tell listeners that it was loaded
								Intent loadIntent = new Intent();
								loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist changes only on this success path, so failed
								// loads keep the earlier playlist.
								currentPlaylist = playlist;
								
								loadIntent.putExtra(EXTRA_FILENAME, filename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(loadIntent);
							}
						}
						else
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left (STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a failed loader), so receivers can
							// tell why nothing loaded.
							intent2.putExtra(EXTRA_STATUS, this.status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(intent2);
						}
					}
					else  // Cancelled!!
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(filename, null);
					}
				}
				else  // No filename... Can't load anything
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist2 = null;
				
				// Expand works on the playlist left by an earlier load or expand. Without one it
				// reports ERROR_EXPANDING with no id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)  // Should have already been loaded!
				{
					final String playlistId = playlist.id;
					
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving even when SAVE_AFTER_EXPANDING is true.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.cancelled)  // Cancelled???
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							this.expander = new PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null)
							{
								final String[] file = resources.getStringArray(files_res_id);
								final String[] title = resources.getStringArray(titles_res_id);
								final String[] desc = resources.getStringArray(descs_res_id);
								final String[] type = resources.getStringArray(types_res_id);
								
								this.expander.title = playlist.title;
								this.expander.info = playlist.info;
								this.expander.description = playlist.description;
								this.expander.image = playlist.image;
								
								// Builds a new playlist from four parallel string-array resources,
								// carrying over the title, info, description and image copied
								// above.
								playlist2 = this.expander.expand(file, title, desc, type).build();
							}
						}
					}
					
					// Cancellation of the expander takes precedence, so a result built before the
					// cancel is dropped.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlistId);
					}
					else if (playlist2 != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist, since currentPlaylist
						// is replaced only after this call.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist2 != null)
						{
							// Tell listeners that it was expanded
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist2;

							expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
							this.broadcastManager.sendBroadcast(expandIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Saving runs on the same worker pass, so the status moves from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING.
							this.savePlaylist(playlist2, saveFilename);
						}
					}
					else  // Could not expand!
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, playlist.id);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Should have already been done in onStartCommand
			}
		}
	}
	
	/**
	 * A cancel must be seen here, because onHandleIntent would only receive it after the running
	 * job finishes. The flags are raised before stopSelf, and super still queues the intent, where
	 * onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
         if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction()))
         {
                 this.cancelled = true;
                 if (this.loader != null)
                 {
                         this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                 }
                 if (this.expander != null)
                 {
                         this.expander.cancel();
                 }
                 this.stopSelf();
         }
         return super.onStartCommand(intent, flags, startId);
	}
}
