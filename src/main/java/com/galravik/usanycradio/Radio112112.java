/*
 * Drives a radio station screen: a RecyclerView shows the playlist, a bar holds play, pause and
 * stop controls, and dialogs show per-track information, while every playback request goes by
 * intent to a bound AudioService. The playlist is either built straight from resource arrays or
 * comes from a separate playlist-manager service that loads, expands and saves the
 * Radio112112_playlist.json file and answers by local broadcast; PlaylistManagerReceiver applies
 * the result, reconciles it with whatever the audio service already holds and refreshes the list.
 * The service is bound and the three receivers are registered in onStart and released in onStop,
 * so broadcast-driven updates only arrive between those calls. Track info, sharing, ringtone
 * requests and shuffle or repeat choices start from menus and pass through shared fields such as
 * playlist, audioService, pendingItem and the pending permission pair, which later callbacks read
 * back.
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

public class Radio112112 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ItemContextMenuListener
{
 /**
  * Dialog ids for the managed showDialog API; onCreateDialog builds each dialog once and
  * onPrepareDialog fills it every time it is shown.
  */
 private static final int DIALOG_INFO = 2;
 private static final int DIALOG_PROGRESS = 3;
 /**
  * Request code for the system write-settings screen; onActivityResult matches it to resume a
  * parked ringtone request.
  */
 private static final int REQ_CODE_SETTINGS = 50;

 /**
  * Pending permission types, which also serve as the request codes passed to requestPermissions,
  * so onRequestPermissionsResult can switch on them directly. They are not RingtoneManager
  * constants: SET_ALARM is 3 here, while TYPE_ALARM is 4.
  */
 private static final int SET_RINGTONE = 1;
 private static final int SET_NOTIFICATION = 2;
 private static final int SET_ALARM = 3;

 private static boolean defaultEnabled = true;

 /**
  * Static helper shared by every instance of this screen; isParentReachable asks it whether the
  * parent screen can be reached.
  */
 private static AndromoActivity.ActivityHelper sharedState =
     new AndromoActivity.ActivityHelper();

 private int toolbarColor;
 private String statusText;
 /**
  * Set from the binder in onServiceConnected and cleared in onDestroy; almost every control checks
  * it for null first, because binding completes asynchronously.
  */
 private AudioService audioService;
 private AudioServiceReceiver audioServiceReceiver;
 private boolean cacheBound;
 /**
  * Filled by cacheConnection. Download and delete actions fall back to sending intents to
  * AudioCacheService while this is null.
  */
 private AudioCacheService audioCacheService;
 private SetRingtoneReceiver ringtoneReceiver;
 private PlaylistManagerReceiver playlistReceiver;
 private LocalBroadcastManager broadcastManager;
 /**
  * Background cache reconciliation; onStop cancels it, and onPostExecute skips its list refresh
  * once cancelled.
  */
 private PlaylistCacheTask cacheTask;
 private View trackInfoView;
 /**
  * Contents of the track info dialog are kept in fields so onPrepareDialog can redraw them and
  * onSaveInstanceState can carry them across recreation; trackInfoScrollY restores the dialog's
  * scroll offset.
  */
 int trackInfoScrollY;
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 /**
  * The track whose info is being fetched and the task fetching it. Both are set while the progress
  * dialog is up, and cancelling that dialog cancels the task and clears both.
  */
 AudioItem pendingItem;
 TrackInfoTask pendingTask;
 /**
  * Stream uri that isNewHtml rejects: onPrepareDialog skips the network lookup for it and shows
  * empty info instead. volatile makes a write from another thread visible to the main thread.
  */
 volatile String lastBadHtml;
 /**
  * True when the track arrays call for expansion by the playlist manager; only then does the
  * screen load, save and re-expand the playlist file.
  */
 private boolean playlistExpandable;
 /**
  * Set on a fresh launch that was not started from a notification. Whichever of onServiceConnected
  * or refreshPlaylistAdapter first sees both a playlist and a service may start track 0, and then
  * clears it.
  */
 private boolean autoPlayOnResume;
 private boolean retainingInstance;
 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;
 private MenuItem refreshMenuItem;
 /**
  * Expanding the refresh action view signals work in progress; when expansion starts before the
  * menu exists, this flag holds the request until onCreateOptionsMenu runs.
  */
 private boolean startProgressWhenReady;
 /**
  * Whether the options menu keeps the refresh item; saved across recreation.
  */
 private boolean needRefreshAction;
 /**
  * True while the info dialog is open. Its buttons and cancel reset it, and onCreate passes a max
  * age of zero to loadPlaylistFile while it, or a pending lookup, is set.
  */
 boolean showingTrackInfo;
 /**
  * Playlist shown in the list. It can be the very object the service holds: onServiceConnected
  * adopts the service's instance when isSameAs says they match.
  */
 private Playlist playlist;
 private CacheSession cacheSession;
 private SeekBar seekBar;
 private TextView currentTimeView;
 private TextView trackTitleView;
 private ImageButton playButton;
 private ImageButton pauseButton;
 private ImageButton stopButton;
 /**
  * Passed to StationNames.getStationName to build fallback share text; assigned once in onCreate.
  */
 int appIconId = -1;
 /**
  * Permission request parked while a dialog, the system prompt or the settings screen is open; -1
  * in both means nothing is pending, and every outcome path resets both.
  */
 private int pendingPermissionType = -1;
 private int pendingRequestId = -1;
 private PlayerType podcastMode = PlayerType.STREAM;
 /**
  * A single Toast reused by showToast, which replaces its text on each call.
  */
 private Toast toast = null;
 private int toolbarTextColor = -536870913;
 private int toolbarAccentColor = -536870913;
 /**
  * serviceBinding marks a bindService call still in flight so onStart does not bind twice;
  * serviceBound turns true only when the connection callback runs.
  */
 private boolean serviceBound = false;
 private boolean serviceBinding = false;
 /**
  * Switches for the track context menu and the share action; the three sound options start false,
  * so their entries are not added while they stay false.
  */
 private boolean ringtoneAllowed = false;
 private boolean notificationAllowed = false;
 private boolean alarmAllowed = false;
 private boolean shareAllowed = true;
 private boolean shareVisible = true;
 /**
  * Phase of the paused-time blink: each tick applies it to currentTimeView and then flips it.
  */
 private boolean blinkVisible = false;
 /**
  * Created during construction on the main thread, so posts from lookup callbacks run on the UI
  * thread.
  */
 private final Handler mainHandler = new Handler();
 private int rotation = -1;
 /**
  * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes priority over
  * autoPlayOnResume and is reset once played.
  */
 private int autoPlayTrack = -1;

 private ServiceConnection playbackConnection = new ServiceConnection()
 {
  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
   audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
   serviceBound = true;
   // Refresh the controls first so the title and time reflect whatever the service was already
   // doing before the bind.
   updatePlayback();
   // A service already paused on this playlist starts the blinking time display, matching what a
   // Paused broadcast does.
   if (audioService != null && isCurrentPlaylistPlaying()
       && audioService.getState() == AudioService.PlaybackState.Paused) {
    startBlinking(Radio112112.this);
   }

   // Reconcile playlists. If the service holds a non-empty playlist that isSameAs ours, adopt the
   // service's instance so its position drives the list; if it holds none or an empty one, give it
   // ours; if it holds a different non-empty list, leave it alone.
   if (playlist != null && audioService != null) {
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null && servicePlaylist.size() != 0) {
     if (playlist.isSameAs(servicePlaylist)) {
      playlist = servicePlaylist;
      // Player type 3 is the same value the activity sends as the PLAYER_TYPE extra in its play
      // intents.
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
       adapter.setPlaylist(servicePlaylist);
      }
     }
    } else {
     audioService.setPlaylist(playlist);
     audioService.playerType = 3;
     audioService.setAutoPlay(false);
    }

    // A track index from the launch intent wins over auto play of the first track, and playing it
    // also cancels autoPlayOnResume.
    if (autoPlayTrack >= 0) {
     playTrack(autoPlayTrack);
     autoPlayTrack = -1;
     autoPlayOnResume = false;
     return;
    }

    if (autoPlayOnResume) {
     // Track 0 starts only if the service is stopped, or paused on some other playlist. Example:
     // stopped service gives playTrack(0); service paused on this same playlist stays paused.
     if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
      playTrack(0);
     }
     autoPlayOnResume = false;
    }
   }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
   serviceBound = false;
  }
 };

 private ServiceConnection cacheConnection = new ServiceConnection()
 {
  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
   audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
   cacheBound = true;
   // Selects the shared cache file first, then hands mergeAndDelete this screen's own cache file
   // name.
   audioCacheService.selectCache("audio_cache.dat");
   audioCacheService.mergeAndDelete("Radio112112_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
   cacheBound = false;
   cacheSession = null;
  }
 };

 /**
  * Each tick toggles the time label between visible and invisible. startBlinking starts the ticks
  * on pause; showCurrentTime stops them and leaves the label visible.
  */
 private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
  {
   @Override
   public final void run() {
    if (currentTimeView != null) {
     if (blinkVisible) {
      currentTimeView.setVisibility(View.VISIBLE);
     } else {
      currentTimeView.setVisibility(View.INVISIBLE);
     }
     blinkVisible = !blinkVisible;
    }
   }
  });

 /**
  * Self-rescheduling one-second tick that refreshes the elapsed time. It stops reposting as soon
  * as isPlaying is false, and updatePlayback restarts it.
  */
 private Runnable progressRunner = new Runnable()
 {
  @Override
  public final void run() {
   if (audioService != null) {
    if (seekBar != null) {
     int pos = audioService.getPosition();
     // A position of -1 means the service has none, so the label falls back to 0:00.
     if (pos != -1) {
      seekBar.setProgress(pos);
      setTimeText(TimeFormatter.format(pos));
     } else {
      seekBar.setProgress(pos);
      setTimeText("0:00");
     }

     if (audioService.isPlaying()) {
      seekBar.postDelayed(progressRunner, 1000L);
     }
     return;
    }

    // Without a seek bar, only the label is updated and the next tick is posted on the label view
    // instead.
    int pos = audioService.getPosition();
    if (pos != -1) {
     setTimeText(TimeFormatter.format(pos));
    } else {
     setTimeText("0:00");
    }

    if (audioService.isPlaying()) {
     currentTimeView.postDelayed(progressRunner, 1000L);
    }
   }
  }
 };

 /**
  * Static reset of cacheSession. It always returns null, the field's new value, so a caller can
  * assign the result.
  */
 static CacheSession clearCacheLoader(Radio112112 radio) {
  radio.cacheSession = null;
  return null;
 }

 /**
  * Builds share text from the title plus a parenthesised list of artist, album and year, skipping
  * blank ones. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); album B
  * with no artist gives Song (B, 1999). Remote items get a space and their uri appended; a null
  * item yields listening_to with an empty argument.
  */
 private String formatNowPlaying(AudioItem item) {
  String text = "";
  if (item != null) {
   String title = item.title;
   if (title != null && title.length() > 0) {
    String artist = item.artist;
    String album = item.album;
    String year = item.year;
    boolean hasArtist = artist != null && artist.length() > 0;
    boolean hasAlbum = album != null && album.length() > 0;
    boolean hasYear = year != null && year.length() > 0;
    if (hasArtist || hasAlbum || hasYear) {
     String details = title + " (";
     if (hasArtist) {
      details = details + artist;
      if (hasAlbum) {
       details = details + ", " + album;
      }
      if (hasYear) {
       details = details + ", " + year;
      }
     } else if (!hasAlbum) {
      if (hasYear) {
       details = details + year;
      }
     } else {
      details = details + album;
      if (hasYear) {
       details = details + ", " + year;
      }
     }
     title = details + ")";
    }
    text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
   } else {
    // No title: fall back to the uri, or leave the text empty if the uri is blank too.
    String name = item.uri;
    if (name != null && name.length() > 0) {
     text = item.uri;
    }
   }
  }
  return getString(R.string.listening_to, text);
 }

 /**
  * Records the request, then makes sure external-storage write permission is held. If it is, the
  * sound is set at once and the pending pair is cleared. If not, the screen either explains first
  * in a dialog or asks directly, using requestType as the request code so
  * onRequestPermissionsResult can finish the job with pendingRequestId.
  */
 private void requestRingtonePermission(int requestType, int requestId)
 {
  pendingPermissionType = requestType;
  pendingRequestId = requestId;
  int permissionStatus = ContextCompat.checkSelfPermission(this,
      "android.permission.WRITE_EXTERNAL_STORAGE");
  if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
   // Android answers true here after an earlier refusal; the explanation dialog then comes first,
   // and only OK leads to the system prompt.
   if (ActivityCompat.shouldShowRequestPermissionRationale(this,
       "android.permission.WRITE_EXTERNAL_STORAGE"))
   {
    String message = getString(R.string.file_save_permission_request);
    showPermissionDialog(message,
        new DialogInterface.OnClickListener()
     {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
       switch (which) {
       // -1 is DialogInterface.BUTTON_POSITIVE. The same listener is wired to Cancel (-2), which
       // drops the pending request.
       case -1:
        String[] perms = new String[1];
        perms[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
        ActivityCompat.requestPermissions(Radio112112.this, perms,
            pendingPermissionType);
        break;

       case -2:
       default:
        pendingPermissionType = -1;
        pendingRequestId = -1;
        break;
       }
      }
     },
        new DialogInterface.OnCancelListener()
     {
      @Override
      public final void onCancel(DialogInterface dialog) {
       pendingPermissionType = -1;
       pendingRequestId = -1;
      }
     });
    // Return without clearing the pending pair; the dialog callbacks or the permission result
    // clear it later.
    return;
   }

   String[] perms = new String[1];
   perms[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
   ActivityCompat.requestPermissions(this, perms, requestType);
   return;
  }

  // Permission already held: map the local type to the matching RingtoneManager constant and set
  // the sound now.
  switch (requestType) {
  case SET_RINGTONE:
   setRingtoneFromItem(requestId, RingtoneManager.TYPE_RINGTONE);
   break;

  case SET_NOTIFICATION:
   setRingtoneFromItem(requestId, RingtoneManager.TYPE_NOTIFICATION);
   break;

  case SET_ALARM:
   setRingtoneFromItem(requestId, RingtoneManager.TYPE_ALARM);
   break;

  default:
   break;
  }

  pendingPermissionType = -1;
  pendingRequestId = -1;
 }

 /**
  * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis in the
  * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
  * PlaylistManagerReceiver reacts to the latter by calling expandPlaylist.
  */
 private void loadPlaylistFile(long maxAgeMillis)
 {
  Intent serviceIntent = new Intent(
      "com.galravik.usanycradio.Radio112112.PlaylistManager.action.LOAD",
      null, this, Radio112112_PlaylistManager.class);
  serviceIntent.putExtra(
      "com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
      "Radio112112_playlist.json");
  serviceIntent.putExtra(
      "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis);
  startService(serviceIntent);
 }

 /**
  * Called with a finished lookup. It clears the pending task and item at once, then, through
  * mainHandler, swaps the progress dialog for the info dialog with its scroll reset to the top.
  */
 private void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
  pendingTask = null;
  pendingItem = null;
  if (mainHandler != null) {
   mainHandler.post(new Runnable()
    {
     @Override
     public final void run() {
      removeDialog(DIALOG_PROGRESS);
      fillTrackInfo(Radio112112.this, item, info);
      trackInfoScrollY = 0;
      showingTrackInfo = true;
      showDialog(DIALOG_INFO);
      isNewHtml(item.uri);
     }
    });
  }
 }

 /**
  * Applies the mode to both the screen's playlist and the service's playlist, which may be
  * different objects, stores its name under PLAYLIST_MODE, and shows the toast only if one is
  * given. The options menu passes null for a silent change.
  */
 private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
 {
  if (playlist != null) {
   playlist.shuffleMode = shuffleMode;
  }

  Playlist serviceList;
  if (audioService != null) {
   serviceList = audioService.getPlaylist();
  } else {
   serviceList = null;
  }

  if (serviceList != null) {
   serviceList.shuffleMode = shuffleMode;
  }

  SharedPreferences appPrefs = getAppPrefs();
  if (appPrefs != null) {
   SharedPreferences.Editor prefsEditor = appPrefs.edit();
   if (prefsEditor != null) {
    prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
    // commit writes synchronously on the calling thread, so the mode is on disk before this method
    // returns.
    prefsEditor.commit();
   }
  }

  if (toastString != null && toastString.length() > 0) {
   showToast(toastString);
  }
 }

 /**
  * The service gets the mode through its setter, while the local playlist gets a direct field
  * write; the name is stored under REPEAT_MODE.
  */
 private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
 {
  if (audioService != null) {
   audioService.setRepeatMode(repeatMode);
  }

  if (playlist != null) {
   playlist.repeatMode = repeatMode;
  }

  SharedPreferences appPrefs = getAppPrefs();
  if (appPrefs != null) {
   SharedPreferences.Editor prefsEditor = appPrefs.edit();
   if (prefsEditor != null) {
    prefsEditor.putString("REPEAT_MODE", repeatMode.name());
    prefsEditor.commit();
   }
  }

  if (toastString != null && toastString.length() > 0) {
   showToast(toastString);
  }
 }

 // Fills the track info fields from the item and its stream metadata.
 static void fillTrackInfo(Radio112112 radio, AudioItem item, TrackInfo info) {
  // Non-empty stream info puts the song title under the item title after a blank line, and builds
  // five lines: online or offline status, current and unique listeners, peak, maximum and bitrate.
  // Otherwise only the item title is used. Artist, album and year are always blanked, so
  // onPrepareDialog hides those sections.
  String shoutcastText;
  // TrackInfo.empty() is compared by reference, so a lookup that returns that exact instance shows
  // no statistics.
  if (info != null && info != TrackInfo.empty()) {
   String nl = System.getProperty("line.separator");
   radio.trackInfoTitle = info.getSongTitle().length() > 0
       ? item.title + nl + nl + info.getSongTitle() : item.title;
   shoutcastText = new StringBuilder()
       .append(radio.getString(info.status != 0
       ? R.string.metadata_status_online
       : R.string.metadata_status_offline)).append(nl)
       .append(radio.getString(R.string.metadata_current_listeners,
       Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
       .append(radio.getString(R.string.metadata_peak_listeners,
       Integer.valueOf(info.peakListeners))).append(nl)
       .append(radio.getString(R.string.metadata_max_listeners,
       Integer.valueOf(info.maxListeners))).append(nl)
       .append(radio.getString(R.string.metadata_bitrate,
       Integer.valueOf(info.bitrate))).toString();
  } else {
   radio.trackInfoTitle = item.title;
   shoutcastText = "";
  }
  radio.trackInfoShoutcast = shoutcastText;
  radio.trackInfoArtist = "";
  radio.trackInfoAlbum = "";
  radio.trackInfoYear = "";
  radio.trackInfoDescription = item.description;
 }

 private void showPermissionDialog(String message,
  DialogInterface.OnClickListener clickListener,
  DialogInterface.OnCancelListener cancelListener)
 {
  // One listener serves both buttons and tells them apart by its which argument; cancelling the
  // dialog goes to cancelListener instead.
  new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener).create().show();
 }

 /**
  * Play and pause swap visibility. Pause shows only when isPlaying is true and the service is on
  * this playlist, so a service playing a different playlist leaves the play button showing here.
  * Buttons are looked up lazily if not cached.
  */
 private void updatePlayControls(boolean isPlaying) {
  boolean isCurrentPlaying = isPlaying && isCurrentPlaylistPlaying();
  if (playButton == null) {
   playButton = (ImageButton) findViewById(R.id.play);
  }

  if (playButton != null) {
   if (isCurrentPlaying) {
    playButton.setVisibility(View.GONE);
   } else {
    playButton.setVisibility(View.VISIBLE);
   }
  }

  if (pauseButton == null) {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }

  if (pauseButton != null) {
   if (isCurrentPlaying) {
    pauseButton.setVisibility(View.VISIBLE);
    return;
   }
   pauseButton.setVisibility(View.GONE);
  }
 }

 static boolean access$2600() {
  return false;
 }

 /**
  * True only with a bound cache service and a non-empty name whose resolved cache path exists on
  * disk; the cache task uses it to check entries against real files.
  */
 static boolean isCachedFileOnDisk(Radio112112 radio, String path) {
  return radio.audioCacheService != null && path != null && path.length() > 0
      && new File(radio.audioCacheService.getCachePath(path)).exists();
 }

 /**
  * False for a null uri or one equal to lastBadHtml, the uri for which onPrepareDialog skips the
  * network lookup.
  */
 private boolean isNewHtml(String name) {
  return name != null && !name.equals(lastBadHtml);
 }

 static String formatTime(int position) {
  return TimeFormatter.format(position);
 }

 /**
  * Used when canWriteSettings is false, which blocks ringtone requests. OK opens the system
  * write-settings screen for this package; when the user returns, onActivityResult continues with
  * the parked pending pair.
  */
 private void requestWriteSettingsPermission(int requestType, int requestId)
 {
  pendingPermissionType = requestType;
  pendingRequestId = requestId;
  String message = getString(R.string.write_settings_permission_request);
  showPermissionDialog(message,
      new DialogInterface.OnClickListener()
   {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
     switch (which) {
     case -1:
      Intent intent = new Intent(
          "android.settings.action.MANAGE_WRITE_SETTINGS");
      // The settings screen targets this app through a package: scheme Uri.
      intent.setData(Uri.parse("package:com.galravik.usanycradio"));
      startActivityForResult(intent, REQ_CODE_SETTINGS);
      break;

     case -2:
     default:
      pendingPermissionType = -1;
      pendingRequestId = -1;
      break;
     }
    }
   },
      new DialogInterface.OnCancelListener()
   {
    @Override
    public final void onCancel(DialogInterface dialog) {
     pendingPermissionType = -1;
     pendingRequestId = -1;
    }
   });
 }

 /**
  * Static entry point to showTrackInfoDialog for code that holds only the activity reference.
  */
 static void showTrackInfo(Radio112112 radio, AudioItem item, TrackInfo info) {
  radio.showTrackInfoDialog(item, info);
 }

 // Hands the new playlist to the service, keeping the track it is currently on.
 static void setPlaylistFromManager(Radio112112 radio, Playlist newPlaylist) {
  // Nothing happens without a service or a new list. If the service's playlist neither matches the
  // screen's playlist nor isSameAs the new one, the service keeps its own list and the method
  // returns early.
  if (radio.audioService != null && newPlaylist != null) {
   Playlist servicePlaylist = radio.audioService.getPlaylist();
   if (servicePlaylist != null) {
    Playlist.prepare();
    if (!servicePlaylist.matches(radio.playlist)) {
     if (!servicePlaylist.isSameAs(newPlaylist)) {
      return;
     }
     // Carry the playing position over. The service playlist's index is used if it still points at
     // the service's current item; otherwise that item is found in the new list by object, then by
     // uri. Example: current uri X at index 2 in the new list gives index 2; X absent gives -1,
     // and the new list's index is left alone.
     int index = servicePlaylist.getCurrentIndex();
     if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
         radio.audioService.getCurrentItem())) {
      AudioItem currentItem = radio.audioService.getCurrentItem();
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
    // The new list takes the service's playback state before it is handed over.
    newPlaylist.playbackState = radio.audioService.getState();
   }
   // Also reached when the service holds no playlist, so the new list is installed either way.
   radio.audioService.setPlaylist(newPlaylist);
   radio.audioService.playerType = 3;
  }
 }

 /**
  * Null or empty messages show nothing.
  */
 private void showToast(String message) {
  if (message != null && message.length() > 0) {
   if (toast == null) {
    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
   }

   if (toast != null) {
    toast.setText(message);
    toast.show();
   }
  }
 }

 static boolean access$3400() {
  return true;
 }

 /**
  * A textColor of -1 means no explicit colour: the colour then comes from the toolbar theme
  * attribute, and the previous value stays if no theme is set. The play, pause and stop icons and
  * the title and time texts are all tinted with the resulting text colour.
  */
 private void applyToolbarTheme(int textColor)
 {
  if (textColor == -1) {
   int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
   if (themeStyle != 0) {
    textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeStyle));
    toolbarTextColor = textColor;
   }
  } else {
   toolbarTextColor = textColor;
  }

  toolbarAccentColor = toolbarTextColor;
  int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
  if (toolbarTheme != 0) {
   toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
       toolbarTextColor);
  }

  ImageView playImage = (ImageView) findViewById(R.id.play);
  if (playImage != null) {
   // SRC_IN keeps the icon's shape and replaces its colour with the given one.
   playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
  }

  ImageView pauseImage = (ImageView) findViewById(R.id.pause);
  if (pauseImage != null) {
   pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
  }

  TextView titleText = (TextView) findViewById(R.id.track_title);
  if (titleText != null) {
   titleText.setTextColor(toolbarTextColor);
  }

  TextView timeText = (TextView) findViewById(R.id.time_current);
  if (timeText != null) {
   timeText.setTextColor(toolbarTextColor);
  }

  ImageView stopImage = (ImageView) findViewById(R.id.stop);
  if (stopImage != null) {
   stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
  }
 }

 /**
  * Checks run in order, and each failure shows a long toast and stops: no mounted external
  * storage, no playlist, no item at position, a live-stream item, or a ringtone request on a
  * device without a phone radio. On success the item, playlist folder and type go to
  * SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
  */
 private void setRingtoneFromItem(int position, int ringtoneType) {
  if (isExternalStorageMounted()) {
   if (playlist != null) {
    AudioItem trackItem;
    if (playlist.isValidIndex(position)) {
     trackItem = playlist.getItem(position);
    } else {
     trackItem = null;
    }
    if (trackItem != null) {
     if (trackItem.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
     }
     if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
      return;
     }
     Intent intent = new Intent(this, SetRingtoneService.class);
     intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", trackItem);
     intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
     intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
     startService(intent);
     return;
    }
    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
        .show();
    return;
   }
   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   return;
  }
  Toast.makeText(this,
      getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
      Toast.LENGTH_LONG).show();
 }

 /**
  * The label is looked up lazily, and nothing happens if the layout has none.
  */
 private void setTimeText(String text) {
  if (currentTimeView == null) {
   currentTimeView = (TextView) findViewById(R.id.time_current);
  }
  if (currentTimeView != null) {
   currentTimeView.setText(text);
  }
 }

 static boolean access$3800() {
  return true;
 }

 /**
  * Moves the playlist's current index first. If the adapter has an item at that position and a
  * service is known, the playlist is installed in the service and started with the PLAY action and
  * TRACK_INDEX extra. trackTitleView is nulled so updatePlayback reloads the now-playing title;
  * when not yet bound, the same intent is bound and the connection callback does the refresh.
  */
 private void playTrack(int position) {
  if (playlist != null) {
   playlist.setCurrentIndex(position);
  }
  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
  if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
   audioService.setPlaylist(playlist);
   audioService.playerType = 3;
   audioService.setAutoPlay(false);
   Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
   startService(intent);
   trackTitleView = null;
   if (!serviceBound) {
    serviceBinding = true;
    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    return;
   }
   updatePlayback();
  }
 }

 private void setTrackTitle(String text) {
  // statusText keeps the last title so it survives recreation and so the service receiver can
  // compare it with the no_track text.
  statusText = text;
  if (trackTitleView == null) {
   trackTitleView = (TextView) findViewById(R.id.track_title);
  }
  if (trackTitleView != null) {
   trackTitleView.setText(text);
  }
 }

 static boolean access$4200() {
  return false;
 }

 /**
  * Static reset of the pending permission type; returns the new value, -1.
  */
 static int clearPermissionRequestCode(Radio112112 radio) {
  radio.pendingPermissionType = -1;
  return -1;
 }

 static Playlist.RepeatMode access$4500() {
  return Playlist.RepeatMode.OFF;
 }

 /**
  * Maps RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm) to display names. Any
  * other type, including the local SET_ALARM value 3, throws IllegalArgumentException.
  */
 private String getRingtoneTypeName(int ringtoneType) {
  int textId;
  switch (ringtoneType) {
  case 1:
   textId = R.string.ringtone;
   break;
  case 2:
   textId = R.string.notification_sound;
   break;
  case 4:
   textId = R.string.alarm_sound;
   break;
  default:
   throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
  }
  return getString(textId);
 }

 /**
  * Static reset of the pending track index; returns the new value, -1.
  */
 static int clearPermissionTrackIndex(Radio112112 radio) {
  radio.pendingRequestId = -1;
  return -1;
 }

 private static String getEventKey() {
  // Yields radio_event.
  return "Radio".toLowerCase() + "_event";
 }

 /**
  * Static reset of the dialog scroll offset; returns 0.
  */
 static int clearTrackInfoScrollY(Radio112112 radio) {
  radio.trackInfoScrollY = 0;
  return 0;
 }

 /**
  * Builds a playlist description for this screen's asset path with the current shuffle mode,
  * repeat OFF and this class as owner, and parks it in the manager's static slot. The resource
  * array ids go in the intent, and SAVE_AFTER_EXPANDING asks for the file to be rewritten. The
  * refresh view stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
  */
 private void expandPlaylist() {
  Intent serviceIntent = new Intent(
      "com.galravik.usanycradio.Radio112112.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Radio112112_PlaylistManager.class);
  Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
  builder.path = "Radio112112/radio_playlist_484517_504518_112112";
  builder.loadMode = Playlist.LoadMode.AUTOMATIC;
  builder.shuffleMode = getPlaylistMode();
  builder.repeatMode = Playlist.RepeatMode.OFF;
  builder.ownerClassName = getClass().getName();
  Radio112112_PlaylistManager.setCurrentPlaylist(builder.build());
  serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio112112_track_files);
  serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio112112_track_titles);
  serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio112112_track_descriptions);
  serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio112112_track_types);
  serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
      "Radio112112_playlist.json");
  serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  startService(serviceIntent);
  showRefreshAction();
 }

 /**
  * Static reset of pendingItem; always returns null.
  */
 static AudioItem clearPendingItem(Radio112112 radio) {
  radio.pendingItem = null;
  return null;
 }

 /**
  * Creates the adapter on first use, with this activity as its click and context-menu listener, or
  * swaps the playlist into the existing adapter, then scrolls to the saved row. With a service
  * bound, it applies pending auto play the same way onServiceConnected does, so auto play fires
  * for whichever of the two arrives with both pieces present.
  */
 private void refreshPlaylistAdapter() {
  if (recyclerView == null) {
   return;
  }
  if (recyclerView.getAdapter() == null) {
   recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
       R.layout.audio_list_row_radio112112));
  } else {
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
   if (adapter != null) {
    adapter.setPlaylist(playlist);
   }
  }
  restoreListPosition();
  if (playlist != null && audioService != null) {
   if (autoPlayTrack >= 0) {
    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
    // Here the requested track plays only when the service is stopped, or paused on another list;
    // the index is cleared either way.
    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
     playTrack(autoPlayTrack);
    }
    autoPlayTrack = -1;
   } else {
    if (!autoPlayOnResume) {
     // Nothing pending: return without touching autoPlayOnResume.
     return;
    }
    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
    if (audioService.isStopped() || audioService.isPaused() && !isSame) {
     playTrack(0);
    }
   }
   autoPlayOnResume = false;
  }
 }

 /**
  * Named preferences file for playback modes, separate from the per-activity getPreferences file
  * that holds the list position.
  */
 private SharedPreferences getAppPrefs() {
  return getSharedPreferences("com.galravik.usanycradio.AudioActivity",
      Context.MODE_PRIVATE);
 }

 /**
  * Static reset of pendingTask; always returns null.
  */
 static TrackInfoTask clearTrackInfoTask(Radio112112 radio) {
  radio.pendingTask = null;
  return null;
 }

 private Playlist.ShuffleMode getPlaylistMode() {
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
  * Scrolls to the saved row, or to 0, the top, when nothing was saved.
  */
 private void restoreListPosition() {
  SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
  if (appPrefs != null) {
   int listIndex = appPrefs.getInt("listIndex", 0);
   if (layoutManager != null) {
    layoutManager.scrollToPosition(listIndex);
   }
  }
 }

 /**
  * Stores the first fully visible row, or 0 when none is fully visible (the layout manager returns
  * -1), plus the playlist's state name and current index.
  */
 private void saveListPosition() {
  if (layoutManager != null) {
   int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
   if (listIndex == -1) {
    listIndex = 0;
   }

   SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
   if (appPrefs != null) {
    SharedPreferences.Editor prefsEdit = appPrefs.edit();
    if (prefsEdit != null) {
     prefsEdit.putInt("listIndex", listIndex);
     if (playlist != null) {
      prefsEdit.putString("playerState", playlist.playbackState.name());
      prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
     }
     prefsEdit.commit();
    }
   }
  }
 }

 /**
  * Stops blinking and forces the time visible; called whenever playback leaves the paused state.
  */
 static void showCurrentTime(Radio112112 radio) {
  if (radio.blinkRunner != null && radio.currentTimeView != null) {
   radio.blinkRunner.stop();
   radio.currentTimeView.setVisibility(View.VISIBLE);
  }
 }

 /**
  * True when the service holds a playlist isSameAs this one, whatever its playback state. Most UI
  * updates are gated on it, so playback of a different playlist does not change these controls.
  */
 private boolean isCurrentPlaylistPlaying() {
  return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
 }

 private boolean canWriteSettings() {
  // Below API 23 writing system settings needs no runtime grant, so the check passes.
  return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
 }

 /**
  * Returns the bar to 0 and the label to 0:00, looking the bar up first if it was dropped.
  */
 static void resetProgress(Radio112112 radio) {
  if (radio.seekBar == null) {
   radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
  }
  if (radio.seekBar != null) {
   radio.seekBar.setProgress(0);
  }
  radio.setTimeText("0:00");
 }

 /**
  * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having a
  * radio.
  */
 private boolean hasPhoneRadio() {
  TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
 }

 private static boolean isExternalStorageMounted() {
  // mounted is the value of Environment.MEDIA_MOUNTED.
  return "mounted".equals(Environment.getExternalStorageState());
 }

 /**
  * Expands the refresh item's action view if the menu exists; otherwise sets
  * startProgressWhenReady so onCreateOptionsMenu does it later.
  */
 private void showRefreshAction() {
  boolean startLater;
  if (refreshMenuItem != null) {
   android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
   startLater = false;
  } else {
   startLater = true;
  }
  startProgressWhenReady = startLater;
 }

 /**
  * Collapses the action view and drops any deferred request.
  */
 private void hideRefreshAction() {
  if (refreshMenuItem != null) {
   android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
  }
  startProgressWhenReady = false;
 }

 static void startBlinking(Radio112112 radio) {
  if (radio.blinkRunner != null) {
   radio.blinkRunner.start();
  }
 }

 /**
  * Acts only when the service is on this playlist. The title is fetched only while trackTitleView
  * is null, which playTrack and onStop arrange. The progress tick is removed before it is
  * reposted, so only one chain of ticks runs.
  */
 private void updatePlayback() {
  if (audioService != null && isCurrentPlaylistPlaying()) {
   if (audioService.hasTrack()) {
    if (trackTitleView == null) {
     setTrackTitle(audioService.getNowPlayingText());
    }
    int pos = audioService.getPosition();
    setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
    if (audioService.isPlaying() && currentTimeView != null) {
     currentTimeView.removeCallbacks(progressRunner);
     currentTimeView.postDelayed(progressRunner, 1000L);
    }
   } else {
    setTimeText("0:00");
   }
   updatePlayControls(audioService.isPlaying());
  }
 }

 /**
  * The intent carries only the file name, so the playlist itself is parked in the manager's static
  * slot first.
  */
 private void savePlaylistFile() {
  Intent serviceIntent = new Intent(
      "com.galravik.usanycradio.Radio112112.PlaylistManager.action.SAVE",
      null, this, Radio112112_PlaylistManager.class);
  serviceIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
      "Radio112112_playlist.json");
  Radio112112_PlaylistManager.setCurrentPlaylist(playlist);
  startService(serviceIntent);
 }

 /**
  * Static reset of autoPlayTrack; returns -1.
  */
 static int clearAutoPlayTrack(Radio112112 radio) {
  radio.autoPlayTrack = -1;
  return -1;
 }

 /**
  * Static reset of autoPlayOnResume; returns false.
  */
 static boolean clearAutoPlayPending(Radio112112 radio) {
  radio.autoPlayOnResume = false;
  return false;
 }

 @Override
 public final void onTrackClick(int position) {
  // Negative positions, such as RecyclerView's -1 for no row, are ignored.
  if (position < 0) {
   return;
  }

  playTrack(position);
  getEventKey();
  getActivityTitleForAnalytics();
 }

 @Override
 public final void onCreateItemContextMenu(ContextMenu menu, int position) {
  // Each entry's group id picks the action in onContextItemSelected, and its item id carries the
  // playlist position: 6 is track info, 1 is ringtone (only with a phone radio), 2 is
  // notification, 3 is alarm and 4 is share. An invalid position adds nothing.
  if (playlist != null && playlist.isValidIndex(position)) {
   AudioItem currentItem = playlist.getItem(position);
   if (currentItem != null) {
    menu.setHeaderTitle(currentItem.title);
    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
   } else {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   if (ringtoneAllowed && hasPhoneRadio()) {
    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
   }
   if (notificationAllowed) {
    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
   }
   if (alarmAllowed) {
    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
   }
   if (shareAllowed) {
    menu.add(4, position, 0, R.string.audio_context_menu_share);
   }
  }
 }

 @Override
 protected String getActivityTitleForAnalytics() {
  return getString(R.string.Radio112112_activity_title);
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
  return sharedState.isReachable(this, "material");
 }

 @Override
 protected boolean isToolbarEnabled() {
  return true;
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  // Returning from the write-settings screen: if writing is now allowed and a request is parked,
  // continue with the storage-permission step; otherwise drop the request. Example: ringtone for
  // row 5, then settings, then granted, gives requestRingtonePermission(1, 5).
  if (requestCode == REQ_CODE_SETTINGS) {
   if (canWriteSettings()) {
    if (pendingPermissionType != -1 && pendingRequestId != -1) {
     requestRingtonePermission(pendingPermissionType, pendingRequestId);
    }
   } else {
    pendingPermissionType = -1;
    pendingRequestId = -1;
   }
  }

  super.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public void onBackPressed() {
  super.onBackPressed();
 }

 @Override
 public void onClick(View view) {
  if (view != null) {
   int id = view.getId();
   if (id == R.id.play) {
    // Play reinstalls this playlist in the service and starts it at the playlist's current index,
    // or at 0 without a playlist; pause and stop only send their actions.
    if (audioService != null) {
     audioService.setPlaylist(playlist);
     audioService.playerType = 3;
     Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
     intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
         playlist != null ? playlist.getCurrentIndex() : 0);
     intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
     startService(intent);
     getEventKey();
     getActivityTitleForAnalytics();
    }
   } else if (id == R.id.pause) {
    if (audioService != null) {
     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
   } else if (id == R.id.stop) {
    if (audioService != null) {
     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
   } else if (id == R.id.prev) {
    // With the service on this playlist, previous is delegated to it; otherwise only the local
    // current index moves and the list is redrawn, with no playback started.
    if (isCurrentPlaylistPlaying()) {
     startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
     return;
    }
    if (playlist != null) {
     playlist.previous();
     RecyclerView.Adapter adapter = recyclerView.getAdapter();
     if (adapter != null) {
      adapter.notifyDataSetChanged();
     }
     return;
    }
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   } else if (id == R.id.next) {
    // Same split for next: delegate to the service, or advance locally with MANUAL as the reason.
    if (isCurrentPlaylistPlaying()) {
     startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
     return;
    }
    if (playlist != null) {
     playlist.advance(Playlist.AdvanceReason.MANUAL);
     RecyclerView.Adapter adapter = recyclerView.getAdapter();
     if (adapter != null) {
      adapter.notifyDataSetChanged();
     }
     return;
    }
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   } else if (id == R.id.indicator_shuffle) {
    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
     setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
     return;
    }
    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
   } else if (id == R.id.indicator_repeat) {
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    switch (repeatMode) {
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
 public boolean onContextItemSelected(MenuItem item) {
  // itemId is the playlist position set when the menu was built; -1 goes to the base class.
  int itemId = item.getItemId();
  if (itemId != -1) {
   int groupId = item.getGroupId();
   if (groupId == 6) {
    if (playlist != null) {
     AudioItem currentItem = playlist.getItem(itemId);
     if (currentItem != null) {
      // The lookup itself starts in onPrepareDialog for DIALOG_PROGRESS, which reads pendingItem.
      pendingItem = currentItem;
      showDialog(DIALOG_PROGRESS);
     }
    }
    return true;
   }

   switch (groupId) {
   case 1: {
    if (ringtoneAllowed) {
     // The write-settings check comes first, and only once it passes does the storage-permission
     // step run, so setting a sound needs both.
     if (canWriteSettings()) {
      requestRingtonePermission(SET_RINGTONE, itemId);
     } else {
      requestWriteSettingsPermission(SET_RINGTONE, itemId);
     }
    }
    break;
   }
   case 2: {
    if (notificationAllowed) {
     if (canWriteSettings()) {
      requestRingtonePermission(SET_NOTIFICATION, itemId);
     } else {
      requestWriteSettingsPermission(SET_NOTIFICATION, itemId);
     }
    }
    break;
   }
   case 3: {
    if (alarmAllowed) {
     if (canWriteSettings()) {
      requestRingtonePermission(SET_ALARM, itemId);
     } else {
      requestWriteSettingsPermission(SET_ALARM, itemId);
     }
    }
    break;
   }
   case 4: {
    if (shareAllowed) {
     Intent shareIntent = null;
     if (playlist != null) {
      AudioItem currentItem = playlist.getItem(itemId);
      if (currentItem != null) {
       String text = formatNowPlaying(currentItem);
       if (text.length() == 0) {
        text = getString(R.string.listening_to, StationNames.getStationName(this, appIconId));
       }
       shareIntent = new Intent(Intent.ACTION_SEND);
       shareIntent.setType("text/plain");
       shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      } else {
       Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
     } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
     }

     if (shareIntent != null) {
      startActivity(shareIntent);
     }
    }
    break;
   }
   case 11: {
    // Download the track and start playing it once it is cached.
    if (playlist != null) {
     // The PendingIntent replays the track through the audio service with its playlist id, manager
     // action prefix, title and a reload intent for the playlist file. Each PendingIntent gets a
     // fresh IdGenerator request code so it stays distinct from earlier ones; with no bound cache
     // service, the same request goes out as a DOWNLOAD intent.
     AudioItem currentItem = playlist.getItem(itemId);
     if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
      int requestCode = IdGenerator.next();
      Playlist currentPlaylist = playlist;
      String title = currentItem.title;
      Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY",
          null, this, AudioService.class);
      playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
      playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
      if (currentPlaylist != null) {
       playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID",
           currentPlaylist.id);
      }
      playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
          Radio112112_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
       playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
      }
      Intent loadIntent = Radio112112_PlaylistManager.createLoadIntent(this,
          "Radio112112_playlist.json");
      playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
          PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
      PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
      if (service != null) {
       if (audioCacheService != null) {
        audioCacheService.enqueueDownload(currentItem.uri, false, true, service);
       } else {
        Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
            null, getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", currentItem.uri);
        downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
        downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", service);
        startService(downloadIntent);
       }
       getEventKey();
       getActivityTitleForAnalytics();
      } else {
       Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
      }
     }
    }
    break;
   }
   case 12: {
    if (playlist != null) {
     AudioItem currentItem = playlist.getItem(itemId);
     if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
      // Download only, with AUTOPLAY false; the bound service is called directly when it exists.
      if (audioCacheService == null) {
       Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
           null, getApplicationContext(), AudioCacheService.class);
       intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", currentItem.uri);
       intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
       startService(intent);
      } else {
       audioCacheService.downloadFile(currentItem.uri);
      }
     }
    }
    break;
   }
   case 13: {
    // Cancelling needs a bound cache service; without one nothing happens.
    if (playlist != null && audioCacheService != null) {
     AudioItem currentItem = playlist.getItem(itemId);
     if (currentItem != null) {
      audioCacheService.cancelDownload(currentItem.uri);
     }
    }
    break;
   }
   case 14:
   case 15: {
    // Both groups play the chosen row.
    playTrack(itemId);
    getEventKey();
    getActivityTitleForAnalytics();
    break;
   }
   case 16: {
    // Pause applies only when the chosen row is the service's current track on this playlist.
    if (audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
     audioService.playerType = 3;
     audioService.setAutoPlay(false);
     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    break;
   }
   case 17: {
    // Stop follows the same rule as pause.
    if (audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
     audioService.playerType = 3;
     audioService.setAutoPlay(false);
     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    break;
   }
   case 18: {
    // Sets the row's cache item number to 0, and also resets the service's playback if the row is
    // its current track. The list is redrawn only when something changed.
    if (audioService != null && playlist != null) {
     boolean changed = false;
     if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      audioService.resetPlayback();
      if (audioCacheService != null) {
       audioCacheService.setItemNumber(playlist.getUri(itemId), 0);
      }
      changed = true;
     } else if (audioCacheService != null) {
      audioCacheService.setItemNumber(playlist.getUri(itemId), 0);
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
   case 19: {
    if (playlist != null) {
     AudioItem currentItem = playlist.getItem(itemId);
     if (currentItem != null) {
      // Deletes the cached file, through the bound service when it exists and by a DELETE intent
      // otherwise.
      if (audioCacheService == null) {
       Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
           null, getApplicationContext(), AudioCacheService.class);
       intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", currentItem.uri);
       startService(intent);
      } else {
       audioCacheService.deleteFile(currentItem.uri);
      }
     }
    }
    break;
   }
   default:
    return super.onContextItemSelected(item);
   }
   return true;
  }
  return super.onContextItemSelected(item);
 }

 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  broadcastManager = LocalBroadcastManager.getInstance(this);
  setToolbarTitle(R.string.Radio112112_activity_title);

  ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
  // The stub is inflated with the radio controls layout; setInflatedId(-1), View.NO_ID, keeps
  // whatever id the inflated root declares.
  if (musicControlsStub != null) {
   musicControlsStub.setLayoutResource(R.layout.radio_controls);
   musicControlsStub.setInflatedId(-1);
   if (musicControlsStub.inflate() == null) {
    musicControlsStub.setVisibility(View.GONE);
   }
  }

  if (playButton == null) {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton != null) {
   playButton.setOnClickListener(this);
  }

  if (pauseButton == null) {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if (pauseButton != null) {
   pauseButton.setOnClickListener(this);
  }

  if (stopButton == null) {
   stopButton = (ImageButton) findViewById(R.id.stop);
  }
  if (stopButton != null) {
   stopButton.setOnClickListener(this);
  }

  recyclerView = (RecyclerView) findViewById(R.id.recycler);
  // Adapter changes do not resize the RecyclerView itself, which saves a relayout of the view on
  // each update.
  recyclerView.setHasFixedSize(true);
  layoutManager = new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);
  if (appIconId == -1) {
   appIconId = StationNames.getAccentColor(this);
  }

  boolean trackInfoPending;
  // Restores dialog and refresh state. A parcelled pendingItem means a lookup was interrupted, so
  // trackInfoPending is set, and the managed progress dialog, restored by the framework, runs
  // onPrepareDialog again to restart it.
  if (savedInstanceState != null) {
   trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
   showingTrackInfo = trackInfoPending;
   lastBadHtml = savedInstanceState.getString("LastBad7Html");
   pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
   if (pendingItem != null) {
    trackInfoPending = true;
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
  } else {
   trackInfoPending = false;
  }

  Intent intent = getIntent();
  boolean fromNotification;
  if (intent != null) {
   autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
   fromNotification = intent.getBooleanExtra("fromNotification", false);
  } else {
   fromNotification = false;
  }
  // Auto play only on a fresh launch that did not come from a notification; recreation or a
  // notification tap leaves playback as it is.
  autoPlayOnResume = savedInstanceState == null && !fromNotification;

  // If the manager is busy, its broadcast will supply the playlist. Otherwise an expandable list
  // is loaded from the saved file with a max age of 86400000 ms (24 hours), or 0 while track info
  // is showing or pending, and a fixed list is built straight from the resource arrays.
  if (!Radio112112_PlaylistManager.isLoadingOrExpanding(this)) {
   playlistExpandable = Playlist.isExpandable(this,
       R.array.Radio112112_track_types,
       R.array.Radio112112_track_files);
   if (playlistExpandable) {
    needRefreshAction = true;
    loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
   } else {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio112112/radio_playlist_484517_504518_112112";
    Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
        R.array.Radio112112_track_files,
        R.array.Radio112112_track_titles,
        R.array.Radio112112_track_descriptions,
        R.array.Radio112112_track_types);
    resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    resourceBuilder.shuffleMode = getPlaylistMode();
    resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
    resourceBuilder.ownerClassName = getClass().getName();
    playlist = resourceBuilder.build();
    refreshPlaylistAdapter();
   }
  } else {
   if (savedInstanceState == null) {
    // Only a fresh launch recomputes expandability here; after recreation the saved flags are
    // kept.
    needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio112112_track_types,
        R.array.Radio112112_track_files);
   }
   if (Radio112112_PlaylistManager.isExpanding(this)) {
    showRefreshAction();
   }
  }

  // Hardware volume keys adjust music volume while this screen is in front.
  setVolumeControlStream(AudioManager.STREAM_MUSIC);
  AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null) {
   rotation = display.getRotation();
  }

  // -1 makes applyToolbarTheme take the text colour from the theme; onToolbarSwatchReady applies
  // it again with a real colour.
  applyToolbarTheme(-1);
 }

 @Override
 protected Dialog onCreateDialog(int dialogId) {
  Dialog dialog;
  // OK and cancel on the info dialog clear showingTrackInfo. Cancelling the progress dialog
  // cancels a running lookup and removes the dialog so it is rebuilt next time.
  switch (dialogId) {
  case DIALOG_INFO:
   trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
   dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
     @Override
     public final void onClick(DialogInterface dialogInterface, int which) {
      showingTrackInfo = false;
     }
    }).setOnCancelListener(new DialogInterface.OnCancelListener()
    {
     @Override
     public final void onCancel(DialogInterface dialogInterface) {
      showingTrackInfo = false;
     }
    }).create();
   break;
  case DIALOG_PROGRESS: {
   ProgressDialog progressDialog = new ProgressDialog(this);
   dialog = progressDialog;
   progressDialog.setMessage(getString(R.string.getting_track_info));
   progressDialog.setIndeterminate(true);
   progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
     @Override
     public final void onCancel(DialogInterface dialogInterface) {
      if (pendingTask != null) {
       pendingTask.cancel(true);
       pendingTask = null;
       pendingItem = null;
       removeDialog(DIALOG_PROGRESS);
      }
     }
    });
   break;
  }
  default:
   dialog = super.onCreateDialog(dialogId);
   break;
  }
  return dialog;
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  MenuInflater menuInflater = getMenuInflater();
  menuInflater.inflate(R.menu.radio_list_options_menu, menu);
  // Share is pinned to the toolbar or removed; refresh is kept only while needRefreshAction is
  // set, and a progress request made before the menu existed starts now.
  if (shareVisible) {
   MenuItem shareItem = menu.findItem(R.id.share);
   if (shareItem != null) {
    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    if (shareItem != null) {
     shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
     shareItem.setIcon(R.drawable.ic_share_black_24dp);
    }
   }
  } else {
   menu.removeItem(R.id.share);
  }

  if (needRefreshAction) {
   refreshMenuItem = menu.findItem(R.id.refresh);
   if (startProgressWhenReady) {
    showRefreshAction();
   }
  } else {
   refreshMenuItem = null;
   menu.removeItem(R.id.refresh);
  }

  return super.onCreateOptionsMenu(menuInflater, menu, false);
 }

 @Override
 public void onDelayedAdLoad() {
  super.onDelayedAdLoad();
  AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
 }

 @Override
 public void onDestroy() {
  // cancel(true) may interrupt the lookup's worker thread; the service reference is dropped as
  // well.
  if (pendingTask != null) {
   pendingTask.cancel(true);
   pendingTask = null;
  }
  pendingItem = null;
  audioService = null;
  super.onDestroy();
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  boolean success;

  switch (item.getItemId()) {
  case R.id.goto_current_track: {
   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   success = true;
   break;
  }
  case R.id.refresh: {
   // The scroll position is saved first because refreshPlaylistAdapter restores it when the
   // expanded list arrives.
   saveListPosition();
   expandPlaylist();
   getEventKey();
   getActivityTitleForAnalytics();
   success = true;
   break;
  }
  case R.id.repeat_mode_all: {
   if (playlist != null) {
    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    success = true;
   } else {
    success = false;
   }
   break;
  }
  case R.id.repeat_mode_off: {
   if (playlist != null) {
    setRepeatMode(Playlist.RepeatMode.OFF, null);
    success = true;
   } else {
    success = false;
   }
   break;
  }
  case R.id.repeat_mode_single: {
   if (playlist != null) {
    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    success = true;
   } else {
    success = false;
   }
   break;
  }
  case R.id.share: {
   String message = "";
   // Share text prefers the service's now-playing text unless it equals no_track, with the uri
   // appended for a remote item; otherwise the playlist's current item; otherwise listening_to
   // with the station name.
   if (audioService != null && audioService.hasTrack()) {
    String trackTitle = audioService.getNowPlayingText();
    if (trackTitle != null && trackTitle.length() > 0
        && !trackTitle.equals(getString(R.string.no_track))) {
     message = getString(R.string.listening_to, trackTitle);
    }

    AudioItem currentItem = audioService.getCurrentItem();
    if (currentItem != null && currentItem.isRemote()) {
     if (message.length() > 0) {
      message = message + " ";
     }
     message = message + currentItem.uri;
    }
   } else if (playlist != null && playlist.getCurrentIndex() != -1) {
    message = formatNowPlaying(playlist.getCurrentItem());
   }

   String text = message.length() == 0
       ? getString(R.string.listening_to, StationNames.getStationName(this, appIconId)) : message;
   Intent shareIntent = new Intent(Intent.ACTION_SEND);
   shareIntent.setType("text/plain");
   shareIntent.putExtra(Intent.EXTRA_TEXT, text);
   startActivity(shareIntent);
   success = true;
   break;
  }
  case R.id.shuffle_mode_off: {
   setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
   success = false;
   break;
  }
  case R.id.shuffle_mode_on: {
   setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
   success = false;
   break;
  }
  case R.id.stop: {
   if (audioService != null) {
    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
   }
   success = true;
   break;
  }
  default: {
   success = false;
   break;
  }
  }

  // Items not handled here, or handled without success, go to the base class.
  return success || super.onOptionsItemSelected(item);
 }

 @Override
 public void onPause() {
  super.onPause();
  // Saves the list position on every pause so restoreListPosition can return to it.
  saveListPosition();
  retainingInstance = false;
 }

 @Override
 protected void onPrepareDialog(int dialogId, Dialog dialog) {
  super.onPrepareDialog(dialogId, dialog);
  // Each section (artist, album, year, stream statistics, description) shows its heading, divider
  // and text only when its string is non-empty; the title falls back to track_has_no_title.
  if (dialogId == DIALOG_INFO) {
   if (!showingTrackInfo || trackInfoView == null) {
    return;
   }

   TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
   if (titleText != null) {
    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
        : getString(R.string.track_has_no_title));
   }

   View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
   View artistLine = trackInfoView.findViewById(R.id.artist_line);
   TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
   if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
   if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
   if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
   if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
   if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    if (descriptionHeading != null) {
     descriptionHeading.setVisibility(View.VISIBLE);
    }
    if (descriptionLine != null) {
     descriptionLine.setVisibility(View.VISIBLE);
    }
    if (descriptionText != null) {
     descriptionText.setText(trackInfoDescription);
     descriptionText.setVisibility(View.VISIBLE);
     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
     if (scrollView != null) {
      // The scroll is posted so it runs after the text is laid out. trackInfoScrollY is 0 for a
      // new dialog and the saved offset after recreation.
      scrollView.post(new Runnable()
       {
        @Override
        public final void run() {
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
  } else if (dialogId == DIALOG_PROGRESS) {
   // The lookup is chosen by item kind: live streams query the stream uri unless it is
   // lastBadHtml, assets read a file descriptor from the app's assets, and anything else queries
   // the remote uri. Each task is stored in pendingTask so cancel and onDestroy can stop it.
   AudioItem trackItem = pendingItem;
   if (trackItem != null) {
    if (trackItem.type.isLiveStream()) {
     if (isNewHtml(trackItem.uri)) {
      pendingItem = trackItem;
      Radio112112Closure15 callback = new Radio112112Closure15(this, trackItem);
      ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callback);
      pendingTask = infoTask;
      infoTask.execute(new String[] { trackItem.uri });
      return;
     }
     showTrackInfoDialog(trackItem, TrackInfo.empty());
     return;
    }

    pendingItem = trackItem;
    Radio112112Closure16 callback = new Radio112112Closure16(this, trackItem);
    if (trackItem.isAsset()) {
     AssetInfoTask infoTask = new AssetInfoTask(callback);
     pendingTask = infoTask;
     try {
      String fileName = trackItem.uri;
      String subFolder = playlist != null ? playlist.folder : null;
      // Example: folder Radio112112 and uri a.mp3 give Radio112112/a.mp3; a null or empty folder
      // leaves a.mp3.
      String path = subFolder != null && !"".equals(subFolder) ? subFolder + "/" + fileName : fileName;
      infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
      return;
     } catch (IOException e) {
      // An asset that cannot be opened clears the pending state and posts Radio112112Closure17
      // with the item instead of running a task.
      e.printStackTrace();
      pendingTask = null;
      pendingItem = null;
      if (mainHandler != null) {
       mainHandler.post(new Radio112112Closure17(this, trackItem));
      }
      return;
     }
    }

    RemoteInfoTask infoTask = new RemoteInfoTask(callback);
    pendingTask = infoTask;
    infoTask.execute(new String[] { trackItem.uri });
    return;
   }

   // With no pendingItem, Radio112112Closure18 is posted instead.
   if (mainHandler != null) {
    mainHandler.post(new Radio112112Closure18(this));
   }
  }
 }

 @Override
 public boolean onPrepareOptionsMenu(Menu menu) {
  return super.onPrepareOptionsMenu(menu);
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
 {
  // Request codes are the SET_* types. A grant sets the sound for pendingRequestId, a denial does
  // nothing, and the pending pair is cleared in every case, including codes passed to the base
  // class.
  switch (requestCode) {
  case SET_RINGTONE:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
   }
   break;
  case SET_NOTIFICATION:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
   }
   break;
  case SET_ALARM:
   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    setRingtoneFromItem(pendingRequestId, RingtoneManager.TYPE_ALARM);
   }
   break;
  default:
   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   break;
  }

  pendingPermissionType = -1;
  pendingRequestId = -1;
 }

 @Override
 protected void onRestart()
 {
  super.onRestart();
  // Returning from the stopped state: an EXPANDED status runs expansion again, and a SAVED status
  // reloads the file with the 24-hour max age.
  if (playlistExpandable) {
   AdManager.refresh();
   PlaylistStatus status = Radio112112_PlaylistManager.getStatus(this);
   if (status == PlaylistStatus.EXPANDED) {
    expandPlaylist();
    return;
   }
   if (status == PlaylistStatus.SAVED) {
    loadPlaylistFile(86400000L);
   }
  }
 }

 @Override
 protected void onRestoreInstanceState(Bundle savedInstanceState) {
  super.onRestoreInstanceState(savedInstanceState);
 }

 @Override
 public void onResume() {
  super.onResume();
 }

 @Override
 public Object onRetainCustomNonConfigurationInstance() {
  retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
 }

 @Override
 public void onSaveInstanceState(Bundle outState)
 {
  super.onSaveInstanceState(outState);
  // Mirror of the restore block in onCreate, so the keys must match. The dialog's live scroll
  // offset is read only while it is showing.
  if (pendingItem != null) {
   outState.putParcelable("GettingTrackInfo", pendingItem);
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

 @Override
 public void onStart() {
  super.onStart();
  podcastMode = PodcastPreferences.getPlayerType(this);
  // Binds with a START intent unless a bind is done or already in flight, registers each of the
  // three local receivers once, and refreshes the controls.
  if (!serviceBound && !serviceBinding) {
   serviceBinding = true;
   Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this,
       AudioService.class);
   intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
   bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
  }
  if (audioServiceReceiver == null) {
   IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
   filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
   filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
   filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
   filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
   filter.addCategory("android.intent.category.DEFAULT");
   audioServiceReceiver = new AudioServiceReceiver();
   if (audioServiceReceiver != null) {
    broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
   IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_LOADED");
   filter.addAction("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   filter.addAction("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_SAVED");
   filter.addAction("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   filter.addAction("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.ERROR");
   filter.addCategory("android.intent.category.DEFAULT");
   playlistReceiver = new PlaylistManagerReceiver();
   if (playlistReceiver != null) {
    broadcastManager.registerReceiver(playlistReceiver, filter);
   }
  }
  updatePlayback();
 }

 @Override
 public void onStop() {
  super.onStop();
  // Mirror of onStart. An expandable playlist is saved unless the manager is already saving or
  // expanding; cache work is cancelled, the service unbound and the receivers removed.
  if (playlistExpandable && !Radio112112_PlaylistManager.isSavingOrExpanding(this)) {
   savePlaylistFile();
  }
  if (cacheTask != null) {
   cacheTask.cancel(true);
   cacheTask = null;
  }
  if (serviceBound) {
   unbindService(playbackConnection);
   serviceBound = false;
   serviceBinding = false;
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
   // Stops the progress tick and drops cached views so onStart and updatePlayback look them up
   // again.
   currentTimeView.removeCallbacks(progressRunner);
  }
  trackTitleView = null;
  seekBar = null;
  hideRefreshAction();
 }

 @Override
 protected void onToolbarSwatchReady(int swatchColor, int textColor) {
  // A swatch of -1 leaves the controls' background as it is; the text colour is applied in both
  // cases.
  if (swatchColor != -1) {
   toolbarColor = swatchColor;
   LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
   if (musicControls != null) {
    musicControls.setBackgroundColor(toolbarColor);
   }
  }

  applyToolbarTheme(textColor);
 }

 @Override
 protected void onUserLeaveHint() {
 }

 @Override
 protected void setContentView() {
  setContentView(R.layout.audio_main);
 }

 public class SetRingtoneReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();
   if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
    "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
   }
  }
 }

 public class PlaylistManagerReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent)
  {
   String action = intent.getAction();
   boolean updateService = true;
   if ("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_LOADED"
      .equals(action))
   {
    // updateService stays true only when a service exists and holds no playlist or one isSameAs
    // the current one. The check runs against the old playlist, before it is replaced below.
    if (audioService == null
        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
     updateService = false;
    }

    // A loaded list always gets repeat OFF and the screen's shuffle mode before it is handed to
    // the service.
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    Playlist sharedPlaylist = Radio112112_PlaylistManager.getCurrentPlaylist();
    if (sharedPlaylist != null) {
     playlist = sharedPlaylist;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     setPlaylistFromManager(Radio112112.this, playlist);
     refreshPlaylistAdapter();
     // Saving right after loading writes the list back with the modes just applied.
     savePlaylistFile();
     if (updateService) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
     }

     // Once the list is in place, controls are refreshed, and a paused service on this list starts
     // the blink.
     updatePlayback();
     if (audioService != null && isCurrentPlaylistPlaying()
         && audioService.getState() == AudioService.PlaybackState.Paused) {
      startBlinking(Radio112112.this);
     }
    }
    return;
   }

   if ("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
      .equals(action))
   {
    // No usable saved file, so the list is rebuilt from the resource arrays.
    expandPlaylist();
    return;
   }

   if ("com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
      .equals(action))
   {
    // Same service check as for a loaded list; the expanded list is not saved again here, since
    // the manager was asked to save it after expanding.
    if (audioService == null
        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
     updateService = false;
    }

    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    Playlist expandedPlaylist = Radio112112_PlaylistManager.getCurrentPlaylist();
    if (expandedPlaylist != null) {
     playlist = expandedPlaylist;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;
     setPlaylistFromManager(Radio112112.this, playlist);
     refreshPlaylistAdapter();
     if (updateService) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
     }
    }

    // Expansion is over, so the refresh view is collapsed whether or not a list arrived.
    hideRefreshAction();
    return;
   }

   if (!"com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.PLAYLIST_SAVED"
      .equals(action)
      && "com.galravik.usanycradio.Radio112112.PlaylistManager.broadcast.ERROR".equals(action)) {
    // ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING collapses the refresh view.
    // valueOf throws IllegalArgumentException on a name that is not in the enum.
    String status = intent
      .getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
    if (status != null) {
     PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
     switch (playlistStatus) {
     case ERROR_EXPANDING:
      hideRefreshAction();
      break;

     default:
      break;
     }
    }
   }
  }
 }

 public class AudioCacheServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
 }

 public class AudioServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();
   // Every broadcast is ignored unless the service is on this playlist, so events from another
   // playlist never change these controls.
   if (!isCurrentPlaylistPlaying()) {
    return;
   }

   if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
    String stateString = intent
      .getStringExtra("com.galravik.usanycradio.extra.STATE");
    intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
    // The STATE extra must name an AudioService.PlaybackState constant. Preparing and Playing show
    // pause with a steady time; Stopped resets progress and blanks any title other than no_track;
    // Paused shows play and starts blinking.
    switch (AudioService.PlaybackState.valueOf(stateString)) {
    case Preparing:
     if (audioService != null) {
      setTrackTitle(audioService.getNowPlayingText());
     }
     updatePlayControls(true);
     showCurrentTime(Radio112112.this);
     if (seekBar != null) {
      seekBar.setProgress(0);
     }
     setTimeText("0:00");
     break;

    case Stopped:
     resetProgress(Radio112112.this);
     updatePlayControls(false);
     showCurrentTime(Radio112112.this);
     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
      setTrackTitle("");
     }
     break;

    case Playing:
     updatePlayback();
     updatePlayControls(true);
     showCurrentTime(Radio112112.this);
     break;

    case Paused:
     updatePlayControls(false);
     startBlinking(Radio112112.this);
     break;

    default:
     break;
    }

    // Rows are rebound after any state change.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
     adapter.notifyDataSetChanged();
    }
    return;
   }

   if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
    // Seek position updates move the bar if there is one and always update the label.
    if (seekBar != null) {
     int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
     seekBar.setProgress(seekPosition);
     setTimeText(TimeFormatter.format(seekPosition));
     return;
    }
    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
    setTimeText(TimeFormatter.format(seekPosition));
    return;
   }

   if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
    // An empty text becomes the no_track string, and a non-empty text while stopped is blanked
    // unless the title already shows no_track. Example: stopped with title Song gives an empty
    // title.
    if (text != null && text.length() != 0) {
     if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
         && statusText != null && !statusText.equals(getString(R.string.no_track))) {
      text = "";
     }
    } else {
     text = getString(R.string.no_track);
    }
    setTrackTitle(text);
    return;
   }

   // ERROR puts its message in the title; TRACK_CHANGED needs no action here.
   if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
       && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
    String errorMessage = intent
      .getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
    if (errorMessage != null) {
     setTrackTitle(errorMessage);
    }
   }
  }
 }

 // Brings the cache state of every playlist item in line with the files on disk and the player.
 final class PlaylistCacheTask extends AsyncTask
 {
  /**
   * Activity to reconcile. doInBackground reads it off the main thread, and onPostExecute redraws
   * its list on the main thread when anything changed.
   */
  Radio112112 activity;

  @Override
  protected final Object doInBackground(Object[] args) {
   Playlist currentPlaylist = activity.playlist;
   boolean changed = false;
   // Needs both a playlist and a bound cache service; otherwise it reports no change. keepCache
   // false clears every cached flag, and autoDownload lets queued entries start downloading here.
   if (currentPlaylist != null && activity.audioCacheService != null) {
    boolean keepCache = CacheSettings.isEnabled();
    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
    if (activity.audioService != null) {
     // With a service bound, each item's cache state is also aligned with playback: only the
     // current item of the same playlist may stay PLAYING or STREAMING.
     boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
     AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
     int size = activity.playlist.size();
     changed = false;
     for (int position = 0; position < size && !isCancelled(); position++) {
      AudioItem item = activity.playlist.getItem(position);
      if (item != null) {
       String url = item.uri;
       boolean isCurrentTrack = item.isSameAs(currentTrack);
       if (activity.audioCacheService.isCached(url)) {
        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
        if (cacheItem.cached) {
         // A flagged entry is unflagged unless caching is on and its file still exists. Example:
         // caching off with the file present clears the flag and marks a change.
         if (!(keepCache && isCachedFileOnDisk(activity, cacheItem.fileName))) {
          activity.audioCacheService.setItemFlag(url, false);
          changed = true;
         }
        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
         // Downloaded but unflagged: set the flag if caching is on and the file is there;
         // otherwise reset the state to NONE.
         if (keepCache && isCachedFileOnDisk(activity, cacheItem.fileName)) {
          activity.audioCacheService.setItemFlag(url, true);
         } else {
          activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
         }
         changed = true;
        }

        CacheItem.CacheState cacheState = cacheItem.state;
        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
         if (item.isDownloadable() && !item.type.isLiveStream()) {
          activity.audioCacheService.downloadFile(item.uri);
         }
        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
            && (!isSamePlaylist || !isCurrentTrack)) {
         activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
         changed = true;
        }
       }

       // The current track gets STREAMING or PLAYING from the player, or PAUSED if paused; a
       // stopped player leaves its state alone through continue.
       if (isSamePlaylist && isCurrentTrack) {
        CacheItem.CacheState playbackCacheState;
        if (activity.audioService.isPlaying()) {
         if (activity.audioService.isStreaming()) {
          playbackCacheState = CacheItem.CacheState.STREAMING;
         } else {
          playbackCacheState = CacheItem.CacheState.PLAYING;
         }
        } else {
         if (!activity.audioService.isPaused()) {
          continue;
         }
         playbackCacheState = CacheItem.CacheState.PAUSED;
        }
        activity.audioCacheService.setItemStatus(url, playbackCacheState);
        changed = true;
       }
      }
     }
    } else {
     // Without a service, only the disk reconciliation runs.
     int size = activity.playlist.size();
     changed = false;
     for (int position = 0; position < size && !isCancelled(); position++) {
      AudioItem item = activity.playlist.getItem(position);
      if (item != null) {
       String url = item.uri;
       if (activity.audioCacheService.isCached(url)) {
        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
        if (cacheItem.cached) {
         if (keepCache && isCachedFileOnDisk(activity, cacheItem.fileName)) {
          continue;
         }
         activity.audioCacheService.setItemFlag(url, false);
        } else {
         if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
          continue;
         }
         if (keepCache && isCachedFileOnDisk(activity, cacheItem.fileName)) {
          activity.audioCacheService.setItemFlag(url, true);
         } else {
          activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
         }
        }
        changed = true;
       }
      }
     }
    }
   } else if (activity.playlist != null) {
    AudioCacheService cacheService = activity.audioCacheService;
   }

   return changed;
  }

  @Override
  protected final void onCancelled()
  {
  }

  @Override
  protected final void onPostExecute(Object result) {
   Boolean changedResult = (Boolean) result;
   // The redraw is skipped when cancelled, when nothing changed or when the list view is gone.
   if (!isCancelled() && changedResult && activity.recyclerView != null) {
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    if (adapter != null) {
     adapter.notifyDataSetChanged();
    }
   }
  }
 }

}
