/*
 * Presents a list of audio tracks or streams as a playlist and drives a separate playback service
 * from it, keeping the play, pause and elapsed-time controls in step with what that service
 * reports. The playlist is either built at once from resource arrays or, when expandable,
 * requested from a playlist manager service whose result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds the playback service and registers three local receivers,
 * and onStop undoes both, so every service or receiver field may be null between those calls.
 * Per-row context menu actions cover playing, caching, sharing, track info fetched by background
 * tasks into a managed dialog, and setting a track as a system sound after write-settings and
 * storage permissions. Dialog and refresh-animation state survive recreation through the instance
 * bundle, while list scroll position and playback state go to the activity's preferences.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Registered as the click handler for the control buttons and passed to PlaylistAdapter as its
 * track-click and context-menu listener, so row taps arrive in onTrackClick and row menus are
 * built in onCreateItemContextMenu.
 */
public class Radio112120 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Used as the builder path for every playlist this screen constructs, both the one handed to
	 * the manager in expandPlaylist and the resource-built one in onCreate.
	 */
	private static final String LISTING_PLAYLIST_KEY = "Radio112120/radio_playlist_484517_504518_112120";
	/**
	 * Context menu group ids: onCreateItemContextMenu puts the action in the group id and the row
	 * position in the item id, and onContextItemSelected switches on the group. The ringtone,
	 * notification and alarm values also serve as runtime permission request codes, so
	 * onRequestPermissionsResult can tell which sound to set.
	 */
	private static final int CM_RINGTONE_ID = 1;
	private static final int CM_NOTIFICATION_ID = 2;
	private static final int CM_ALARM_ID = 3;
	private static final int CM_SHARE_ID = 4;
	private static final int CM_CACHE_ADD_ID = 11;
	private static final int CM_CACHE_ADD_ALL_ID = 12;
	private static final int CM_CACHE_REMOVE_ID = 13;
	private static final int CM_CACHE_QUEUE_CLEAR_ID = 18;
	private static final int CM_CACHE_DELETE_ID = 19;
	private static final int CM_INFO_ID = 6;
	private static final int CM_PLAY_ID = 14;
	private static final int CM_PLAY_ALT_ID = 15;
	private static final int CM_STOP_ID = 17;
	private static final int CM_PAUSE_ID = 16;

	/**
	 * Managed dialog ids passed to showDialog; onCreateDialog builds each once and onPrepareDialog
	 * fills it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sound types sent to SetRingtoneService as RINGTONE_TYPE. They differ from the menu codes
	 * (alarm is 3 as a menu code but 4 here), so requestSoundPermission and
	 * onRequestPermissionsResult translate between them; setItemAsSound compares against 1 to
	 * detect the ringtone case.
	 */
	private static final int FILE_RINGTONE_ID = 1;
	private static final int FILE_NOTIFICATION_ID = 2;
	private static final int FILE_ALARM_ID = 4;

	private static boolean enabled = true;

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 marks the colour as not yet known; onCreate replaces it with the station accent colour,
	 * and both share actions pass it to StationNames.getStationName for their fallback text.
	 */
	int defaultColor = -1;

	/**
	 * The menu action code and row position waiting on a permission answer, carried across the
	 * confirm dialog, the system permission prompt and the write-settings screen. -1 in either
	 * means nothing is pending; each finishing path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;

	/**
	 * Bound playback service, set in onServiceConnected and nulled in onDestroy; callers check it
	 * for null because binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Local broadcast receivers, created and registered in onStart and unregistered and nulled in
	 * onStop; a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSession cacheHandle;

	private boolean cacheBound;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Playlist playlist;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;
	/**
	 * ARGB text colours (alpha 0xdf over white) used until applyToolbarColor derives them from the
	 * theme or the toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	private int swatchColor;

	/**
	 * playerBound is true from onServiceConnected until onStop unbinds or the service disconnects.
	 * bindRequested stops onStart and playTrack from issuing a second bindService while one is
	 * outstanding; onStop clears both so the next onStart binds again.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;

	/**
	 * Gates for the per-row context menu entries and their handlers; of these only sharing starts
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Visibility phase of the blinking time label; flipped on each BlinkTimer tick.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the looper of the thread that constructs the activity, the main thread, so
	 * background task callbacks can post dialog work back to the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 meaning none.
	 * autoPlayPending is true only for a fresh launch not started from a notification. Both are
	 * consumed by whichever of onServiceConnected or refreshPlaylistView first finds the playlist
	 * and the service both present.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action captured in onCreateOptionsMenu, or null when the menu is not built or has no
	 * refresh entry. startProgressWhenReady remembers a refresh animation asked for before the
	 * item existed, and needRefreshAction decides whether the menu keeps the item; both are saved
	 * in the instance bundle.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager; decides between loading through the manager and building directly, and whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

	/* Track info dialog support */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog and its description scroll offset, kept in fields so
	 * onPrepareDialog can fill the reused view and onSaveInstanceState can carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; set before the progress dialog is shown, read in
	 * onPrepareDialog to start the lookup, and cleared when a result, an error or a cancel
	 * arrives.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isNewBadHtml: when equal, the network lookup is skipped
	 * and an empty TrackInfo is shown. Restored from the instance bundle under LastBad7Html.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Last text given to setTrackTitle, saved in the bundle so onCreate can put it back into the
	 * title view.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;

	/**
	 * Receives the bound playback service, reconciles its playlist with this screen's one, and
	 * runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; later steps still test
			// audioService for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			updateNowPlaying();

			// If the service is paused on this playlist, the time label starts blinking right away
			// instead of waiting for the next state broadcast.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressFlasher != null) {
					progressFlasher.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist tmpPlaylist = audioService.getPlaylist();

				// Three cases: the service holds the same tracks, so this screen adopts the
				// service's object and shares its current index and state; the service has no
				// playlist or an empty one, so it is given this screen's list; or it holds a
				// different non-empty list, which is left alone.
				if (tmpPlaylist != null && tmpPlaylist.size() != 0) {
					// Prefer the service's copy when it holds the same tracks
					if (playlist.isSameAs(tmpPlaylist)) {
						playlist = tmpPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(tmpPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track named by the intent goes to playTrack without checking the service
				// state. Otherwise a pending auto-play starts row 0 only when the service is
				// stopped, or paused on another list, so anything already playing keeps playing.
				// Both flags are consumed here so a later reconnect does not repeat them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	/**
	 * Callbacks for a connection to the cache service. On connect it selects audio_cache.dat and
	 * calls mergeAndDelete with this screen's own cache file name; on disconnect the cache fields
	 * are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112120_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Blink action for the elapsed-time label while paused: each tick toggles it between visible
	 * and invisible. The Paused state starts the timer; Preparing, Playing and Stopped stop it and
	 * force the label visible so it is not left hidden.
	 */
	private BlinkTimer progressFlasher = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null){
				if (blinkState){
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	private SeekBar seekBar;

	/**
	 * Refreshes the elapsed time once a second while the service is playing. Each run reposts
	 * itself only if isPlaying() is still true, so the chain ends by itself at pause or stop; a
	 * position of -1 is shown as 0:00. The seek bar path also moves the bar and reposts on the bar
	 * rather than the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null) {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					seekBar.setProgress(position);

					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime(("0:00"));
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Static entry points that let code outside the instance reach the private track info path and
	 * reset the dialog fields.
	 */
	static void showTrackInfo(Radio112120 radio, AudioItem audioItem, TrackInfo trackInfo) {
		radio.showTrackInfo(audioItem, trackInfo);
	}

	/**
	 * Each clear helper returns the value it just stored, 0 or null, so it can be used inside an
	 * expression.
	 */
	static int clearTrackInfoScrollY(Radio112120 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Radio112120 radio) {
		radio.gettingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio112120 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * From API 23 writing system settings needs a user grant checked with
	 * Settings.System.canWrite; on older releases it comes with the install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Builds share text from the item: title, then artist, album and year in parentheses joined by
	 * commas, then the uri for remote items. For title Jazz Night, artist Host and year 1999 with
	 * no album, the text is Jazz Night (Host, 1999). Without a title only the uri is used, and a
	 * null item leaves the description empty; the result is passed through the listening_to format
	 * in every case.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				description = audioItem.title;

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}

				// The uri is appended only on the titled path; an untitled item already consists
				// of its uri.
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Turns a FILE_* sound type into its display label for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case FILE_RINGTONE_ID: {
				name = getString(R.string.ringtone);
				break;
			}
			case FILE_NOTIFICATION_ID: {
				name = getString(R.string.notification_sound);
				break;
			}
			case FILE_ALARM_ID: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return name;
	}

	/**
	 * True only when the service is bound and its playlist holds the same tracks as this screen's;
	 * controls and broadcasts are gated on it so playback of another list does not change this
	 * screen.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reports a phone unless the telephony service exists and says PHONE_TYPE_NONE; a missing
	 * manager counts as a phone. Decides whether ringtone entries are offered and allowed.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks the playlist manager to read Radio112120_playlist.json, passing the age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. Callers pass one day normally and 0
	 * when a saved dialog is being restored.
	 */
	private void loadPlaylist(long loadToleranceInMs) {
		Intent intent = new Intent("com.galravik.usanycradio.Radio112120.PlaylistManager.action.LOAD", null, this, Radio112120_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112120_playlist.json");
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", loadToleranceInMs);
		startService(intent);
	}

	/**
	 * Second step of setting a sound: records the pending action and row, then needs
	 * WRITE_EXTERNAL_STORAGE. If the user denied before, a confirm dialog explains first and OK
	 * requests with the stored code; otherwise the system prompt is shown directly. Either way the
	 * answer comes back to onRequestPermissionsResult keyed by the CM_* code. With the permission
	 * already granted, the sound is set at once and the pending values are cleared.
	 */
	private void requestSoundPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingPermissionType = itemId;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio112120.this,
												new String[]{
																android.Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
								new String[] {
												android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
								requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Menu codes map to sound types here: ringtone 1 to 1, notification 2 to 2, alarm
				// 3 to 4.
				case CM_RINGTONE_ID: {
					setItemAsSound(itemId, FILE_RINGTONE_ID);
					break;
				}

				case CM_NOTIFICATION_ID: {
					setItemAsSound(itemId, FILE_NOTIFICATION_ID);
					break;
				}

				case CM_ALARM_ID: {
					setItemAsSound(itemId, FILE_ALARM_ID);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The same click listener serves both buttons, so it tells OK from Cancel by its which
	 * argument; dismissing by back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
										.setMessage(message)
										.setPositiveButton(android.R.string.ok, dialogClickListener)
										.setNegativeButton(android.R.string.cancel, dialogClickListener)
										.setOnCancelListener(cancelListener)
										.create();
		dialog.show();
	}

	/**
	 * First step of setting a sound when settings cannot be written: after the user confirms,
	 * opens the system screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult then
	 * rechecks canWriteSettings and, if granted, continues with requestSoundPermission using the
	 * stored action and row. Declining or cancelling resets the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingPermissionType = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.usanycradio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Chooses the control text colour and tints the play, pause and stop icons and both text
	 * labels with it. A base of -1 means take the text colour from the toolbar theme, keeping the
	 * current value if the theme attribute is missing; any other value is used as given.
	 * toolbarTextColor is then set to the theme's accent for that text colour when a toolbar theme
	 * exists.
	 */
	private void applyToolbarColor(int baseColor) {
		int color;
		int attr;

		if (baseColor == -1) {
			attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
			}
		} else {
			textColor = baseColor;
		}

		toolbarTextColor = textColor;
		attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			color = ThemeUtils.getThemeStyle(this, attr);
			toolbarTextColor = ThemeUtils.getAccentColor(color, textColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleControl = (TextView) findViewById(R.id.track_title);
		if (trackTitleControl != null) {
			trackTitleControl.setTextColor(textColor);
		}
		TextView currentTimeControl = (TextView) findViewById(R.id.time_current);
		if (currentTimeControl != null) {
			currentTimeControl.setTextColor(textColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112120_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-cases the type name, giving radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays. A playlist built with this
	 * screen's path and modes but no track data is published through setCurrentPlaylist before the
	 * EXPAND request is sent with the four array ids and the file name, and SAVE_AFTER_EXPANDING
	 * asks the manager to write the result. The refresh animation runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galravik.usanycradio.Radio112120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112120_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = LISTING_PLAYLIST_KEY;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio112120_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112120_track_files);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112120_track_titles);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112120_track_descriptions);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112120_track_types);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112120_playlist.json");
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Installs the current playlist in the list, creating the adapter on first use and swapping
	 * its playlist afterwards, then restores the saved scroll position. When the service is also
	 * available, pending auto-play runs, but here even an explicit track starts only if the
	 * service is stopped or paused on another list. autoPlayTrack is reset whether or not it
	 * played; if the service is not bound yet, both flags wait for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112120));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist tmpPlaylist = audioService.getPlaylist();
				boolean listsAreSame = playlist.isSameAs(tmpPlaylist);

				// If we weren't previously playing but we're switching to a different list, don't autostart
				if ((audioService.isStopped()) || (audioService.isPaused() && !listsAreSame)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				Playlist tmpPlaylist = audioService.getPlaylist();
				boolean listsAreSame = playlist.isSameAs(tmpPlaylist);

				// If we weren't previously playing but we're switching to a different list, don't autostart
				if ((audioService.isStopped()) || (audioService.isPaused() && !listsAreSame)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat choices go to this named preferences file, separate from the activity's
	 * own getPreferences file that holds the scroll position and playback state.
	 */
	private SharedPreferences getPrefs() {
		String prefsName = "com.galravik.usanycradio.AudioActivity";
		return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Supplies the shuffle mode applied to each playlist this screen builds or installs.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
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
	 * Takes already formatted text such as 0:00, looks the label up once and reuses it; nothing
	 * happens if the layout has no such view.
	 */
	private void setCurrentTime(String ms){
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(ms);
		}
	}

	/**
	 * Starts a row: sets it as the current index, pushes the whole playlist to the service and
	 * sends the play action with TRACK_INDEX. The row is fetched through the adapter, so nothing
	 * is sent if the adapter or item is missing, or if the service is not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the cached title view makes the next updateNowPlaying write the new
				// track's text, since it only sets the title when this field is null.
				trackTitleView = null;

				// If the service is not bound yet, binding with the same play intent lets
				// onServiceConnected refresh the controls; otherwise they are updated now.
				if (!playerBound) {
					bindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}

			}
		}
	}

	/**
	 * Publishes this screen's playlist to the manager and asks it to write
	 * Radio112120_playlist.json; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galravik.usanycradio.Radio112120.PlaylistManager.action.SAVE", null, this, Radio112120_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112120_playlist.json");
		Radio112120_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, carrying over the current track and playback state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// If the service list is neither this screen's previous list nor the same tracks
				// as the new one, the service is left untouched. When it holds the same tracks as
				// the new list, the current index is recovered before the hand-over; only a valid
				// index is applied.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept if it still points at its current item, else
					// that item is found in the new list by item and then by uri, else -1. For
					// example, if index 2 no longer matches the playing item and the new list
					// holds it at 5, the index becomes 5.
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

				// Playback state is copied in every case that reaches here, including when the
				// service still held this screen's previous list.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores negative positions such as RecyclerView.NO_POSITION, then plays the row.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		String eventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Pause shows only while the service is playing this screen's playlist; otherwise play shows,
	 * so playing another list leaves this screen offering play. The buttons are looked up once and
	 * reused.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingTrack = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scrolls to the first fully visible row saved by savePlaylistState, or to the top when none
	 * was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final String indexKey = "listIndex";

			int listIndex = prefs.getInt(indexKey, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible and the layout manager
	 * returns -1, plus the playlist's playback state and current index. commit writes
	 * synchronously, so the values are stored before the method returns.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstQualItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstQualItem = firstQualItem == -1 ? 0 : firstQualItem;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final String indexKey = "listIndex";
				SharedPreferences.Editor prefsEdit = prefs.edit();

				if (prefsEdit != null) {
					prefsEdit.putInt(indexKey, firstQualItem);

					if (playlist != null) {
						final String stateKey = "playerState";
						final String trackKey = "currentTrack";
						prefsEdit.putString(stateKey, playlist.playbackState.name());
						prefsEdit.putInt(trackKey, playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * True for a non-null uri different from lastBadHtml; a null uri gives false, which also leads
	 * to the empty info dialog.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The share entry is pinned to the toolbar with its icon, or removed when sharing is off. The
	 * refresh entry is kept and captured only when a refresh action is needed; a refresh requested
	 * before the menu existed starts animating now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the banner into the content ad slot once the base class reports the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info lookup and drops the pending item and the service reference before
	 * the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat entries are handled only when a playlist exists; otherwise they fall through to the
	 * superclass. Shuffle entries set the mode but leave handled false, so the superclass also
	 * sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// Saves the scroll position first so the rebuilt list can return to it, then rebuilds
			// the playlist through the manager.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Share text comes from the service's now-playing text plus the uri of a remote
			// current item when the service has a track; otherwise from this screen's current item
			// via describeItem; and if still empty, from the station name.
			case R.id.share: {
				String documentTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String playingText = audioService.getNowPlayingText();
					if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
						documentTitle = getString(R.string.listening_to, playingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (documentTitle.length() > 0) {
							documentTitle += " ";
						}

						documentTitle += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					documentTitle = describeItem(currentItem);
				}

				if (documentTitle.length() == 0) {
					documentTitle = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, documentTitle);
				startActivity(shareIntent);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed according to the manager's
	 * last status: EXPANDED rebuilds it, SAVED reloads the file with a one-day (86,400,000 ms) age
	 * limit, and other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio112120_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio112120_activity_title);

		// Fills the control stub with the radio control layout; NO_ID (-1) as inflated id keeps
		// the id declared in that layout. If inflation yields no view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list gets a fixed size and a vertical linear layout manager, which savePlaylistState
		// and restoreScrollPosition use.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = StationNames.getAccentColor(this);
		}

		boolean restoringSavedInstance = false;

		// A showing info dialog or an info fetch in progress marks a restore, which later forces a
		// fresh playlist load with a zero age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringSavedInstance = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				restoringSavedInstance = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is armed only on a fresh launch that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is idle, this decides whether the list needs expansion: if so it is
		// loaded through the manager, else built directly from the four resource arrays and shown.
		// If the manager is already loading or expanding, no second request is made; the flags are
		// recomputed only on a fresh start, the spinner resumes if expanding, and the result
		// reaches PlaylistManagerReceiver once onStart registers it.
		if (!Radio112120_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = false;

			if (Playlist.isExpandable(this, R.array.Radio112120_track_types, R.array.Radio112120_track_files)) {
				playlistExpandable = true;
			}

			if (playlistExpandable) {
				needRefreshAction = true;
				long ageToleranceMs;
				boolean forceExpansion = showingTrackInfo || restoringSavedInstance;
				if (!forceExpansion) {
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before
					// widening to long.
					ageToleranceMs = 1000 * 60 * 60 * 24;
				} else {
					ageToleranceMs = 0;
				}
				loadPlaylist(ageToleranceMs);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = LISTING_PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(
								this,
								R.array.Radio112120_track_files,
								R.array.Radio112120_track_titles,
								R.array.Radio112120_track_descriptions,
								R.array.Radio112120_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = false;

				if (Playlist.isExpandable(this, R.array.Radio112120_track_types, R.array.Radio112120_track_files)) {
					playlistExpandable = true;
				}
				needRefreshAction = playlistExpandable;
			}

			if (Radio112120_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds the service and unregisters all three receivers.
	 * The cached title view and seek bar are dropped so they are looked up again, and the time
	 * updater and refresh animation stop.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio112120_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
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

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Permission answers arrive with the CM_* code and the stored row in pendingPermissionType;
	 * the sound is set only if the first result is granted, and an empty result array, as after an
	 * interrupted prompt, counts as denied. Pending values are cleared for every code, including
	 * ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CM_RINGTONE_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, FILE_RINGTONE_ID);
				}
				break;
			}

			case CM_NOTIFICATION_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, FILE_NOTIFICATION_ID);
				}
				break;
			}

			case CM_ALARM_ID: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionType, FILE_ALARM_ID);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Back from the write-settings screen; the result code is ignored and the permission is
	 * checked directly. If granted and an action is still pending, the storage permission step
	 * follows; otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPermissionType != -1) {
						requestSoundPermission(pendingRequestCode, pendingPermissionType);
					}
				} else {
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Collapses the refresh action view and forgets any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Expanding the action view shows the refresh progress; when the menu item does not exist yet,
	 * the request is remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Managed dialogs are built once per id and reused. OK or cancel on the info dialog clears
	 * showingTrackInfo so it is not reopened after recreation. Cancelling the progress dialog
	 * stops the lookup and removes the dialog so a later request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		int messageId;
		ProgressDialog progress;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				progress = new ProgressDialog(this);
				dialog = progress;

				messageId = R.string.getting_track_info;

				progress.setMessage(getString(messageId));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The info dialog is refilled each time: the title falls back to a no-title string, and
		// each of artist, album, year, stream details and description shows its heading, separator
		// and text only when its string is non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				View targetView, headingView, lineView;
				TextView textView;
				String contents;

				// Set track info
				targetView = trackInfoView.findViewById(R.id.title_text);
				textView = (TextView) targetView;
				if (textView != null) {
					contents = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(contents);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				targetView = trackInfoView.findViewById(R.id.artist_text);
				textView = (TextView) targetView;
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				targetView = trackInfoView.findViewById(R.id.album_text);
				textView = (TextView) targetView;
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				targetView = trackInfoView.findViewById(R.id.year_text);
				textView = (TextView) targetView;
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				targetView = trackInfoView.findViewById(R.id.shoutcast_text);
				textView = (TextView) targetView;
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				targetView = trackInfoView.findViewById(R.id.description_text);
				textView = (TextView) targetView;
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the new text is laid out; restores
						// the offset saved across recreation, or 0 for a new lookup.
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the lookup for gettingTrackItem: a live stream asks the stream server unless
			// its uri equals lastBadHtml, in which case empty info is shown at once; an asset is
			// read through AssetInfoTask; any other item through RemoteInfoTask. The running task
			// is stored so a cancel or onDestroy can stop it. With no pending item, a follow-up
			// runnable is posted instead.
			final AudioItem audioItem = gettingTrackItem;

			if (audioItem != null) {
				boolean isLive = audioItem.type.isLiveStream();

				if (isLive) {
					if (isNewBadHtml(audioItem.uri)) {
						gettingTrackItem = audioItem;
						Radio112120Closure15 listener = new Radio112120Closure15(this, audioItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					gettingTrackItem = audioItem;

					Radio112120Closure16 listener = new Radio112120Closure16(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String url = audioItem.uri;

							// Assets are opened under the playlist folder when one is set: folder
							// audio and uri a.mp3 open audio/a.mp3.
							String audioFolder = playlist != null ? playlist.folder : null;

							if (audioFolder != null && !"".equals(audioFolder)) {
								url = audioFolder + "/" + url;
							}

							AssetFileDescriptor fd = getAssets().openFd(url);

							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio112120Closure17(this, audioItem));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Radio112120Closure18(this));
				}
			}
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the one showing instead of queueing
	 * behind it; empty or null text is ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Receives a lookup result, possibly off the UI thread: the task and item are cleared at once,
	 * and the dialog work is posted to the handler, where the progress dialog is removed, the
	 * fields filled and the info dialog shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";

					// TrackInfo.empty() is compared by reference, so only that instance counts as
					// empty. With data, the title becomes the item title, a blank line and the
					// stream's song title, and the stream details are five lines: online status
					// (status non-zero), current and unique listeners, peak, maximum and bitrate.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String newline = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						int strResId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(strResId);
						String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

						shoutcastInfo = status + newline;
						shoutcastInfo += currentListeners + newline;
						shoutcastInfo += peakListeners + newline;
						shoutcastInfo += maxListeners + newline;
						shoutcastInfo += bitrate;
					} else {
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared so their dialog sections hide; the scroll
					// resets to the top for new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Items are added with the action as group id and the row as item id, matching
	 * onContextItemSelected. Info is offered only when the row has an item, and the ringtone entry
	 * only on a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CM_INFO_ID, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isCellularPhone()) {
				menu.add(CM_RINGTONE_ID, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CM_NOTIFICATION_ID, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CM_ALARM_ID, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CM_SHARE_ID, position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the row position; -1 or an unknown group is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int position = item.getItemId();
		boolean handled = true;

		if (position != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				// Downloads a non-live, downloadable row and plays it when done. The play request
				// is a PendingIntent to AudioService carrying the row, player type, playlist id,
				// manager prefix, title and a second PendingIntent that reloads the saved playlist
				// file. IdGenerator supplies separate request codes because PendingIntents
				// differing only in extras would otherwise match each other. A bound cache service
				// queues the download directly; otherwise the DOWNLOAD action carries the same
				// autoplay intent.
				case CM_CACHE_ADD_ID: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;

							String url = audioItem.uri;
							String title = audioItem.title;

							Intent serviceIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null) {
								serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							String CLASS_NAME_PREFIX = Radio112120_PlaylistManager.getActionPrefix();
							serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", CLASS_NAME_PREFIX);

							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
							}

							String filename = "Radio112120_playlist.json";
							Intent loadIntent = Radio112120_PlaylistManager.createLoadIntent(this, filename);
							PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", pi);

							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (pendingPlayIntent != null) {

								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(url, false, true, pendingPlayIntent);
								} else {
									intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", url);
									intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
									intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(intent);
								}

								String eventName = getAnalyticsEventName();
								String activityTitle = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Downloads the selected non-live row without autoplay, directly through the bound
				// cache service or by a DOWNLOAD intent.
				case CM_CACHE_ADD_ALL_ID: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				}

				// Cancels the row's download; needs the bound cache service.
				case CM_CACHE_REMOVE_ID: {
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				// Deletes the row's cached file, through the bound service or by a DELETE intent
				// when none is bound.
				case CM_CACHE_DELETE_ID: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;
				}

				// If the row is the current track of the active playlist, playback is reset first;
				// then its cache item number is set to 0 when the cache service is bound. The list
				// redraws only when something changed.
				case CM_CACHE_QUEUE_CLEAR_ID: {
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemNumber(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemNumber(playlist.getUri(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case CM_PLAY_ALT_ID:
				case CM_PLAY_ID: {
					playTrack(position);

					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
					break;
				}

				// Stores the row and shows the progress dialog; onPrepareDialog starts the lookup.
				case CM_INFO_ID: {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							gettingTrackItem = audioItem;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Pause and stop act only when the row is the current track of the list the
				// service is playing.
				case CM_PAUSE_ID: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case CM_STOP_ID: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// Setting a sound needs two grants in order: write settings first, then external
				// storage.
				case CM_RINGTONE_ID: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(CM_RINGTONE_ID, position);
						} else {
							requestWriteSettingsPermission(CM_RINGTONE_ID, position);
						}
					}
					break;
				}

				case CM_NOTIFICATION_ID: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(CM_NOTIFICATION_ID, position);
						} else {
							requestWriteSettingsPermission(CM_NOTIFICATION_ID, position);
						}
					}
					break;
				}

				case CM_ALARM_ID: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(CM_ALARM_ID, position);
						} else {
							requestWriteSettingsPermission(CM_ALARM_ID, position);
						}
					}
					break;
				}

				// Shares describeItem's text for the row, with the station name as fallback; a
				// missing playlist or item gives an error toast instead.
				case CM_SHARE_ID: {
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				default: {
					handled = false;
				}
			}
		} else {
			handled = false;
		}

		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Saves the info dialog state and refresh flags so onCreate can rebuild them. The description
	 * scroll offset is taken from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * A background colour of -1 leaves the control bar as it is; the foreground is passed on,
	 * where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Scroll position and playback state are saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds the playback service with a START intent when no bind is active or pending;
	 * BIND_AUTO_CREATE creates it if needed. The three receivers are registered with
	 * LocalBroadcastManager, so they only hear broadcasts sent inside this app's process. The
	 * closing updateNowPlaying does nothing until the service is bound and playing this list.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Register for audio play broadcasts
		if (audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Updates statusText as well as the label, so a later onSaveInstanceState keeps what is shown.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Refreshes the controls only for the active playlist. The title is written only when the
	 * title view is not cached, which is the case after playTrack or onStop drop it. While
	 * playing, the time updater is removed before being posted again so two chains do not run at
	 * once.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				int position;
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				position = audioService.getPosition();

				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime(("0:00"));
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime(("0:00"));
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sends the row to SetRingtoneService with the playlist folder and sound type after checks:
	 * external storage mounted, playlist present, valid row, not a live stream, and for a ringtone
	 * a phone. Each failed check shows its own toast; the service's reply goes to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (isCellularPhone() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the mode on this screen's playlist and on the service's one, which may be the same
	 * object, and stores its name under PLAYLIST_MODE; a toast appears only when a message is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service's setter and onto this screen's playlist, and its name
	 * is stored under REPEAT_MODE; menu calls pass no message, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Control bar clicks. Play pushes the playlist to the service and plays its current index, 0
	 * without a playlist; pause and stop only send actions. Previous and next go to the service
	 * when this list is active, otherwise they move this screen's own index and redraw the list so
	 * the highlight follows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles shuffle and tells the user the new state.
				Playlist.ShuffleMode mode = getPlaybackMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					String toastText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
				} else {
					String toastText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

				switch (mode) {
					case OFF: {
						String toastText = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
						break;
					}

					case ONE_TRACK: {
						String toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
						break;
					}

					case ALL_TRACKS: {
						String toastText = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toastText);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Background pass over every playlist row that reconciles cache records with files on disk and
	 * with what the service is playing, returning whether anything changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio112120 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean dataChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				AudioService service = activity.audioService;
				boolean isPlayingList;
				AudioItem nowPlaying;
				boolean isNowPlaying;

				// With the service bound, rows also get queue and playback checks; the branch
				// further down only reconciles files.
				if (service != null) {
					isPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, nowPlaying is AudioItem.empty() rather
					// than the service's current item.
					nowPlaying = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Cancellation is checked on each row so onStop's cancel ends the pass
						// early.
						if (isCancelled()) {
							break;
						}

						boolean ok;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUrl = item.uri;
							isNowPlaying = item.isSameAs(nowPlaying);

							if (activity.audioCacheService.isCached(cacheUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUrl);

								// A record flagged as cached keeps its flag only while caching is
								// enabled, its file name is non-empty and the file exists;
								// otherwise the flag is cleared. A downloaded record without the
								// flag gets it under the same conditions, or is reset to NONE.
								if (cacheItem.cached) {
									// Check that file exists and cache is enabled
									// If we don't have one if these, uncheck it
									ok = cacheEnabled;
									if (ok) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
											ok = false;
										}
									}
									if (!ok) {
										activity.audioCacheService.setItemFlag(cacheUrl, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check that file exists and cache is enabled
									// If one if these is true, check it
									ok = cacheEnabled;
									if (ok) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
											ok = false;
										}
									}
									if (ok) {
										activity.audioCacheService.setItemFlag(cacheUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// With auto-download on, queued downloadable non-live rows start
								// downloading; otherwise rows marked PLAYING or STREAMING that are
								// not the current item of the playing list become STOPPED.
								if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else {
									if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
										if (!isPlayingList || !isNowPlaying) {
											activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STOPPED);
											dataChanged = true;
										}
									}
								}
							}

							// The service's current row is then marked STREAMING, PLAYING or
							// PAUSED from the service state.
							if (isPlayingList && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else {
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						boolean ok;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String cacheUrl = item.uri;

							if (activity.audioCacheService.isCached(cacheUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUrl);

								if (cacheItem.cached) {
									// Check that file exists and cache is enabled
									// If we don't have one if these, uncheck it
									ok = cacheEnabled;
									if (ok) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
											ok = false;
										}
									}
									if (!ok) {
										activity.audioCacheService.setItemFlag(cacheUrl, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check that file exists and cache is enabled
									// If one if these is true, check it
									ok = cacheEnabled;
									if (ok) {
										if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
											ok = false;
										}
									}
									if (ok) {
										activity.audioCacheService.setItemFlag(cacheUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}

			return dataChanged;
		}

		/**
		 * Redraws the list only if the pass was not cancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's list. STATE_CHANGED
	 * expects a PlaybackState constant name in STATE and updates buttons, blinking and time for
	 * each state, then redraws the list so row markers follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
				intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

				switch (ps) {
					// Preparing shows the track title and the pause button early and resets time
					// and bar to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (progressFlasher != null && currentTimeView != null) {
							progressFlasher.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Playing: {
						updateNowPlaying();
						updatePlayPauseButtons(true);

						if (progressFlasher != null && currentTimeView != null) {
							progressFlasher.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						if (progressFlasher != null) {
							progressFlasher.start();
						}
						break;

					// Stopped resets bar and time and clears the title, unless it already reads
					// the no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (progressFlasher != null && currentTimeView != null) {
							progressFlasher.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar, if one is cached, and the time label to the broadcast seek
				// position.
				int seekPosition;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string; text arriving while stopped is blanked
				// unless the title already reads no-track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);

			} else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title label.
				String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists produced by the manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt
	 * the manager's current playlist with repeat off, sync it into the service and redraw; only
	 * the loaded case saves it again, updates the controls and may restart blinking.
	 * PLAYLIST_NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, since it compares the service
				// list with this screen's previous one: true when the service has no list or that
				// same one, in which case the new list is also pushed to it.
				boolean needExpansionToo = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist loadedPlaylist = Radio112120_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();

					if (needExpansionToo) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressFlasher != null) {
							progressFlasher.start();
						}
					}
				}
			} else if ("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needExpansionToo = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist loadedPlaylist = Radio112120_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (needExpansionToo) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.galravik.usanycradio.Radio112120.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}
}
