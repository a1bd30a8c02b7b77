/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is held in a volatile field
 * and also written to private shared preferences, so the static helpers can read it from any
 * ContextWrapper. A loaded or expanded playlist is kept in a static field that later expand and
 * save requests read, so expand and save need a prior load or setCurrentPlaylist call. A cancel
 * request is caught in onStartCommand on the main thread, where it sets a flag and cancels the
 * active loader or expander while the worker thread is still busy.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that can perform the loading, expanding and saving of playlists.  The
 * playlist is cached as the "current playlist" in case it is needed without having to
 * pay the price of another load.
 *
 */
public class Radio112101_PlaylistManager extends IntentService {

	/**
	 * These actions pick a branch in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
	 * instead.
	 */
	static final String ACTION_LOAD="com.galravik.usanycradio.Radio112101.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND="com.galravik.usanycradio.Radio112101.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE="com.galravik.usanycradio.Radio112101.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL="com.galravik.usanycradio.Radio112101.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED="com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED="com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED="com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED="com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Carries EXTRA_STATUS (the status name when sent), plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID
	 * when they are known.
	 */
	static final String BROADCAST_ERROR="com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME="com.galravik.usanycradio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID="com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID="com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID="com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID="com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID="com.galravik.usanycradio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; createLoadIntent sets 0, and a
	 * missing extra defaults to one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS="com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS="com.galravik.usanycradio.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Names the preferences file that holds the status, and is also the base of getActionPrefix.
	 */
	private static final String PREFS="com.galravik.usanycradio.Radio112101.PlaylistManager";
	
	private static final String PREF_STATUS="STATUS";
	
	/**
	 * Static so it outlives a single service instance; load and expand write it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that cancel and onDestroy on the main thread can reach the work in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Only ACTION_CANCEL sets this, and nothing shown resets it, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor for IntentService
	 */
	public Radio112101_PlaylistManager() {
		super("Radio112101_PlaylistManager");
	}


	public static String getActionPrefix() {
		
		// Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys use a
		// different one.
		return PREFS+".";
		
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		
		currentPlaylist=playlist;
		
	}

	/**
	 * These read the stored value rather than the field, so callers outside the service see
	 * whatever setStatus last committed.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status=getStatus(context);
		
		return (status==PlaylistStatus.EXPANDING);
		
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status=getStatus(context);
		
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
		
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status=getStatus(context);
		
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
		
	}
	
	static Intent createLoadIntent(final Context context,final String filename) {

		final Intent intent=new Intent(ACTION_LOAD,null,context,
				Radio112101_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME,filename);
		// A max age of 0 makes the load accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		
		return intent;

	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs=
				context.getSharedPreferences(PREFS,MODE_PRIVATE);
		
		if (prefs!=null && prefs.contains(PREF_STATUS)) {
			
			status=PlaylistStatus.valueOf(prefs.
					getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;

	}


	/**
	 * Returns null after a cancel, a loader failure, a stale file or an exception. Cancel and
	 * failure leave the status unchanged, so it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename,final long maxAgeMilisecs) {
		
		Playlist playlist=null;
		
		loader=new Playlist.PlaylistLoader();
		
		if (loader!=null) {
			
			try {
				
				final long startLoadTime=System.currentTimeMillis();
				
				loader.load(this,filename);
						
				if (loader.isCancelled() || loader.isFailed()) {
					
					return playlist;
					
				}
				
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before the start,
				// age exceeds the limit and the result is STALE. An age below zero, meaning the
				// timestamp is later than the start, is stale too.
				final long age=startLoadTime-loader.timestamp;
				
				if (maxAgeMilisecs>0) {
					
					if (age<0 || age>maxAgeMilisecs) {
						
						setStatus(PlaylistStatus.STALE);
											
						return playlist;
						
					}
					
				}
				
				// The file is read only after the age check passes, so a stale playlist is never
				// built.
				playlist=loader.read(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (final FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (final IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return playlist;

	}
	
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
	 * ends up there too, because only a successful save returns early.
	 */
	private void savePlaylist(final Playlist pl,final String filename) {
		
		if (pl!=null && filename!=null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			loader=new Playlist.PlaylistLoader(pl);
					
			if (loader!=null) {
				
				try {
					
					loader.save(this,filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
					
				} catch (final IOException e) {
					
					e.printStackTrace();
				
				}
				
			}
			
		}		
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename,null);
		
	}


