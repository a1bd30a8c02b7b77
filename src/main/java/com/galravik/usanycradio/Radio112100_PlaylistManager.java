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

/**
 * This class loads/expands/saves a playlist asynchronously (in another thread).
 */
public class Radio112100_PlaylistManager extends IntentService
	{
	// All Intent actions and broadcasts begin with this.
	private static final String PACKAGE_PREFIX = "com.galravik.usanycradio.Radio112100.PlaylistManager.";

	// All Intent extras begin with this.
	private static final String EXTRA_PREFIX = "com.galravik.usanycradio.PlaylistManager.";

	// These are Intent Actions.
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	// These are Intent Broadcasts.
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	// These are Intent Extras (Parameters).
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// SharedPreferences name for storing info.
	private static final String SP_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
	/**
	 * Stored values are enum constant names, so renaming a PlaylistStatus constant makes
	 * previously stored values fail to parse in getStatus().
	 */
	private static final String SP_KEY_STATUS = "STATUS";

	// Status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are volatile because onStartCommand() writes them on the main thread while
	 * onHandleIntent() reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	// The current playlist, shared through the static object space.
	private static Playlist currentPlaylist;

	/**
	 * Intent to load a playlist file.
	 * A maximum age of 0 is passed, so the playlist is never considered stale.
	 * @param context A Context object.
	 * @param filename Name of the playlist file.
	 * @return An Intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
		{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio112100_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the staleness check off. An Intent without this extra gets the
		// 24 hour default in onHandleIntent() instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		}

	/**
	 * Load a playlist file into memory.
	 * @param filename Name of the playlist file to load.
	 * @param maxAgeMillis The maximum age in milliseconds the playlist file's timestamp
	 * can be before the playlist is considered stale; 0 or less disables the check.
	 * If this function returns null, the status tells whether the file was
	 * not found (PlaylistStatus.NOT_FOUND), stale, or if something else went wrong.
	 * @return null if the playlist file doesn't exist, the file is older than
	 * maxAgeMillis, the load didn't finish, or an error occurred while loading it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
		{
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null)
			{
			try
				{
				// The time is taken before loading, so time spent reading the file does not count
				// toward the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// When the load is cancelled or fails without an exception, the status is left as
				// it was (LOADING when called from onHandleIntent) and null is returned.
				if (!loader.isCancelled() && !loader.isFailed())
					{
					// For example, with maxAge 86,400,000 and a file stamped 25 hours ago, millis
					// is 90,000,000, so the result is STALE. A timestamp in the future gives a
					// negative millis, which is also STALE while the check is on.
					long millis = (currentTimeMillis - loader.timestamp),
							maxAge = maxAgeMillis;
					if (maxAge > 0 && (millis < 0 || millis > maxAge))
						{
						setStatus(PlaylistStatus.STALE);
						}
					else
						{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out from
						// onHandleIntent().
						AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			catch (FileNotFoundException e)
				{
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

	/**
	 * Get the current status from the SharedPreferences.
	 * @param context A Context.
	 * @return The current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
			{
			if (sharedPreferences.contains(SP_KEY_STATUS))
				{
				// valueOf() throws IllegalArgumentException if the stored string is not a constant
				// name.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
				}
			}

		return status;
		}

	/**
	 * Get the Intent action package and name prefix.
	 */
	public static String getActionPrefix()
		{
		return PACKAGE_PREFIX;
		}

	/**
	 * This allows the current playlist to be set in this class.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}

	/**
	 * Save the playlist to a file.
	 * @param playlist The playlist to save.
	 * @param playlistFilename The name of the playlist file to save to.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
		{
		// A null or empty filename, or a null playlist, goes straight to ERROR_SAVING below.
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
			{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader != null)
				{
				try
					{
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
					// Returning here skips the error status and error broadcast that follow.
					return;
					}
				catch (IOException e)
					{
					e.printStackTrace();
					/* Fall through into the failure code. */
					}
				}
			else
				{
				return;
				}
			}

		// This is reached on invalid arguments or after an IOException from save().
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, (String) null);
		}

	/**
	 * Set the current status variable in this object and in the SharedPreferences.
	 * @param status The current playlist status.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		// The status is persisted so the static is...() queries, which only have a Context, can
		// see it. The field copy feeds the broadcasts.
		saveStatus(SP_KEY_STATUS, status);
		}

    /**
     * Create a BROADCAST_PLAYLIST_SAVED intent and send it to listeners.
     * @param filename Name of the playlist file that was saved.
     */
    private void broadcastPlaylistSaved(String filename)
        {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
        }

	/**
	 * Save the given status with the given key into a SharedPreferences instance.
	 * @param key Identifier of the status value.
	 * @param status The status value to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus status)
		{
		SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
			{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
				{
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus() call made right after this sees
				// the new value. This runs on the worker thread.
				editor.commit();
				}
			}
		}

    /**
     * Issue an error broadcast. This should only be called after the current
     * status has been set to some error value.
     * @param filename The playlist filename that generated an error; can be null.
     * @param playlistId The playlist ID that generated an error; can be null.
     */
    private void broadcastError(String filename, String playlistId)
        {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must set the error status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        	{
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	}

        if (playlistId != null)
            {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

        broadcaster.sendBroadcast(broadcastIntent);
        }

	/**
	 * Get the current playlist from the static object space.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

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

	/**
	 * Constructor.
	 */
	public Radio112100_PlaylistManager()
		{
		super("Radio112100_PlaylistManager");
		}

	/**
	 * This is called once during the creation and initialization of the service.
	 */
	@Override
	public void onCreate()
		{
		super.onCreate();
		// Every broadcast method uses this, so no broadcast can be sent before onCreate().
		broadcaster = LocalBroadcastManager.getInstance(this);
		}

	/**
	 * This is called to clean up and release the service before it is terminated.
	 */
	@Override
	public void onDestroy()
		{
		// Only allow a load to be interrupted; don't cancel a save.
		if (status != PlaylistStatus.SAVING)
			{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			{
			expander.cancel();
			}

		super.onDestroy();
		}

	/**
	 * This method executes an Intent that was sent to the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
	        	{
	        	// LOADING is set first so isLoadingOrExpanding() reports true for the whole load.
	        	setStatus(PlaylistStatus.LOADING);

	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 24 * 3600000 = 86,400,000. This fits in an int and is widened to long.
	        	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000); // 24 hours in milliseconds.
	        	Playlist playlist = null;

	        	if (filename != null && !"".equals(filename))
		        	{
			        playlist = loadPlaylist(filename, maxAgeMilliseconds);

			        // Don't tell anyone about the playlist if the loader or expander was cancelled.
			        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			        	{
			            // Cancellation is checked before the null check, so a cancelled load
			            // reports CANCELLED_LOADING rather than NOT_LOADED.
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, (String) null);
			            return;
			        	}

			        if (playlist == null)
			        	{
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // This is the status loadPlaylist() left: NOT_FOUND, STALE, ERROR_LOADING,
			            // or LOADING when the loader stopped without an exception.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcaster.sendBroadcast(broadcastIntent);
			        	}
			    	else
				        {
				        // Notify listeners that the playlist has been loaded.
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        // Set the current playlist before broadcasting.
				        setCurrentPlaylist(playlist);
				        // The current playlist was already replaced above, so receivers calling
				        // getCurrentPlaylist() get the new one.
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(broadcastIntent);
				        }
		        	}
	        	else
		        	{
		            // This path is taken when the filename extra is missing or empty.
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, (String) null);
		        	}
	        	}
	        else if (ACTION_EXPAND.equals(action))
	        	{
	        	setStatus(PlaylistStatus.EXPANDING);

	        	Playlist playlist = null, currentPlaylist = getCurrentPlaylist();

	        	if (currentPlaylist != null)
		        	{
	        		// The ID is captured before expansion so error broadcasts name the playlist
	        		// that was being expanded.
	        		String playlistId = currentPlaylist.id;
			        // A missing resource extra defaults to 0. getStringArray(0) then throws
			        // Resources.NotFoundException, so callers must supply all four IDs.
			        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // Only an empty filename disables saving here. A null filename still reaches
			        // savePlaylist(), which then reports ERROR_SAVING.
			        boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			        if (cancelled)
			        	{
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError((String) null, currentPlaylist.id);
			            return;
			        	}
			        else if (currentPlaylist != null)
				        {
				        Resources resources = getResources();
				        if (resources != null)
					        {
					        expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

					        if (expander != null)
						        {
						        String[] filesStrings = resources.getStringArray(filesResId);
						        String[] titlesStrings = resources.getStringArray(titlesResId);
						        String[] descriptionsStrings = resources.getStringArray(descriptionsResId);
						        String[] trackTypesStrings = resources.getStringArray(trackTypesResId);

						        // These fields are not constructor arguments, so they are copied
						        // across so the expanded playlist keeps the original metadata.
						        expander.title = currentPlaylist.title;
						        expander.info = currentPlaylist.info;
						        expander.description = currentPlaylist.description;
						        expander.image = currentPlaylist.image;

						        playlist = expander.expand(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
						        }
					        }
				        }

			        // Check if the playlist expansion was cancelled; don't let the current playlist change.
			        if (expander != null && expander.isCancelled())
			        	{
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError((String) null, playlistId);
			            return;
			        	}

			        // Notify listeners that the playlist has been expanded.
			        if (playlist != null)
				        {
				        setStatus(PlaylistStatus.EXPANDED);
				        AudioService.onPlaylistExpanded(currentPlaylist);

				        if (playlist != null)
					        {
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The current playlist is replaced before sending, so receivers see
					        // the expanded playlist.
					        setCurrentPlaylist(playlist);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(broadcastIntent);
					        }

				        // Save the expanded playlist if requested.
				        if (saveAfterExpanding)
					        {
				            // Saving runs after the EXPANDED broadcast, and the status then moves
				            // on to SAVED or ERROR_SAVING.
				            savePlaylist(playlist, filename);
					        }
				        }
			        else
				        {
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError((String) null, playlistId);
				        }
		        	}
	        	else
		        	{
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError((String) null, (String) null);
		        	}
		        }
	        else if (ACTION_SAVE.equals(action))
	        	{
	        	// savePlaylist() sets SAVING again when its arguments are valid.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        	}
	        else if (ACTION_CANCEL.equals(action))
	        	{
	        	// Cancelling is handled in onStartCommand().
	        	}
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if (intent != null)
			{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				{
				// This runs on the main thread, possibly while onHandleIntent() is busy on the
				// worker thread. The volatile fields make the change visible there.
				cancelled = true;

				if (loader != null)
					{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
					}

				if (expander != null)
					{
					expander.cancel();
					}

		        stopSelf();
				}
			}

		// The super call still queues the Intent, so CANCEL also reaches onHandleIntent(), where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
		}
	}
