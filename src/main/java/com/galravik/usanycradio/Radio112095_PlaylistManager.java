/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * Each step goes through setStatus, which keeps the status in a field and also writes it to a
 * private preferences file, so the static helpers can read progress from any context without the
 * service. The playlist in use lives in a static field: a successful LOAD or EXPAND replaces it,
 * and EXPAND and SAVE both read it, so they need a playlist set earlier by LOAD or
 * setCurrentPlaylist. Cancel requests arrive through onStartCommand on the main thread while
 * another intent may be running, which is why the loader, expander and cancelled flag are
 * volatile.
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

// Intent service that loads, expands and saves the local playlist copy and
// reports the outcome through local broadcasts.
public class Radio112095_PlaylistManager extends IntentService
{
	private final static String ACTION_PREFIX =
			"com.galravik.usanycradio.Radio112095.PlaylistManager.";
	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast" + ".";
	private static final String EXTRA_PREFIX =
			"com.galravik.usanycradio.PlaylistManager.extra.";

	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Actual preference values (key/value pairs, in a separate preferences file) for keys, STATUS.
	private static final String PREF_FILE =
			ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));
	/**
	 * PREF_FILE is ACTION_PREFIX without its trailing dot, so the preferences file is named
	 * com.galravik.usanycradio.Radio112095.PlaylistManager, and STATUS is the only key written to
	 * it.
	 */
	private static final String PREF_STATUS =
			"STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Starts as UNKNOWN in every new instance, even when the preferences file still holds an older
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never reset, so any later LOAD or EXPAND handled by this same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	private void broadcastPlaylistSaved(String localFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, localFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The current status name always goes in EXTRA_STATUS, so receivers can tell ERROR_SAVING from
	 * CANCELLED_EXPANDING and so on; null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left unchanged when the loader is cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long ageOfLocalPlaylist = (now - loader.timestamp);
					// A maxAgeMillis of 0 or less skips the age check; with the one-day default, a
					// file stamped 2 days ago gives an age of 172800000 ms, above 86400000, so it
					// is STALE and not read; a timestamp in the future gives a negative age and is
					// also STALE.
					if (maxAgeMillis > 0
							&& (ageOfLocalPlaylist < 0 || ageOfLocalPlaylist > maxAgeMillis))
					{
						// Local playlist is too stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Only the success path returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, and because status is SAVING, onDestroy will not
			// mark this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is updated before the next step or
	 * broadcast on this worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences =
				getSharedPreferences(PREF_FILE,	Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	public Radio112095_PlaylistManager()
	{
		super("Radio112095_PlaylistManager");
	}

	// Returns the PlaylistStatus from this application's playlist status SharedPreferences
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus finalStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				wrapper.getSharedPreferences(PREF_FILE,	Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS))
		{
			String status = preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant; an absent key gives UNKNOWN without calling it.
			finalStatus = PlaylistStatus.valueOf(status);
		}
		return finalStatus;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		// The status is read once, so both comparisons test the same value.
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable local copy is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio112095_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// **********
	//
	// Service lifecycle
	//
	// **********

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this instance, so it has to be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(Radio112095_PlaylistManager.this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING so a save in progress is not cut short; otherwise
		// a pending or running load or expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Stored as LOADING before the filename is checked, so isLoadingOrExpanding is
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String localFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;
				if ((localFilename != null) && !"".equals(localFilename))
				{
					// The max age is either the one-day default or whatever the sender passed;
					// createLoadIntent passes 0.
					playlist = loadPlaylist(localFilename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(localFilename, null);
					return;
				}
				// Cancellation is checked after loading finishes; a cancel from onStartCommand
				// also reaches here, and it overrides even a successful load.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(localFilename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load; a failed or stale
						// load leaves the previous playlist in place.
						currentPlaylist = playlist;
						mIntent.putExtra(EXTRA_FILENAME, localFilename);
						mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(mIntent);
					}
				}
				else
				{
					// EXTRA_STATUS tells receivers why: for example STALE for an old file,
					// NOT_FOUND for a missing one, or still LOADING when the loader failed without
					// throwing.
					Intent mIntent = new Intent();
					mIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					mIntent.addCategory(Intent.CATEGORY_DEFAULT);
					mIntent.putExtra(EXTRA_STATUS, status.name());
					mIntent.putExtra(EXTRA_FILENAME, localFilename);
					broadcaster.sendBroadcast(mIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				int fileResId = 0;
				int titleResId = 0;
				int descriptionResId = 0;
				int trackTypeResId = 0;
				String filename = null;
				boolean saveAfter = false;
				Resources resources;

				// EXPAND works only on the playlist already held in currentPlaylist.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// Each resource id defaults to 0 when its extra is absent; all four must name
				// string-array resources of this package.
				fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename blocks saving after expansion; a null filename still lets
				// the flag through, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Expand the playlist and save it

				if (cancelled)
				{
					// This checks only the cancelled flag set before expansion starts; a cancel
					// during expansion is seen through expander.isCancelled() below.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null)
				{
					resources = getResources();
					if (resources != null)
					{
						// Create and run the playlist expander
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							// The four arrays are handed to expand together, with files, titles,
							// descriptions and track types matched by position.
							String[] fileArray = resources.getStringArray(fileResId);
							String[] titleArray = resources.getStringArray(titleResId);
							String[] descriptionArray = resources.getStringArray(descriptionResId);
							String[] trackTypeArray = resources.getStringArray(trackTypeResId);
							// The playlist's title, info, description and image are copied onto
							// the expander so the built playlist keeps them.
							expander.title = playlist.title;
							expander.info = playlist.info;
							expander.description = playlist.description;
							expander.image = playlist.image;
							expanded =	expander.expand(
										fileArray, titleArray, descriptionArray,
										trackTypeArray).build();
						}
					}
				}

				// Cancellation takes priority over a result, so a playlist built by a cancelled
				// expander is discarded.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (expanded != null)
					{
						Intent mIntent = new Intent();
						mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later SAVE writes
						// the expanded version.
						currentPlaylist = expanded;
						mIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(mIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers see the expansion
					// before PLAYLIST_SAVED or an error.
					if (saveAfter)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever is in currentPlaylist at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String localFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(playlist, localFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches a loader
		// or expander that is busy in onHandleIntent.
		if ((intent != null) &&	ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancels both loading and expansion
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
