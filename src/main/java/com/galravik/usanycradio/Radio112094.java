/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays, or gets it through
 * the playlist manager service (load, expand, save), shows it in a RecyclerView and hands it to
 * AudioService to play. Most methods check two shared fields: the playlist and the bound
 * audioService. onStart binds the service and registers three local broadcast receivers, and
 * onStop saves, unbinds and unregisters, so updates reach the screen only between those calls. A
 * track-info request goes from the context menu through a progress dialog and a background lookup,
 * then showTrackInfo opens a second dialog.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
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
 * Receives clicks from the control buttons, taps on playlist rows and the per-row context menu
 * built by PlaylistAdapter.
 */
public class Radio112094 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached under the
	 * "material" theme.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice before
	 * the connection callback sets serviceBound. onStop resets both flags so the next start binds
	 * again.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	/**
	 * Fills audioService and serviceBound when the binding completes; see AudioConnectionCallback.
	 */
	private ServiceConnection audioConnection = new AudioConnectionCallback();
	/**
	 * These flags gate both the context-menu entries in onCreateItemContextMenu and their handling
	 * in onContextItemSelected, so an entry that is not offered is also ignored.
	 */
	private boolean ringtoneAllowed = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private int toolbarColor;
	/**
	 * -1 means the accent color is not resolved yet; onCreate fills it once, and the share
	 * fallback text passes it to StationNames.getStationName.
	 */
	int accentColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * autoPlayOnStart is true only on a fresh launch that did not come from the notification.
	 * autoPlayTrack holds the "AutoPlayTrack" extra, or -1 when there is none. Either
	 * refreshPlaylistView or onServiceConnected consumes them, whichever first has both a playlist
	 * and the service.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	/**
	 * Hold a ringtone, notification or alarm request while the write-settings screen or a
	 * permission prompt is open; -1 in either means nothing is pending, and every deny, cancel or
	 * result path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private int lastRotation = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * cacheService is non-null only while the cache connection is live. The download, delete and
	 * cleanup branches fall back to sending intents to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new AudioCacheConnectionCallback();
	private CacheSession cacheHandle;
	private CacheSyncTask cacheTask;
	/**
	 * Track-info lookup state. pendingTask is the running background lookup. pendingTrackItem is
	 * the item being looked up; a non-null value makes the progress dialog start a lookup and
	 * makes onCreate reopen the dialog after recreation. The trackInfo strings fill the info
	 * dialog and are saved in the instance state bundle.
	 */
	TrackInfoTask pendingTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	private Toast toast = null;
	/**
	 * URI compared in isNewHtml; a live stream whose URI equals this value gets no remote lookup
	 * and shows empty info straight away.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * playlistExpandable marks a playlist that must be expanded by the manager service rather than
	 * built from resources. refreshNeeded keeps the refresh menu item. startProgressOnReady
	 * records that the spinner was asked for before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean startProgressOnReady;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Set true when the activity retains state across a configuration change and false again in
	 * onPause.
	 */
	private boolean configRetained;
	/**
	 * Last text shown as the track title, saved across recreation and compared against the
	 * no_track string in the receiver.
	 */
	private String statusText;
	/**
	 * Views looked up lazily and cached. titleView is cleared in playTrack and onStop;
	 * updatePlaybackUi only refetches the now-playing title while it is null.
	 */
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Overwritten by applyThemeColor from the toolbar theme or palette; activeColor takes the
	 * theme accent with textColor as its fallback.
	 */
	private int textColor = -536870913;
	private int activeColor = -536870913;
	/**
	 * Flipped by TimerCallback on each tick, so the elapsed time alternates between shown and
	 * hidden while paused.
	 */
	private boolean timeVisible = false;
	/**
	 * Handler() binds to the Looper of the thread that constructs the activity, the main thread,
	 * so posted runnables may touch views.
	 */
	private final Handler handler = new Handler();
	private BlinkTimer blinkTimer = new BlinkTimer(new TimerCallback());
	/**
	 * Reposts itself every second while audio plays; removed in onStop and in updatePlaybackUi
	 * before rescheduling.
	 */
	private Runnable progressRunnable = new ProgressRunnable();

	/**
	 * Ids passed to showDialog, removeDialog and the onCreateDialog and onPrepareDialog switches.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_PROGRESS_TRACK_INFO = 3;
	/**
	 * Keys for onSaveInstanceState and onCreate. The key named for the refresh menu item stores
	 * startProgressOnReady, and the key named for the refresh action stores refreshNeeded.
	 */
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_PENDING_TRACK_ITEM = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_NEED_REFRESH_MENU_ITEM = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	/**
	 * File name the manager service reads and writes for this screen's playlist, and the asset
	 * folder used for its tracks.
	 */
	private static final String PLAYLIST_FILENAME = "Radio112094_playlist.json";
	private static final String DATA_FOLDER = "Radio112094/radio_playlist_484517_504518_112094";

	/**
	 * Static bridges that let code outside this class reach private state. Each clear helper
	 * stores its reset value and returns that same value (0 or null).
	 */
	static void showTrackInfo(Radio112094 radio, AudioItem item, TrackInfo info) {
		radio.showTrackInfo(item, info);
	}

	static int clearTrackInfoScrollY(Radio112094 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Radio112094 radio) {
		radio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio112094 radio) {
		radio.pendingTask = null;
		return null;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112094_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper; the result decides whether navigation to the parent is
		// offered.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager service to expand the playlist. It first installs a playlist as the
	 * manager's current one, carrying folder, load mode, shuffle and repeat modes and this class
	 * name. The intent then names the resource arrays and the file to save to after expanding. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
	 * spinner started here.
	 */
	private void startPlaylistExpand() {
		Intent lIntent = new Intent(C_EXPAND, null, getApplicationContext(), Radio112094_PlaylistManager.class);
		Playlist.PlaylistExpander lExpander = new Playlist.PlaylistExpander(this);
		lExpander.path = DATA_FOLDER;
		lExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		lExpander.shuffleMode = getPlaylistMode();
		lExpander.repeatMode = Playlist.RepeatMode.OFF;
		lExpander.ownerClassName = getClass().getName();
		Radio112094_PlaylistManager.setCurrentPlaylist(lExpander.build());
		lIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112094_track_files);
		lIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112094_track_titles);
		lIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112094_track_descriptions);
		lIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		lIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112094_track_types);
		lIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(lIntent);
		startRefreshSpinner();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112094_activity_title);
		// Swaps the control stub for the radio control bar; if inflation returns nothing the stub
		// is hidden so no empty space remains.
		ViewStub lControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (lControlStub != null) {
			lControlStub.setLayoutResource(R.layout.radio_controls);
			lControlStub.setInflatedId(-1);
			if (lControlStub.inflate() == null) {
				lControlStub.setVisibility(View.GONE);
			}
		}

		// Buttons are fetched only if not cached yet and all route to onClick; a layout without a
		// button simply leaves it null.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only while still at the -1 sentinel, so a value set earlier is kept.
		if (accentColor == -1) {
			accentColor = StationNames.getAccentColor(this);
		}
		boolean lShowActivity = false;
		boolean lFromNotification = false;
		// Restores the dialog state. lShowActivity becomes true when the info dialog was open or a
		// lookup was running, which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lShowActivity = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_PENDING_TRACK_ITEM);
			if (pendingTrackItem != null)
				lShowActivity = true;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null)
				setTitleText (statusText);
			startProgressOnReady = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_MENU_ITEM);
			refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		Intent lIntent = getIntent();
		if (lIntent != null) {
			// -1 means no track was asked for; the notification flag suppresses auto-play so
			// reopening from the notification does not restart playback.
			autoPlayTrack = lIntent.getIntExtra("AutoPlayTrack",  -1);
			lFromNotification = lIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayOnStart = savedInstanceState == null && !lFromNotification;
		// A load or expand already in flight will deliver its own broadcast, so none is started
		// here. Otherwise an expandable playlist is loaded with a max age of 0 when dialog state
		// is being restored and 86,400,000 ms (one day) otherwise. A non-expandable one is built
		// directly from the resource arrays and shown at once.
		if (!Radio112094_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112094_track_types, R.array.Radio112094_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || lShowActivity ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander lExpander = new Playlist.PlaylistExpander(this);
				lExpander.path = DATA_FOLDER;
				Playlist.PlaylistExpander lResources = lExpander.withResources(this, R.array.Radio112094_track_files,
						R.array.Radio112094_track_titles, R.array.Radio112094_track_descriptions, R.array.Radio112094_track_types);
				lResources.loadMode = Playlist.LoadMode.AUTOMATIC;
				lResources.shuffleMode = getPlaylistMode();
				lResources.repeatMode = Playlist.RepeatMode.OFF;
				lResources.ownerClassName = getClass().getName();
				playlist = lResources.build();
				refreshPlaylistView();
			}
		} else {
			// Another request is running. On a fresh start the flags are recomputed because no
			// bundle supplied them, and the spinner shows only while expanding.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112094_track_types,
						R.array.Radio112094_track_files);
			}
			if (Radio112094_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Rotation is captured once at creation.
		Display lDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (lDisplay != null) {
			lastRotation = lDisplay.getRotation();
		}
		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int paletteColor, int textColor) {
		// -1 means no palette color was found, so the control bar keeps its background; the text
		// color is applied either way.
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout lControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (lControlsLayout != null) {
				lControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Sets textColor and activeColor and tints the play, pause and stop icons (SRC_IN keeps their
	 * shape) and the title and time texts. With -1 and no toolbar theme attribute (resource id 0),
	 * the previous textColor stays in force.
	 */
	private void applyThemeColor(int textColor) {
		// -1 means the color comes from the toolbar theme.
		if (textColor == -1) {
			int lThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (lThemeAttr != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, lThemeAttr));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		activeColor = this.textColor;
		int lThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (lThemeAttr != 0) {
			activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, lThemeAttr), this.textColor);
		}

		ImageView lPlayView = (ImageView) findViewById(R.id.play);
		if (lPlayView != null)
			lPlayView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		lPlayView = (ImageView) findViewById(R.id.pause);
		if (lPlayView != null)
			lPlayView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView lTitleView = (TextView) findViewById(R.id.track_title);
		if (lTitleView != null) {
			lTitleView.setTextColor(this.textColor);
		}

		lTitleView = (TextView)findViewById(R.id.time_current);
		if (lTitleView != null) {
			lTitleView.setTextColor (this.textColor);
		}

		lPlayView = (ImageView) findViewById(R.id.stop);
		if (lPlayView != null)
			lPlayView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds dialogs once per id. The info dialog keeps its inflated view in trackInfoView so
	 * onPrepareDialog can refill it for each track.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing showingTrackInfo on OK or cancel stops onCreate from
								// reopening the dialog after the next recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DLG_PROGRESS_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running lookup. removeDialog then
				// discards the dialog so the next showDialog builds and prepares it afresh.
				pd.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingTrackItem = null;
									removeDialog(DLG_PROGRESS_TRACK_INFO);
								}
							}
						});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Refreshes title, elapsed time, tick scheduling and buttons, but only while the service holds
	 * this screen's playlist. A position of -1 shows "0:00". removeCallbacks before postDelayed
	 * keeps at most one pending tick when called repeatedly.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTitleText(title);
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					String timeString = TimeFormatter.format(progress);
					setTimeText(timeString);
				} else {
					setTimeText("0:00");
				}
				if ((audioService.isPlaying()) && (timeView != null)) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * maxAge tells the manager how old a saved file may be and still be used. The reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(C_LOAD, null, this, Radio112094_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	/**
	 * The manager saves its current playlist, so this screen's playlist must be installed there
	 * before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(C_SAVE, null, this, Radio112094_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio112094_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, then restores the
	 * saved scroll position. Auto-play plays when the service is stopped, or paused on a different
	 * playlist. For example, a service paused on this same playlist keeps its pause. When the
	 * playlist or service is missing, the method returns before the flags are touched, so
	 * onServiceConnected can still act on them.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112094);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition ();
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
			if ((audioService.isStopped()) || (((audioService.isPaused()) && (!playlistsMatch)))) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayOnStart) {
			boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
			if ((audioService.isStopped()) || (((audioService.isPaused()) && (!playlistsMatch)))) {
				playTrack(0);
			}
		}
		autoPlayOnStart = false;
	}

	/**
	 * statusText is recorded even when the view is absent, so the saved state still carries the
	 * latest title.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be the
	 * same object. It persists the mode under "PLAYLIST_MODE" with a synchronous commit, and shows
	 * a toast only for non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist list;
		if (audioService != null)
			list = audioService.getPlaylist();
		else
			list = null;
		if (list != null) {
			list.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Same pattern for repeat mode: service, local playlist and the "REPEAT_MODE" preference; the
	 * service receives it through setRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whatever its playback
	 * state; the receiver, updatePlaybackUi and the prev and next buttons all gate on it.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * A playing service on another playlist counts as not playing here. Play and pause always take
	 * opposite visibilities, so exactly one is shown.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = (isPlaying) && (isPlaylistPlaying());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills the dialog just before each showing. For the info dialog, each section's heading,
	 * divider and text are hidden together when the value is null or empty. For the progress
	 * dialog it starts the lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_TRACK_INFO:
				// After recreation the system may prepare the dialog again; nothing is filled
				// unless it is meant to be shown.
				if (!showingTrackInfo) {
					return;
				}
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if (title == null) {
							title = "";
						}
						// A null or empty title is replaced with the "no title" string so the
						// dialog never shows a blank first line.
						if (!(title.length() > 0))
							title = getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier could be clamped to the old content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			case DLG_PROGRESS_TRACK_INFO:
				// A missing item means there is nothing to look up, so a runnable built from this
				// activity is posted instead and no task starts.
				AudioItem item = pendingTrackItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Radio112094Closure18(this));
					}
					return;
				}
				// Live streams query the stream's URI unless it matches lastBadHtml, in which case
				// empty info is shown without a network call.
				if (item.type.isLiveStream()) {
					boolean newHtml = isNewHtml(item.uri);
					if (newHtml) {
						pendingTrackItem = item;
						Radio112094Closure15 listener = new Radio112094Closure15(this, item);
						ShoutcastInfoTask sit = new ShoutcastInfoTask(listener);
						pendingTask = sit;
						sit.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					Radio112094Closure16 callback = new Radio112094Closure16(this, item);

					// Assets are opened relative to the playlist folder when there is one. For
					// example, folder "a" and uri "b.mp3" open "a/b.mp3". If opening fails, the
					// pending state is cleared and a runnable built from this activity and the
					// item is posted.
					if (item.isAsset()) {
						AssetInfoTask lAssetTask = new AssetInfoTask(callback);
						pendingTask = lAssetTask;
						try {
							String lPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								lPath = folder+ "/" + lPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(lPath);
							lAssetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio112094Closure17(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
		}
	}

	/**
	 * Clears the pending state at once, then does the dialog work on the main thread via the
	 * handler. The work closes the progress dialog, fills the fields, resets the scroll to the top
	 * and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio112094.this.removeDialog(DLG_PROGRESS_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio112094.this.showDialog(DLG_TRACK_INFO);
					Radio112094.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Compares against TrackInfo.empty() by reference. When real info exists, the title becomes
	 * the item title, a blank line and the song title (title "X", song "Y" gives "X", empty line,
	 * "Y"). The shoutcast section lists online status, listener counts and bitrate. Artist, album
	 * and year are always cleared and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo info) {
		String status;
		if ((info != null) && (info != TrackInfo.empty())) {
			String crLf = System.getProperty("line.separator");
			if (!(info.getSongTitle().length() > 0)) {
				trackInfoTitle = item.title;
			} else {
				trackInfoTitle = (item.title + crLf + crLf + info.getSongTitle());
			}
			// status 0 reads as offline and any other value as online.
			status = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ crLf
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))
					+ crLf
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))
					+ crLf
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))
					+ crLf
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A null URI counts as not new, so such live items skip the lookup.
	 */
	private boolean isNewHtml(String uri) {
		boolean newHtml = (uri != null) && (!uri.equals(lastBadHtml));
		return newHtml;
	}

	/**
	 * Needs a bound cache service and a non-empty path; the path is mapped through getCachePath
	 * before checking that the file exists.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. If the service's
	 * playlist differs from this screen's old one but is the same list as the new one, the current
	 * index carries over. It is taken from the service when valid and pointing at the current
	 * item; otherwise the current item is searched by identity, then by URI, and applied only if
	 * the index is valid.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// The service is on an unrelated playlist, so it is left untouched and nothing
					// is handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the index was kept, so the new playlist
				// reports the same state the service holds.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Forces the time visible after stopping, because the blink may have left it hidden.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The seek bar is looked up lazily; if the layout has none only the time text is reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Builds the event name "radio_event" from the activity type.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If the grant now holds, the stored request
		// resumes with the storage permission step; if not, it is dropped.
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestSetSound(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Before API 23 there is no runtime write-settings grant, so it counts as granted.
		if (Build.VERSION.SDK_INT < 23) {
			canWriteSettings = true;
		} else
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Stores the request first so onActivityResult can resume it. OK opens the system
	 * write-settings page for this package; cancel, back or any other button clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent lIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								lIntent.setData(Uri.parse("package:com.galravik.usanycradio"));
								Radio112094.this.startActivityForResult(lIntent, REQ_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Second step after write-settings. Without storage permission it either explains first or
	 * asks directly, using the REQ_ code as the permission request code so
	 * onRequestPermissionsResult can tell which sound was asked for. With permission, the sound is
	 * set now and the request is cleared.
	 */
	private void requestSetSound(int requestCode, int itemIndex) {
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio112094.this,
												new String[]{
												"android.permission.WRITE_EXTERNAL_STORAGE" },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
										permission }, requestCode);
			}
		else {
			// Request codes and sound types differ: REQ_ALARM is 3 but TYPE_ALARM is 4, so the
			// mapping must stay explicit.
			switch (requestCode) {
			case REQ_RINGTONE:
				setMediaAsSound(itemIndex, TYPE_RINGTONE);
				break;
			case REQ_NOTIFICATION:
				setMediaAsSound(itemIndex, TYPE_NOTIFICATION);
				break;
			case REQ_ALARM:
				setMediaAsSound(itemIndex, TYPE_ALARM);
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Acts on the index stored by requestSetSound. An empty result array, as when the prompt is
	 * dismissed, counts as a denial. Both pending fields are cleared afterwards in every branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQ_RINGTONE:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setMediaAsSound(pendingItemIndex, TYPE_RINGTONE);
			break;
		case REQ_NOTIFICATION:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setMediaAsSound(pendingItemIndex, TYPE_NOTIFICATION);
			break;
		case REQ_ALARM:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setMediaAsSound(pendingItemIndex, TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant it receives.
	 */
	private void showChoiceDialog(String prompt,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Reuses a single Toast so a new message replaces the previous text instead of queueing; null
	 * or empty messages show nothing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private file used for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the position saved by saveListPosition from this activity's own preferences; with no
	 * saved value it scrolls to row 0.
	 */
	private void restoreListPosition () {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt ("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is (for example an empty list), plus the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition () {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt ("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Supplies the shuffle mode given to newly built and reloaded playlists and read by the
	 * shuffle toggle.
	 */
	private Playlist.ShuffleMode getPlaylistMode () {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
	 * ringtones a telephony device. It then passes the item, folder and sound type to
	 * SetRingtoneService. Each failed check shows its own long toast.
	 */
	private void setMediaAsSound(int itemIndex, int action) {
		if (isStorageMounted()) {
			Playlist list = playlist;
			if (list != null) {
				AudioItem item = null;
				if (list.isValidIndex(itemIndex)) {
					item = list.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								new Object[]{getSoundTypeName(action)});
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					} else if ((!hasTelephony()) && (action == TYPE_RINGTONE)) {
						Toast toast = Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", action);
						startService(intent);
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String p1 = getSoundTypeName(action);
			String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{
					p1 });
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Accepts only the three TYPE_ values; any other value throws, so callers must pass one of
	 * them.
	 */
	private String getSoundTypeName(int type) {
		int label;
		String name;
		switch (type) {
		case TYPE_RINGTONE:
			label = R.string.ringtone;
			break;
		case TYPE_NOTIFICATION:
			label = R.string.notification_sound;
			break;
		case TYPE_ALARM:
			label = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+ type);
		}
		name = getString(label);
		return name;
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise phone type 0 (PHONE_TYPE_NONE) means
	 * the device cannot take a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		return (tm == null) || (tm.getPhoneType() != 0);
	}

	/**
	 * Compares with the literal value of Environment.MEDIA_MOUNTED; read-only or removed storage
	 * fails.
	 */
	private static boolean isStorageMounted() {
		boolean mounted = false;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			mounted = true;
		}
		return mounted;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Share text comes from the service's now-playing text, unless it is the no_track
			// placeholder, with a remote item's URI appended. If the service has no track, the
			// playlist's current item is described instead. The station name is the fallback when
			// both give nothing.
			case R.id.share:
				String message = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackText = audioService.getNowPlayingText();
					if ((trackText != null) && (trackText.length() > 0)
							&& (!trackText.equals(getString(R.string.no_track))))
						message = getString(R.string.listening_to,
								new Object[] { trackText });
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (message.length() > 0) {
							message = message+ " ";
						}
						message = message+ currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeTrack(currentItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							new Object[] {
							StationNames.getStationName(this, accentColor) });
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				startActivity(intent);
				handled = true;
				break;
			// Stop goes to the service as an intent so it runs through the service's own command
			// handling.
			case R.id.stop:
				if (audioService != null) {
					Intent it = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(it);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}
				break;
			// The list position is saved first because the expand replaces the adapter's playlist
			// and refreshPlaylistView restores the position from preferences.
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		// Unhandled items, including ones whose condition failed, fall through to the superclass.
		return (handled) || (super.onOptionsItemSelected(item));
	}

	/**
	 * The scroll offset is read from the live dialog view, and only while it is shown. The pending
	 * item is stored only when present, and its presence on restore makes onCreate reopen the
	 * progress flow.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(SAVED_PENDING_TRACK_ITEM, pendingTrackItem);
		}

		outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);

		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);

		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);

		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);

		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_NEED_REFRESH_MENU_ITEM, startProgressOnReady);

		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);

		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With the menu not built yet, only the wish is recorded; onCreateOptionsMenu replays it once
	 * refreshMenuItem exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	/**
	 * The share item goes on the action bar with its icon, or is removed when sharing is off. The
	 * refresh item is kept only when refreshNeeded; otherwise refreshMenuItem is null, so spinner
	 * calls just record a flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater lInflater = getMenuInflater();
		lInflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem menuItem;
		if (showShareAction) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(2);
				if (menuItem != null) {
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(lInflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items added by onCreateItemContextMenu carry the playlist row in the item id and the
		// action in the group id; -1 marks items that are not row actions.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item is stashed before showDialog because onPrepareDialog reads pendingTrackItem to
		// start the lookup.
		if (groupId == C_GET_TRACK_INFO_ITEM) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					pendingTrackItem = trackItem;
					showDialog(DLG_PROGRESS_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case C_SET_RINGTONE:
				// Each sound action first needs the write-settings grant, then storage permission
				// through requestSetSound.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestSetSound(REQ_RINGTONE, index);
					else {
						requestWriteSettingsPermission(REQ_RINGTONE, index);
					}
				}
				break;
			case C_SET_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestSetSound(REQ_NOTIFICATION, index);
					else {
						requestWriteSettingsPermission(REQ_NOTIFICATION, index);
					}
				}
				break;
			case C_SET_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestSetSound(REQ_ALARM, index);
					else {
						requestWriteSettingsPermission(REQ_ALARM, index);
					}
				}
				break;
			case C_SHARE_TRACK_INFO_ITEM:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String message = describeTrack(trackItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										new Object[] { StationNames
												.getStationName(
														this,
														accentColor) });
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case C_PLAY_TRACK_ITEM:
			case C_PLAY_ITEM:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Queues a download that starts playback when done. It builds a PLAY intent for
			// AudioService with track index, playlist id, manager action prefix, optional title
			// and a PendingIntent to reload the playlist file. Each PendingIntent gets a fresh
			// request code from IdGenerator, so equal intents do not collapse into one.
			case C_QUEUE_DOWNLOAD_ITEM: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					boolean canPlay = (trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream());
					if (canPlay) {
						int intentId = IdGenerator.next();

						Playlist list = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra (EXTRA_TRACK_INDEX, index);
						playIntent.putExtra (EXTRA_PLAYER_TYPE, 3);
						if (list != null) {
							playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio112094_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
						}
						Intent reloadIntent = Radio112094_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, intentId,
								playIntent, 0);

						// Uses the bound cache service when available, otherwise an intent to
						// AudioCacheService carrying the same URI and play-when-done intent.
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(trackItem.uri, false, true,
										playPendingIntent);
							} else {
								Intent downloadIntent  = new Intent (
										C_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_UNLOCALIZED_URI, trackItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playPendingIntent);
								startService (downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;
			}
			case C_DOWNLOAD_ITEM: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					boolean canPlay = (trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream());
					if (canPlay) {
						if (cacheService != null) {
							cacheService.downloadFile(trackItem.uri);
						} else {
							Intent downloadIntent = new Intent(C_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_UNLOCALIZED_URI, trackItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the action does nothing.
			case C_CANCEL_DOWNLOAD_ITEM: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case C_DELETE_ITEM: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(trackItem.uri);
						} else {
							Intent downloadIntent = new Intent(C_DELETE, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_UNLOCALIZED_URI, trackItem.uri);
							startService (downloadIntent);
						}
					}
				}
				break;
			}
			// If the row is the current track of the service's playlist, playback is reset before
			// the cache item number is set to 0. Otherwise only the cache entry is changed, and
			// only with the cache service bound. The list is redrawn only when something was
			// changed.
			case C_CLEAR_TRACK_ITEM: {
				if ((audioService != null) && (playlist != null)) {
					boolean existsInList = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setItemNumber(playlist.getUri(index), 0);
						}
						existsInList = true;
					}
					else if (cacheService != null) {
						cacheService.setItemNumber(playlist.getUri(index), 0);
						existsInList = true;
					}
					if (existsInList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Pause and stop act only on the service's current track of this same playlist; a menu
			// on any other row does nothing.
			case C_PAUSE_ITEM: {
				if ((audioService != null) && (playlist != null)
						&& (playlist.isSameAs(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(index))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent it = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(it);
				}
				break;
			}
			case C_STOP_ITEM: {
				if ((audioService != null) && (playlist != null)
						&& (playlist.isSameAs(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(index))) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent it = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(it);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
				// When the service holds this playlist, prev and next go to the service. Otherwise
				// only the local cursor moves and the list is redrawn, so the service stays on its
				// own playlist.
				case R.id.prev:
					if (isPlaylistPlaying()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					break;
				case R.id.play:
					// The service receives this playlist before the PLAY intent, so it plays the
					// right list from the current index (0 when there is no playlist).
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra(EXTRA_TRACK_INDEX, index);
						intent.putExtra(EXTRA_PLAYER_TYPE, 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					switch (Playlist.RepeatMode.OFF) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Saving here keeps the scroll position even when the activity is later killed without onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * Each entry uses its action as group id and the row as item id, the encoding
	 * onContextItemSelected decodes. An invalid row gets no entries, and the ringtone entry also
	 * requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(C_GET_TRACK_INFO_ITEM, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneAllowed) && (hasTelephony())) {
				menu.add(C_SET_RINGTONE, itemIndex, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(C_SET_NOTIFICATION, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(C_SET_ALARM, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(C_SHARE_TRACK_INFO_ITEM, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index before handing over the playlist, so the service starts at that row.
	 * Nothing is sent if the adapter has no item there or the service is absent. Clearing
	 * titleView makes updatePlaybackUi take the new title from the service. If not bound yet, it
	 * binds with the same intent and the connection callback updates the screen.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi ();
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, title
	 * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". Remote items get their
	 * URI appended; an untitled item falls back to its URI. The result is always wrapped in the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String displayString = "";
		if (item != null) {
			String trackText = item.title;
			if ((trackText != null) && (trackText.length() > 0)) {
				String artist = item.artist;
				String albumInfo = item.album;
				String strsYear = item.year;

				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if ((artist != null) && (artist.length() > 0))
					hasArtist = true;
				if ((albumInfo != null) && (albumInfo.length() > 0))
					hasAlbum = true;
				if ((strsYear != null) && (strsYear.length() > 0))
					hasYear = true;

				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					trackText += " (";
					if (hasArtist) {
						trackText = trackText + artist;
						if (hasAlbum)
							trackText = trackText + ", " + albumInfo;
						if (hasYear)
							trackText = trackText + ", " + strsYear;
					} else if (hasAlbum) {
						trackText = trackText + albumInfo;
						if (hasYear)
							trackText = trackText + ", " + strsYear;
					} else if (hasYear) {
						trackText = trackText + strsYear;
					}
					trackText += ")";
				}
				if (item.isRemote()) {
					String uriString = item.uri;
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText = trackText + uriString;
				}
				displayString = trackText;
			} else {
				String urlString = item.uri;
				if ((urlString != null) && (urlString.length() > 0))
					displayString = item.uri;
			}
		}
		displayString = getString(R.string.listening_to,
				new Object[] { displayString });
		return displayString;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status expands again, and a
	 * SAVED status reloads the file if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio112094_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The binding is requested once, with bindRequested guarding against a second call before
		// the connection arrives.
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent(C_START, null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when absent; onStop unregisters and nulls them so the next
		// onStart registers them again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");

			filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");

			filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");

			filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// With the service not yet connected this does nothing; onServiceConnected refreshes the
		// screen once it arrives.
		updatePlaybackUi ();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding, which
		// will write the file itself.
		boolean needSave = (playlistExpandable) && (!Radio112094_PlaylistManager.isSavingOrExpanding(this));
		if (needSave) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so onStart can bind again; audioService itself stays set until
		// onDestroy.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the once-a-second progress ticks, and drops the cached title and seek bar so they
		// are looked up again next time.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup so it does not report into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private static final String C_DOWNLOAD = "com.galravik.usanycradio.AudioCache.action.DOWNLOAD";

	private static final String C_DELETE = "com.galravik.usanycradio.AudioCache.action.DELETE";

	private static final String C_START = "com.galravik.usanycradio.audio.action.START";

	private static final String EXTRA_UNLOCALIZED_URI = "com.galravik.usanycradio.extra.FROM_URI";

	private static final String EXTRA_AUTOPLAY = "com.galravik.usanycradio.extra.AUTOPLAY";

	private static final String EXTRA_AUTOPLAY_INTENT = "com.galravik.usanycradio.extra.AUTOPLAY_INTENT";

	private static final String C_SAVE = "com.galravik.usanycradio.Radio112094.PlaylistManager.action.SAVE";

	private static final String C_LOAD = "com.galravik.usanycradio.Radio112094.PlaylistManager.action.LOAD";

	private static final String C_EXPAND = "com.galravik.usanycradio.Radio112094.PlaylistManager.action.EXPAND";

	private static final String EXTRA_TRACK_INDEX = "com.galravik.usanycradio.extra.TRACK_INDEX";

	private static final String EXTRA_PLAYER_TYPE = "com.galravik.usanycradio.extra.PLAYER_TYPE";

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Request codes shared by requestSetSound, requestPermissions and onRequestPermissionsResult;
	 * REQ_WRITE_SETTINGS is kept apart for startActivityForResult.
	 */
	private static final int REQ_RINGTONE = 1;

	private static final int REQ_NOTIFICATION = 2;

	private static final int REQ_ALARM = 3;

	private static final int REQ_WRITE_SETTINGS = 50;

	/**
	 * Sound types sent to SetRingtoneService and named by getSoundTypeName; they differ from the
	 * request codes.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Context-menu group ids, written by onCreateItemContextMenu and decoded by
	 * onContextItemSelected.
	 */
	private static final int C_SET_RINGTONE = 1;
	private static final int C_SET_NOTIFICATION = 2;
	private static final int C_SET_ALARM = 3;
	private static final int C_SHARE_TRACK_INFO_ITEM = 4;
	private static final int C_GET_TRACK_INFO_ITEM = 6;
	private static final int C_QUEUE_DOWNLOAD_ITEM = 11;
	private static final int C_DOWNLOAD_ITEM = 12;
	private static final int C_CANCEL_DOWNLOAD_ITEM = 13;
	private static final int C_PLAY_TRACK_ITEM = 14;
	private static final int C_PLAY_ITEM = 15;
	private static final int C_PAUSE_ITEM = 16;
	private static final int C_STOP_ITEM = 17;
	private static final int C_CLEAR_TRACK_ITEM = 18;
	private static final int C_DELETE_ITEM = 19;

	/**
	 * One progress tick: it reads the service position, sets the seek bar when present and the
	 * time text, showing "0:00" for -1. It reposts itself a second later only while the service is
	 * playing, so ticks stop on pause or stop.
	 */
	private final class ProgressRunnable
	implements Runnable {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						String timeString = TimeFormatter.format(progress);
						setTimeText(timeString);
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						String timeString = TimeFormatter.format(progress);
						setTimeText(timeString);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	}

	/**
	 * Each run flips the time text between visible and invisible, which gives the blink while
	 * paused.
	 */
	private final class TimerCallback
	implements Runnable {
		@Override
		public void run() {
			if (timeView != null) {
				int visibility;
				if (timeVisible)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				timeView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	}

	/**
	 * When the binding arrives, the service is taken from the binder and the screen is refreshed,
	 * blinking if paused on this playlist. A service with no or empty playlist receives this one.
	 * If it already holds the same list, its object is adopted here and in the adapter, so both
	 * share one index and state.
	 */
	private final class AudioConnectionCallback
	implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			updatePlaybackUi ();
			if ((audioService != null) && (isPlaylistPlaying())
					&& (audioService.getState() == AudioService.PlaybackState.Paused))
				startTimeBlink();
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Same auto-play rule as refreshPlaylistView; both flags are cleared here so the
				// two paths cannot both start playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || (((audioService.isPaused()) && (!playlistsMatch)))) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		/**
		 * Only the flag is cleared; the audioService reference is kept.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	}

	private final class AudioCacheConnectionCallback
	implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The cache file "audio_cache.dat" is selected first, then "Radio112094_cache.dat" is
			// merged into it and deleted.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");

			cacheService.mergeAndDelete("Radio112094_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, and ignores every broadcast while the
	 * service is on another playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws on a null or unknown state name, so the extra must carry a
				// PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The title is cleared unless it already shows the no_track placeholder, which
					// is kept.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopTimeBlink();
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows show playback state, so the list is redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				} else {
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
				return;
			}
			// Empty text becomes the no_track placeholder. A stopped service gets a blank title
			// unless the placeholder is already showing.
			if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
				if ((trackName != null) && (trackName.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						trackName = "";
					}
				} else {
					trackName = getString(R.string.no_track);
				}
				setTitleText(trackName);
				return;
			}
			// Only ERROR broadcasts reach this branch; their message replaces the title when
			// present.
			if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTitleText(errorText);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with playback. The
	 * activity field must be set before execute, since doInBackground dereferences it. The result
	 * reports whether any record changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {
		Radio112094 activity;

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean somethingChanged = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service is on another playlist, no item compares equal to the empty
					// item, so no row is treated as current.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean sameAsCurrent = item.isSameAs(currentItem);

						// A flagged entry whose file is gone, or with caching off, loses its flag.
						// A DOWNLOADED but unflagged entry gets the flag if the file exists, or is
						// reset to NONE.
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								somethingChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued downloadable non-stream items start
							// downloading. A PLAYING or STREAMING mark on any item other than the
							// service's current one becomes STOPPED.
							if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
								if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& ((!isSamePlaylist) || (!sameAsCurrent))) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								somethingChanged = true;
							}
						}
						// The current item is marked STREAMING or PLAYING while playing and PAUSED
						// while paused; other states leave its record as is.
						if ((isSamePlaylist) && (sameAsCurrent)) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}

								somethingChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								somethingChanged = true;
							}
						}
					}
				} else {
					// Without the service only the file-existence checks run, and no playback
					// marks change.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								somethingChanged = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(somethingChanged);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				if ((result.booleanValue()) && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes playlist manager results and installs the manager's current playlist.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			// updateService is decided before the field is replaced: the service must exist and
			// hold either no playlist or the same one as the old field. The new playlist gets
			// repeat OFF and the current shuffle mode, is synced with the service and shown, and
			// is saved at once.
			if ("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& (!audioService.getPlaylist().isSameAs(playlist))))
					updateService = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Radio112094_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi ();
					if ((audioService != null) && (isPlaylistPlaying())
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
						startTimeBlink();
				}
				return;
			}
			// Nothing usable was on disk, so the playlist is expanded from scratch.
			if ("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
				return;
			}
			// Same installation as after a load, without saving, since the expand request already
			// asked the manager to save; the spinner is stopped afterwards.
			if ("com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& (!audioService.getPlaylist().isSameAs(playlist))))
					updateService = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Radio112094_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// Only ERROR broadcasts reach this branch; valueOf needs a PlaylistStatus name, and
			// only ERROR_EXPANDING stops the spinner.
			if (!"com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galravik.usanycradio.Radio112094.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
