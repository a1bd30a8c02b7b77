/*
 * Runs a single radio station screen: it lists the station playlist, plays it through a bound
 * audio service, and keeps the title, elapsed time, seek bar and play/pause buttons in step with
 * the service's local broadcasts. The playlist is either built on the UI thread from resource
 * arrays or loaded and expanded by a playlist manager service. That service saves the playlist as
 * JSON and reports back through broadcasts handled by PlaylistManagerReceiver. Each row's context
 * menu offers track info, fetched by a background task behind a progress dialog, plus ringtone,
 * notification or alarm setting, sharing and cache downloads. onStart binds to the service and
 * registers receivers, and onStop undoes both and saves; dialog and request state lives in fields
 * kept across recreation through the instance-state bundle.
 */
package com.galravik.usanycradio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so all user input arrives at methods of this one
 * instance.
 */
public class Radio112116
		extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.ItemContextMenuListener
{
	// Constant data
	private static final int		DIALOG_TRACK_INFO			= 2;
	/**
	 * Ids for the two managed dialogs; onCreateDialog, onPrepareDialog, showDialog and
	 * removeDialog all switch on these values, so they must stay distinct.
	 */
	private static final int		DIALOG_HTML_PROGRESS		= 3;
	
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it must not
	 * collide with the permission request codes 1 to 3, which are the ringtone types.
	 */
	private static final int		REQUEST_WRITE_SETTINGS		= 50;
	
	/**
	 * Read by buildEventName, which lowercases it and appends "_event", giving "radio_event".
	 */
	private static final String		AUDIO_TITLE					= "Radio";
	
	// Status message
	private String					statusText;
	
	// Configuration data (not saved and restored)
	private static boolean			enabled						= true;
	
	// Static data (not saved and restored - always the same)
	private static AndromoActivity.ActivityHelper	sharedHelper	= new AndromoActivity.ActivityHelper();

	// Service binding
	private AudioService			audioService;
	/**
	 * Used by bindService in onStart and playTrack and by unbindService in onStop; its callbacks
	 * are set up in the constructor.
	 */
	private ServiceConnection		serviceConnection;
	/**
	 * On connection it selects the shared cache file and merges in this screen's own cache file.
	 */
	private ServiceConnection		cacheConnection;
	/**
	 * Non-null exactly while registered: onStart creates and registers it only when null, and
	 * onStop unregisters it and sets it back to null, so it is never registered twice.
	 */
	private AudioServiceReceiver	audioServiceReceiver;
	private AudioCacheService		audioCacheService;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	private LocalBroadcastManager	localBroadcastManager;
	/**
	 * Set by cacheConnection; cleared again when the cache service disconnects.
	 */
	private boolean					cacheBound;
	
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
	 */
	private CacheSyncTask			syncTask;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll view to keep the reading position.
	 */
	private View					trackInfoView;

	// HTML dialog transient data
	int								trackInfoScrollY;
	/**
	 * These strings are the content of the track info dialog; showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
	 * section whose string is null or empty.
	 */
	String							trackInfoTitle;
	String							trackInfoAlbum;
	String							trackInfoArtist;
	String							trackInfoYear;
	String							trackInfoShoutcast;
	String							trackInfoDescription;
	/**
	 * Item whose info is being fetched; the context menu sets it before showing the progress
	 * dialog, and it is saved under "GettingTrackInfo" so a recreated activity restarts the fetch.
	 */
	AudioItem						pendingItem;
	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo once results arrive.
	 */
	TrackInfoTask					pendingTask;
	/**
	 * Compared by isNewHtml against a live stream URI; a match skips the network fetch and shows
	 * the dialog without stream details.
	 */
	volatile String					lastBadHtml;
	
	// Playlist expansion transient data
	private boolean					playlistExpandable;
	/**
	 * Set on a fresh launch that is not from a notification; whichever of onServiceConnected or
	 * refreshAdapter first sees both a playlist and the service consumes it.
	 */
	private boolean					autoPlayPending;
	private boolean					pausedForRetain;
	
	/**
	 * View references looked up lazily with findViewById; onStop nulls trackTitleView and seekBar
	 * so they are looked up afresh after a restart.
	 */
	private SeekBar					seekBar;
	private TextView				timeCurrentView;
	private TextView				trackTitleView;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private ImageButton				stopButton;

	/**
	 * -1 means not resolved yet; onCreate fills it from StationNames, and the share actions pass
	 * it to StationNames.getStationName for the fallback text.
	 */
	int								themeColor					= -1;
	/**
	 * Pending ringtone request: the type (1 ringtone, 2 notification, 3 alarm) and the playlist
	 * index. They are held across the permission dialogs and the settings screen, and -1 in either
	 * means nothing is pending.
	 */
	private int						requestCode					= -1;
	private int						requestIndex				= -1;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType				displayMode					= PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast					toast						= null;
	
	/**
	 * Overwritten by applyToolbarColor and then used to tint the control icons and the title and
	 * time text.
	 */
	private int						textColor					= -536870913;
	private int						toolbarTextColor			= -536870913;
	/**
	 * serviceBinding is set when bindService is requested and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
	 */
	private boolean					serviceBound				= false;
	private boolean					serviceBinding				= false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean					ringtoneAllowed				= false;
	private boolean					notificationAllowed			= false;
	private boolean					alarmAllowed				= false;
	private boolean					shareAllowed				= true;
	/**
	 * Decides in onCreateOptionsMenu whether the share entry is shown as an action or removed.
	 */
	private boolean					shareMenuVisible			= true;
	/**
	 * Flipped by each blinker tick, so successive ticks alternately show and hide the time text.
	 */
	private boolean					blinkVisible				= false;
	
	/**
	 * This screen's playlist; when the service already holds an equal playlist, this is replaced
	 * by the service's instance so both share one current index and state.
	 */
	private Playlist				playlist;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; background info
	 * listeners use it through showTrackInfo.
	 */
	private final Handler			handler						= new Handler();
	private CacheSession			cacheServiceHolder;
	
	/**
	 * Created in onCreate; several methods call recyclerView.getAdapter() without a null check and
	 * rely on that.
	 */
	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;
	
	// Playback list refresh support
	private MenuItem				refreshMenuItem;
	private boolean					refreshPending;
	/**
	 * Whether the options menu keeps the refresh entry; true when the playlist can be expanded.
	 */
	private boolean					needRefreshAction;
	/**
	 * Last primary color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int						toolbarColor;
	/**
	 * Display rotation recorded at creation.
	 */
	private int						lastRotation				= -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * reset to -1 once handled.
	 */
	private int						autoPlayTrack				= -1;
	
	/**
	 * True while the track info dialog is up; it is saved across recreation, and onPrepareDialog
	 * fills the dialog only when it is set.
	 */
	boolean							showingTrackInfo;
	/**
	 * Flashes the elapsed-time text while playback is paused.
	 */
	private BlinkTimer				blinker;
	
	/**
	 * BroadcastReceiver to receive notifications from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent intent )
		{
			String action = intent.getAction();
			
			if ( !"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.galravik.usanycradio.SetRingtoneService.ERROR".equals( action );
			}
		}
	}
	
	/**
	 * BroadcastReceiver to receive notifications from the playlist manager.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's broadcasts for load, expand and error results.
		 */
		@Override
		public void onReceive(
			Context context,
			Intent intent )
		{
			String action = intent.getAction();
			
			// ===== PLAYLIST_LOADED =====
			if ( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced, so it tells whether the service
				// was on the old playlist. It is true when the service has no playlist or one that
				// isSameAs the old one, and false when the service is null.
				boolean isCurrent = !( ( audioService == null )
								|| ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isSameAs( playlist ) ) );
				
				// The loaded copy is given repeat OFF and the shuffle mode from getShuffleMode
				// before anything else sees it.
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				
				// The manager publishes the loaded playlist through a static slot; null means
				// there is nothing to apply.
				Playlist loadedPlaylist = Radio112116_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					// Syncing before refreshAdapter lets the list show the index the service is
					// actually on; the sync also hands the new playlist to the service.
					syncWithServicePlaylist( playlist );
					refreshAdapter();
					// Writes the just-loaded playlist back through the manager.
					savePlaylist();
					
					// Set the player to play this playlist
					if ( isCurrent )
					{
						// Points the service at the new instance only when it was already on this
						// screen's playlist, so another screen's playback is left alone.
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// If we were blinking when we came in, we should still be
					if ( ( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
					{
						if ( blinker != null )
						{
							blinker.start();
						}
					}
				}
			}
			
			// ===== PLAYLIST_NOT_LOADED =====
			else if ( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// With no saved copy usable, the playlist is expanded from resources;
				// expandPlaylist also starts the refresh animation.
				expandPlaylist();
			}
			
			// ===== PLAYLIST_EXPANDED =====
			else if ( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same hand-over as the load branch, except there is no explicit save: the expand
				// request asked the manager to save after expanding. The refresh animation stops
				// whether or not a playlist arrived.
				boolean isCurrent = !( ( audioService == null )
								|| ( ( audioService.getPlaylist() != null ) && !audioService.getPlaylist().isSameAs( playlist ) ) );
				
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Radio112116_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					syncWithServicePlaylist( playlist );
					refreshAdapter();
					
					// Set the player to play this playlist
					if ( isCurrent )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				
				stopRefreshAnimation();
			}
			
			// ===== ERROR =====
			else if ( !"com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// PLAYLIST_SAVED needs no action; for ERROR, the status extra must be a
				// PlaylistStatus name, and only ERROR_EXPANDING stops the refresh animation.
				String statusName = intent.getStringExtra( "com.galravik.usanycradio.PlaylistManager.extra.STATUS" );
				
				if ( statusName != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch( status )
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * BroadcastReceiver to receive notifications from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{		
		@Override
		public void onReceive(
			Context context,
			Intent intent )
		{
		}
	}
	
	/**
	 * BroadcastReceiver to receive notifications from the AudioService.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Handles state, position, now-playing text and error broadcasts from the audio service.
		 */
		@Override
		public void onReceive(
			Context context,
			Intent intent )
		{
			// Broadcasts are dropped unless the service is on this screen's playlist;
			// isPlayingCurrentPlaylist is false when either the service or the playlist is null.
			String action = intent.getAction();
			
			// Only care about broadcasts related to this playlist
			if ( !isPlayingCurrentPlaylist() )
			{
				return;
			}
			
			// ===== STATE_CHANGED =====
			if ( "com.galravik.usanycradio.broadcast.STATE_CHANGED".equals( action ) )
			{
				// The STATE extra must hold a PlaybackState name, since valueOf maps it straight
				// to the enum.
				String stateName = intent.getStringExtra( "com.galravik.usanycradio.extra.STATE" );
				intent.getIntExtra( "com.galravik.usanycradio.extra.PLAYER_TYPE", 0 );
				
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
				switch( state )
				{
					// ===== PlaybackState.Preparing
					case Preparing:
					{
						// Preparing shows the pause button and the now-playing text, stops
						// blinking with the time left visible, and resets the position to 0:00.
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updateControls( true );
						if ( ( blinker != null ) && ( timeCurrentView != null ) )
						{
							blinker.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}
						
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						
						break;
					}
					
					// ===== PlaybackState.Stopped
					case Stopped:
					{
						// The seek bar is looked up again because onStop clears the cached
						// reference.
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						updateControls( false );
						if ( ( blinker != null ) && ( timeCurrentView != null ) )
						{
							blinker.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}
						// The title is blanked on stop unless it already shows the "no track"
						// text.
						if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}

						break;
					}
					
					// ===== PlaybackState.Playing
					case Playing:
					{
						// updatePlaybackUi also restarts the one-second progress updates for the
						// new playback.
						updatePlaybackUi();
						updateControls( true );
						if ( ( blinker != null ) && ( timeCurrentView != null ) )
						{
							blinker.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}
						
						break;
					}
					
					// ===== PlaybackState.Paused
					case Paused:
					{
						// Paused shows the play button and starts blinking the time; the Playing,
						// Preparing and Stopped branches stop the blinking.
						updateControls( false );
						
						if ( blinker != null )
						{
							blinker.start();
						}

						break;
					}
					
					// ===== default
					default:
					{
						break;
					}
				}
				
				// Make sure we show the proper item selected
				RecyclerView.Adapter a = recyclerView.getAdapter();
				// A full refresh lets the adapter redraw which row is highlighted for the new
				// state.
				if ( a != null )
				{
					a.notifyDataSetChanged();
				}
			}
			
			// ===== POSITION_CHANGED =====
			else if ( "com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The position extra defaults to 0, so a broadcast without it shows 0:00.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.galravik.usanycradio.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					int position = intent.getIntExtra( "com.galravik.usanycradio.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( position ) );
				}
			}

			// ===== NOW_PLAYING_TEXT_CHANGED =====
			else if ( "com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty or missing text shows the "no track" string.
				String text = intent.getStringExtra( "com.galravik.usanycradio.extra.NOW_PLAYING_TEXT" );
				
				// If there's no text from the service, show the "no track" text
				if ( ( text == null ) || text.length() == 0 )
				{
					text = getString( R.string.no_track );
				}
				else
				{
					// While the service is stopped, new text is blanked unless the title already
					// shows "no track", matching the Stopped state handling.
					if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped )
							&& ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
					{
						text = "";
					}
				}

				setTrackTitle( text );
			}
			
			// ===== ERROR =====
			else if ( !"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals( action )
					&& "com.galravik.usanycradio.broadcast.ERROR".equals( action ) )
			{
				// TRACK_CHANGED is received but needs no action here; an ERROR with a message
				// shows that message in place of the track title.
				String errorMessage = intent.getStringExtra( "com.galravik.usanycradio.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}
	
	/**
	 * Sets up the service connections and the blink timer.
	 */
	public Radio112116()
	{
		// The connections and the blinker are built here so they exist before onStart first binds.
		super();
		
		serviceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
				ComponentName className,
				IBinder service )
			{
				// The binder carries a reference from which the service is read; the checks below
				// allow for it being null.
				audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
				serviceBound = true;
				
				updatePlaybackUi();
				
				// Resumes blinking when the service is already paused on this playlist at
				// connection time.
				if ( ( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlaybackState.Paused ) )
				{
					if ( blinker != null )
					{
						blinker.start();
					}
				}
				
				// Reconciles playlists: a service with no playlist or an empty one gets this one,
				// and a service already holding an equal playlist lends its instance to this
				// screen. Any other playlist is left in place.
				if ( ( playlist != null ) && ( audioService != null ) )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					
					// If the service hasn't had a playlist assigned yet, set it to use this one
					if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
					}

					// If the service already holds this playlist, use the service's instance
					else if ( playlist.isSameAs( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
					
						setAdapterPlaylist( playlist );
					}
					
					// An explicit AutoPlayTrack always plays. The pending first-launch autoplay
					// plays track 0 only when the service is stopped, or paused on a different
					// playlist, so a paused session of this playlist is not restarted.
					if ( autoPlayTrack >= 0 )
					{
						playTrack( autoPlayTrack );
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if ( autoPlayPending )
					{
						if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) ) )
						{
							playTrack( 0 );
						}
						autoPlayPending = false;
					}
				}
			}
			
			@Override
			public final void onServiceDisconnected(
				ComponentName name )
			{
				// Only the flag changes; audioService keeps its last value until onDestroy clears
				// it.
				serviceBound = false;
			}
		};
		
		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
				ComponentName className,
				IBinder service )
			{
				// Once connected, cache operations in the context menu call the service directly
				// instead of sending intents.
				audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
				cacheBound = true;
				
				// Selecting the shared cache file first means the merge folds this screen's old
				// per-screen cache into it.
				audioCacheService.selectCache( "audio_cache.dat" );
				audioCacheService.mergeAndDelete( "Radio112116_cache.dat" );
			}
			
			@Override
			public final void onServiceDisconnected(
				ComponentName name )
			{
				cacheBound = false;
				cacheServiceHolder = null;
			}
		};
		
		// The blinker's task flips the time view's visibility each time it runs.
		blinker = new BlinkTimer( new Runnable()
		{
			@Override
			public final void run()
			{
				if ( timeCurrentView != null )
				{
					timeCurrentView.setVisibility( ( blinkVisible )
									? View.VISIBLE
									: View.INVISIBLE );
					blinkVisible = !blinkVisible;
				}
			}
		});
		
	}
	
	/**
	 * Called from the track info listeners once the info has been read.
	 */
	static void showTrackInfo(
		Radio112116 radio,
		AudioItem item,
		TrackInfo trackInfo )
	{
		// Entry point for the info listeners, which hold the activity reference and call this from
		// their callbacks.
		radio.showTrackInfo( item, trackInfo );
	}
	
	/**
	 * Each of these three helpers clears a field and returns the cleared value, so callers can use
	 * the clear inside an expression.
	 */
	static int clearTrackInfoScrollY(
		Radio112116 radio )
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}
	
	static AudioItem clearPendingItem(
		Radio112116 radio )
	{
		radio.pendingItem = null;
		return null;
	}
	
	static TrackInfoTask clearTrackInfoTask(
		Radio112116 radio )
	{
		radio.pendingTask = null;
		return null;
	}
	
	/**
	 * Builds the "listening to" text for an item.
	 */
	private String describeItem(
		AudioItem item )
	{
		// Builds "title (album, artist, year)" from whichever parts are non-empty, with the URI
		// appended for remote items. For example, title "Jazz", no album, artist "Ann" and year
		// "1999" give "Jazz (Ann, 1999)". With no title the URI alone is used, and a null item
		// gives an empty message.
		String message = "";
		if ( item != null )
		{
			String text = "";
			
			if ( ( item.title != null ) && ( item.title.length() > 0 ) )
			{
				text = item.title;
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
				boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
				boolean hasYear = ( year != null ) && ( year.length() > 0 );
				
				if ( hasAlbum || hasArtist || hasYear )
				{
					text += " (";
					
					if ( hasAlbum )
					{
						text += album;
						
						if ( hasArtist )
						{
							text += ", " + artist;
						}
						
						if ( hasYear )
						{
							text += ", " + year;
						}
					}
					else if ( hasArtist )
					{
						text += artist;
						
						if ( hasYear )
						{
							text += ", " + year;
						}
					}
					else if ( hasYear )
					{
						text += year;
					}
					
					text += ")";
				}

				// Append the URI when the item's URI is to be shared
				if ( item.isRemote() )
				{
					if ( text.length() > 0 )
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				if ( ( item.uri != null ) && ( item.uri.length() > 0 ) )
				{
					text = item.uri;
				}
			}
			
			message = text;
		}
		
		// Every path ends in the listening_to format string, so callers receive the wrapped text,
		// never the bare description.
		return getString( R.string.listening_to, message );
	}
	
	/**
	 * Sets a ringtone, notification or alarm sound, asking for the storage permission first if needed.
	 */
	private void setRingtoneWithPermission(
		int type,
		int index )
	{
		// The type and index are stored first so the permission callbacks can finish the job
		// later. The type doubles as the permission request code (1, 2 or 3), which
		// onRequestPermissionsResult switches on.
		requestCode = type;
		requestIndex = index;
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE );

		// If it's not, request it
		if ( permission != PackageManager.PERMISSION_GRANTED )
		{
			// A rationale is shown when the platform says the user already declined once; OK then
			// requests the permission, while Cancel or dismissal drops the stored request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String message = getString( R.string.file_save_permission_request );
				showConfirmDialog( message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions( Radio112116.this,
										new String[]
										{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								requestCode = -1;
								requestIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						requestCode = -1;
						requestIndex = -1;
					}
				} );
			}
			else
			{
				// Without a rationale the request goes straight out, with the type as its request
				// code.
				ActivityCompat.requestPermissions( this, new String[]
				{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		}

		// Otherwise go ahead and do the work
		else
		{
			// Maps the stored type to a RingtoneManager type: 1 is a ringtone, 2 a notification
			// sound and 3 an alarm sound.
			switch ( type )
			{
				case 1:
				{
					setRingtoneFromItem( index, RingtoneManager.TYPE_RINGTONE );

					break;
				}

				case 2:
				{
					setRingtoneFromItem( index, RingtoneManager.TYPE_NOTIFICATION );

					break;
				}

				case 3:
				{
					setRingtoneFromItem( index, RingtoneManager.TYPE_ALARM );

					break;
				}
			}

			// The request is finished, so the stored values are cleared; -1 marks nothing pending.
			requestCode = -1;
			requestIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(
		long cacheInterval )
	{
		// Asks the manager to load the saved JSON playlist; the result arrives as PLAYLIST_LOADED
		// or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent(  "com.galravik.usanycradio.Radio112116.PlaylistManager.action.LOAD",
											null,
											this,
											Radio112116_PlaylistManager.class );
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112116_playlist.json" );
		// Maximum age, in milliseconds, of a saved copy the manager may use; onCreate passes 0
		// while track info is pending or showing, and 86400000 (24 hours) otherwise.
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheInterval );

		startService( serviceIntent );
	}
	
	/**
	 * Fills in the track info fields and shows the track info dialog.
	 */
	private void showTrackInfo(
		final AudioItem item,
		final TrackInfo trackInfo )
	{
		// Clearing these first means a later progress-dialog cancel finds no task and does
		// nothing.
		pendingTask = null;
		pendingItem = null;
		
		if ( handler != null )
		{
			// Called from background task listeners, so all view and dialog work is posted to the
			// UI thread.
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_HTML_PROGRESS );
					
					// Without stream details, compared to the shared empty instance by identity,
					// only the item title is shown and the stats section stays empty.
					if ( ( trackInfo == null ) || ( trackInfo == TrackInfo.empty() ) )
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// The station title and the current song are joined by two line
						// separators, so "Station" and "Song" become "Station", a blank line, then
						// "Song".
						String newLine = System.getProperty( "line.separator" );
						
						trackInfoTitle = item.title;
						if ( trackInfo.getSongTitle().length() > 0 )
						{
							trackInfoTitle += newLine + newLine + trackInfo.getSongTitle();
						}
						
						// The stats text has five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = getString( ( trackInfo.status != 0 )
										? R.string.metadata_status_online
										: R.string.metadata_status_offline )
						+ newLine;
						trackInfoShoutcast += getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners )
						+ newLine;
						trackInfoShoutcast += getString( R.string.metadata_peak_listeners, trackInfo.peakListeners )
						+ newLine;
						trackInfoShoutcast += getString( R.string.metadata_max_listeners, trackInfo.maxListeners )
						+ newLine;
						trackInfoShoutcast += getString( R.string.metadata_bitrate, trackInfo.bitrate );
					}
					
					// Artist, album and year are cleared so values from an earlier dialog do not
					// linger.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					// The description starts at the top; showDialog then runs onPrepareDialog,
					// which copies these fields into the views.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					
					isNewHtml( item.uri );
				}
			} );
		}
	}
	
	/**
	 * @param mode
	 * @param messageText
	 */
	private void setPlaylistMode(
		Playlist.ShuffleMode mode,
		String messageText )
	{
		// The mode is set on the local and the service playlist (they may be the same object) and
		// stored under "PLAYLIST_MODE". The menu items pass null text so they change the mode
		// without a toast.
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}
		
		if ( ( messageText != null ) && ( messageText.length() > 0 ) )
		{
			showToast( messageText );
		}
	}
	
	/**
	 * @param repeatMode
	 * @param messageText
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode,
		String messageText )
	{
		// The service applies the repeat mode itself, and it is also stored under "REPEAT_MODE" in
		// the same preferences file as the shuffle mode.
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		
		if ( ( messageText != null ) && ( messageText.length() > 0 ) )
		{
			showToast( messageText );
		}
	}
	
	/**
	 * @param message
	 * @param okClickListener
	 * @param cancelListener
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener okClickListener,
		DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one listener, so the listener tells them apart through the "which"
		// argument; the separate cancel listener covers back-press or outside-touch dismissal.
		new android.support.v7.app.AlertDialog.Builder( this )
			   .setMessage( message )
			   .setPositiveButton( android.R.string.ok, okClickListener )
			   .setNegativeButton( android.R.string.cancel, okClickListener )
			   .setOnCancelListener( cancelListener )
			   .create()
			   .show();
	}

	/**
	 * Shows either the play or the pause button.
	 */
	private void updateControls(
		boolean notifyDisplay )
	{
		// Pause is shown and play hidden only when the caller reports active playback and the
		// service is on this playlist; in every other case play is shown.
		boolean update = ( notifyDisplay && isPlayingCurrentPlaylist() );
		
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( update )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( update )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * @param messageNumber
	 */
	private boolean isNewHtml(
		String messageNumber )
	{
		// A null URI is never new; otherwise it is new unless it equals lastBadHtml.
		return ( messageNumber != null ) && !messageNumber.equals( lastBadHtml );
	}
	
	/**
	 * Asks the user to allow this app to modify the system settings.
	 */
	private void requestWriteSettingsPermission(
		int type,
		int index )
	{
		// The type and index are stored so onActivityResult can resume the request once the user
		// returns from the settings screen.
		requestCode = type;
		requestIndex = index;
		
		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The package URI opens the write-settings page for this app directly.
						settingsIntent.setData( Uri.parse( "package:com.galravik.usanycradio" ) );
						startActivityForResult( settingsIntent, REQUEST_WRITE_SETTINGS );
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						requestCode = -1;
						requestIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				requestCode = -1;
				requestIndex = -1;
			}
		} );
	}
	
	/**
	 * @param toastText
	 */
	private void showToast(
		String toastText)
	{
		// Null or empty text shows nothing; otherwise the shared Toast gets the new text and is
		// shown again.
		if ( ( toastText != null ) && ( toastText.length() > 0 ) )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			
			if ( toast != null )
			{
				toast.setText( toastText );
				toast.show();
			}
		}
	}
	
	/**
	 * @param toolbarTextColor the text color, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarColor(
		int toolbarTextColor )
	{
		// -1 means "take the text color from the toolbar theme"; if that theme attribute does not
		// resolve, textColor keeps its previous value.
		if ( toolbarTextColor == -1 )
		{
			int primaryThemeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( primaryThemeId != 0 )
			{
				toolbarTextColor = ThemeUtils.getTextColor( ThemeUtils.getThemeStyle( this, primaryThemeId ) );
				textColor = toolbarTextColor;
			}
		}
		else
		{
			textColor = toolbarTextColor;
		}
		
		// toolbarTextColor becomes the theme's accent color when the theme resolves, with
		// textColor as the fallback.
		this.toolbarTextColor = textColor;
		int primaryThemeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( primaryThemeId != 0 )
		{
			this.toolbarTextColor = ThemeUtils.getAccentColor( ThemeUtils.getThemeStyle( this, primaryThemeId ), textColor );
		}
		
		// The play, pause and stop icons are tinted with SRC_IN, so their shapes keep their alpha
		// and take the text color; the title and time text get the same color.
		ImageView icon = (ImageView) findViewById( R.id.play );
		if ( icon != null )
		{
			icon.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		icon = (ImageView) findViewById( R.id.pause );
		if ( icon != null )
		{
			icon.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView text = (TextView) findViewById( R.id.track_title );
		if ( text != null )
		{
			text.setTextColor( textColor );
		}
		text = (TextView) findViewById( R.id.time_current );
		if ( text != null )
		{
			text.setTextColor( textColor );
		}
		
		icon = (ImageView) findViewById( R.id.stop );
		if ( icon != null )
		{
			icon.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
	}
	
	/**
	 * Starts the service that turns the given item into a ringtone of the given type.
	 */
	private void setRingtoneFromItem(
		int itemIndex,
		int ringtoneType )
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and, for ringtones only, telephony present. Each failure shows its own long toast and
		// nothing starts.
		if ( isExternalStorageMounted() )
		{
			if ( playlist == null )
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
			else
			{
				AudioItem item = null;
				if ( playlist.isValidIndex( itemIndex ) )
				{
					item = playlist.getItem( itemIndex );
				}
				if ( item == null )
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
				else
				{
					boolean okToStart = true;
					
					if ( item.type.isLiveStream() )
					{
						okToStart = false;

						Toast.makeText( this,
										getString( R.string.unable_to_set_live_stream,
													getRingtoneTypeName( ringtoneType ) ),
										Toast.LENGTH_LONG ).show();
					}
					
					else if ( !hasTelephony() )
					{
						// Notification and alarm sounds are still allowed on devices without
						// telephony; only the ringtone type is refused.
						if ( ringtoneType == RingtoneManager.TYPE_RINGTONE )
						{
							okToStart = false;
							
							Toast.makeText( this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG ).show();

						}
					}
					
					if ( okToStart )
					{
						// Call the service to create the ringtone
						Intent intent = new Intent( this, SetRingtoneService.class );
						// The work itself happens in SetRingtoneService, which gets the item, the
						// playlist folder and the ringtone type.
						intent.putExtra( "com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					}
				}
			}
		}
		else
		{
			Toast.makeText( this,
							getString( R.string.unable_to_set_no_external_storage,
										getRingtoneTypeName( ringtoneType ) ),
							Toast.LENGTH_LONG ).show();
		}
	}
	
	private void setTimeText(
			String timeText )
	{
		// Looked up lazily because this can be called before or after the cached view was cleared
		// in onStop.
		if ( timeCurrentView  == null )
		{
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( timeText );
		}
	}
	
	/**
	 * @param position
	 */
	private void playTrack(
			int position )
	{
		// The current index is set before anything is sent, so the list highlights the chosen row
		// even when no service is bound.
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Without an adapter item at that position, nothing is sent to the service.
		AudioItem item = ( adapter != null ) ? (AudioItem) adapter.getItem( position ) : null;
		if ( item != null )
		{
			if ( audioService != null )
			{
				// The service is pointed at this playlist with autoplay off, then started with the
				// play action and TRACK_INDEX set to the row.
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setAutoPlay( false );

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.galravik.usanycradio.extra.TRACK_INDEX", position );
	
				startService( intent );
				// Clearing the cached title view makes updatePlaybackUi set the title afresh,
				// since it only writes the title when that view is not cached.
				trackTitleView = null;
	
				// Make sure we're listening for changes
				if ( !serviceBound )
				{
					// Binding with the same play intent ensures state broadcasts and the
					// connection callback follow; when already bound the UI is refreshed at once.
					serviceBinding = true;
					bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}
	
	private void setTrackTitle(
			String text )
	{
		// statusText is saved across recreation and is what the Stopped checks compare against the
		// "no track" text.
		statusText = text;
		
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}
	
	/**
	 * @param type
	 * @return the display name of the ringtone type
	 */
	private String getRingtoneTypeName(
		int type)
	{
		int nameResId;
		
		switch ( type )
		{
			case RingtoneManager.TYPE_ALARM:
			{
				nameResId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameResId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				nameResId = R.string.ringtone;
				break;
			}
			
			default:
			{
				// Only the three RingtoneManager types reach here, since every caller passes one
				// of them; any other value throws.
				throw new IllegalArgumentException( "Invalid type: " + String.valueOf( type ) );
			}
		}
		
		return getString( nameResId );
	}
	
	private static String buildEventName()
	{
		return AUDIO_TITLE.toLowerCase() + "_event";
	}
	
	/**
	 * Brings the service's playlist state over to a newly loaded playlist.
	 */
	private void syncWithServicePlaylist(
		Playlist newPlaylist )
	{
		// Copies the service's current track and playback state onto a newly loaded playlist, then
		// hands that playlist to the service. When the service holds an unrelated playlist the
		// method returns early, leaving the service's playlist in place.
		if ( ( audioService != null ) && ( newPlaylist != null ) )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				if ( !servicePlaylist.matches( playlist ) )
				{
					if ( !servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}
					
					// The service's own index is kept if it still points at the item being played.
					// Otherwise the item is searched for in the new playlist, first by item and
					// then by URI. Example: a reordered playlist that moved the track from 2 to 5
					// yields 5.
					int index = servicePlaylist.getCurrentIndex();
					if ( ( index == -1 ) || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1 or one past the end is ignored, leaving the new playlist's
					// own current index.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new playlist takes on the service's playback state so its rows draw the
				// right state.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}
	
	/**
	 * @return whether the cached file exists
	 */
	private boolean cachedFileExists(
		String fileName )
	{
		// False with no cache service or an empty file name; otherwise it checks the file at the
		// cache service's path for that name.
		return ( audioCacheService != null )
				&& ( fileName != null )
				&& ( fileName.length() > 0 )
				&& new File( audioCacheService.getCachePath( fileName ) ).exists();
	}
	
	@Override
	protected void onToolbarSwatchReady(
		int colorPrimary,
		int colorPrimaryText)
	{
		// -1 means no primary color was found, and the control bar background is left unchanged;
		// the text color is applied either way, and -1 there resolves from the theme.
		if ( colorPrimary != -1 )
		{
			toolbarColor = colorPrimary;

			LinearLayout linearLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( linearLayout != null )
			{
				linearLayout.setBackgroundColor( toolbarColor );
			}
		}
		
		applyToolbarColor( colorPrimaryText );
	}

	// Protected methods - AndromoActivity abstract overrides
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio112116_activity_title );
	}
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent screen can be reached is decided by the shared helper for the
		// "material" style.
		return sharedHelper.isReachable( this, "material" );
	}
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	// Protected methods - Activity overrides
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data )
	{
		switch ( requestCode )
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// The settings permission is checked again on return, since the user may leave the
				// page without allowing it.
				if ( canWriteSettings() )
				{
					if ( ( this.requestCode != -1 ) && ( this.requestIndex != -1 ) )
					{
						// With the permission granted, the stored request continues into the
						// storage permission step.
						setRingtoneWithPermission( this.requestCode, this.requestIndex );
					}
				}
				else
				{
					// Permission denied, so pretend we were never here
					this.requestCode = -1;
					this.requestIndex = -1;
				}
				break;
			}
		}
		
		// super runs for every request code, including this one.
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Public methods - OnClickListener implementation
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(
		View targetView )
	{
		// Play, pause and stop go to the service as intents and do nothing before it is bound;
		// prev and next fall back to moving the local selection.
		if ( targetView != null )
		{
			int targetViewId = targetView.getId();
			if ( targetViewId == R.id.play )
			{
				if ( audioService != null )
				{
					// Play resumes at the playlist's current index, or 0 without a playlist, and
					// names player type 3 as the other play paths here do.
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.galravik.usanycradio.extra.TRACK_INDEX", ( playlist != null )
							? playlist.getCurrentIndex()
							: 0 );
					intent.putExtra( "com.galravik.usanycradio.extra.PLAYER_TYPE", 3 );
					startService( intent );
					
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( targetViewId == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( targetViewId == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( targetViewId == R.id.prev )
			{
				// When the service is on this playlist it moves the track; otherwise only the
				// local current index moves and the list redraws, with no playback started.
				if ( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.previous();
	
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						int msgId = R.string.error_no_playlist;
						Toast.makeText( this, msgId, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( targetViewId == R.id.next )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else
				{
					if ( playlist != null )
					{
						playlist.advance( Playlist.AdvanceReason.MANUAL );
	
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						int msgId = R.string.error_no_playlist;
						Toast.makeText( this, msgId, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( targetViewId == R.id.indicator_shuffle )
			{
				// Toggles between sequential and shuffle, with a toast naming the new mode.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( targetViewId == R.id.indicator_repeat )
			{
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				switch ( newMode )
				{
					case OFF:
					{
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					}
					
					default:
					{
						break;
					}
				}
			}
		}
	}
	
	// Public methods - ItemContextMenuListener implementation
	
	@Override
	public void onCreateItemContextMenu(
		ContextMenu menu,
		int position )
	{
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the row position; onContextItemSelected decodes both.
		if ( ( playlist != null ) && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
			{
				// Track info is offered only for a real item; a missing item gets a generic header
				// instead.
				menu.setHeaderTitle( item.title );
				
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			
			// The ringtone entry also needs telephony, matching the refusal in
			// setRingtoneFromItem.
			if ( ringtoneAllowed && hasTelephony() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationAllowed )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmAllowed )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareAllowed )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}
	
	// Public methods - TrackClickListener implementation
	
	@Override
	public void onTrackClick(
		int position )
	{
		// Negative positions, such as a row without an adapter position, are ignored.
		if ( position < 0 )
		{
			return;
		}
		
		playTrack( position );
		
		buildEventName();
		getActivityTitleForAnalytics();
	}
	
	// Public methods - Activity overrides
	
	@Override
	public boolean onContextItemSelected(
		MenuItem item )
	{
		// -1 items are not ours and go straight to the framework.
		int itemId = item.getItemId();
		if ( itemId == -1 )
		{
			return super.onContextItemSelected( item );
		}
		
		int groupId = item.getGroupId();
		switch ( groupId )
		{
			// ===== Track info
			case 6:
			{
				// Only the item is recorded here; showing the progress dialog runs
				// onPrepareDialog, which starts the fetch.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null )
					{
						pendingItem = audioItem;
						showDialog( DIALOG_HTML_PROGRESS );
					}
				}
				break;
			}
			
			// ===== Ringtone
			case 1:
			{
				if ( ringtoneAllowed )
				{
					// Setting a sound takes two steps: the write-settings permission first, then
					// the storage permission in setRingtoneWithPermission.
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( 1, itemId );
					}
					else
					{
						requestWriteSettingsPermission( 1, itemId );
					}
				}
				break;
			}
			
			// ===== Notification sound
			case 2:
			{
				if ( notificationAllowed )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( 2, itemId );
					}
					else
					{
						requestWriteSettingsPermission( 2, itemId );
					}
				}
				break;
			}
			
			// ===== Alarm sound
			case 3:
			{
				if ( alarmAllowed )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( 3, itemId );
					}
					else
					{
						requestWriteSettingsPermission( 3, itemId );
					}
				}
				break;
			}
			
			// ===== Share
			case 4:
			{
				if ( shareAllowed )
				{
					Intent shareIntent = null;
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );
						if ( audioItem != null )
						{
							// Falls back to "listening to" plus the station name when the
							// description is empty.
							String text = describeItem( audioItem );
							if ( text.length() == 0 )
							{
								text = getString( R.string.listening_to, StationNames.getStationName( this, themeColor ) );
							}
							shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( Intent.EXTRA_TEXT, text );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					
					if ( shareIntent != null )
					{
						startActivity( shareIntent );
					}
				}
				break;
			}
			
			// ===== Download and play
			case 11:
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( ( audioItem != null ) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						// A PendingIntent that differs from another only in extras matches it
						// unless the request code differs, so each pending intent here gets a
						// request code of its own.
						int autoplayRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						// This play intent is what runs when the download finishes; it names the
						// track, the player type, the playlist id and the manager's action prefix,
						// so the service can rebuild the context.
						Intent playIntent = new Intent( "com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.galravik.usanycradio.extra.TRACK_INDEX", itemId );
						playIntent.putExtra( "com.galravik.usanycradio.extra.PLAYER_TYPE", 3 );
						if ( currentPlaylist != null )
						{
							playIntent.putExtra( "com.galravik.usanycradio.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112116_PlaylistManager.getActionPrefix() );
						if ( ( title != null ) && !title.isEmpty() )
						{
							playIntent.putExtra( "com.galravik.usanycradio.extra.TITLE", title );
						}
						
						// A pending load intent for the saved playlist file goes along, so the
						// service can load the playlist itself.
						Intent loadIntent = Radio112116_PlaylistManager.createLoadIntent( this, "Radio112116_playlist.json" );
						playIntent.putExtra( "com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
						
						PendingIntent autoplayIntent = PendingIntent.getService( this, autoplayRequestCode, playIntent, 0 );
						if ( autoplayIntent != null )
						{
							// A bound cache service queues the download directly; otherwise the
							// same request goes to AudioCacheService as a DOWNLOAD intent with the
							// autoplay intent attached.
							if ( audioCacheService != null )
							{
								audioCacheService.enqueueDownload( audioItem.uri, false, true, autoplayIntent );
							}
							else
							{
								Intent downloadIntent = new Intent( "com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
																	null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.galravik.usanycradio.extra.FROM_URI", audioItem.uri );
								downloadIntent.putExtra( "com.galravik.usanycradio.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.galravik.usanycradio.extra.AUTOPLAY_INTENT", autoplayIntent );
								startService( downloadIntent );
							}
							
							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			}
			
			// ===== Download
			case 12:
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( ( audioItem != null ) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						// Without a bound cache service the download is started by intent, with
						// autoplay off.
						if ( audioCacheService == null )
						{
							Intent downloadIntent = new Intent( "com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
																null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.galravik.usanycradio.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.galravik.usanycradio.extra.AUTOPLAY", false );
							startService( downloadIntent );
						}
						else
						{
							audioCacheService.downloadFile( audioItem.uri );
						}
					}
				}
				break;
			}
			
			// ===== Cancel download
			case 13:
			{
				// Cancelling needs the bound cache service; without it the request is dropped.
				if ( ( playlist != null ) && ( audioCacheService != null ) )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null )
					{
						audioCacheService.cancelDownload( audioItem.uri );
					}
				}
				break;
			}
			
			// ===== Play
			case 14:
			// Both play groups share one path through playTrack.
			case 15:
			{
				playTrack( itemId );
				
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			// ===== Pause
			case 16:
			{
				// Pause and stop act only when the service is on this playlist and the row is its
				// current track.
				if ( ( audioService != null ) && ( playlist != null )
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				break;
			}
			
			// ===== Stop
			case 17:
			{
				if ( ( audioService != null ) && ( playlist != null )
						&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				break;
			}
			
			// ===== Reset cached item
			case 18:
			{
				// Reset rewinds the service when the row is the current track and sets the item's
				// cache number to 0; either change redraws the list.
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					boolean changed = false;
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.resetPlayback();
						if ( audioCacheService != null )
						{
							audioCacheService.setItemNumber( playlist.getUri( itemId ), 0 );
						}
						changed = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setItemNumber( playlist.getUri( itemId ), 0 );
						changed = true;
					}
					
					if ( changed )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			
			// ===== Delete cached file
			case 19:
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null )
					{
						// Like downloads, deletion goes by intent when the cache service is not
						// bound.
						if ( audioCacheService == null )
						{
							Intent deleteIntent = new Intent( "com.galravik.usanycradio.AudioCache.action.DELETE",
															null, getApplicationContext(), AudioCacheService.class );
							deleteIntent.putExtra( "com.galravik.usanycradio.extra.FROM_URI", audioItem.uri );
							startService( deleteIntent );
						}
						else
						{
							audioCacheService.deleteFile( audioItem.uri );
						}
					}
				}
				break;
			}
			
			default:
			{
				return super.onContextItemSelected( item );
			}
		}
		
		// Every handled group ends here, telling the framework the selection was consumed.
		return true;
	}
	
	@Override
	public void onCreate(
		Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Receivers registered in onStart go through this local manager, so only broadcasts from
		// inside the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance( Radio112116.this );
		setToolbarTitle( R.string.Radio112116_activity_title );
		
		// The controls stub is inflated with the radio layout; NO_ID lets the inflated view keep
		// the id from its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( musicControlsStub != null )
		{
			musicControlsStub.setLayoutResource( R.layout.radio_controls );
			musicControlsStub.setInflatedId( View.NO_ID );
			View musicControls = musicControlsStub.inflate();
			if ( musicControls == null )
			{
				musicControlsStub.setVisibility( View.GONE );
			}
		}
		
		// The activity listens for clicks on the play, pause and stop buttons.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}		
		if ( stopButton == null )
		{
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}		
		
		// The layout must contain the recycler, since its methods are called without a null check.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		// Resolved only once, since -1 marks it as not yet set.
		if ( themeColor == -1 )
		{
			themeColor = StationNames.getAccentColor( this );
		}
		
		boolean newHtml = false;
		if ( savedInstanceState != null )
		{
			// Restore transients
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// Restores the track info state; a saved pending item means a fetch was under way, and
			// the playlist is then requested fresh.
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null )
			{
				newHtml = true;
			}
			
			// Restore the track info dialog data
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			
			// Restore the status text
			statusText = savedInstanceState.getString( "StatusText" );
			// The saved status text goes straight back into the title view.
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}
			
			refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// If we were called with AutoPlayTrack, start that track as soon as the service binds
		Intent intent = getIntent();
		// The launch intent can name a track to autoplay or mark a launch from the notification;
		// either way it cancels the first-launch autoplay.
		boolean fromNotification = false;
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		
		// If we haven't been called before, note it so we'll start playing the first track as soon as the service binds
		autoPlayPending = ( savedInstanceState == null ) && !fromNotification;
		
		// When the manager is idle this screen chooses the playlist source. When it is busy, its
		// coming broadcast delivers the playlist, and only the flags and the refresh animation are
		// restored.
		if ( !Radio112116_PlaylistManager.isLoadingOrExpanding( Radio112116.this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio112116_track_types, R.array.Radio112116_track_files );
			
			// If we can expand the playlist, load it, letting a saved copy be used if it's recent enough
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// 0 while track info is pending or showing, otherwise 86400000 ms, which lets a
				// saved copy up to 24 hours old be used.
				loadPlaylist( ( newHtml || showingTrackInfo ) ? 0 : 86400000L );
			}
			else
			{
				// This builds the playlist in this thread (the UI thread) rather than asynchronously
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				
				// Loading from static string array
				expander.path = "Radio112116/radio_playlist_484517_504518_112116";
				
				// The four resource arrays (files, titles, descriptions, types) are read by
				// position into items, then the expander's modes are set before build.
				Playlist.PlaylistExpander loaded = expander.withResources( this, R.array.Radio112116_track_files, R.array.Radio112116_track_titles, R.array.Radio112116_track_descriptions, R.array.Radio112116_track_types );
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else
		{
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio112116_track_types, R.array.Radio112116_track_files );
				needRefreshAction = playlistExpandable;
			}
			
			// If we're already expanding, we only need to restore UI state
			if ( Radio112116_PlaylistManager.isExpanding( Radio112116.this ) )
			{
				// The options menu does not exist yet, so this only sets refreshPending, and
				// onCreateOptionsMenu starts the animation.
				startRefreshAnimation();
			}
		}

		// Register to play media on the normal output
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		// The banner is loaded into the content ad layout, and again in onDelayedAdLoad.
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, layout );
		
		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			lastRotation = display.getRotation();
		}
		
		// -1 takes the control text color from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor( -1 );
	}
	
	@Override
	protected Dialog onCreateDialog(
		int id)
	{
		Dialog dialog = null;
		
		switch ( id )
		{
			// ===== DIALOG_TRACK_INFO
			case DIALOG_TRACK_INFO:
			{
				// Built once and kept by the managed-dialog mechanism; onPrepareDialog refills it
				// each time it is shown.
				trackInfoView = LayoutInflater.from( this ).inflate(
																R.layout.audio_track_info,
																null );

				dialog = new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info ).setView( trackInfoView ).setPositiveButton( android.R.string.ok,
														new DialogInterface.OnClickListener()
																{
																	@Override
																	public void onClick(
																		DialogInterface dialog,
																		int which )
																	{
																		// Closing by OK or cancel clears the flag so the
																		// dialog is not brought back after recreation.
																		showingTrackInfo = false;
																	}
																} ).setOnCancelListener( new DialogInterface.OnCancelListener()
																	{
																		@Override
																		public void onCancel(
																			DialogInterface dialog )
																		{
																			showingTrackInfo = false;
																		}
																	} ).create();
				break;
			}
			
			// ===== DIALOG_HTML_PROGRESS
			case DIALOG_HTML_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling stops the running fetch and removes the dialog, so the next request
				// builds it again.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
						DialogInterface dialog )
					{
						if ( pendingTask != null )
						{
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							
							removeDialog( DIALOG_HTML_PROGRESS );
						}
					}
				} );
				break;
			}
			
			// ===== Default
			default:
			{
				dialog = super.onCreateDialog( id );
				break;
			}
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(
		Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// If the share entry is present on this platform...
		if ( shareMenuVisible )
		{
			// Add it to the action bar (as both a menu item and an action)
			MenuItem menuItem = menu.findItem( R.id.share );
			// When kept, the share item always shows in the action bar with the share icon.
			if ( menuItem != null )
			{
				menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				
				if ( menuItem != null )
				{
					menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					menuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			// Remove the entry from the options menu
			menu.removeItem( R.id.share );
		}
		
		// Handle the refresh button
		if ( needRefreshAction )
		{
			// Find the refresh item
			refreshMenuItem = menu.findItem( R.id.refresh );
			// Starts an animation that was requested before the menu existed.
			if ( refreshPending )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Remove the entry from the options menu
			refreshMenuItem = null;
			// The refresh entry is removed when the playlist cannot be expanded.
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.loadBanner( this, layout );
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// The fetch is cancelled so its listener does not post into a destroyed activity; the
		// service reference is dropped too.
		if ( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				Toast.makeText( Radio112116.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// Refresh first saves the scroll position, then asks the manager to expand the
				// playlist again.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}
			
			case R.id.share:
			{
				String text = "";
				// Share text prefers the service's now-playing text, skipping the "no track" text,
				// plus the URI for remote items; otherwise it describes the playlist's current
				// item.
				if ( ( audioService != null ) && ( audioService.hasTrack() ) )
				{
					String title = audioService.getNowPlayingText();
					if ( ( title != null ) && ( title.length() > 0 ) )
					{
						if ( !title.equals( getString( R.string.no_track ) ) )
						{
							text = getString( R.string.listening_to, title );
						}
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if ( ( currentItem != null ) && currentItem.isRemote() )
					{
						if ( text.length() > 0 )
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeItem( currentItem );
				}
				
				// With nothing to describe, the text falls back to "listening to" plus the station
				// name.
				if ( text.length() == 0 )
				{
					text = getString( R.string.listening_to, StationNames.getStationName( this, themeColor ) );
				}
				
				Intent intent = new Intent( android.content.Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( intent );
			
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			}
			
			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				
				handled = true;
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		// Unhandled items go to super.
		return handled || super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Save the playback state
		savePlaybackState();
		
		// Cleared on every pause, while onRetainCustomNonConfigurationInstance sets it during
		// configuration changes.
		pausedForRetain = false;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		switch ( id )
		{
			// ===== DIALOG_TRACK_INFO
			case DIALOG_TRACK_INFO:
			{
				// Filled only when showingTrackInfo is set, so a recreated dialog without data
				// stays as it was.
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						TextView textView = null;
						
						// Title
						textView = (TextView) trackInfoView.findViewById( R.id.title_text );
						if ( textView != null )
						{
							// A missing title shows the "track has no title" text, so the title
							// line is never blank.
							textView.setText( ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) )
										? trackInfoTitle
										: getString( R.string.track_has_no_title ) );
						}
						
						View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
						View artistLine = trackInfoView.findViewById( R.id.artist_line );
						textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
						// Artist, album, year, stats and description all follow one pattern:
						// heading, divider and text are shown together when the string is
						// non-empty, and all three are hidden otherwise.
						if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
						{
							if ( artistHeading != null )
							{
								artistHeading.setVisibility( View.VISIBLE );
							}
							if ( artistLine != null )
							{
								artistLine.setVisibility( View.VISIBLE );
							}
							
							if ( textView != null )
							{
								textView.setText( trackInfoArtist );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( artistHeading != null )
							{
								artistHeading.setVisibility( View.GONE );
							}
							if ( artistLine != null )
							{
								artistLine.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
						
						View albumHeading = trackInfoView.findViewById( R.id.album_heading );
						View albumLine = trackInfoView.findViewById( R.id.album_line );
						textView = (TextView) trackInfoView.findViewById( R.id.album_text );
						if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
						{
							if ( albumHeading != null )
							{
								albumHeading.setVisibility( View.VISIBLE );
							}
							if ( albumLine != null )
							{
								albumLine.setVisibility( View.VISIBLE );
							}
							
							if ( textView != null )
							{
								textView.setText( trackInfoAlbum );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( albumHeading != null )
							{
								albumHeading.setVisibility( View.GONE );
							}
							if ( albumLine != null )
							{
								albumLine.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
						
						View yearHeading = trackInfoView.findViewById( R.id.year_heading );
						View yearLine = trackInfoView.findViewById( R.id.year_line );
						textView = (TextView) trackInfoView.findViewById( R.id.year_text );
						if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
						{
							if ( yearHeading != null )
							{
								yearHeading.setVisibility( View.VISIBLE );
							}
							if ( yearLine != null )
							{
								yearLine.setVisibility( View.VISIBLE );
							}
							
							if ( textView != null )
							{
								textView.setText( trackInfoYear );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( yearHeading != null )
							{
								yearHeading.setVisibility( View.GONE );
							}
							if ( yearLine != null )
							{
								yearLine.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
						
						View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
						View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
						textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
						if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
						{
							if ( shoutcastHeading != null )
							{
								shoutcastHeading.setVisibility( View.VISIBLE );
							}
							if ( shoutcastLine != null )
							{
								shoutcastLine.setVisibility( View.VISIBLE );
							}
								
							if ( textView != null )
							{
								textView.setText( trackInfoShoutcast );
								textView.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( shoutcastHeading != null )
							{
								shoutcastHeading.setVisibility( View.GONE );
							}
							if ( shoutcastLine != null )
							{
								shoutcastLine.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
						
						View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
						View descriptionLine = trackInfoView.findViewById( R.id.description_line );
						textView = (TextView) trackInfoView.findViewById( R.id.description_text );
						if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
						{
							if ( descriptionHeading != null )
							{
								descriptionHeading.setVisibility( View.VISIBLE );
							}
							if ( descriptionLine != null )
							{
								descriptionLine.setVisibility( View.VISIBLE );
							}
							
							if ( textView != null )
							{
								textView.setText( trackInfoDescription );
								textView.setVisibility( View.VISIBLE );
								
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if ( scrollView != null )
								{
									// Posting the scroll lets it run after the text is laid out,
									// since scrolling earlier would be clamped to the old height.
									scrollView.post( new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									} );
								}
							}
						}
						else
						{
							if ( descriptionHeading != null )
							{
								descriptionHeading.setVisibility( View.GONE );
							}
							if ( descriptionLine != null )
							{
								descriptionLine.setVisibility( View.GONE );
							}
							if ( textView != null )
							{
								textView.setVisibility( View.GONE );
							}
						}
					}
				}
				break;
			}
			
			// ===== DIALOG_HTML_PROGRESS
			case DIALOG_HTML_PROGRESS:
			{
				// Chooses how to fetch info for the pending item: a stream info task for live
				// streams, an asset task for bundled files, or a remote task for web files.
				final AudioItem thisItem = pendingItem;
				if ( thisItem != null )
				{
					// ===== Radio station
					if ( thisItem.type.isLiveStream() )
					{
						// A stream URI that isNewHtml rejects skips the network and shows the
						// dialog at once without stream details.
						if ( isNewHtml( thisItem.uri ) )
						{
							pendingItem = thisItem;
							
							Radio112116Closure15 listener = new Radio112116Closure15( this, thisItem );
							
							ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
							pendingTask = task;
							task.execute( new String[] { thisItem.uri } );
						}
						else
						{
							showTrackInfo( thisItem, TrackInfo.empty() );
						}
					}
					else
					{
						pendingItem = thisItem;
						
						Radio112116Closure16 listener = new Radio112116Closure16( this, thisItem );
						
						// ===== Local file
						if ( thisItem.isAsset() )
						{
							AssetInfoTask task = new AssetInfoTask( listener );
							pendingTask = task;
							
							try
							{
								String filePath = thisItem.uri;
								// The playlist folder is prefixed to asset paths: folder "music"
								// and URI "a.mp3" give "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								
								// If we have a folder then prepend it
								if ( ( folder != null ) && !"".equals( folder ) )
								{
									filePath = folder + "/" + filePath;
								}
								
								AssetFileDescriptor fileDescriptor = getAssets().openFd( filePath );
								task.execute( new AssetFileDescriptor[] { fileDescriptor } );
							}
							catch ( IOException e )
							{
								// On a failed open, the pending state is cleared so nothing waits
								// on a task, and the listener object for this item is posted to
								// the handler instead.
								e.printStackTrace();
								
								pendingTask = null;
								pendingItem = null;
								
								if ( handler != null )
								{
									handler.post( new Radio112116Closure17( this, thisItem ) );
								}
								// Returns directly because the task never started.
								return;
							}
						}
						
						// ===== Web file
						else
						{
							RemoteInfoTask task = new RemoteInfoTask( listener );
							pendingTask = task;
							task.execute( new String[] { thisItem.uri } );
						}
					}
				}
				else if ( handler != null )
				{
					// With no pending item, a handler task is posted in place of a fetch.
					handler.post( new Radio112116Closure18( this ) );
				}
				break;
			}
			
			// ===== Default
			default:
			{
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(
		Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults )
	{
		// Denied unless the first result is granted; an empty result array, which follows an
		// interrupted request, counts as denied.
		boolean permitted = ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED );
		switch ( requestCode )
		{
			case 1:
			{
				if ( permitted )
				{
					setRingtoneFromItem( requestIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}

			case 2:
			{
				if ( permitted )
				{
					setRingtoneFromItem( requestIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}

			case 3:
			{
				if ( permitted )
				{
					setRingtoneFromItem( requestIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}

			default:
			{
				// Codes other than the three ringtone types belong to the base activity.
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}

		// If got here from one of the cases and permitted, the action was done.
		// If permitted and got to default, need to just pass it along.
		// If got here from the case and not permitted, the user can just try again.
		this.requestCode = -1;
		// Cleared on every path: a granted request has been done, and a denied one can simply be
		// tried again.
		this.requestIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Returning to a manager-backed playlist refreshes ads and re-reads the playlist: EXPANDED
		// status re-expands, and SAVED status reloads with a 24-hour maximum age.
		if ( playlistExpandable )
		{
			AdManager.refresh();
			
			PlaylistStatus expansionStatus = Radio112116_PlaylistManager.getStatus( this );
			if ( expansionStatus == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			
			if ( expansionStatus == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// mark.
		pausedForRetain = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(
		Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );
		
		// A fetch in progress is saved so onCreate can restart it.
		if ( pendingItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		
		savedInstanceState.putString( "LastBad7Html", lastBadHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// stored value is not saved.
		if ( showingTrackInfo && ( trackInfoView != null ) )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
		
		// The refresh flags and the expandability flag come back in onCreate, so the menu and
		// loading logic resume in the same state.
		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		savedInstanceState.putString( "StatusText", statusText );
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Make sure we have the latest preferences.
		displayMode = PodcastPreferences.getPlayerType( this );
		
		// Bind to the AudioService so we can get updates about playback progress
		if ( ( !serviceBound ) && ( !serviceBinding ) )
		{
			// The START action with player type 3 binds the service without asking it to play;
			// serviceBinding prevents a second bind while this one is pending.
			serviceBinding = true;
			
			Intent serviceIntent = new Intent( "com.galravik.usanycradio.audio.action.START", null, this, AudioService.class );
			serviceIntent.putExtra( "com.galravik.usanycradio.extra.PLAYER_TYPE", 3 );
			bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Register the broadcast receivers
		if ( audioServiceReceiver == null )
		{
			// Each receiver is registered only when its field is null, and onStop nulls it after
			// unregistering.
			IntentFilter filter = new IntentFilter( "com.galravik.usanycradio.broadcast.STATE_CHANGED" );
			filter.addAction( "com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.galravik.usanycradio.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.galravik.usanycradio.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.galravik.usanycradio.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}
		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.galravik.usanycradio.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}
		
		// These five actions are the ones PlaylistManagerReceiver handles.
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.galravik.usanycradio.Radio112116.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}
		
		// If we're already playing, sync up and make sure we show the current track as highlighted
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the file itself.
		if ( playlistExpandable && !Radio112116_PlaylistManager.isSavingOrExpanding( Radio112116.this ) )
		{
			savePlaylist();
		}
		
		if ( syncTask != null )
		{
			syncTask.cancel( true );
			syncTask = null;
		}
		
		// Stop listening for changes from the service
		if ( serviceBound )
		{
			// Unbinding here pairs with the bind in onStart; both flags reset so the next onStart
			// binds again.
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		if ( timeCurrentView != null )
		{
			// Stops the progress updates that were scheduled on the time view.
			timeCurrentView.removeCallbacks( progressRunnable );
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty
	}
	
	/* (non-Javadoc)
	 * @see com.galravik.usanycradio.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resources.
	 */
	private void expandPlaylist()
	{
		// A playlist built from the static path, with the current modes, is handed to the manager
		// before the expand starts. The intent carries the four resource array ids, the JSON file
		// name and a request to save after expanding.
		Intent serviceIntent = new Intent(  "com.galravik.usanycradio.Radio112116.PlaylistManager.action.EXPAND",
											null,
											getApplicationContext(),
											Radio112116_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		
		// Loading from static string array
		expander.path = "Radio112116/radio_playlist_484517_504518_112116";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		
		Radio112116_PlaylistManager.setCurrentPlaylist( playlist );
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112116_track_files );
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112116_track_titles );
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112116_track_descriptions );
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112116_track_types );
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112116_playlist.json" );
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		
		startService( serviceIntent );
		// The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		startRefreshAnimation();
	}
	
	/**
	 * Shows the current playlist in the list and handles pending autoplay.
	 */
	private void refreshAdapter()
	{	
		if ( recyclerView == null )
		{
			return;
		}
		
		RecyclerView.Adapter a = recyclerView.getAdapter();
		if ( a == null )
		{
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap its playlist.
			recyclerView.setAdapter( new PlaylistAdapter(
																this,
																this,
																this,
																playlist,
																R.layout.audio_list_row_radio112116 ) );
		}
		else
		{
			setAdapterPlaylist( playlist );
		}
		// Scroll position comes back from the activity preferences on every refresh.
		restoreScrollPosition();
		
		// If we already have the service, handle autoplay if applicable
		if ( ( playlist != null ) && ( audioService != null ) )
		{
			// An explicit track plays only when the service is stopped, or paused on another
			// playlist; the request is cleared either way, so it runs at most once.
			if ( autoPlayTrack >= 0 )
			{
				boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !isCurrent ) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if ( autoPlayPending )
			{
				boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !isCurrent ) )
				{
					playTrack( 0 );
				}
			}
			else
			{
				// With no autoplay requested there is nothing to clear, so the method ends here.
				return;
			}
			
			autoPlayPending = false;
		}
	}
	
	private void setAdapterPlaylist(
		Playlist playlist )
	{
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( playlistAdapter != null )
		{
			playlistAdapter.setPlaylist( playlist );
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat settings are kept in this named preferences file.
		return getSharedPreferences( "com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE );
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if ( mode == null )
		{
			if ( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private void restoreScrollPosition()
	{
		// Scroll state is kept in the activity's own private preferences; a missing index defaults
		// to the top row.
		SharedPreferences prefs = getPreferences( 0 );
		if ( prefs != null )
		{
			// Fetch scroll position
			int listIndex = prefs.getInt( "listIndex", 0 );
			
			// Restore the playlist's scroll position
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}
	
	private void savePlaybackState()
	{
		if ( layoutManager != null )
		{
			// Get scroll position of current view
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row is saved as 0.
			if ( listIndex == RecyclerView.NO_POSITION )
			{
				listIndex = 0;
			}
			
			// Save scroll position for the playlist in the preferences
			SharedPreferences prefs = getPreferences( 0 );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					
					// Save the current track
					if ( playlist != null )
					{
						// The playlist's playback state name and current index are saved next to
						// the scroll position.
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					
					// Commit changes
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isCurrent = ( audioService != null )
						&& ( playlist != null )
						&& ( playlist.isSameAs( audioService.getPlaylist() ) );
		return isCurrent;
	}
	
	private boolean canWriteSettings()
	{
        // Before API 23 the write-settings permission is granted at install time, so the check
        // passes.
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    ? Settings.System.canWrite( this )
                        : true;
	}
	
	private boolean hasTelephony()
	{
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        // A null telephony manager counts as having telephony; PHONE_TYPE_NONE marks a device
        // without phone calls.
        boolean hasTelephony = ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        return hasTelephony;
	}
	
    private static boolean isExternalStorageMounted()
    {
		String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( state );
    }

	private void startRefreshAnimation()
	{
		// Without the menu item yet, the request is remembered in refreshPending.
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			refreshPending = false;
		}
		else
		{
			// Note for later that we want to show the progress action
			refreshPending = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		// refreshPending is cleared in both cases so a later menu creation does not restart the
		// animation.
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshPending = false;
	}
	
	private void updatePlaybackUi()
	{
		// Does nothing unless the service is on this playlist; then it syncs the title, time and
		// buttons with it.
		if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
		{
			if ( audioService.hasTrack() )
			{
				if ( trackTitleView == null )
				{
					String description = audioService.getNowPlayingText();
					setTrackTitle( description );
				}
				int position = audioService.getPosition();
				// A position of -1 shows 0:00.
				setTimeText( ( position != -1 ) ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() )
				{
					if ( timeCurrentView != null )
					{
						// Removing before posting keeps a single one-second update chain running.
						timeCurrentView.removeCallbacks( progressRunnable );
						timeCurrentView.postDelayed( progressRunnable, 1000 );
					}
				}
			}
			else
			{
				setTimeText( "0:00" );
			}
			updateControls( audioService.isPlaying() );
		}
	}
	
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent( "com.galravik.usanycradio.Radio112116.PlaylistManager.action.SAVE",
											null,
											Radio112116.this,
											Radio112116_PlaylistManager.class);
		serviceIntent.putExtra( "com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112116_playlist.json" );
		// The manager reads the playlist from its static slot, so the slot is set before the SAVE
		// request starts.
		Radio112116_PlaylistManager.setCurrentPlaylist( playlist );
		
		startService( serviceIntent );
	}
	
	/**
	 * Brings the cache states of the playlist items up to date in the background.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Background pass that brings each playlist item's cache record in line with the cache
		 * settings and the playback state, then redraws the list when anything changed.
		 * doInBackground reads this activity reference, which must be set before execute.
		 */
		Radio112116 radio;
		
		@Override
		protected final Object doInBackground( Object[] args )
		{
			Playlist currentPlaylist = radio.playlist;
			boolean hasChanged = false;
			// Without a cache service nothing is checked and the result is false.
			if ( ( currentPlaylist != null ) && ( radio.audioCacheService != null ) )
			{
				boolean keepFilesValue = CacheSettings.isEnabled();
				boolean downloadInQueue = CacheSettings.isAutoDownloadEnabled();
				if ( radio.audioService != null )
				{
					boolean isCurrent = radio.playlist.isSameAs( radio.audioService.getPlaylist() );
					// For a playlist other than the service's, the empty item stands in, so no row
					// matches the current track.
					AudioItem currentItem = ( isCurrent )
									? radio.audioService.getCurrentItem()
									: AudioItem.empty();
					int itemCount = radio.playlist.size();
					// The loop checks isCancelled each time, so a cancel from onStop ends the pass
					// early.
					for ( int i = 0; ( i < itemCount ) && !isCancelled(); i++ )
					{
						AudioItem item = radio.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						
						String itemUri = item.uri;
						boolean isItem = item.isSameAs( currentItem );
						
						// If we have data about a cached item, bring it up to date
						if ( radio.audioCacheService.isCached( itemUri ) )
						{
							CacheItem cacheItem = radio.audioCacheService.getCacheItem( itemUri );
							if ( cacheItem.cached )
							{
								// A pinned item is unpinned when keeping files is off or its file
								// is gone.
								if ( !( keepFilesValue && radio.cachedFileExists( cacheItem.fileName ) ) )
								{
									// Can't keep files, so unpin
									radio.audioCacheService.setItemFlag( itemUri, false );
									hasChanged = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// A downloaded, unpinned item is pinned when files are kept and
								// present; otherwise its state is reset to NONE.
								if ( keepFilesValue && radio.cachedFileExists( cacheItem.fileName ) )
								{
									// Can keep files, so pin
									radio.audioCacheService.setItemFlag( itemUri, true );
								}
								else
								{
									// Can't keep files, so remove
									radio.audioCacheService.setItemStatus( itemUri, CacheItem.CacheState.NONE );
								}
								
								hasChanged = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							
							// Queued items are downloaded when auto-download is on, except live
							// streams and items that cannot be downloaded.
							if ( downloadInQueue && ( cacheState == CacheItem.CacheState.QUEUED ) )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
								{
									radio.audioCacheService.downloadFile( item.uri );
								}
							}
							else if ( ( ( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ) )
									&& ( !isCurrent || !isItem ) )
							{
								// A PLAYING or STREAMING state on any row other than the service's
								// current track is stale and becomes STOPPED.
								radio.audioCacheService.setItemStatus( itemUri, CacheItem.CacheState.STOPPED );
								hasChanged = true;
							}
						}
						
						// The current track gets STREAMING or PLAYING while playing, or PAUSED
						// when paused; in any other state it is left unchanged.
						if ( isCurrent && isItem )
						{
							CacheItem.CacheState newState;
							if ( radio.audioService.isPlaying() )
							{
								newState = radio.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							}
							else if ( radio.audioService.isPaused() )
							{
								newState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							radio.audioCacheService.setItemStatus( itemUri, newState );
							hasChanged = true;	
						}
					}
				}
				else
				{
					// Without the audio service, only the pin and downloaded-state checks run.
					int itemCount = radio.playlist.size();
					for ( int i = 0; ( i < itemCount ) && !isCancelled(); i++ )
					{
						AudioItem item = radio.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						
						String itemUri = item.uri;
						
						// If we have data about a cached item, bring it up to date
						if ( radio.audioCacheService.isCached( itemUri ) )
						{
							CacheItem cacheItem = radio.audioCacheService.getCacheItem( itemUri );
							if ( cacheItem.cached )
							{
								if ( keepFilesValue && radio.cachedFileExists( cacheItem.fileName ) )
								{
									continue;
								}
								
								// Can't keep files, so unpin
								radio.audioCacheService.setItemFlag( itemUri, false );
							}
							else
							{
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
								{
									continue;
								}
								
								if ( keepFilesValue && radio.cachedFileExists( cacheItem.fileName ) )
								{
									// Can keep files, so pin
									radio.audioCacheService.setItemFlag( itemUri, true );
								}
								else
								{
									// Can't keep files, so remove
									radio.audioCacheService.setItemStatus( itemUri, CacheItem.CacheState.NONE );
								}
							}
							
							hasChanged = true;
						}
					}					
				}
			}
			else if ( radio.playlist != null )
			{
				AudioCacheService service = radio.audioCacheService;
			}
			
			return hasChanged;
		}
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object obj )
		{
			Boolean hasChanged = (Boolean) obj;
			// Runs on the UI thread and redraws the list only when the pass changed something and
			// was not cancelled.
			if ( !isCancelled() && hasChanged && ( radio.recyclerView != null ) )
			{
				RecyclerView.Adapter a = radio.recyclerView.getAdapter();
				if ( a != null )
				{
					a.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Updates the seek bar and the time text while playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		// Reschedules itself every 1000 ms while the service is playing, posting on the seek bar
		// when there is one and on the time view otherwise; once playback stops, the chain ends
		// after one more update.
		@Override
        public final void run()
        {
	        // If we're not started, we have no business here
	       	if ( audioService != null )
	       	{
				// If we have a seek bar, update its position
				if ( seekBar != null )
				{
		 			int position = audioService.getPosition();
		 			if ( position != -1 )
		 			{
			            seekBar.setProgress( position );
			            setTimeText( TimeFormatter.format( position ) );
		 			}
		 			else
		 			{
			            seekBar.setProgress( position );
			            setTimeText( "0:00" );
		 			}
		
					// If it's still playing, update again soon
					if ( audioService.isPlaying() )
					{
			        	seekBar.postDelayed( progressRunnable, 1000 );
					}
				}
				
				// Otherwise just show the time
				else
				{
		 			int position = audioService.getPosition();
		 			if ( position != -1 )
		 			{
			            setTimeText( TimeFormatter.format( position ) );
		 			}
		 			else
		 			{
			            setTimeText( "0:00" );
		 			}
		
					// If it's still playing, update again soon
					if ( audioService.isPlaying() )
					{
			        	timeCurrentView.postDelayed( progressRunnable, 1000 );
					}
				}
	       	}
        }
    };
}