	private void setStatus(final PlaylistStatus status) {
		
		this.status=status;
		
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		storePlaylistStatus(PREF_STATUS,status);
		
	}
	
	
	private void broadcastPlaylistSaved(final String filename) {
		
		final Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME,filename);
		
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	
	private void storePlaylistStatus(final String key,final PlaylistStatus status) {

		final SharedPreferences prefs=getSharedPreferences(PREFS,MODE_PRIVATE);
		
		if (prefs!=null) {
			
			final SharedPreferences.Editor editor=prefs.edit();
	
			if (editor!=null) {
				
				editor.putString(key,status.name());
				editor.commit();
				
			}
			
		}

	}

	
	private void broadcastError(final String filename,final String playlistId) {
		
		final Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Uses the field, so it carries whatever status was set just before the call.
		broadcast.putExtra(EXTRA_STATUS,status.name());
		
		if (filename!=null) {
			
			broadcast.putExtra(EXTRA_FILENAME,filename);
			
		}
		
		if (playlistId!=null) {
			
			broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
			
		}
		
		broadcastManager.sendBroadcast(broadcast);
		
	}

	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager=LocalBroadcastManager.getInstance(this);

	}

	
	@Override
	public void onDestroy() {
		
		// A save in progress is not marked cancelled, so its write can run on; the expander below
		// is cancelled whatever the status.
		if (status!=PlaylistStatus.SAVING) {

			if (loader!=null) {
				
				if (loader.isPending() || loader.isRunning()) {
					
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				}
				
			}
			
		}
			
		if (expander!=null) {
			
			if (expander.isPending() || expander.isRunning()) {
			
				expander.cancel();
	
			}
			
		}
		
		super.onDestroy();

	}

	
	/**
	 * Intents arrive here in order on the worker thread, one at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			
			Intent broadcast;
			
			final String action=intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before validation so that isLoadingOrExpanding reports true
				// while the load runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename=intent.getStringExtra(EXTRA_FILENAME);

				final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if (filename==null || "".equals(filename)) {
				
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename,null);
					
				} else {

					final Playlist playlist=loadPlaylist(filename,maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back; a cancelled expander from an
					// earlier request also counts.
					if (cancelled || (loader!=null && loader.isCancelled()) ||
							(expander!=null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
								
						broadcastError(filename,null);
										
					} else if (playlist!=null) {
						
						if (playlist!=null) {
														
							broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist=playlist;
							
							broadcast.putExtra(EXTRA_FILENAME,filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);

						}
						
					} else {
						
						broadcast=new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed without throwing.
						broadcast.putExtra(EXTRA_STATUS,status.name());
						broadcast.putExtra(EXTRA_FILENAME,filename);

						broadcastManager.sendBroadcast(broadcast);

					}
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
								
				Playlist playlist=null;
				
				// Works on this snapshot even if the static field is replaced meanwhile.
				final Playlist pl=currentPlaylist;
				
				if (pl==null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null,null);
					
				} else {
					
					final String currentPlaylistId=pl.id;
					
					// Callers must supply all four ids; a missing one reads as 0, which is not a
					// valid resource id for getStringArray.
					final int trackFilesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					
					boolean save=false;
					
					// An empty filename turns off saving after expansion; savePlaylist also
					// rejects a null name.
					if (!"".equals(filename)) {
						
						save=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
						
					}
			
					// A cancel that arrives before expansion starts returns early and leaves
					// currentPlaylist untouched.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
						broadcastError(null,pl.id);
						return;
								
					} else if (pl!=null) {
						
						final Resources res=getResources();
						
						if (res!=null) {
						
							// A new expander for each request, so that cancel reaches the one
							// running now.
							expander=new Playlist.PlaylistExpander(pl.id,pl.name);
							
							if (expander!=null) {
								
								final String[] trackFiles=res.getStringArray(
										trackFilesResId);
								
								final String[] titles=
										res.getStringArray(titlesResId);
								
								final String[] descriptions=
										res.getStringArray(descriptionResId);
								
								final String[] trackTypes=res.getStringArray(
										trackTypesResId);
								
								// Copies metadata from the current playlist so the expanded one
								// keeps it.
								expander.title=pl.title;
								expander.info=pl.info;
								expander.description=pl.description;
								expander.image=pl.image;
								
								// The four arrays are passed in matching order to expand, and
								// build() returns the playlist that replaces the current one.
								playlist=expander.expand(trackFiles,titles,descriptions,trackTypes).build();

							}
							
						}
												
					}
					
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander!=null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
						broadcastError(null,currentPlaylistId);
												
					} else if (playlist!=null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives pl, the playlist from before expansion, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(pl);
						
						if (playlist!=null) {
														
							broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
							// Replaced here so that a later ACTION_SAVE writes the expanded
							// playlist.
							currentPlaylist=playlist;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcast);

						}
						
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							
							savePlaylist(playlist,filename);
							
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null,currentPlaylistId);

					}
					
				}				
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				final String filename=intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; null results in ERROR_SAVING and an error
				// broadcast.
				final Playlist pl=currentPlaylist;
				
				savePlaylist(pl,filename);
				
			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand().

			}
			
		}
		
	}	

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent. The cancel intent still goes to super
	 * and later reaches the empty branch.
	 */
	@Override
	public int onStartCommand(final Intent intent,int flags,int startId) {
		
		if (intent!=null) {
			
			final String action=intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled=true;
				
				if (loader!=null) {
					
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				}
				
				if (expander!=null) {
					
					expander.cancel();
					
				}

				// stopSelf() with no start id requests a stop even if other intents are pending;
				// onDestroy then runs its own cancellation.
				stopSelf();
								
			}
			
		}
		
		return super.onStartCommand(intent,flags,startId);
		
	}
	
}
