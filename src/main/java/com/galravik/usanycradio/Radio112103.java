/*
 * Runs one radio playlist screen and keeps it in step with background playback and download
 * services. The playlist comes from one of two places. If it is not expandable, onCreate builds it
 * at once from resource arrays. Otherwise Radio112103_PlaylistManager loads or expands it and
 * announces the result with local broadcasts, which PlaylistManagerReceiver picks up. onStart
 * binds AudioService, and from then on AudioServiceReceiver turns its broadcasts into button,
 * time-text and title updates; onStop undoes every binding and registration. The fields playlist
 * and audioService are shared by nearly every method, and most UI updates happen only while
 * isPlayingPlaylist() says the service holds this screen's playlist.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, track-click and item-context-menu listener, so the play controls
 * and the PlaylistAdapter rows all call back into the methods below.
 */
public class Radio112103 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Set by playerConnection and cleared in onDestroy. It stays null until the bind completes, so
	 * every use below checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. While it is null, the download and delete menu actions
	 * send intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * onStop cancels this task and drops the reference so its result is not applied after the
	 * screen stops.
	 */
	private CacheSyncTask metadataTask;

	/**
	 * onStart creates and registers each of the three receivers only when its field is null;
	 * onStop unregisters them and nulls the fields, so each one is registered at most once at a
	 * time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Every receiver here uses this in-process broadcast manager, so only broadcasts sent inside
	 * the app reach them.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Toggled by cacheConnection; it mirrors whether the cache service connection is live.
	 */
	private boolean cacheBound;

	/**
	 * Turns AudioService broadcasts into UI changes: play/pause visibility, the blinking pause
	 * indicator, seek bar, elapsed time and track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are dropped while the service holds another playlist, so this screen
			// never shows another screen's track or state.
			if (!isPlayingPlaylist())
				return;
			if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
				intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; valueOf
				// throws on anything else, including a missing extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing counts as playing for the buttons (the pause button is shown). The
					// blink is cancelled and the time is reset to 0:00 before the new track
					// reports positions.
					case Preparing:
						if (null != audioService)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						// stop blinking text
						if (null != blinkTimer && null != currentTimeView) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// and reset the seekbar
						if (null != seekBar) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// On stop, the seek bar is looked up again because onStop nulls it. The time
					// is zeroed and the time view is forced visible, because the blink may have
					// left it hidden.
					case Stopped:
						if (null == seekBar) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (null != seekBar) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// stop blinking text
						if (null != blinkTimer && null != currentTimeView) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// and reset the title
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							// statusText holds the last title text set; the title is blanked only
							// when it is not already showing the no-track message.
							setTrackTitle("");
						}
						break;
					// updateNowPlayingUi also schedules progressUpdater, so positions keep
					// advancing while playing.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						// stop blinking text
						if (null != blinkTimer && null != currentTimeView) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused is the only state that starts the blink; every other branch stops it
					// and makes the time view visible again.
					case Paused:
						updatePlayPauseButtons(false);
						// start blinking text
						if (null != blinkTimer) blinkTimer.start();
						break;
					default:
						break;
				}
				// Rows show per-track playback state, so the whole list is redrawn after any state
				// change. recyclerView is set in onCreate and is not null-checked here.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			} else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value moves the seek bar and is formatted by TimeFormatter for
				// the time text; without a seek bar only the text changes.
				if (null != seekBar) {
					int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no-track message. A non-empty text is replaced
				// with an empty title while the service is stopped, unless the title already shows
				// no-track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (null != audioService &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							null != statusText && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
				// Playback errors reuse the title line; a broadcast without a message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to Radio112103_PlaylistManager results: a loaded or expanded playlist is adopted and
	 * pushed to the list and service, a failed load falls back to expanding, and an expansion
	 * error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean loaded = "com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				// updateService becomes false when no service is bound, or when the service holds
				// a different non-null playlist. In those cases the service is not handed this
				// playlist, so it cannot interrupt another screen's playback.
				if (null == audioService
						|| null != audioService.getPlaylist() && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The current shuffle and repeat modes are read before the swap and written onto
				// the new playlist, so they win over whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the playlist through a static holder, not through the
				// broadcast intent.
				Playlist loadedPlaylist = Radio112103_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist runs regardless of updateService; it makes its own
					// check and keeps the service's current track when the playlists are the same.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					// The freshly loaded playlist is written back through the manager right away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// If the service was already paused on this playlist, the paused-state blink
					// is restored for the new screen.
					if (null != audioService && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// start blinking text
						if (null != blinkTimer) blinkTimer.start();
					}
				}
				return;
			}
			if ("com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is nothing usable to load, the playlist is rebuilt from the resource
				// arrays instead; that expansion reports back as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}
			// Same adoption as PLAYLIST_LOADED, but with no save here, because expandPlaylist
			// already asks the manager to save after expanding. The refresh indicator is then
			// collapsed.
			if ("com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (null == audioService
						|| null != audioService.getPlaylist() && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio112103_PlaylistManager.getCurrentPlaylist();
				if (null != expandedPlaylist) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
				return;
			}
			// Only the ERROR action gets through this test; PLAYLIST_SAVED and any other action
			// fall out with no effect.
			if (!"com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
				if (null != status) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect: it ends the refresh indicator that expandPlaylist started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and reconciles, for each playlist item, the cache service's record
	 * with the files on disk and with live playback. It returns Boolean true when any record
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground dereferences it at once.
		 */
		Radio112103 activity;

		@Override
		protected final Object doInBackground(Object[] parms) {
			boolean dataUpdated = false;
			// Needs both a playlist and a bound cache service; otherwise the result stays false
			// and nothing changes.
			if (null != activity.playlist && null != activity.audioCacheService) {
				boolean isCachingEnabled = CacheSettings.isEnabled();
				boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (null != activity.audioService) {
					// Decides whether the service is on this playlist. When it is not,
					// AudioItem.empty() is the comparison item, and every later use of sameTrack
					// is also gated on playingPlaylist.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = playingPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					dataUpdated = false;
					// The loop checks isCancelled before each item, so cancel from onStop stops it
					// between items.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (null != listItem) {
							String uri = listItem.uri;
							boolean sameTrack = listItem.isSameAs(playingItem);
							// if this item is cached
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// fileExists is false whenever caching is disabled. For example,
								// with caching off, every item flagged as cached gets its flag
								// cleared below.
								boolean fileExists = isCachingEnabled
										&& null != cacheItem.fileName
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								// fix items with a bad flag
								if (cacheItem.cached) {
									// Flagged as cached but the file is gone (or caching is off):
									// the flag is cleared.
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										dataUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// DOWNLOADED but not flagged: the flag is set if the file
									// exists, and the state goes back to NONE if it does not. Both
									// outcomes count as an update.
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataUpdated = true;
								}
								// cacheState is taken from the CacheItem fetched before the
								// repairs above.
								CacheItem.CacheState cacheState = cacheItem.state;
								// unfinished job
								if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// With auto-download on, QUEUED items are started again, but
									// only downloadable items that are not live streams.
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(listItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// not actually playing or streaming
									if (!playingPlaylist || !sameTrack) {
										// An item still marked PLAYING or STREAMING is reset to
										// STOPPED unless the service is actually on that track of
										// this playlist.
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										dataUpdated = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state. When stopped, its record is left alone.
							if (playingPlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dataUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the cached-flag repair runs; playback
					// states are left as they are because no live state is available to compare.
					int size = activity.playlist.size();
					dataUpdated = false;
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (null != listItem) {
							String uri = listItem.uri;
							// if this item is cached
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								boolean fileExists = isCachingEnabled
										&& null != cacheItem.fileName
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								// fix items with a bad flag
								if (cacheItem.cached) {
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										dataUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataUpdated = true;
								}
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.audioCacheService;
			}
			return dataUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			boolean dataUpdated = (Boolean) result;
			// A cancelled task (see onStop) never touches the list, even if it finished its pass.
			if (!isCancelled() && dataUpdated) {
				if (null != activity.recyclerView) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binding to AudioService: on connect it stores the service, refreshes the now-playing UI,
	 * shares this playlist with the service where that is safe, then runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes out of the binder's serviceRef; the steps below still check
			// it for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// update the UI
			updateNowPlayingUi();

			if (null != audioService && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					// start blinking text
					if (null != blinkTimer) blinkTimer.start();
				}
			}

			// Three cases. If the service has no playlist or an empty one, it is given this one
			// with autoplay off. If it already holds the same playlist, this screen adopts the
			// service's instance, keeping its current index and state, and points the adapter at
			// it. If it holds a different playlist, it is left untouched.
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null == servicePlaylist || servicePlaylist.size() == 0) {
					// if not, set us as the audio service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// don't start playing yet
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// if it is the same playlist,
					playlist = servicePlaylist;
					audioService.playerType = 3;
					// don't start playing yet
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An AutoPlayTrack index from the launching intent is played once and then reset
				// to -1. It also cancels the initial play-from-start.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					// if this is autoplay, surely not also initial autoplay
					initialAutoPlay = false;
				} else if (initialAutoPlay) {
					// On a fresh launch, track 0 plays only if the service is stopped, or paused
					// on another playlist, so a paused session of this playlist is not restarted.
					// refreshPlaylistView runs the same checks; whichever runs first with both
					// playlist and service present uses up the flags.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					initialAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here. audioService keeps its reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder unwrapping as the player connection, for the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the shared audio_cache.dat and then calls mergeAndDelete with this screen's
			// own cache file name.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112103_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheLoader is dropped together with the connection.
			cacheLoader = null;
		}
	};

	//
	// data fields
	//

	// UI fields

	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it with the accent colour from StationNames. Share
	 * text uses it to pick the station name.
	 */
	int themeColor = -1;

	protected RecyclerView recyclerView;
	/**
	 * Kept so the first fully visible row can be saved and the scroll position restored.
	 */
	protected LinearLayoutManager layoutManager;

	private CacheSession cacheLoader;

	// non-UI fields

	private int permissionRequestCode = -1;
	/**
	 * permissionRequestCode (1, 2 or 3 for ringtone, notification or alarm) and
	 * pendingRingtoneType (the playlist position of the chosen item) carry a ringtone request
	 * across permission prompts; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The screen's playlist, set by onCreate or by the manager broadcasts. It may be swapped for
	 * the service's instance when both are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * A single Toast is reused so quick successive messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;

	//
	// helper methods
	//

	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		// Applies the shuffle mode to this screen's playlist and to the service's playlist, which
		// may be a different object. It then saves the mode name under PLAYLIST_MODE in the shared
		// audio preferences and shows the message if it is non-empty.
		if (null != playlist) {
			playlist.shuffleMode = playlistMode;
		}
		// This local hides the field; from here on, playlist means the service's playlist.
		Playlist playlist = null;
		if (null != audioService)
			playlist = audioService.getPlaylist();
		if (null != playlist) {
			playlist.shuffleMode = playlistMode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat mode goes through the service's setter and onto this playlist, then is saved under
	 * REPEAT_MODE. A null or empty notification shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String notification) {
		if (null != audioService)
			audioService.setRepeatMode(repeat);
		if (null != playlist)
			playlist.repeatMode = repeat;
		SharedPreferences settings = getAudioPreferences();
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}
		if (null != notification && notification.length() > 0)
			showToast(notification);
	}

	/**
	 * OK and Cancel share one listener, which must tell them apart by whichButton; back-press or
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Saves the scroll position, along with this playlist's playback state and current index, in
	 * the activity's private preferences; restoreListIndex reads the position back.
	 */
	private void saveListIndex() {
		if (null != layoutManager) {
			// The layout manager reports -1 when no row is fully visible, for example with an
			// empty list; that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt(LIST_INDEX, listIndex);
					if (null != playlist) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		String eventName = "Radio";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * True only when a service is bound, this screen has a playlist, and the service's playlist
	 * isSameAs it. Most UI updates and the prev/next routing depend on this.
	 */
	private boolean isPlayingPlaylist() {
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showToast(String text) {
		// Empty or null text is ignored, so callers can pass an optional message directly.
		if (null != text && text.length() > 0) {
			if (null == toast)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily because onCreate never stores it; once found it stays cached,
	 * since onStop does not clear it.
	 */
	private void setCurrentTimeText(String text) {
		if (null == currentTimeView)
			currentTimeView = findViewById(R.id.time_current);
		if (null != currentTimeView)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is also what onSaveInstanceState saves, so the title survives recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (null == trackTitleView)
			trackTitleView = findViewById(R.id.track_title);
		if (null != trackTitleView)
			trackTitleView.setText(text);
	}

	/**
	 * Before API 23 there is no runtime WRITE_SETTINGS grant, so it always counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// disables the ringtone option.
		return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws, so callers pass
	 * only the three constants.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * A track index from the launch intent to play once the playlist and service are ready; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The display rotation seen at creation.
	 */
	private int lastRotation = -1;

	//
	//	override methods
	//

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the system write-settings screen. If the grant
		// now holds and a ringtone request is pending, it continues with the storage-permission
		// step; otherwise the pending request is dropped.
		if (50 == requestCode) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1)
					setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control-bar taps. Play, pause and stop go to the service as start intents. Prev and
	 * next either drive the service or only move the local selection. The shuffle and repeat
	 * indicators cycle their modes.
	 */
	@Override
	public void onClick(View view) {
		if (null != view) {
			int id = view.getId();
			// user pressed play
			if (id == R.id.play) {
				// Play makes this playlist the service's and starts the current index, or 0 when
				// there is no playlist. playerType 3 is the same value used at every hand-off in
				// this file.
				if (null != audioService) {
					// make our playlist the playlist of the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = null != playlist ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
					intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			// user pressed pause
			else if (id == R.id.pause) {
				// pause the audio service
				if (null != audioService)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			// user pressed stop
			else if (id == R.id.stop) {
				// stop the audio service
				if (null != audioService)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			// user pressed prev
			else if (id == R.id.prev) {
				// When the service is on this playlist, it does the skip. Otherwise only the
				// highlighted row moves and nothing starts playing.
				if (isPlayingPlaylist()) {
					// skip to the previous item
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (null != playlist) {
						// go to the previous item in the playlist
						playlist.previous();
						// update the view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// skip to the next item
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (null != playlist) {
						// go to the next item in the playlist
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
				// step with a toast.
				switch (getRepeatMode()) {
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
			}
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112103_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The parent activity class names come from the string-array resource activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] componentNames = this.getResources().getStringArray(R.array.activity_000_classes);
		return componentNames;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * PLAYLIST_MODE and REPEAT_MODE live in the shared audio preferences; the other three keys
	 * live in this activity's own preferences.
	 */
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String REPEAT_MODE = "REPEAT_MODE";
	private final static String CURRENT_TRACK = "currentTrack";
	private final static String PLAYER_STATE = "playerState";
	private final static String LIST_INDEX = "listIndex";

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (null == shuffleMode) {
			if (null != playlist)
				shuffleMode = playlist.shuffleMode;
			else if (null != audioService)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Named after AudioActivity, so these preferences are read and written under that shared name,
	 * not under this activity's name.
	 */
	private SharedPreferences getAudioPreferences() {
		String prefsName = "com.galravik.usanycradio.AudioActivity";
		return getSharedPreferences(prefsName, MODE_PRIVATE);
	}

	/**
	 * Builds the screen. It inflates the radio controls into the stub, wires the buttons and list,
	 * restores any saved track-info and refresh state, reads the autoplay extras, and then gets
	 * the playlist synchronously or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio112103_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if (null != viewStub) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// Passing -1 (View.NO_ID) means the inflated layout keeps its own root id.
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			if (null == inflatedView) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (null == playButton)
			playButton = findViewById(R.id.play);
		if (null != playButton)
			playButton.setOnClickListener(this);

		if (null == pauseButton)
			pauseButton = findViewById(R.id.pause);
		if (null != pauseButton)
			pauseButton.setOnClickListener(this);

		if (null == stopButton)
			stopButton = findViewById(R.id.stop);
		if (null != stopButton)
			stopButton.setOnClickListener(this);

		// The layout must contain this RecyclerView; several methods use it without a null check.
		// Fixed size lets RecyclerView skip re-measuring itself when the contents change.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = StationNames.getAccentColor(this);

		// the current state of the UI

		boolean fromNotification = false;
		boolean restoreData = false;

		if (savedInstanceState != null) {
			restoreData = true;
		}

		// These keys match the ones written in onSaveInstanceState. With no saved state, every
		// field falls back to false, null or 0.
		showingTrackInfo = savedInstanceState != null && savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState != null ? savedInstanceState.getString("LastBad7Html") : null;
		trackInfoItem = savedInstanceState != null ? (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo") : null;
		boolean needTrackInfo = trackInfoItem != null;
		trackTitle = savedInstanceState != null ? savedInstanceState.getString("TrackInfoTitle") : null;
		trackAlbum = savedInstanceState != null ? savedInstanceState.getString("TrackInfoAlbum") : null;
		trackArtist = savedInstanceState != null ? savedInstanceState.getString("TrackInfoArtist") : null;
		trackYear = savedInstanceState != null ? savedInstanceState.getString("TrackInfoYear") : null;
		trackShoutcast = savedInstanceState != null ? savedInstanceState.getString("TrackInfoShoutcast") : null;
		trackDescription = savedInstanceState != null ? savedInstanceState.getString("TrackInfoDescription") : null;
		trackInfoScrollY = savedInstanceState != null ? savedInstanceState.getInt("TrackInfoScrollY", 0) : 0;
		// The saved title text is reapplied at once, before the service connects.
		statusText = savedInstanceState != null ? savedInstanceState.getString("StatusText") : null;
		if (null != statusText)
			setTrackTitle(statusText);

		// The refresh indicator and menu state must be restored here because onCreateOptionsMenu
		// reads them.
		progressPending = savedInstanceState != null && savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState != null && savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState != null && savedInstanceState.getBoolean("PlaylistIsExpandable");

		Intent intent = getIntent();
		if (null != intent) {
			// AutoPlayTrack asks for a specific track; fromNotification, together with restored
			// state, turns off the play-from-start that follows a fresh launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// autoplay if we are not restoring state
		initialAutoPlay = !restoreData && !fromNotification;

		// initialAutoPlay, set just above, is true only for a fresh launch that did not come from
		// a notification. If the manager is already loading or expanding, for example after a
		// rotation, no new request is made; the screen waits for its broadcast and only recomputes
		// the expandable flags on a fresh start.
		if (Radio112103_PlaylistManager.isLoadingOrExpanding(this)) {
			if (!restoreData) {
				// The chained assignment sets playlistExpandable and needRefreshAction to the same
				// result.
				playlistExpandable =
						// if we need to expand the playlist,
						needRefreshAction = Playlist.isExpandable(this, R.array.Radio112103_track_types, R.array.Radio112103_track_files);
			}
			// if the playlist is expanding, show the refresh progress
			if (Radio112103_PlaylistManager.isExpanding(this)) {
				// Shows the refresh indicator, or queues it until the menu exists.
				showRefreshItem();
			}
		} else {
			playlistExpandable =
					// if we need to expand the playlist,
					Playlist.isExpandable(this, R.array.Radio112103_track_types, R.array.Radio112103_track_files);

			// if we have files to expand into a playlist,
			if (playlistExpandable) {
				// An expandable playlist also gets the refresh menu action.
				needRefreshAction = true;
				// load the playlist in the worker thread
				loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0);
			} else {
				// create the playlist here without using the worker thread
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio112103/radio_playlist_484517_504518_112103";
				expander = expander.withResources(this, R.array.Radio112103_track_files, R.array.Radio112103_track_titles, R.array.Radio112103_track_descriptions, R.array.Radio112103_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// create the playlist view
				refreshPlaylistView();
			}
		}

		// request the system to map the volume keys to the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
		AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the options menu. The share item is pinned to the action bar when enabled and removed
	 * otherwise. The refresh item is kept only for expandable playlists, and a refresh indicator
	 * queued before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// This is the only place refreshMenuItem is set, which is why showRefreshItem must
			// queue requests that arrive earlier.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's own overload is called with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Share text comes first from the service's now-playing title (skipping the no-track
			// message) plus the URI of a remote item. Failing that, it comes from this playlist's
			// current item, and as a last resort from the station name.
			case R.id.share:
				String listeningTo = "";
				if (null != audioService && audioService.hasTrack()) {
					// if we have a non-empty title,
					String currentTitle = audioService.getNowPlayingText();
					if (null != currentTitle && currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track))) {
						// For example, a title "Song" from a remote item gives the listening_to
						// text for "Song", then a space, then the item's URI.
						listeningTo = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					listeningTo = getListeningText(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so restoreListIndex can put it
				// back when the new playlist arrives.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle items leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				// stop the audio service
				if (null != audioService)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				break;
		}
		// if not, use super
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the scroll position and playback snapshot whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListIndex();
		// Set true only by onRetainCustomNonConfigurationInstance during a configuration change,
		// and reset here.
		retainInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The request codes 1, 2 and 3 match those passed by setRingtoneWithPermission;
		// pendingRingtoneType holds the playlist position. After any result the pending request is
		// cleared.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-checked when the user returns. An EXPANDED status
		// triggers a fresh expand; a SAVED status triggers a load with a 24-hour maximum age
		// (86,400,000 ms).
		if (playlistExpandable) {
			AdManager.refresh();
			//
			// check to see if the default playlist is out of date
			//
			PlaylistStatus statusPlaylistManager = Radio112103_PlaylistManager.getStatus(this);
			if (statusPlaylistManager == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (statusPlaylistManager == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		// The keys written here must match the ones onCreate reads.
		super.onSaveInstanceState(saveInstanceState);
		if (null != trackInfoItem) {
			saveInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while the track-info dialog is
		// showing; otherwise the last stored value is saved.
		if (showingTrackInfo && null != trackInfoView) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollview) {
				trackInfoScrollY = scrollview.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackArtist);
		saveInstanceState.putString("TrackInfoYear", trackYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int bgcolor, int mutedTextColor) {
		// -1 means no toolbar colour was found, so the controls keep their background.
		if (-1 != bgcolor) {
			toolbarColor = bgcolor;
			LinearLayout player = findViewById(R.id.music_controls);
			if (null != player)
				player.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(mutedTextColor);
	}

	/**
	 * Chooses the control text colour and tints the play, pause and stop icons and the title and
	 * time texts with it. -1 means take it from the toolbar theme, and if the theme has none, the
	 * previous textColor is kept.
	 */
	private void applyToolbarTheme(int mutedTextColor) {
		if (mutedTextColor == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				mutedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
				textColor = mutedTextColor;
			}
		} else {
			textColor = mutedTextColor;
		}
		// highlightColor defaults to the text colour and becomes the theme's accent when a toolbar
		// theme exists.
		highlightColor = textColor;
		int toolbarThemeAttribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttribute != 0) {
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttribute), textColor);
		}

		ImageView playImage = findViewById(R.id.play);
		if (null != playImage) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = findViewById(R.id.pause);
		if (null != pauseImage) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = findViewById(R.id.track_title);
		if (null != titleText) {
			titleText.setTextColor(textColor);
		}

		TextView timeText = findViewById(R.id.time_current);
		if (null != timeText) {
			timeText.setTextColor(textColor);
		}

		ImageView stopImage = findViewById(R.id.stop);
		if (null != stopImage) {
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Connects to playback: it binds AudioService once and registers the three receivers, then
	 * refreshes the now-playing UI in case the service is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// get user audio playback preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// if we have no connection already,
		if (!serviceBound && !serviceBinding) {
			// serviceBinding marks a bind in progress, so a second onStart before the connection
			// arrives does not bind again.
			serviceBinding = true;
			// start the audio service
			Intent startIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
			// connect to the audio service
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			IntentFilter filter;
			filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
			// Each filter also adds CATEGORY_DEFAULT, so intents that declare other categories do
			// not match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (null == setRingtoneReceiver) {
			IntentFilter filter;
			filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (null == playlistManagerReceiver) {
			IntentFilter filter;
			filter = new IntentFilter("com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.usanycradio.Radio112103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateNowPlayingUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist if the manager is idle, cancels the cache
	 * sync, unbinds, unregisters every receiver, stops the one-second updates, and drops the
	 * cached views so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Saving is skipped while the manager is saving or expanding, to avoid starting an
			// overlapping save.
			if (!Radio112103_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// cancel the metadata task
		if (null != metadataTask) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// unbind from the service
		if (serviceBound) {
			unbindService(playerConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = serviceBinding = false;
		}
		// unregister all receivers
		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (null != currentTimeView) {
			// Removes the pending progressUpdater posted on this view.
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// reset member variables
		trackTitleView = null;
		// trackTitleView and seekBar are looked up again on demand; nulling trackTitleView also
		// lets updateNowPlayingUi reset the title on the next start.
		seekBar = null;
		// reset menu
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Any track-info fetch still running is cancelled, and the pending item is cleared before
		// the base class destroys the activity.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// release our reference to the running service
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Creates the two managed dialogs, track info and the fetching spinner; their contents are
	 * filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner also cancels the fetch, and removeDialog discards the
				// instance so the next showDialog rebuilds it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills the track-info dialog from the trackXxx fields, or starts the right metadata fetch
	 * when the spinner dialog appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional section (artist, album, year, Shoutcast, description) has a heading,
			// divider and text, all shown when its value is non-empty and all hidden otherwise.
			if (showingTrackInfo && null != trackInfoView) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleView) {
					titleView.setText(null != trackTitle && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackArtist && trackArtist.length() > 0) {
					if (null != artistHeading)
						artistHeading.setVisibility(View.VISIBLE);
					if (null != artistLine)
						artistLine.setVisibility(View.VISIBLE);
					if (null != artistText) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading)
						artistHeading.setVisibility(View.GONE);
					if (null != artistLine)
						artistLine.setVisibility(View.GONE);
					if (null != artistText)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackAlbum && trackAlbum.length() > 0) {
					if (null != albumHeading)
						albumHeading.setVisibility(View.VISIBLE);
					if (null != albumLine)
						albumLine.setVisibility(View.VISIBLE);
					if (null != albumText) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading)
						albumHeading.setVisibility(View.GONE);
					if (null != albumLine)
						albumLine.setVisibility(View.GONE);
					if (null != albumText)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackYear && trackYear.length() > 0) {
					if (null != yearHeading)
						yearHeading.setVisibility(View.VISIBLE);
					if (null != yearLine)
						yearLine.setVisibility(View.VISIBLE);
					if (null != yearText) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading)
						yearHeading.setVisibility(View.GONE);
					if (null != yearLine)
						yearLine.setVisibility(View.GONE);
					if (null != yearText)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackShoutcast && trackShoutcast.length() > 0) {
					if (null != shoutcastHeading)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (null != shoutcastLine)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (null != shoutcastText) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading)
						shoutcastHeading.setVisibility(View.GONE);
					if (null != shoutcastLine)
						shoutcastLine.setVisibility(View.GONE);
					if (null != shoutcastText)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackDescription && trackDescription.length() > 0) {
					if (null != descriptionHeading)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (null != descriptionLine)
						descriptionLine.setVisibility(View.VISIBLE);
					if (null != descriptionText) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout; before that the ScrollView
						// has no content height to scroll into.
						if (null != scrollView) {
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (null != descriptionHeading)
						descriptionHeading.setVisibility(View.GONE);
					if (null != descriptionLine)
						descriptionLine.setVisibility(View.GONE);
					if (null != descriptionText)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch depends on the item type. A live stream uses a Shoutcast query, an asset
			// reads a file descriptor from the APK assets, and anything else goes through the
			// remote task. The chosen task is stored in trackInfoTask so it can be cancelled.
			AudioItem item = this.trackInfoItem;
			if (null != item) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the query and shows the
					// dialog with empty metadata.
					if (differsFromLastBadHtml(item.uri)) {
						this.trackInfoItem = item;
						Radio112103Closure15 callback = new Radio112103Closure15(this, item);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				this.trackInfoItem = item;
				Radio112103Closure16 callback = new Radio112103Closure16(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = null != playlist ? playlist.folder : null;
						// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
						// or empty folder uses the uri alone.
						String path = null != folder && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the task and pending item are cleared and
						// Radio112103Closure17 is posted to the handler for this item.
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;
						if (null != handler) {
							handler.post(new Radio112103Closure17(this, item));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, Radio112103Closure18 is posted instead.
			if (null != handler) {
				handler.post(new Radio112103Closure18(this));
			}
		}
	}

	/**
	 * False for a null value and for one equal to lastBadHtml.
	 */
	private boolean differsFromLastBadHtml(String html) {
		return null != html && !html.equals(lastBadHtml);
	}

	/**
	 * These static helpers give the closure classes access to private instance state; the clear
	 * helpers always return 0 or null.
	 */
	static void showTrackInfo(Radio112103 radio, AudioItem item, TrackInfo metadata) {
		radio.showTrackInfo(item, metadata);
	}

	static int clearTrackInfoScrollY(Radio112103 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingItem(Radio112103 radio) {
		radio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio112103 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	// replace the progress dialog with the track info dialog
	private void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
		// Clears the task and pending item at once; the dialog swap itself is posted to the
		// main-thread handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The spinner is removed before the info dialog is shown, and the scroll is
					// reset so a new track opens at the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo metadata) {
		String shoutcastText;
		// Metadata is compared to TrackInfo.empty() by identity, so only that exact object counts
		// as no metadata.
		if (null != metadata && metadata != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// For example, item title "Station" and song title "Tune" give "Station", two line
			// separators, then "Tune"; an empty song title leaves just "Station".
			trackTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			// Five lines: online or offline (online when status is non-zero), current and unique
			// listeners, peak, maximum, and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		// Artist, album and year are always empty after this, so their sections are hidden; the
		// description comes from the playlist item.
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	// hand the new playlist to the audio service, keeping the current track if it is the same playlist
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Pushes newPlaylist to the service while keeping the service's current track. It returns
		// early, without handing anything over, when the service holds an unrelated playlist.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				// The check is against the playlist field, which the receivers have already set to
				// newPlaylist. Only when the service's playlist does not match but isSameAs
				// newPlaylist does the index get re-derived.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is its current
					// item. Otherwise the current item is searched for in newPlaylist, first by
					// item and then by URI, giving -1 when absent.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid for the new playlist leaves its own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist carries the service's live playback state so row states draw
				// correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * initialAutoPlay: play from the start once the playlist and service are both ready, as set in
	 * onCreate. retainInstance: true only during a configuration-change retain.
	 */
	private boolean initialAutoPlay;
	private boolean retainInstance;

	/**
	 * Builds share text for one item. For example, title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)", and a remote item appends a space and its URI. An item with no title uses
	 * its URI alone. The result is always wrapped in the listening_to string, even for a null
	 * item.
	 */
	private String getListeningText(AudioItem item) {
		String listeningTo = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;

				String trackText = title;
				// Brackets appear only when at least one of artist, album and year is non-empty,
				// and the present ones are joined by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += ", " + album;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}
				listeningTo = trackText;
				if (item.isRemote())
					listeningTo = (listeningTo.length() > 0 ? listeningTo + " " : listeningTo) + item.uri;
			} else {
				String uri = item.uri;
				if (null != uri && uri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	// set a ringtone, asking for the external storage permission first if needed
	private void setRingtoneWithPermission(int requestCode, int listItemNumber) {
		// Records the pending request first so the permission callbacks can complete it. Without
		// storage permission it shows the rationale dialog or asks directly; the grant comes back
		// through onRequestPermissionsResult with the same request code.
		permissionRequestCode = requestCode;
		pendingRingtoneType = listItemNumber;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// If we should give explanation of requested permissions
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code (1, 2 or 3) is reused as the permission
										// request code, which is how onRequestPermissionsResult
										// knows which ringtone type to set.
										ActivityCompat.requestPermissions(Radio112103.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With permission already held, the ringtone is set at once and the pending state is
			// cleared.
			switch (requestCode) {
				case 1:
					setRingtone(listItemNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(listItemNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(listItemNumber, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	// send an intent to set a ringtone. our permission to write to the external storage has already been asserted
	private void setRingtone(int index, int ringtoneType) {
		// Runs its checks in order: storage mounted, playlist present, position valid, item not a
		// live stream, and telephony present for the phone ringtone type. Each failure gives its
		// own toast.
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						// send the set ringtone intent to the SetRingtoneService
						Intent broadcastIntent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService gets the item, the playlist folder and the type; its
						// outcome is broadcast back to SetRingtoneReceiver.
						broadcastIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						broadcastIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						broadcastIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(broadcastIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the list position as their item id and the action as their group id,
		// as added in onCreateItemContextMenu.
		int positionId = item.getItemId();
		if (positionId != -1) {
			int menuId = item.getGroupId();
			// The info group takes the else branch below; every other group is dispatched by this
			// switch.
			if (menuId != InfoMenuId) {
				switch (menuId) {
					case RingtoneMenuId:
						if (ringtoneEnabled) {
							// WRITE_SETTINGS is checked first; without it the user is sent to
							// system settings, and the storage-permission step continues from
							// onActivityResult.
							if (canWriteSettings()) {
								setRingtoneWithPermission(1, positionId);
							} else {
								requestWriteSettingsPermission(1, positionId);
							}
						}
						break;
					case NotificationMenuId:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, positionId);
							} else {
								requestWriteSettingsPermission(2, positionId);
							}
						}
						break;
					case AlarmMenuId:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, positionId);
							} else {
								requestWriteSettingsPermission(3, positionId);
							}
						}
						break;
					case ShareMenuId:
						if (shareEnabled) {
							String shareMediaText = "";
							if (null != this.playlist) {
								AudioItem audioItem = this.playlist.getItem(positionId);
								if (null != audioItem) {
									shareMediaText = getListeningText(audioItem);
									// A share with no text falls back to the station name.
									if (shareMediaText.length() == 0)
										shareMediaText = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
									Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMediaText);
									startActivity(shareIntent);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
						break;
					case DownloadMenuId:
						// a non-stream item is selected, download and play it
						if (null != playlist) {
							AudioItem listItem = playlist.getItem(positionId);
							// Only downloadable, non-live items get this action. The download
							// finishes by firing a PLAY intent that restores the playlist and
							// starts this track.
							if (null != listItem && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
								// allocate a unique request code
								final int requestCode = IdGenerator.next();
								// Holds the same object as the field.
								Playlist playlist = this.playlist;
								String title = listItem.title;
								// pass data to the autoplay intent
								Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
								// The play intent carries the track index, player type, playlist
								// id, the manager's action prefix and the title when present.
								intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", positionId);
								intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
								if (null != playlist) {
									intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
								}
								// to initialize the correct playlist manager when the autoplay intent runs
								String playlistManagerPrefix = Radio112103_PlaylistManager.getActionPrefix();
								// The prefix identifies Radio112103_PlaylistManager to
								// AudioService when the autoplay intent runs.
								intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
								if (null != title && !title.isEmpty()) {
									intent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
								}
								// restore the specified playlist after the file is downloaded
								Intent loadIntent = Radio112103_PlaylistManager.createLoadIntent(this, "Radio112103_playlist.json");
								// The reload intent points at the saved playlist JSON, so the
								// download can bring the playlist back before playing.
								PendingIntent loadPending = PendingIntent.getService(
										this, IdGenerator.next(), loadIntent, 0);
								intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", loadPending);
								// Each PendingIntent gets a fresh IdGenerator request code;
								// Android would otherwise reuse an existing PendingIntent for an
								// equal intent with the same code, and one download's autoplay
								// could override another's.
								PendingIntent autoplayPending = PendingIntent.getService(
										this, requestCode, intent, 0);
								if (null != autoplayPending) {
									// Goes directly to the bound cache service when there is one;
									// otherwise an equivalent DOWNLOAD intent starts the service.
									if (null != audioCacheService) {
										// download the file and send the autoplay intent when done
										audioCacheService.enqueueDownload(listItem.uri, false, true, autoplayPending);
									} else {
										// send a download intent to the AudioCacheService
										Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", listItem.uri);
										downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", autoplayPending);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case DownloadToCacheMenuId:
						// a non-stream item is selected, download it but do not play it
						if (null != playlist) {
							// Same download without autoplay, again limited to downloadable,
							// non-live items.
							AudioItem listItem = playlist.getItem(positionId);
							if (null != listItem && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
								String uri = listItem.uri;
								if (null != audioCacheService) {
									audioCacheService.downloadFile(uri);
								} else {
									Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", uri);
									intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
									// start the audio cache service
									startService(intent);
								}
							}
						}
						break;
					case CancelDownloadMenuId:
						// Cancelling needs the bound cache service; without it this action does
						// nothing.
						if (null != playlist && null != audioCacheService) {
							AudioItem listItem = playlist.getItem(positionId);
							if (null != listItem) {
								String uri = listItem.uri;
								audioCacheService.cancelDownload(uri);
							}
						}
						break;
					case PauseSongMenuId:
					// Both the pause-song and play-song groups start the track.
					case PlaySongMenuId:
						playTrack(positionId);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case PauseAudioServiceMenuId:
						// Pause and stop act only when the service is on this playlist and the
						// chosen row is its current track; autoplay is turned off before the
						// action is sent.
						if (null != audioService && null != playlist
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId)) {
							audioService.playerType = 3;
							// don't start playing yet
							audioService.setAutoPlay(false);

							// pause the audio service
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case StopAudioServiceMenuId:
						if (null != audioService && null != playlist
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId)) {
							audioService.playerType = 3;
							// don't start playing yet
							audioService.setAutoPlay(false);

							// stop the audio service
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					case ResetSongMenuId:
						if (null != audioService && null != playlist) {
							boolean updated = false;
							// On the current track, service playback is reset as well. In both
							// branches the cache entry for that URI gets setItemNumber(uri, 0),
							// and the list is redrawn.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId)) {
								audioService.playerType = 3;
								// don't start playing yet
								audioService.setAutoPlay(false);
								audioService.resetPlayback();
								if (null != audioCacheService)
									audioCacheService.setItemNumber(playlist.getUri(positionId), 0);
								updated = true;
							} else if (null != audioCacheService) {
								audioCacheService.setItemNumber(playlist.getUri(positionId), 0);
								updated = true;
							}
							if (updated) {
								// update the view
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (null != adapter) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case DeleteTrackMenuId:
						// delete file content for this entry
						if (null != playlist) {
							// Deletion goes to the bound cache service, or by DELETE intent when
							// it is not bound.
							AudioItem listItem = playlist.getItem(positionId);
							if (null != listItem) {
								String uri = listItem.uri;
								if (null != audioCacheService) {
									audioCacheService.deleteFile(uri);
								} else {
									// send a delete intent to the AudioCacheService
									Intent deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", uri);
									// start the audio cache service
									startService(deleteIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (null != playlist) {
				// show the track info dialog
				AudioItem listItem = playlist.getItem(positionId);
				if (null != listItem) {
					trackInfoItem = listItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Any handled group, including one that did nothing, consumes the event; a -1 item id
			// goes to the base class.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Invalid positions get no menu at all. A null item gets the generic header and no info
		// entry.
		if (null != playlist && playlist.isValidIndex(index)) {
			AudioItem listItem = playlist.getItem(index);
			if (null != listItem) {
				// set the context menu header and object
				menu.setHeaderTitle(listItem.title);
				// The row position is used as the item id so onContextItemSelected gets it back.
				menu.add(InfoMenuId, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone, notification and alarm entries also depend on their enable flags, and the
			// ringtone entry needs telephony.
			if (ringtoneEnabled && hasTelephony())
				menu.add(RingtoneMenuId, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(NotificationMenuId, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(AlarmMenuId, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(ShareMenuId, index, 0, R.string.audio_context_menu_share);
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int listItemNumber) {
		// Saves the pending request, then asks the user to open the write-settings screen;
		// declining or cancelling clears the pending state.
		permissionRequestCode = requestCode;
		pendingRingtoneType = listItemNumber;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens this app's own write-settings page; the
								// result returns to onActivityResult with code 50.
								intent.setData(Uri.parse("package:com.galravik.usanycradio"));
								startActivityForResult(intent, 50);
								break;
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	// updates the seekbar and the time text while playing
	private Runnable progressUpdater = new Runnable() {
		// Each run reads the service position into the seek bar and time text and reposts itself
		// after 1000 ms while the service is playing. It posts on the seek bar when one exists and
		// on the time view otherwise.
		@Override
		public final void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int position = audioService.getPosition();
					// -1 from the service shows as 0:00 in the time text.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// if we are still playing, fire again soon
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					// if we are still playing, fire again soon
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Set in onCreateOptionsMenu; null until the menu is built, and null when there is no refresh
	 * action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A refresh-indicator request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the menu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in progressPending.
	 */
	private void showRefreshItem() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the refresh item if present and always clears any queued request.
	 */
	private void hideRefreshItem() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Does nothing unless the service is on this playlist. It updates the time text, starts the
	 * one-second updater while playing, and sets the buttons.
	 */
	private void updateNowPlayingUi() {
		if (null != audioService && isPlayingPlaylist()) {
			// if the audio service has a track to play,
			if (audioService.hasTrack()) {
				// The title is set only while trackTitleView is null; onStop and playTrack null it
				// so the next call refreshes the title.
				if (null == trackTitleView) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// update the time text
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// if we are still playing, fire again soon
				if (audioService.isPlaying() && null != currentTimeView) {
					// The pending run is removed before reposting, so repeated calls leave only
					// one updater scheduled.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows. The two are never visible at once.
		boolean hasTrack = isPlaying && isPlayingPlaylist();
		if (null == playButton)
			playButton = findViewById(R.id.play);
		if (null != playButton) {
			if (hasTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (null == pauseButton)
			pauseButton = findViewById(R.id.pause);
		if (null != pauseButton) {
			if (hasTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// save the full expanded playlist
	private void savePlaylist() {
		// The playlist goes through the manager's static holder before the SAVE intent starts;
		// only the file name travels in the intent.
		Intent savePlaylistIntent = new Intent("com.galravik.usanycradio.Radio112103.PlaylistManager.action.SAVE", null, this, Radio112103_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112103_playlist.json");
		// send the complete serializable playlist
		Radio112103_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Asks the manager to load the saved playlist JSON if it is no older than cachePeriod
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long cachePeriod) {
		// start the playlist manager to load the playlist
		Intent savePlaylistIntent = new Intent("com.galravik.usanycradio.Radio112103.PlaylistManager.action.LOAD", null, this, Radio112103_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112103_playlist.json");
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", cachePeriod);
		startService(savePlaylistIntent);
	}

	//
	// startup helper methods
	//

	// fill the list adapter with the playlist and autoplay if requested
	private void refreshPlaylistView() {
		// Creates the adapter once and afterwards only swaps its playlist, then restores the saved
		// scroll position.
		if (null == recyclerView)
			return;
		// create the file adapter
		RecyclerView.Adapter adapter = null;
		if (null == recyclerView.getAdapter()) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112103);
			recyclerView.setAdapter(adapter);
		} else {
			if (null != recyclerView) {
				adapter = recyclerView.getAdapter();
				if (null != adapter) {
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
					playlistAdapter.setPlaylist(playlist);
				}
			}
		}
		restoreListIndex();
		// Uses the same autoplay rules as the service connection, but only when both playlist and
		// service are present. A requested track likewise plays only if the service is stopped, or
		// paused elsewhere, and both flags are used up either way.
		if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				initialAutoPlay = false;
			} else if (initialAutoPlay) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				initialAutoPlay = false;
			}
		}
	}

	private void expandPlaylist() {
		// start the playlist manager to expand the playlist
		Intent savePlaylistIntent = new Intent("com.galravik.usanycradio.Radio112103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112103_PlaylistManager.class);
		// Unlike the synchronous path in onCreate, this expander gets no resource arrays; their
		// ids go in the intent and the manager expands them off the UI thread.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio112103/radio_playlist_484517_504518_112103";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// offload the resource array expansion to the playlist manager
		Radio112103_PlaylistManager.setCurrentPlaylist(expander.build());
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112103_track_files);
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112103_track_titles);
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112103_track_descriptions);
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112103_track_types);
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112103_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not save.
		savePlaylistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(savePlaylistIntent);
		// The refresh indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// collapses it.
		showRefreshItem();
	}

	/**
	 * Selects the row, hands this playlist to the service and starts the track. If the service is
	 * not bound, it binds with the same play intent and lets the connection update the UI.
	 */
	private void playTrack(int index) {
		if (null != playlist)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The track comes from the adapter; without one, or for an index it cannot resolve,
		// nothing is sent to the service.
		AudioItem track = null != adapter ? (AudioItem) adapter.getItem(index) : null;
		if (null != track && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// don't start playing yet
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
			// and start it playing
			startService(intent);
			// update the view
			trackTitleView = null;
			// Binding again sets serviceBinding so onStart will not bind a second time.
			if (!serviceBound) {
				serviceBinding = true;
				// reconnect to the audio service
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	// dialog constants
	protected static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and removeDialog: 2 is the track-info dialog and 3 is the fetching
	 * spinner.
	 */
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True while the track-info dialog is shown; it is saved across recreation so onPrepareDialog
	 * refills it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose metadata is being fetched; non-null means a fetch is pending, and it is saved
	 * across recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch, cancelled from the spinner, from onDestroy, or replaced when a
	 * new fetch starts.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URI compared in differsFromLastBadHtml; volatile so a write from another thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * serviceBound is true between connection and unbind; serviceBinding is true from bindService
	 * until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// UI fields

	private TextView trackTitleView;
	/**
	 * Found lazily by setCurrentTimeText; also the view that progressUpdater and the blink timer
	 * act on.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// non-UI fields

	private String statusText;
	private int textColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;

	/**
	 * Each flag gates both adding the matching context-menu entry and acting on it; with ringtone,
	 * notification and alarm false, only info and share appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The visibility the blink timer applies on its next tick; it flips every run.
	 */
	private boolean titleVisible = false;

	/**
	 * Created on the main thread, so posted runnables run there and may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * While running, each tick alternates the time text between visible and invisible. The Paused
	 * state starts it; the other states stop it and force the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (null != currentTimeView) {
				// blink the time text
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				// change direction
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Context-menu group ids: menu.add uses them and onContextItemSelected switches on them, so
	 * the values must stay distinct.
	 */
	final static int RingtoneMenuId = 1;
	final static int NotificationMenuId = 2;
	final static int AlarmMenuId = 3;
	final static int ShareMenuId = 4;
	final static int InfoMenuId = 6;

	/**
	 * These groups are handled by onContextItemSelected like the ones above; their values must not
	 * clash with the other menu ids.
	 */
	final static int DownloadMenuId = 11;
	final static int DownloadToCacheMenuId = 12;
	final static int CancelDownloadMenuId = 13;
	final static int PauseSongMenuId = 14;
	final static int PlaySongMenuId = 15;
	final static int PauseAudioServiceMenuId = 16;

	final static int StopAudioServiceMenuId = 17;
	final static int ResetSongMenuId = 18;
	final static int DeleteTrackMenuId = 19;
}
