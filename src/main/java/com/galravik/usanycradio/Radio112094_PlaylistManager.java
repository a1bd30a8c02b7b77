/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL action intents, and reports each outcome as a local broadcast.
 * Every step's status goes both into a volatile field and into private SharedPreferences, so other
 * components can poll it through the static helpers at the bottom. The playlist lives in a static
 * field shared across service instances, and EXPAND works on whatever LOAD or setCurrentPlaylist
 * left there, so one of them must run first. CANCEL is caught in onStartCommand on the main
 * thread, because queued intents run one at a time.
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

public class Radio112094_PlaylistManager extends IntentService
{
	/**
	 * Serves both as the SharedPreferences file name and, through getActionPrefix, as the prefix
	 * of every action string; the extra keys use a different prefix.
	 */
	private static final String PREFS_NAME = "com.galravik.usanycradio.Radio112094.PlaylistManager";
	
	/**
	 * For example, prefix plus "action.LOAD" gives exactly the LOAD action compared in
	 * onHandleIntent.
	 */
	public static String getActionPrefix() { return PREFS_NAME + "."; }
	
	/**
	 * Written on the main thread and read on the worker thread, hence volatile; nothing in this
	 * class resets it to false for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static, so the loaded or expanded playlist outlives the service instance that produced it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * broadcastError copies this value into its STATUS extra, so setStatus must always come before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds either the reader or, during a save, the writer, and onDestroy and onStartCommand
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio112094_PlaylistManager()
	{
		super("Radio112094_PlaylistManager");
	}

	/**
	 * Max age 0 disables the freshness check in loadPlaylist, so a file of any age is accepted;
	 * without this extra the default would be one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("com.galravik.usanycradio.Radio112094.PlaylistManager.action.LOAD", null,
				context, Radio112094_PlaylistManager.class);
		
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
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
		// The loader field holds the writer while saving, so it is left alone to let an
		// in-progress save finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, final int flags,
			final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Handling CANCEL here means it takes effect at once, because onHandleIntent would
			// only reach it after the current job had finished; the worker notices the flags
			// afterwards.
			if ("com.galravik.usanycradio.Radio112094.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.galravik.usanycradio.Radio112094.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
                        .getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 86400000 ms, which is one day.
				final long maxAge = intent
                        .getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				// A null filename leaves the FILENAME extra out of the error broadcast.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over a successful read, so a playlist loaded just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent finishIntent = new Intent();
							finishIntent
									.setAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_LOADED");
							finishIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							
							finishIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
									filename);
							finishIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(finishIntent);
						}
					}
					else
					{
						// Reached when nothing was cancelled, and the STATUS extra gives the
						// reason: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the loader
						// reported failure without throwing.
						final Intent finishIntent = new Intent();
						finishIntent.setAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
						finishIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS",
								status.name());
						finishIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
								filename);

						broadcastManager.sendBroadcast(finishIntent);
					}
				}
			}
			else if ("com.galravik.usanycradio.Radio112094.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, because other code can replace the static field while
				// the expansion runs.
				final Playlist base = currentPlaylist;
				if (base != null)
				{
					Playlist playlist = null;

					final String playlistId = base.id;
					
					// Each id must name a string-array resource; the four arrays are passed to
					// expand in this order.
					final int fileNamesResId = intent.getIntExtra(
							"com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// The flag is checked only before the expansion starts; a cancel that arrives
					// during expand is detected through expander.isCancelled further down.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// Created fresh for each EXPAND and stored in the field so CANCEL and
							// onDestroy can reach it; the metadata copied below carries over into
							// the built playlist.
							expander = new Playlist.PlaylistExpander(
									base.id, base.name);
							if (expander != null)
							{
								final String[] fileNames = resources
										.getStringArray(fileNamesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								
								expander.title = base.title;
								expander.info = base.info;
								expander.description = base.description;
								expander.image = base.image;
								
								playlist = expander.expand(
										fileNames, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					
					// playlistId was taken from base before the expansion, so the error broadcast
					// names the playlist that was being expanded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the pre-expansion playlist, and it does so
							// before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(base);

							if (playlist != null)
							{
								// Success
								
								final Intent finishIntent = new Intent();
								finishIntent
										.setAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								finishIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								finishIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								
								broadcastManager.sendBroadcast(finishIntent);
							}

							// Saving happens after the EXPANDED broadcast and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING, each of which sends its own
							// broadcast.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.galravik.usanycradio.Radio112094.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current at the moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
                        .getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.galravik.usanycradio.Radio112094.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing (cancelling is handled in onStartCommand())
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader succeeded and the data is within maxAge. It leaves
	 * the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns null in every other
	 * case.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// t is taken before loading starts. For example, with a timestamp 1000 ms older
				// than t and a maxAge of one day, age is 1000 and the file counts as fresh; a
				// timestamp later than t gives a negative age, which counts as stale unless maxAge
				// is 0 or less.
				final long t = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					result = null;
				}
				else
				{
					final long age = t - loader.timestamp;
					
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
							
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
							
						result = null;
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The writer replaces the reader in the shared loader field; the SAVING status set
			// just above is what keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field, which broadcastError reads, and the stored copy, which the static getters
	 * read in other components.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		
		intent.setAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String name, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is on disk before the caller goes on;
				// this runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Null arguments are simply left out of the intent, so receivers must treat FILENAME and
	 * PLAYLIST_ID as optional.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		
		intent.setAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			final String s = sp.contains("STATUS") ? sp.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name())
					: PlaylistStatus.UNKNOWN.name();
			
			playlistStatus = PlaylistStatus.valueOf(s);
		}

		return playlistStatus;
	}

	/**
	 * Like the two checks below, this reads the persisted status, so it reflects the last
	 * setStatus call made by any service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);

		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
}
