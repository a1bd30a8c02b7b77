/*
 * Runs a radio station list screen: it shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService, and reacts to local broadcasts from that service, from the playlist
 * manager service and from the ringtone service. On create the playlist is either built at once
 * from resource arrays or requested from Radio112098_PlaylistManager, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts swap a new playlist in and merge it into the audio service. onStart binds
 * the service and registers the receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters, so the two must stay paired. The context menu dispatches by group id to track info
 * dialogs, sharing, the ringtone permission chain and cache download actions, while play, pause
 * and stop are sent to the service as intents.
 */
package com.galravik.usanycradio;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

//********************************************************************************
//
// List activity for the Radio Player
//
//********************************************************************************
public class Radio112098 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * -1 means the accent color has not been fetched yet; onCreate fills it from StationNames only
	 * while it still holds -1, and the value is also passed when asking for the station name used
	 * in share text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Start value for the controls' text and icon color; applyToolbarTheme replaces it when the
	 * toolbar theme attribute resolves or when a theme color is passed in.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * True when the track arrays must be expanded by the playlist manager. It decides whether
	 * onCreate loads the saved JSON, whether onRestart reloads and whether onStop saves, and it is
	 * carried across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from the notification; it is consumed once, by
	 * onServiceConnected or refreshPlaylistView, to start the first track when nothing else is
	 * playing.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * serviceBound follows the connection callbacks, while serviceStarted is set as soon as
	 * bindService is called, so a second onStart does not bind again while a connection is still
	 * pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Remembers a request to show the refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is known. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none; it is reset to -1 once it
	 * has been acted on.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Ringtone request kept across the permission dialogs and system screens: type 1 ringtone, 2
	 * notification, 3 alarm (matching the context menu groups and the permission request codes)
	 * and the playlist position, with -1 meaning nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
	 * compared with the no_track placeholder in the receivers.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio112098.CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession serviceWaiter;
	/**
	 * Single Toast reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity for the parent reachability check.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent check is delegated to the helper with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names of possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio112098_activity_title);
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved state and then takes one of three
	 * playlist paths: an expandable playlist is requested from the manager service, a fixed one is
	 * built at once from resource arrays, and if the manager is already busy only the refresh
	 * state is restored and the result arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112098_activity_title);

		// Inflate the buttons into their place holder
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout; if inflation yields nothing the stub
		// is hidden so no empty space is left.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID (-1) the inflated layout keeps its own root id instead of taking the
			// stub's id.
			viewStub.setInflatedId(-1);

			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already cached and uses this activity as listener;
		// onClick tells them apart by view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent color is fetched only once per instance, while it still holds its -1
		// sentinel.
		if (accentColor == -1)
			accentColor = StationNames.getAccentColor(this);

		boolean gettingTrackInfo = false;

		// Restores the state written by onSaveInstanceState; each key here has to match the key
		// used there, including "LastBad7Html".
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once so the title line does not go blank until
			// the service reports again.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean playerAlreadyActive = false;

		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			// An AutoPlayTrack extra asks for a specific track; fromNotification marks a launch
			// while the player is already running.
			autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			playerAlreadyActive = launchIntent.getBooleanExtra("fromNotification", false);
		}

		// Worked cases: a fresh launch gives true; a rotation (saved state present) gives false; a
		// launch from the notification gives false, so the current playback is not restarted.
		autoPlayPending = savedInstanceState == null && !playerAlreadyActive;

		// When the manager is idle the playlist is set up here; when it is loading or expanding,
		// its broadcast will deliver the playlist instead.
		if (!Radio112098_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Whether the playlist is expandable is derived from the track type and file resource
			// arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio112098_track_types, R.array.Radio112098_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is one day normally and 0 while a track info dialog is showing
				// or being fetched, and it is handed to the manager with the load request.
				loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// Fixed playlists are built synchronously from the title, file, description and
				// type arrays, with automatic loading, repeat off and the owner class name
				// recorded in the playlist.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.path = "Radio112098/radio_playlist_484517_504518_112098";

				// Try to expand from current resources
				Playlist.PlaylistExpander resourceExpander =
					expander.withResources(this, R.array.Radio112098_track_files,
						R.array.Radio112098_track_titles,
						R.array.Radio112098_track_descriptions,
						R.array.Radio112098_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				// Creates or updates the adapter; its auto-play branch acts only if the service is
				// already connected, otherwise onServiceConnected does it.
				refreshPlaylistView();
			}
		}
		else
		{
			// Playlist manager is busy, so only restore the refresh state
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these flags; after recreation the saved values
				// restored above are kept.
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Radio112098_track_types, R.array.Radio112098_track_files);

				needRefreshAction = playlistExpandable;
			}

			// The options menu does not exist yet, so this only records startProgressWhenReady for
			// onCreateOptionsMenu to act on.
			if (Radio112098_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation at creation is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Handle theme
		applyToolbarTheme(-1);
	}

	/**
	 * When the delayed ad load fires, the banner is loaded into the same container as in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds to the audio service with a START action and player type 3, then registers the three
	 * local receivers; each receiver is created only while its field is null, and onStop nulls the
	 * fields, so every start after a stop registers them again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this,
				AudioService.class);
			// Player type 3 is the value this activity uses for every request to the audio
			// service.
			intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter =
				new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter =
				new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
				"com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
				"com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
				"com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
				"com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
				"com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// Brings the controls in line with the service right away; this only acts if a service
		// reference is held and it is playing this playlist.
		updatePlaybackUi();
	}

	/**
	 * Called with the toolbar swatch color; -1 means no color, in which case only the theme is
	 * reapplied and the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int theme)
	{
		if (rgb != -1)
		{
			toolbarColor = rgb;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(theme);
	}

	/**
	 * Only expandable playlists are refreshed on restart: an EXPANDED status triggers a fresh
	 * expansion, a SAVED status reloads the file with a one-day maximum age, and any other status
	 * leaves the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// Rebuild list if needed
			AdManager.refresh();
			PlaylistStatus status = Radio112098_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Routes the control buttons. Play, pause and stop are sent to the service as intents;
	 * previous and next go to the service only when it is playing this playlist and otherwise just
	 * move the local cursor; shuffle toggles between sequential and shuffle with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				// All service commands here need a bound service; with none the click does
				// nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// Without a playlist the service is asked for track 0.
					playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					buildAnalyticsEventName();

					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// isPlayingCurrentPlaylist already checks audioService for null, so the service
				// calls in this branch are reached only with a bound service.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					// When the service is busy with another playlist, only the local current index
					// moves and the rows are redrawn; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Each click flips the mode and shows the matching toast text.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				switch (Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the pending ringtone request
	 * continues to the storage permission step; otherwise it is dropped. The result is passed to
	 * super in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingItemPosition != -1)
						setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingItemPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission, mapped here
	 * to the RingtoneManager types. The pending request is cleared afterwards whatever the
	 * outcome, including unrelated codes handled by super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clearing must stay after setRingtone has read pendingItemPosition; clearing first would
		// pass -1 and the request would fail as an invalid item.
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is in progress; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Writes the state read back in onCreate. The track info scroll offset is read from the live
	 * view only while the dialog is showing; otherwise no offset is written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only while a fetch is in progress; its absence tells
		// onCreate that no progress dialog needs restoring.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Builds the options menu: share is pinned to the toolbar with its icon, and the refresh item
	 * is kept only when needRefreshAction is set. Its reference is stored for
	 * startRefreshAnimation, and a refresh requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			// Clearing the reference keeps stopRefreshAnimation from touching an item that was
			// removed from the menu.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; items marked handled return true, the others fall through to
	 * super, including the two shuffle items, which leave handled false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Share text comes from the service when it has a track: the now playing text, unless
			// it is the no_track placeholder, wrapped in the listening_to string, plus the URI
			// after a space for remote items. Without a service track it uses describeItem on the
			// playlist's current item, and if the text is still empty the station name is used.
			case R.id.share: {
				String title = "";

				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0)
					{
						if (!nowPlaying.equals(getString(R.string.no_track)))
							title = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (title.length() > 0)
							title += " ";
						title += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					title = describeItem(playlistItem);
				}

				String subject = title.length() > 0 ?
					title : getString(R.string.listening_to,
					StationNames.getStationName(this, accentColor));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(sendIntent);

				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// The scroll position is saved before expanding so restoreListPosition returns to the
			// same row when the new playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// This item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Tears down what onStart set up. An expandable playlist is saved unless the manager is
	 * already saving or expanding; the cache task is cancelled; the service is unbound with both
	 * flags reset so onStart binds again; the receivers are unregistered and nulled so onStart
	 * registers them again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio112098_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removes any pending progress tick so it does not keep running while stopped.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);

		// Dropping the cached views makes them be looked up again; a null trackTitleView also
		// makes updatePlaybackUi write the title again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Stores the scroll position, current track and playback state each time the screen is left.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Cancels any running track info fetch and drops the pending item and the service reference
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Builds the two managed dialogs. The track info dialog keeps its inflated view in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear
	 * showingTrackInfo so it is not restored. Cancelling the progress dialog cancels the fetch and
	 * removes the dialog so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Fills a managed dialog just before it is shown. For track info, each of the artist, album,
	 * year, status and description sections is shown only when its text is non-empty, otherwise
	 * its heading, divider and text are hidden; for the progress dialog the fetch task for the
	 * pending item is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView)trackInfoView
						.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView sv =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// Posted so the saved offset is applied after the new text has
								// been laid out; scrolling before layout would have no content to
								// scroll.
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
			{
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					// Live streams are queried for status info, but only when the URI differs from
					// lastBadHtml; for that URI the dialog opens at once with empty info. Other
					// items are read from an asset or a remote file.
					if (item.type.isLiveStream())
					{
						// Fire up the Task to get Shoutcast info for this track
						if (differsFromLastHtml(item.uri))
						{
							// The task is stored in trackInfoTask so cancelling the progress
							// dialog or onDestroy can stop it.
							pendingTrackInfoItem = item;

							Radio112098Closure15 delegate = new Radio112098Closure15(this, item);

							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(delegate);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						Radio112098Closure16 delegate = new Radio112098Closure16(this, item);

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(delegate);
							trackInfoTask = assetTask;

							try
							{
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset path example: folder "radio" and URI "a.mp3" give
								// "radio/a.mp3"; a null or empty folder gives just "a.mp3".
								String path = folder != null && !"".equals(folder) ?
									folder + "/" + filename : filename;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the task and pending item are
								// dropped before the Radio112098Closure17 runnable is posted.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
									handler.post(new Radio112098Closure17(this, item));
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(delegate);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for instance when the dialog is prepared again without
					// one, the Radio112098Closure18 runnable is posted instead.
					if (handler != null)
						handler.post(new Radio112098Closure18(this));
				}
			}
			break;
		}
	}

	// Can be changed and accessed from any thread.
	volatile String lastBadHtml;
	/**
	 * Text for the live stream status section, built by setTrackInfoText.
	 */
	String trackInfoShoutcast;
	/**
	 * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	public static final int TRACK_INFO_DIALOG = 2;
	public static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * True while the track info dialog is open; saved so the dialog can be shown again after
	 * recreation.
	 */
	boolean showingTrackInfo = false;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is active, and it is
	 * saved across recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info text, saved across recreation and reset to 0 when
	 * new info is shown.
	 */
	int trackInfoScrollY;
	private boolean showShareAction = true;

	/**
	 * Reconciles the cache service's records with the files on disk and with the current playback
	 * state for each playlist item, off the UI thread, reaching everything through its activity
	 * field. It returns whether any record changed so onPostExecute can redraw the list, and the
	 * item loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio112098 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updateFlags = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When caching is disabled, available stays false below, so every item flagged as
				// cached loses its flag and every DOWNLOADED item goes back to NONE.
				boolean useCaching = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays some other playlist, the current item is
					// AudioItem.empty(), so no item counts as current.
					boolean playingCurrent =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrent ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String f = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// A record flagged as cached whose file is gone loses the flag; a
							// DOWNLOADED record without the flag gets it when the file exists and
							// is reset to NONE when it does not.
							if (activity.audioCacheService.isCached(f))
							{
								CacheItem itemInfo = activity.audioCacheService.getCacheItem(f);
								if (itemInfo.cached)
								{
									boolean available = false;
									if (useCaching)
										available = activity.isCachedFileAvailable(itemInfo.fileName);
									if (!available)
									{
										activity.audioCacheService.setItemFlag(f, false);
										updateFlags = true;
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean available = false;
									if (useCaching)
										available = activity.isCachedFileAvailable(itemInfo.fileName);

									if (available)
										activity.audioCacheService.setItemFlag(f, true);
									else
										activity.audioCacheService.setItemStatus(f, CacheItem.CacheState.NONE);
									updateFlags = true;
								}

								// A QUEUED item starts downloading when auto download is on and it
								// is downloadable and not a live stream; a PLAYING or STREAMING
								// item that is not the service's current track is set to STOPPED.
								CacheItem.CacheState itemState = itemInfo.state;
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if (itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING)
								{
									if (!playingCurrent || !isCurrent)
									{
										activity.audioCacheService.setItemStatus(f, CacheItem.CacheState.STOPPED);
										updateFlags = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state its record is left as it
							// is.
							if (playingCurrent && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(f, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(f, CacheItem.CacheState.PLAYING);
									updateFlags = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(f, CacheItem.CacheState.PAUSED);
									updateFlags = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; no playback state is
					// written.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String f = item.uri;
							if (activity.audioCacheService.isCached(f))
							{
								CacheItem itemInfo = activity.audioCacheService.getCacheItem(f);
								if (itemInfo.cached)
								{
									boolean available = false;
									if (useCaching)
										available = activity.isCachedFileAvailable(itemInfo.fileName);

									if (!available)
									{
										activity.audioCacheService.setItemFlag(f, false);
										updateFlags = true;
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean available = false;
									if (useCaching)
										available = activity.isCachedFileAvailable(itemInfo.fileName);

									if (available)
										activity.audioCacheService.setItemFlag(f, true);
									else
										activity.audioCacheService.setItemStatus(f, CacheItem.CacheState.NONE);
									updateFlags = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}

			return updateFlags;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when the task was not cancelled and at least one record
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Negative positions, such as a row that no longer has an adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
			return;

		playItem(position);
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the lowercase event name, here "radio_event".
	 */
	private static String buildAnalyticsEventName()
	{
		String eventName = "Radio";
		return eventName.toLowerCase() + "_event";
	}

	/**
	 * Moves the playlist cursor to the index even when nothing can play, then plays only if the
	 * adapter has an item there and a service is bound. The service gets this playlist and a play
	 * intent with the index; if it is not bound yet, the same intent is used to bind, otherwise
	 * the controls are refreshed at once.
	 */
	private void playItem(int itemIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(itemIndex);

		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		// Auto play is turned off for explicit track requests.
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null,
			this, audioService.getClass());
		playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemIndex);
		startService(playIntent);

		// Clearing the cached view makes the next updatePlaybackUi write the now playing title
		// again.
		trackTitleView = null;

		if (!serviceBound)
		{
			serviceStarted = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already bound, so update the UI.
			updatePlaybackUi();
		}
	}

	/**
	 * On connection the service is taken from the binder, the controls are updated and the time
	 * blinker restarts if this playlist is paused. The playlists are then merged and any pending
	 * auto play is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			usesTimeDisplay();
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null)
						timeBlinker.start();
				}
			}

			// Merge Audio Service playlist with the current copy
			// of the playlist and refresh the current list view
			// if the service returns an updated playlist.
			if (playlist != null && audioService != null)
			{
				Playlist currPlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. If the service already holds the same
				// playlist, the activity adopts the service's instance so both work on one object,
				// and the adapter is pointed at it.
				if (currPlaylist == null || currPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// isAudioCacheEnabled returns false, so auto play is turned off here.
					audioService.setAutoPlay(isAudioCacheEnabled());
				}
				else if (playlist.isSameAs(currPlaylist))
				{
					playlist = currPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isAudioCacheEnabled());
					isAudioCacheEnabled();

					// Refresh the current list view with
					// the new items obtained from the audio service
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currPlaylist);
				}

				isAudioCacheEnabled();

				// An explicit AutoPlayTrack index plays whatever the service is doing. Otherwise a
				// fresh launch plays track 0 only when the service is stopped, or paused on
				// another playlist; for example, if another station is playing, nothing changes.
				if (autoPlayTrackIndex >= 0)
				{
					playItem(autoPlayTrackIndex); // Also sets the playlist in the service
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean playerPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (
						audioService.isPaused() && !playerPlayingPlaylist))
					{
						playItem(0); // Also sets the playlist in the service
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is told to use the shared cache file and is given this
	 * activity's own cache file name through mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112098_cache.dat");
			isAudioCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			serviceWaiter = null;
			isAudioCacheEnabled();
		}
	};

	/**
	 * The menu item id carries the playlist position set in onCreateItemContextMenu, and the group
	 * id picks the action. Service-side cache actions fall back to an intent for AudioCacheService
	 * when no cache service is bound, and that intent is started at the end; unknown groups go to
	 * super, and every handled group returns true even when its guards stop it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemIndex = menuItem.getItemId();
		// An id of -1 carries no position, so super handles the item.
		if (itemIndex == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();
		// Group 6 only records the item and shows the progress dialog; onPrepareDialog starts the
		// actual fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null)
				{
					pendingTrackInfoItem = item;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		boolean modified = false;
		boolean trackAnalytics = false;
		Intent launchIntent = null;

		switch (groupId)
		{
			// Groups 1 to 3 set a ringtone, notification sound or alarm sound, each behind its own
			// enable flag. The write-settings check comes first and the storage permission check
			// follows inside setRingtoneWithPermission.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
				}
				break;
			// Sharing an item uses describeItem, falling back to the station name when that text
			// is empty.
			case 4:
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							String title = describeItem(item);
							String subject = title.length() == 0 ?
								getString(R.string.listening_to,
									StationNames.getStationName(this, accentColor)) : title;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			// Queues a download for a downloadable, non-live item and attaches a PendingIntent
			// that plays that track from this playlist once the download completes.
			case 11: {
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() &&
						!item.type.isLiveStream())
					{
						// PendingIntents whose intents match and share a request code are reused,
						// and extras do not count in that match, so a fresh id per download keeps
						// each download's track index and title apart.
						int notificationId = IdGenerator.next();

						Playlist currPlaylist = this.playlist;
						String t = item.title;

						// Create the intents
						Intent controlIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY",
							null, this, AudioService.class);

						controlIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemIndex);
						controlIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
						if (currPlaylist != null)
						{
							String playlistId = currPlaylist.id;
							controlIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID",
								playlistId);
						}

						String playlistManagerPrefix = Radio112098_PlaylistManager.getActionPrefix();
						controlIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
							playlistManagerPrefix);

						if (t != null && !t.isEmpty())
							controlIntent.putExtra("com.galravik.usanycradio.extra.TITLE", t);

						// The playlist load request travels inside the play intent as a
						// PendingIntent with its own generated request code.
						Intent loadIntent = Radio112098_PlaylistManager
							.createLoadIntent(this, "Radio112098_playlist.json");
						controlIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent startIntent = PendingIntent.getService(this,
							notificationId, controlIntent, 0);

						if (startIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(item.uri, false, true, startIntent);
							}
							else
							{
								launchIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								launchIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
								launchIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
								launchIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
									startIntent);
							}
							trackAnalytics = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download with auto play off, for downloadable, non-live items only.
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() &&
						!item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(item.uri);
						}
						else
						{
							launchIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							launchIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
							launchIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				break;
			// Groups 14 and 15 both play the selected track.
			case 14:
			case 15:
				playItem(itemIndex);
				trackAnalytics = true;
				break;
			// Pause (16) and stop (17) are sent only when the service is playing this playlist and
			// the selected row is its current track; any other row is ignored.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					if (playing && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						launchIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					if (playing && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						launchIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					}
				}
				break;
			// For the service's current track the playback is reset and the cache number is set to
			// 0; for any other row only the cache number is set, and only when the cache service
			// is bound. Either change redraws the list.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean playing = playlist.isSameAs(audioService.getPlaylist());

					if (playing && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemNumber(playlist.getUri(itemIndex), 0);
						modified = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemNumber(playlist.getUri(itemIndex), 0);
						modified = true;
					}

					if (modified)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file for the item, directly or through a DELETE intent to the
			// cache service.
			case 19: {
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(item.uri);
						}
						else
						{
							launchIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
							launchIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		if (launchIntent != null)
			startService(launchIntent);

		if (trackAnalytics)
		{
			buildAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Fills the long-press menu for a row, using the position as the item id so
	 * onContextItemSelected can find the track. Positions outside the playlist get no entries; the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Asks the manager service to load the saved JSON with the given maximum age; the result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent loadIntent = new Intent("com.galravik.usanycradio.Radio112098.PlaylistManager.action.LOAD",
			null, this, Radio112098_PlaylistManager.class);
		loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
			"Radio112098_playlist.json");
		loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private boolean differsFromLastHtml(String html)
	{
		// A null URI counts as not differing, so it skips the status fetch and shows empty info.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * These static helpers give other classes access to the activity's track info state; each
	 * clearing helper returns the cleared value, 0 or null.
	 */
	static void showTrackInfo(Radio112098 radio, AudioItem item, TrackInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	static int clearTrackInfoScrollY(Radio112098 radio)
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Radio112098 radio)
	{
		radio.pendingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio112098 radio)
	{
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * Drops the task and pending item at once, then on the handler's thread replaces the progress
	 * dialog with the track info dialog, filled from the fetched info and scrolled to the top. The
	 * handler is created with the activity, so the dialog calls run on the thread that created it.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfoText(item, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the fields read by onPrepareDialog. With real info, the title gets the song title two
	 * line separators below the station title, for example "Jazz" and "Tune" give "Jazz", a blank
	 * line, then "Tune", and the status block lists online or offline, current and unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void setTrackInfoText(AudioItem item, TrackInfo trackInfo)
	{
		String info;

		if (trackInfo != null && trackInfo != TrackInfo.empty())
		{
			String sep = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
				item.title + sep + sep + trackInfo.getSongTitle() : item.title;

			// Status 0 reads as offline, any other value as online.
			info = new StringBuilder()
				.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(sep)
				.append(getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners)).append(sep)
				.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(sep)
				.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(sep)
				.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
				.toString();
		}
		else
		{
			// Empty or null info leaves just the item title and an empty status block, which hides
			// that section.
			trackInfoTitle = item.title;
			info = "";
		}

		trackInfoShoutcast = info;
		// Artist, album and year are cleared so those sections stay hidden; the description comes
		// from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds share text from an item. With a title and extras, the extras are bracketed in the
	 * order item.year, artist, album: title "Song" with artist "Band" and album "Live" gives "Song
	 * (Band, Live)", with only the album "Song (Live)", with no extras just "Song". Remote items
	 * get the URI after a space, an untitled item uses its URI alone, and the result is wrapped in
	 * the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String auth = item.year;
				String art = item.artist;
				String alb = item.album;

				boolean a_ex = auth != null && auth.length() > 0;
				boolean art_ex = art != null && art.length() > 0;
				boolean alb_ex = alb != null && alb.length() > 0;

				if (a_ex || art_ex || alb_ex)
				{
					title += trackName + " (";
					if (a_ex)
					{
						title += auth;
						if (art_ex)
						{
							String artist = ", ";
							title += artist + art;
						}
						if (alb_ex)
						{
							String album = ", ";
							title += album + alb;
						}
					}
					else
					{
						if (art_ex)
						{
							title += art;
							if (alb_ex)
							{
								String album = ", ";
								title += album + alb;
							}
						}
						else if (alb_ex)
						{
							title += alb;
						}
					}
					title += ")";
				}
				else
				{
					title = trackName;
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE request
	 * starts, so the service finds it when handling the intent.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.galravik.usanycradio.Radio112098.PlaylistManager.action.SAVE",
			null, this, Radio112098_PlaylistManager.class);
		saveIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
			"Radio112098_playlist.json");
		Radio112098_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a new playlist to the service while keeping playback in place. When the service's
	 * playlist does not match the member playlist, the new one replaces it only if it is the same
	 * as the service's; the current index is then carried over and the playback state copied.
	 */
	private void mergeIntoService(Playlist currentPlaylist)
	{
		if (audioService != null && currentPlaylist != null)
		{
			Playlist currPlaylist = audioService.getPlaylist();
			if (currPlaylist != null)
			{
				Playlist.prepare();
				if (!currPlaylist.matches((Object)playlist))
				{
					if (!currPlaylist.isSameAs(currentPlaylist))
						return;

					// Carry the service's current track over to the new playlist
					int currentIndex = currPlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is playing. Otherwise that item is looked up in the new playlist by
					// identity and then by URI; for example, a track now at a different position
					// is still found by its URI.
					if (currentIndex == -1 || !AudioItem.areSame(currPlaylist.getItem(currentIndex),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = currentPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = currentPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index not found (-1) or out of range leaves the new playlist's index
					// unchanged.
					if (currentPlaylist.isValidIndex(currentIndex))
						currentPlaylist.setCurrentIndex(currentIndex);
				}
				currentPlaylist.playbackState = audioService.getState();
			}
			// A service without a playlist receives the new one directly.
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * cache service builds for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Fixed options for this screen: no seek bar, a time display, now playing text, and the audio
	 * cache turned off.
	 */
	private static boolean usesSeekBar()
	{
		return false;
	}

	private static boolean usesTimeDisplay()
	{
		return true;
	}

	private static boolean usesNowPlayingText()
	{
		return true;
	}

	private static boolean isAudioCacheEnabled()
	{
		return false;
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist,
	 * apply repeat and shuffle, merge it into the service and redraw; NOT_LOADED starts an
	 * expansion; an ERROR with ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Worked out before the playlist is replaced, since isSameAs compares against the
				// old playlist: false without a service, true when the service has no playlist or
				// holds the same one.
				boolean servicePlaylistContainsUs = audioService == null ?
					false : audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist);

				// Replace the playlist with a new one unless unable to load
				Playlist newPlaylist = Radio112098_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = getRepeatMode();
					playlist.shuffleMode = getShuffleMode();
					mergeIntoService(playlist);
					refreshPlaylistView();
					// The freshly loaded playlist is saved back through the manager.
					savePlaylist();

					// Only a service that was free or playing this playlist receives the new one;
					// a service on another playlist keeps it.
					if (servicePlaylistContainsUs)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					usesSeekBar();
					usesTimeDisplay();
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (timeBlinker != null)
								timeBlinker.start();
						}
					}

					isAudioCacheEnabled();
				}
			}
			else if ("com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// If the playlist is not loaded then expand it
				expandPlaylist();
			}
			else if ("com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same as the loaded case, minus the save, since the expand request already asks
				// the manager to save after expanding.
				boolean servicePlaylistContainsUs = audioService == null ?
					false : audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist);

				// Replace the playlist with a new one unless unable to load
				Playlist newPlaylist = Radio112098_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = getRepeatMode();
					playlist.shuffleMode = getShuffleMode();
					mergeIntoService(playlist);
					refreshPlaylistView();

					if (servicePlaylistContainsUs)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isAudioCacheEnabled();
				}

				// The refresh progress is stopped even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.galravik.usanycradio.Radio112098.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String statusString =
					intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra carries the name of a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAudioCacheEnabled();
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts and ignores every broadcast while
	 * the service is not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");

				intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show the pause button and a steady time; Paused shows the
				// play button and starts the time blinking; Stopped resets the position to 0:00
				// and shows the play button.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControlButtons(true);

						if (timeBlinker != null && currentTimeView != null)
						{
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					case Playing:
						usesSeekBar();
						usesTimeDisplay();
						updatePlaybackUi();
						updateControlButtons(true);

						if (timeBlinker != null && currentTimeView != null)
						{
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControlButtons(false);

						if (timeBlinker != null)
							timeBlinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updateControlButtons(false);

						if (timeBlinker != null && currentTimeView != null)
						{
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it currently shows the no_track
						// placeholder.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle(""); // Do not erase feedback
						}
						break;
					default:
						break;
				}

				// Each state change redraws the rows so per-track state is refreshed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position is shown through TimeFormatter, and the seek bar is also moved
				// when one exists.
				if (seekBar != null)
				{
					int seekPosition =
						intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					usesTimeDisplay();
					int seekPosition =
						intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				usesNowPlayingText();
				String nowPlayingText =
					intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, new
				// text is replaced by an empty title unless the current title is that placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in the title line whenever the service sends one.
				String errMsg = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
				if (errMsg != null)
					setTrackTitle(errMsg); // Always show error feedback
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other value throws
	 * IllegalArgumentException, and callers here pass only the three supported types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Requests a fresh expansion: a default playlist built like the one in onCreate is published
	 * to the manager first, then the EXPAND intent carries the resource array ids, the JSON file
	 * name and the save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or ERROR,
	 * and the refresh progress runs until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.galravik.usanycradio.Radio112098.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Radio112098_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.path = "Radio112098/radio_playlist_484517_504518_112098";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio112098_PlaylistManager.setCurrentPlaylist(expander.build());

		// Specify default playlist
		expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio112098_track_files);
		expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio112098_track_titles);
		expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio112098_track_descriptions);
		expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio112098_track_types);
		expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
			"Radio112098_playlist.json");

		// Specify true to save after expanding
		expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	private static boolean isExternalStorageMounted()
	{
		// Only a writable mount counts; MEDIA_MOUNTED_READ_ONLY is a different state and returns
		// false.
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The first call creates the adapter with this activity as click and context menu listener,
	 * and later calls only swap the playlist; the saved scroll position is then restored. Auto
	 * play runs here only with a bound service, otherwise the flags stay for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio112098));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// Both auto play cases start a track only when the service is stopped, or paused on
			// another playlist; the explicit index is dropped either way.
			if (autoPlayTrackIndex >= 0)
			{
				boolean playerPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (
					audioService.isPaused() && !playerPlayingPlaylist))
				{
					playItem(autoPlayTrackIndex); // Also sets the playlist in the service
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				boolean playerPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (
					audioService.isPaused() && !playerPlayingPlaylist))
				{
					playItem(0); // Also sets the playlist in the service
				}
			}
			else
			{
				// With no auto play request there is nothing to clear.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shared preference file in which setShuffleMode and setRepeatMode store their choices.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.galravik.usanycradio.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Loaded and expanded playlists receive this repeat mode.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Records the request, then checks the storage permission. If it is missing, the system
	 * request uses the ringtone type (1 to 3) as its request code so onRequestPermissionsResult
	 * can map the answer back, with a confirmation dialog first when the system suggests an
	 * explanation. If it is granted, the type maps straight to a RingtoneManager type, for example
	 * 2 to TYPE_NOTIFICATION.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex)
	{
		pendingRingtoneType = type;
		pendingItemPosition = itemIndex;

		// Android 6 permissions management
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type is used as the request code here, so the
									// answer arrives with the same 1 to 3 code.
									ActivityCompat.requestPermissions(
										Radio112098.this,
										new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingItemPosition = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
						}
					});
				return;
			}

			// Request permission from app
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission is granted
		switch (type)
		{
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// The request is finished, so the pending values are reset to -1.
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Records the request and asks for confirmation; OK opens the system screen for this package
	 * with request code 50, and onActivityResult continues from there. Declining or cancelling
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingRingtoneType = type;
		pendingItemPosition = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettings.setData(Uri.parse("package:com.galravik.usanycradio"));
							startActivityForResult(writeSettings, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemPosition = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingItemPosition = -1;
				}
			});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Acts only when the service is playing this playlist. The title is written only when no title
	 * view is cached yet, a position of -1 shows 0:00, and while playing any pending progress tick
	 * is removed before a new one is posted one second later, so only one update chain runs.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Checks in order: external storage is mounted, the index is valid, the item is not a live
	 * stream, and a ringtone needs a phone radio. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the type; notification and alarm sounds skip the phone check.
	 */
	private void setRingtone(int itemIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// A null playlist or an out-of-range index gives a null item, which picks one of the error
		// messages below.
		AudioItem item = playlist != null ?
			!playlist.isValidIndex(itemIndex) ?
				null : playlist.getItem(itemIndex) : null;

		if (playlist != null && item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			// Warn that ringtone may not be set if phone service is not active
			if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
				return;
			}

			Intent ringtoneIntent = new Intent(this,
				SetRingtoneService.class);
			ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
			ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
			ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
			startService(ringtoneIntent);
		}
		else if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Refreshes the shown position once a second. Each tick posts the next one only while the
	 * service is still playing, so the chain ends on its own after a pause or stop; a position of
	 * -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					usesTimeDisplay();
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Note that public actions are only called with the information
	// needed if the current list actually contains the current audio track.
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service is bound and its playlist is the same as this one; the
		// receivers and control updates use it as their gate.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23 (M); on older versions writing settings is
		// treated as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService()
	{
		// A device reporting PHONE_TYPE_NONE, such as a tablet without a radio, has no phone
		// service; when no TelephonyManager is returned, phone service is assumed.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;

		return false;
	}

	/**
	 * Each tick flips the time view between visible and invisible, making the paused time blink;
	 * the receiver stops it and makes the view visible again when playback resumes or stops.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then stores its name under PLAYLIST_MODE with a synchronous commit. A toast appears
	 * only when a message is given; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
			p.shuffleMode = shuffleMode;

		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null)
		{
			SharedPreferences.Editor playerPrefsEditor = playerPreferences.edit();
			if (playerPrefsEditor != null)
			{
				playerPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				playerPrefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, but the service is updated through its own setter and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences playerPreferences = getPlayerPreferences();
		if (playerPreferences != null)
		{
			SharedPreferences.Editor playerPrefsEditor = playerPreferences.edit();
			if (playerPrefsEditor != null)
			{
				playerPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				playerPrefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private int displayRotation = -1;

	private void restoreListPosition()
	{
		// Reads the first visible row saved by saveListPosition from this activity's preferences,
		// defaulting to the top.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex",
				0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0. The playback state name and current index are stored with it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					Playlist p = playlist;
					if (p != null)
					{
						editor.putString("playerState", p.playbackState.name());
						editor.putInt("currentTrack", p.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void startRefreshAnimation()
	{
		// With a known refresh item its action view is expanded to show progress; before the menu
		// exists the request is only remembered in the field so onCreateOptionsMenu can start it.
		boolean startProgressWhenReady;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}

		this.startProgressWhenReady = startProgressWhenReady;
	}

	private void stopRefreshAnimation()
	{
		// Collapses the progress view if the refresh item exists and drops any remembered request.
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/* implementation methods for theme stuff */

	private void applyToolbarTheme(final int theme)
	{
		// With -1 the text color is read from the toolbar_theme attribute, when it resolves; any
		// other value is used as the text color directly. The tint starts equal to the text color
		// and becomes the toolbar theme's accent when the theme resolves.
		if (theme == -1)
		{
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				int toolbarTheme = ThemeUtils.getThemeStyle(this,
					toolbarThemeResId);
				this.textColor = ThemeUtils.getTextColor(toolbarTheme);
			}
		}
		else
		{
			this.textColor = theme;
		}

		this.tintColor = this.textColor;

		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			int toolbarTheme = ThemeUtils.getThemeStyle(this, toolbarThemeResId);
			this.tintColor = ThemeUtils.getAccentColor(toolbarTheme, this.textColor);
		}

		// The play, pause and stop icons are recolored with SRC_IN, which keeps their shape and
		// replaces their color; the title and time texts get the same color.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.textColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.textColor);
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view cannot be found, so it is still saved and
		// compared by the receivers.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String time)
	{
		// The view is looked up lazily and cached; onStop does not clear this one.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void updateControlButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and the service is on this playlist; in every
		// other case the play button shows, so exactly one of the two is visible whenever both
		// exist.
		if (isPlaying && isPlayingCurrentPlaylist())
			isPlaying = true;
		else
			isPlaying = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
}
