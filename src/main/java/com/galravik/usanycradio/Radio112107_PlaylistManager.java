package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio112107_PlaylistManager extends IntentService {

	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Kept in the field for this instance and also persisted by setStatus, so the static status
	 * queries work from any component without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service: LOAD and EXPAND replace it, while EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;

	public Radio112107_PlaylistManager() {
		super("Radio112107_PlaylistManager");
	}

	/*
	 * Creates an intent for use with the startService method
	 * Intended to load the playlist from a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// This action string must match the LOAD check in onHandleIntent.
		Intent playlistIntent = new Intent("com.galravik.usanycradio.Radio112107.PlaylistManager.action.LOAD", null,
				context, Radio112107_PlaylistManager.class);
		playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero disables the staleness check
		playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return playlistIntent;
	}

	/*
	 * Checks to determine whether the specified playlist file exists.
	 * Also checks to determine when the specified file was created.
	 * If it exists and whether the elapsed time since the file creation
	 * is less than maxAge millisecs.  If the check indicates that the
	 * playlist is fresh, prepares for and then loads it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// First check for the existence of the file, and if present,
		// fetch the creation time
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {

			try {
				// The current time is taken before load(), so the age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// If the loader was cancelled or failed, status stays at LOADING (set by
				// onHandleIntent) and null is returned.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

					// Determine playlist age, if required
					long age = now - playlistStore.timestamp;

					// A negative age (timestamp later than now) also counts as stale. For example,
					// with maxAge 86,400,000 a file 90,000,000 ms old gives STALE and null.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {

						// Load playlist
						loadedPlaylist = playlistStore.read(this);
						// Status becomes FRESH before AudioService is notified.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}

			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance; returns
	 * UNKNOWN if nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// use the default result value if the shared preferences are not found
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("com.galravik.usanycradio.Radio112107.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {

			// if "STATUS" is not stored, the default value is returned
			if (sp.contains("STATUS")) {

				// A stored name that is not a PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * This prefix is shared by the action and broadcast strings used in this class.
	 */
	public static String getActionPrefix() {
		return "com.galravik.usanycradio.Radio112107.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and error broadcast below.
					return;

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Both the field and the preference are updated, so broadcasts and getStatus agree.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		writeStatus("STATUS", playlistStatus);
	}

	/*
	 * Broadcasts the specified message.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		// Sets the broadcast action
		intent.setAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// Includes this as the default category
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {

		SharedPreferences sp = this.getSharedPreferences("com.galravik.usanycradio.Radio112107.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {

			// if the editor is null,
			// you will not be able to save the data,
			// so just return from the function
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {

				editor.putString(key, value.name());
				// commit() writes synchronously, so a getStatus call made right after this sees
				// the new value.
				editor.commit();
			}
		}
	}

	/*
	 * Broadcasts the specified message.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		// Sets the broadcast action
		intent.setAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.ERROR");
		// Includes this as the default category
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whatever status was set last, which identifies the failure or cancellation.
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(intent);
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

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast depends on this; onHandleIntent only runs after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not cancelled, so an in-progress file write is not cut short.
		if (status != PlaylistStatus.SAVING){
			if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any expander that is running or that may be pending:
		if (playlistExpander != null){
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs at once, while onHandleIntent
			// handles intents one at a time behind the current one. The cancelled flag stays true
			// for the rest of this instance.
			if ("com.galravik.usanycradio.Radio112107.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galravik.usanycradio.Radio112107.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sends 0.
				final long maxAge = intent.getLongExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist that finished loading before
					// the cancel is discarded.
					if (cancelled || 
							((playlistStore != null) && playlistStore.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {

						if (loadedPlaylist != null) {

							// Notify everyone that a new PlayList has been
							// loaded, so they can pick it up:
							final Intent broadcastIntent = new Intent();

							// Sets the broadcast action
							broadcastIntent.setAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_LOADED");
							// Includes this as the default category
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep a global reference to the current PlayList:
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

							// Broadcasts the Intent to receivers in this app.
							broadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						final Intent broadcastIntent = new Intent();

						// Sets the broadcast action
						broadcastIntent.setAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						// Includes this as the default category
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Here the status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if
						// the loader failed or was cancelled.
						broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);

						// Broadcasts the Intent to receivers in this app.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.galravik.usanycradio.Radio112107.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String orig_playlist_id = playlist.id;
					// A missing extra gives id 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int files_resource_id = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_resource_id = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_resource_id = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_resource_id = intent.getIntExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived earlier stops the work before any expansion begins.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {

								final String[] files = res.getStringArray(files_resource_id);
								final String[] titles = res.getStringArray(titles_resource_id);
								final String[] descriptions = res.getStringArray(descriptions_resource_id);
								final String[] trackTypes = res.getStringArray(track_types_resource_id);
								// Metadata is copied from the current playlist; the expander is
								// created with only its id and name.
								playlistExpander.title = playlist.title;
								playlistExpander.info = playlist.info;
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig_playlist_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {

							// Notify everyone that a new PlayList has been
							// expanded, so they can pick it up:
							final Intent broadcastIntent = new Intent();

							// Sets the broadcast action
							broadcastIntent.setAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							// Includes this as the default category
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep a global reference to the current PlayList:
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							// Broadcasts the Intent to receivers in this app.
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers see the expansion
						// before SAVING or SAVED.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.galravik.usanycradio.Radio112107.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME"));


			} else if ("com.galravik.usanycradio.Radio112107.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}

		}
	}

}
