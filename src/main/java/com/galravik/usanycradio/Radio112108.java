/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, using an AudioCacheService, when one is connected, for per-track downloads and
 * deletes. The playlist is either built straight from resource arrays in onCreate or, when it is
 * expandable, loaded, expanded and saved by the Radio112108_PlaylistManager service. That service
 * reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * audio service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service updates reach the screen only between those two calls. Context-menu
 * actions cover ringtone setting (after write-settings and storage permission checks), sharing,
 * track-info lookup and cache downloads.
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

public class Radio112108 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Set from the row argument of onToolbarSwatchReady when it is not -1, and painted as the
	 * background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing, so it
	 * survives recreation under "StatusText" and can be compared with the no_track string when
	 * playback stops.
	 */
	private String statusText;
	/**
	 * Filled in onServiceConnected from the binder and set back to null only in onDestroy, so
	 * nearly every playback action checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When null, download and delete requests are sent to the cache service as intents instead of
	 * direct calls.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Registered in onStart and unregistered in onStop, like the other two receivers.
	 */
	private SetRingtoneReceiver ringtoneReceiver; // used as a response handler for setting ringtones
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info text, saved under "TrackInfoScrollY" and reapplied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are filled by applyTrackInfo and round-tripped through the saved state, so
	 * the track-info dialog can be rebuilt after recreation without repeating the lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved as a parcelable under "GettingTrackInfo"; a restored non-null value makes onCreate
	 * request the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem; // if non-null this item is being queried for metadata
	/**
	 * The running metadata lookup, which is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live stream's uri by hasChangedHtml; while they are equal, the network
	 * lookup is skipped and empty info is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must go through the playlist manager;
	 * it picks the load path in onCreate and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification, and consumed once by
	 * onServiceConnected or setupRecyclerAdapter, whichever finds both the playlist and the
	 * service first.
	 */
	private boolean autoPlayPending;
	private boolean retainedForConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh action; showRefreshProgress falls back to
	 * the pending flag while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when progress was requested before the refresh item existed, so onCreateOptionsMenu can
	 * replay it; also saved across recreation.
	 */
	private boolean refreshProgressShown;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh action; it is true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; cleared by its OK button or by cancelling it, and
	 * saved so the dialog's contents can be restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist; it is replaced by a playlist from the manager, or by the
	 * service's instance when onServiceConnected finds they are the same list.
	 */
	private Playlist playlist;
	private CacheSession cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not read yet; onCreate fills it from StationNames, and the share fallback passes it
	 * to getStationName.
	 */
	int accentColor = -1;
	/**
	 * Request code of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound,
	 * 3 alarm sound, -1 none.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist index of the chosen item, because callers pass the
	 * item index here and it later becomes startSetRingtone's trackIndex; -1 means none.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Overwritten in every onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the visible text instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColor with the toolbar text colour or a supplied colour.
	 */
	private int themeColor = -536870913;
	/**
	 * Derived in applyThemeColor from the toolbar theme's accent, falling back to themeColor.
	 */
	private int themeAccentColor = -536870913;
	private boolean audioBound = false;
	/**
	 * Stops onStart from binding a second time while a bind is still pending.
	 */
	private boolean audioBindRequested = false; // true after binding is initiated... false when binding is released by onStop()
	/**
	 * These flags gate which context-menu and action-bar entries exist and which selections
	 * onContextItemSelected acts on.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick, so the time text alternates between hidden and shown.
	 */
	private boolean timeTextVisible = false;
	/**
	 * Created with the thread that builds the activity, so runnables posted from lookup callbacks
	 * run there and may touch dialogs.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Read from the "AutoPlayTrack" extra in onCreate; -1 means no requested track, and it is
	 * reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Adopts the bound service, merges its playlist with the activity's, and consumes any pending
	 * auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries the service in serviceRef, so this works only for a service
			// living in the same process.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			isTimeTextEnabled();
			updatePlaybackUi();

			// A service already paused on this playlist starts the time text blinking at once.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();

				// If the service holds a non-empty list that isSameAs ours, the activity switches
				// to the service's instance so the current index and state are shared; a different
				// non-empty list is left playing untouched.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;

						audioService.playerType = 3;
						// isCacheSyncEnabled returns false here, so the service's auto-play is
						// turned off.
						audioService.setAutoPlay(isCacheSyncEnabled());
						isCacheSyncEnabled();

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A service with no list or an empty one is given the activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheSyncEnabled());
				}

				isCacheSyncEnabled();

				// An explicit track index wins over the generic pending flag and is played without
				// checking the service state.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Example: a service paused on another playlist gives similar false, so track
					// 0 starts; a service paused on this same playlist keeps its place.
					boolean similar = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !similar)) {
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// Keeps the cache service for direct download, delete and cancel calls in
			// onContextItemSelected.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Selects the shared cache file first, then asks the service to merge and delete this
			// activity's own cache file.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112108_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheServiceBound = false;
			// The cache session cannot outlive the service connection.
			cacheLoader = null;
			isCacheSyncEnabled();
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { // blinks the time text while playback is paused
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick shows or hides the text by the current flag and then flips it;
				// stopBlinking leaves the text visible.
				currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * Refreshes the elapsed-time display and re-posts itself every 1000 ms while the service
	 * reports playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int timerValue = audioService.getPosition();
					// A position of -1 means the service has none, so the display falls back to
					// "0:00".
					if (timerValue != -1) {
						seekBar.setProgress(timerValue);
						setCurrentTimeText(formatTime(timerValue));
					} else {
						seekBar.setProgress(timerValue);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// setCurrentTimeText below looks up currentTimeView first, so the re-post uses
					// the view it has just found.
					isTimeTextEnabled();
					final int timerValue = audioService.getPosition();
					if (timerValue != -1) {
						setCurrentTimeText(formatTime(timerValue));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: the title with album, artist and year in brackets, and
	 * the uri added for remote items. Example: title "Song", no album, artist "Band", year "1999"
	 * gives "Song (Band, 1999)". With no title the uri alone is used, and a null item yields the
	 * listening_to string with empty text.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String nowPlayingText = "";

		if (trackItem != null) {
			String title = trackItem.title;

			if (title != null && title.length() > 0) {
				final String album = trackItem.album;
				final String artist = trackItem.artist;
				final String year = trackItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String text = title;

				// Only the parts that are present are joined with ", ", so the brackets never hold
				// an empty slot or a leading comma.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";

					if (hasAlbum) {
						text += album;

						if (hasArtist) {
							text += ", " + artist;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;

						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";

				}

				if (trackItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += trackItem.uri;
				}

				nowPlayingText = text;
			} else {
				final String filename = trackItem.uri;

				if (filename != null && filename.length() > 0) {
					nowPlayingText = trackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the pending action, then either acts at once when storage write permission is held
	 * or asks for it; a later grant arrives in onRequestPermissionsResult, which finishes the job
	 * with the saved values.
	 */
	private void handleStoragePermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted. The request code is used in the callback function, onRequestPermissionsResult()
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// OK and Cancel share this listener, so the button index decides whether
						// to request the permission or drop the pending action.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// the result will be supplied to onRequestPermissionsResult()
								ActivityCompat.requestPermissions(Radio112108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, or any other button, clears the pending action so a
								// later result does not act on stale values.
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				// not explain, just request; the result will be supplied to onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// permission already granted; do the thing requiring it
			switch (requestCode) {
				// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types;
				// ringtoneType here carries the item index.
				case 1:
					startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The action ran synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
	 * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void schedulePlaylistLoad(long maxAge) {
		// asks the playlist manager service to load the saved playlist
		final Intent intent = new Intent("com.galravik.usanycradio.Radio112108.PlaylistManager.action.LOAD", null, this, Radio112108_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112108_playlist.json");
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Finishes a metadata lookup: clears the task and the pending item right away, then on the
	 * main handler swaps the progress dialog (3) for the track-info dialog (2) filled from the
	 * result.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo info) {
		metadataTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(trackItem, info);
					// A new lookup always opens at the top of the text.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's and the service's playlist and stores its
	 * name under "PLAYLIST_MODE"; a toast appears only for a non-empty message, and the menu path
	 * passes null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the choice is stored before the method returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service receives the repeat mode through its own
	 * setter and the preference key is "REPEAT_MODE".
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields from a lookup result. The comparison with TrackInfo.empty() is by
	 * reference, so only that exact instance counts as no data. Artist, album and year are always
	 * cleared, so those dialog sections stay hidden.
	 */
	private void applyTrackInfo(final AudioItem trackItem, final TrackInfo info) {
		String shoutcastText; // Shoutcast status
		if (info != null && info != TrackInfo.empty()) {
			final String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// Example: item title "Station" with song title "Tune" gives "Station", two line
				// separators, then "Tune".
				trackInfoTitle = trackItem.title + newLine + newLine + info.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Builds a plain OK/Cancel dialog; both buttons use the same click listener, which tells them
	 * apart by the button index.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * Shows pause only when playing and this screen's playlist is the service's; in every other
	 * case play is shown. The buttons are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isSeekBarEnabled() {
		return false;
	}

	/**
	 * True only with a connected cache service and a non-empty path whose cache file exists on
	 * disk.
	 */
	private boolean cachedFileExists(final String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True for any non-null uri unless it equals lastBadHtml; with lastBadHtml null, every
	 * non-null uri counts as changed.
	 */
	private boolean hasChangedHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Unlike storage, write-settings access cannot be granted in a runtime dialog, so OK opens the
	 * system screen for this package with request code 50; onActivityResult picks up the saved
	 * action.
	 */
	private void handleWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// the result will be supplied to onActivityResult()
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.usanycradio"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Static helpers that let code outside this class call into an instance or clear its lookup
	 * fields; each clearing helper returns the cleared value.
	 */
	static void showTrackInfo(Radio112108 radio, AudioItem trackItem, TrackInfo info) {
		radio.showTrackInfo(trackItem, info);
	}

	static int clearTrackInfoScrollY(Radio112108 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Radio112108 radio) {
		radio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio112108 radio) {
		radio.metadataTask = null;
		return null;
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track. If
	 * the service plays a list that neither matches ours nor isSameAs the loaded one, it returns
	 * early and leaves the service alone. A service with no list at all is simply given the loaded
	 * one.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}

					// The service list's own index is trusted only if the item there is the
					// service's current item. Otherwise the current item is looked up in the
					// loaded list, first by equality and then by uri. Example: index 3 but the
					// current track sits at 5 in the loaded list, so 5 is used.
					int loadedTrackIndex = serviceList.getCurrentIndex();
					if (loadedTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(loadedTrackIndex), audioService.getCurrentItem())) {
						final AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							loadedTrackIndex = loadedPlaylist.indexOf(serviceTrack);
							if (loadedTrackIndex == -1) {
								loadedTrackIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							loadedTrackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(loadedTrackIndex)) {
						loadedPlaylist.setCurrentIndex(loadedTrackIndex);
					}
				}

				// The loaded list takes over the service's playback state, so row states match
				// what is really playing.
				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Ignores null and empty text; the single Toast is created once with empty text and then
	 * re-texted.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	/**
	 * A colour of -1 means derive it from the toolbar theme's text colour; with no toolbar theme,
	 * themeColor keeps its previous value. The result tints the play, pause and stop icons with
	 * SRC_IN and colours the title and time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		themeAccentColor = themeColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), themeColor);
		}

		final ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}

		final TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}

		final ImageView stopView = findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * trackIndex selects the playlist item. The request is refused with a toast when storage is
	 * not mounted, the item is missing or a live stream, or a ringtone is asked for on a device
	 * with no phone radio. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) { // ringtoneType is one of the RingtoneManager types
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", trackItem);
					intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily because onStop drops some view references and the controls are
	 * inflated from a stub.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Moves the playlist index, then starts the service's play action for that index with
	 * auto-play off. trackTitleView is nulled so the next updatePlaybackUi re-reads the
	 * now-playing title. When not bound, the same intent is used to bind and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent unless the adapter has an item at that index and a service reference
		// exists.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Stores the text before touching the view, so it is saved even when the title view cannot be
	 * found.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a new playlist descriptor for the asset path, makes it the manager's current
	 * playlist, and sends EXPAND with the resource array ids and save-after-expanding set. The
	 * refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void requestPlaylistExpansion() {
		final Intent intent = new Intent("com.galravik.usanycradio.Radio112108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112108_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio112108/radio_playlist_484517_504518_112108";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio112108_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112108_track_files);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112108_track_titles);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112108_track_descriptions);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112108_track_types);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112108_playlist.json");
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. Pending auto-play is consumed here only when the service is already known.
	 * Unlike onServiceConnected, an explicit track index plays only if the service is stopped, or
	 * paused on a different playlist.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112108));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean similar = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !similar)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean similar = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !similar)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Preferences shared under a fixed file name, holding the shuffle and repeat mode choices.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences (default 0), as written by
	 * saveListState.
	 */
	private void restoreListScrollPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row (NO_POSITION becomes 0) together with the playlist's
	 * playback state and current index; it runs in onPause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Leaves the time text visible so it is not stuck hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when both service and playlist exist and the service's list isSameAs this one;
	 * most service broadcasts and button routes depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no write-settings runtime check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules a ringtone
	 * out.
	 */
	private boolean hasCellularPhone() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or no media returns false.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		boolean writeable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) { // mounted with write access is true
			writeable = true;
		}

		return writeable;
	}

	/**
	 * Expanding the refresh action view shows its progress; without the menu item yet, the request
	 * is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// the refresh item is not created yet; show the progress once it is
			pending = true;
		}
		refreshProgressShown = pending;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Acts only when the service is playing this playlist. It sets the title only when
	 * trackTitleView is null, which playTrack and onStop arrange, then shows the position and
	 * restarts the one-second progress chain. Removing callbacks before posting keeps a single
	 * chain running.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				final boolean delayUpdate = audioService.isPlaying();
				if (delayUpdate && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so that slot is set before the SAVE
	 * intent starts.
	 */
	private void savePlaylist() {
		// uses an intent to write the playlist data to file (using the Radio112108_PlaylistManager service class)
		final Intent intent = new Intent("com.galravik.usanycradio.Radio112108.PlaylistManager.action.SAVE", null, this, Radio112108_PlaylistManager.class);
		intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112108_playlist.json");
		Radio112108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Called when a context menu for the audio list item is about to be shown
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasCellularPhone()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112108_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					handleStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// called when the user clicks one of the play/pause/stop/prev/next buttons
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, Radio112108.this, audioService.getClass());
				// With no playlist the play intent asks for track 0.
				intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Radio112108.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio112108.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Radio112108.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio112108.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Radio112108.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio112108.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	// called when an option is selected in a context menu. item identifies the menu
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();

		switch (group) {
			case 1:
				// A ringtone request first needs write-settings access, then storage permission,
				// and only then starts the ringtone service.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						handleStoragePermission(1, itemIndex);
					} else {
						handleWriteSettingsPermission(1, itemIndex);
					}
				}
				break;

			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						handleStoragePermission(2, itemIndex);
					} else {
						handleWriteSettingsPermission(2, itemIndex);
					}
				}
				break;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						handleStoragePermission(3, itemIndex);
					} else {
						handleWriteSettingsPermission(3, itemIndex);
					}
				}
				break;

			case 4:
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null) {
							String nowPlayingText = buildNowPlayingText(trackItem);
							// When the built text is empty, sharing falls back to the station
							// name.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

			case 6:
				// track info
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						// The lookup itself starts in onPrepareDialog when dialog 3 is shown; this
						// only records the item.
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;

			// Downloads the track and plays it when ready: a PendingIntent wrapping a play intent
			// for this index is handed to the cache service as the auto-play action. Distinct
			// request codes from IdGenerator keep each PendingIntent from being matched with an
			// earlier one built from an equal intent.
			case 11:
				// download the item and start playing it when ready
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						final int requestId = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String trackTitle = trackItem.title;

						final Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112108_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.galravik.usanycradio.extra.TITLE", trackTitle);
						}
						final Intent loadIntent = Radio112108_PlaylistManager.createLoadIntent(this, "Radio112108_playlist.json");
						intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent autoPlayResumeIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (autoPlayResumeIntent != null) {
							if (audioCacheService == null) {
								final Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", autoPlayResumeIntent);
								startService(downloadIntent);
							} else {
								// A connected cache service takes the download directly; otherwise
								// the same request goes to it as a DOWNLOAD intent.
								audioCacheService.enqueueDownload(trackItem.uri, false, true, autoPlayResumeIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only, with auto-play false; live streams and non-downloadable items are
			// skipped.
			case 12:
				// download single item
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri);
							} else {
								final Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a connected cache service; no intent fallback exists here.
				if (playlist != null && audioCacheService != null) {
					final AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen row is the current index of the playlist the
			// service is playing.
			case 16: // pause
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, Radio112108.this, audioService.getClass()));
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Radio112108.this, audioService.getClass()));
					}
				}
				break;

			// Resets the row's stored item number to 0 in the cache, and also resets playback when
			// the row is the one playing; the list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean setDirty = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemNumber(playlist.getUri(itemIndex), 0);
						}
						setDirty = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemNumber(playlist.getUri(itemIndex), 0);
						setDirty = true;
					}

					if (setDirty) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFile(trackItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// called when the activity is first created
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio112108_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing the area is hidden; the button lookups below then find
			// nothing and skip their listeners.
			Object view = controlsStub.inflate();
			if (view == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getAccentColor(this);
		}

		boolean requestPlaylist = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				// A lookup was in progress before recreation, so the playlist is reloaded with a
				// max age of 0.
				requestPlaylist = true;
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
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a rotation (saved state present) or a notification launch leaves
		// autoPlayPending false; only a fresh normal launch auto-plays.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (Radio112108_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Recomputed only on fresh creation; after recreation the saved flags stay as they
				// are.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112108_track_types, R.array.Radio112108_track_files);
			}

			if (Radio112108_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112108_track_types, R.array.Radio112108_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day max age; restoring track info or
				// a pending lookup forces 0.
				schedulePlaylistLoad(!showingTrackInfo && !requestPlaylist ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander1 = new Playlist.PlaylistExpander(this);
				playlistExpander1.path = "Radio112108/radio_playlist_484517_504518_112108";
				playlistExpander1 = playlistExpander1.withResources(this, R.array.Radio112108_track_files, R.array.Radio112108_track_titles, R.array.Radio112108_track_descriptions, R.array.Radio112108_track_types);
				playlistExpander1.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander1.shuffleMode = getPlaylistMode();
				playlistExpander1.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander1.ownerClassName = getClass().getName();
				playlist = playlistExpander1.build();
				setupRecyclerAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // use the device's volume control keys

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// track info dialog
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				final ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;

				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the task and removes dialog 3, so
						// its next showDialog runs onPrepareDialog and starts a fresh lookup.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	 * The share action is forced into the action bar with its icon when enabled. The refresh
	 * action is kept only when needRefreshAction is set, and progress requested earlier is
	 * replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareAction.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress(); // uses refreshMenuItem
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup so its callback cannot reach the finished activity, then drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	// called when an option is selected in the options menu
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio112108.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved first so the expanded list can reopen at the same row.
			case R.id.refresh:
				saveListState();
				requestPlaylistExpansion();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share: {
				String nowPlayingText = "";

				// Prefers the service's now-playing text, skipping the no_track string, and
				// appends the uri for remote tracks; otherwise it builds the text from the
				// playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					final AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem trackItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(trackItem);
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio112108.this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs saveListState so the scroll row and current track survive even if the process is later
	 * killed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posting waits for layout, so the scroll offset applies to the
							// measured text.
							scroller.post(new Runnable() { // restores the saved scroll position
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// Live streams are queried only when their uri differs from lastBadHtml;
					// otherwise empty info is shown at once.
					if (hasChangedHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						final Radio112108Closure15 listener = new Radio112108Closure15(this, trackItem);
						final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, TrackInfo.empty());
					return;
				}

				pendingTrackItem = trackItem;
				final Radio112108Closure16 listener = new Radio112108Closure16(this, trackItem);

				if (trackItem.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try {
						// retrieve the AssetFileDescriptor object of the current item by passing its path to AssetManager.openFd()
						String itemPath = trackItem.uri;
						final String directory = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set.
						if (directory != null && !"".equals(directory)) {
							itemPath = directory + "/" + itemPath;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
						return;
					} catch (final IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Radio112108Closure17(this, trackItem));
						}
						return;
					}
				}

				final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{trackItem.uri});
				return;
			}

			// Reached only with no pending item; a runnable built from this activity is posted.
			if (mainHandler != null) {
				mainHandler.post(new Radio112108Closure18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio112108_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpansion();
			} else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!audioBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				// bind to local service
				final Intent audioIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, Radio112108.this, AudioService.class);
				audioIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			final IntentFilter listenFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
			listenFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			listenFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
			listenFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
			listenFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
			listenFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, listenFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter listenFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
			listenFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
			listenFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, listenFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter listenFilter = new IntentFilter("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listenFilter.addAction("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listenFilter.addAction("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listenFilter.addAction("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listenFilter.addAction("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.ERROR");
			listenFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, listenFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio112108_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int row, int index) {
		if (row != -1) {
			toolbarColor = row;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(index);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the result broadcasts of SetRingtoneService; it is registered in onStart and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to playlist manager results: a loaded or expanded playlist replaces the activity's,
	 * takes the default repeat mode and the shuffle mode, and is synced with the service; a
	 * missing saved playlist triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// called when the Radio112108_PlaylistManager class broadcasts that it is handling an event
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if ("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean pendingLoad = true;
				// && binds tighter than ||, so pendingLoad is false when there is no service, or
				// when the service holds a different playlist. Example: a service with no playlist
				// keeps it true and receives the loaded one below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					pendingLoad = false;
				}

				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Radio112108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();
					// A freshly loaded playlist is written back at once; the expanded branch skips
					// this because EXPAND was sent with save-after-expanding set.
					savePlaylist();

					if (pendingLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeTextEnabled();
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheSyncEnabled();
				}
			} else if ("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestPlaylistExpansion();
			} else if ("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean pendingLoad = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					pendingLoad = false;
				}

				final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Radio112108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					if (pendingLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheSyncEnabled();
				}
				// Progress is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galravik.usanycradio.Radio112108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws for any name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			isCacheSyncEnabled();
		}
	}

	/**
	 * Applies service broadcasts to the controls, but drops every one while the service is not
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
				intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					case Playing:
						isSeekBarEnabled();
						isTimeTextEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// While preparing, the pause button shows and the time resets to "0:00" before
					// any position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked on stop unless it already shows the no_track
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Row visuals depend on playback state, so the whole list is redrawn after every
				// state change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				} else {
					isTimeTextEnabled();
					final int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(seekPosition));
				}
			} else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; text that arrives while stopped blanks the title
				// unless it already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it unchanged.
				String error = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask {
		Radio112108 radio;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;

			// Needs both a playlist and a connected cache service.
			if (radio.playlist != null && radio.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null) {
					final boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());

					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = radio.audioService.getCurrentItem();
					} else {
						// When another playlist is playing, comparing with an empty item means no
						// row here counts as the current track.
						currentItem = AudioItem.empty();
					}

					final int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						final AudioItem trackItem = radio.playlist.getItem(i);
						if (trackItem != null) {
							final String filename = trackItem.uri;
							final boolean hasChecked = trackItem.isSameAs(currentItem);

							if (radio.audioCacheService.isCached(filename)) {
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);

								// A record flagged as cached loses the flag when caching is off or
								// its file is gone. A DOWNLOADED record without the flag gains it
								// if the file exists, and otherwise is reset to NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setItemFlag(filename, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(filename, true);
									} else {
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only with auto-download on, and
								// only when downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable()) {
										if (!trackItem.type.isLiveStream()) {
											radio.audioCacheService.downloadFile(trackItem.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current item is set to STOPPED.
									if (!isCurrentPlaylist || !hasChecked) {
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service; any other service state leaves it as it is.
							if (isCurrentPlaylist && hasChecked) {
								final AudioCacheService cacheService = radio.audioCacheService;

								if (radio.audioService.isPlaying()) {
									cacheService.setItemStatus(filename, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

									changed = true;
								} else if (radio.audioService.isPaused()) {
									cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached flags are reconciled; play states
					// are left alone.
					final int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						final AudioItem trackItem = radio.playlist.getItem(i);
						if (trackItem != null) {
							final String filename = trackItem.uri;
							if (radio.audioCacheService.isCached(filename)) {
								final CacheItem cacheItem = radio.audioCacheService.getCacheItem(filename);

								// Here continue skips the change mark, so consistent records do
								// not cause a redraw.
								if (cacheItem.cached) {
									if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemFlag(filename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(filename, true);
									} else {
										radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				final AudioCacheService cacheService = radio.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The list is redrawn only when the task finished uncancelled and reported a change.
			if (!isCancelled() && (Boolean) result && radio.recyclerView != null) {
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
