/*
 * Drives one radio station screen on Android. It keeps a Playlist of tracks, shows it in a
 * RecyclerView with play, pause and stop controls, and forwards playback commands to AudioService,
 * which it binds in onStart and unbinds in onStop. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Radio112097_PlaylistManager, whose local
 * broadcasts come back to PlaylistManagerReceiver. AudioServiceReceiver turns the service's state,
 * position and now-playing broadcasts into UI updates, and most of those updates act only while
 * isPlayingCurrentPlaylist holds, so the activity's playlist field and the service's playlist are
 * kept in step. A long press opens a context menu for track info, ringtones, sharing and caching,
 * and its permission flows park the request in pendingRequestCode and pendingTrackIndex until the
 * system answers.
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

/**
 * Acts as its own click listener for the transport buttons and as the playlist adapter's listener
 * for row taps and context-menu creation, so adapter callbacks arrive in onTrackClick and
 * onCreateItemContextMenu.
 */
public class Radio112097 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed dialogs opened with showDialog. DIALOG_TRACK_AWAIT is the progress
     * dialog, and preparing it starts the info lookup; DIALOG_TRACK_INFO displays the fields that
     * applyTrackInfo fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_AWAIT = 3;

    /**
     * Each code is passed to the runtime permission request and comes back in
     * onRequestPermissionsResult, where it picks the RingtoneManager type. checkPermissionAndSet
     * maps the same codes when the permission is already held, so all three places must stay in
     * agreement.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to tell that
     * screen's return apart from other results.
     */
    private static final int REQUEST_CODE_CANWRITESETTINGS = 50;

    /**
     * Actions that SetRingtoneReceiver is registered for in onStart.
     */
    private static final String SET_RINGTONE_SERVICE_RINGTONE_SET = "com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_SERVICE_ERROR = "com.galravik.usanycradio.SetRingtoneService.ERROR";

    /**
     * Broadcast actions that PlaylistManagerReceiver listens for. They are delivered through
     * LocalBroadcastManager, so only senders in this process reach the receiver.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR = "com.galravik.usanycradio.Radio112097.PlaylistManager.broadcast.ERROR";

    private static boolean showControls = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * The last primary color other than -1 from onToolbarSwatchReady, painted on the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can carry it over. It is also compared with the no_track string to
     * decide whether a stop blanks the title.
     */
    private String statusText;

    // Audio service connection
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager. onStart registers it only when it
     * is null, and onStop unregisters it and nulls it, so each start after a stop registers a
     * fresh receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service connection
    private boolean cacheBound;
    /**
     * Filled by cacheConnection when the cache service connects. While it is null, the cache
     * actions in onContextItemSelected fall back to starting AudioCacheService with an intent, and
     * cachedFileExists reports false.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate. All three receivers register with it in onStart, so a broadcast must
     * be sent through LocalBroadcastManager to reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interruption in onStop. Its doInBackground checks isCancelled once per track,
     * so a cancel ends the loop early.
     */
    private CacheSyncTask cacheTask;

    /**
     * Items for track info dialog
     */
    private View trackInfoView;
    /**
     * Vertical scroll position of the track info description. onSaveInstanceState reads it from
     * the dialog's scroll view, onPrepareDialog restores it after layout, and it is reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, written by applyTrackInfo and saved and restored with the
     * instance state. onPrepareDialog hides each section whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It must be set before showDialog(DIALOG_TRACK_AWAIT),
     * because onPrepareDialog reads it to start the lookup. It is parceled in onSaveInstanceState,
     * so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the wait dialog is cancelled and in onDestroy,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * The uri that isNewUrl compares against: a live stream whose uri equals it skips the
     * shoutcast lookup and shows empty info at once. It is volatile, so a write on any thread is
     * seen by the next reader. It survives recreation under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. In that
     * case the playlist goes through Radio112097_PlaylistManager, onRestart reloads it, and onStop
     * saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that was not opened from a notification. The service connection
     * and refreshPlaylistView clear it once they act on it with both a playlist and a service, so
     * the first track is auto-played at most once.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    // The playlist view
    protected RecyclerView playlistView;
    /**
     * savePlaybackState stores its first fully visible position as listIndex, and
     * restoreListPosition scrolls back to that position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item; expanding its action view is the refresh animation. It is null before
     * the menu is created and whenever needsRefresh is false.
     */
    private MenuItem refreshItem;

    // Flag for whether the refresh animation should start once the menu item is available
    private boolean progressPending;

    // Flag for whether refresh action is available
    private boolean needsRefresh;

    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, and it is saved
     * across recreation. While it is set, onCreate passes a max age of 0 instead of a day to
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    private CacheSession pendingCacheRequest;

    // The controlled seek bar
    private SeekBar seekBar;

    // The onscreen current time view
    private TextView currentTimeView;

    // The onscreen track title view
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Station identifier
    int stationId = -1;

    /**
     * A ringtone request that is waiting on a dialog, the permission prompt or the write-settings
     * screen. -1 in both means nothing is pending, and every end of those flows resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and for the title and time text, set by
     * applyThemeColors; textColor is derived from it there.
     */
    private int accentColor = -536870913;
    private int textColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceStarting
     * is set as soon as bindService is called, so onStart does not bind again before the
     * connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for the context menu entries. Each entry is added and handled only while its switch
     * is on, and the ringtone entry also needs phone service.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean showShareItem = true;

    /**
     * The visibility to apply on the next blink tick. It flips after each tick, so the time view
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. This lets results delivered on other threads reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when that extra is
     * absent. It is played once and then reset to -1.
     */
    int autoPlayTrack = -1;

    /**
     * On connect, takes the service instance, syncs the UI, and then reconciles the two playlists
     * before any auto-play, because playTrack needs both audioService and a playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isProgressDisplayEnabled();
            // Sync all the things
            updateUiFromService();

            // A service left paused on this playlist restarts the blinking time that marks the
            // paused state.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Ensure that both the audio service and activity have the same playlist
            if (playlist != null && audioService != null) {
                // There are three cases. If the service holds a non-empty list that isSameAs ours,
                // the activity adopts the service's object and points the adapter at it, so both
                // share one current index. If the service holds no list or an empty one, ours is
                // handed over. If it holds a different non-empty list, each side keeps its own.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheLoggingEnabled());
                        isCacheLoggingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheLoggingEnabled());
                }
                isCacheLoggingEnabled();

                // An explicit track from the intent wins: it plays without the stopped-or-paused
                // check and also cancels autoPlayFirst.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads "stopped, or paused on another
                    // playlist". Example: paused on this same playlist gives false || (true &&
                    // false), so nothing restarts and the user can still resume.
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the cache service instance, points it at audio_cache.dat, and then passes the
            // activity's own cache file name to mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112097_cache.dat");
            isCacheLoggingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending cache request is dropped together with the connection.
            pendingCacheRequest = null;
            isCacheLoggingEnabled();
        }
    };

    // Toggles the current time view on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Polls the service once a second while it plays, rescheduling itself on the seek bar when
     * there is one and on the time view otherwise. Once the service stops playing, the chain ends,
     * and updateUiFromService starts a new one on the next Playing state. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // setCurrentTimeText has already looked up currentTimeView at this point, so the
                // repost below uses that view.
                isProgressDisplayEnabled();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(formatTime(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item
     */
    private String buildTrackLabel(AudioItem item) {
        // Builds the title followed by any of artist, album and year in brackets, joined by
        // commas. Example: title Song, artist A, no album and year 1999 gives Song (A, 1999); with
        // only album B it gives Song (B). A remote item then gets a space and its uri appended.
        // Without a title the uri alone is used, and with neither the label is empty before it
        // goes into the listening_to string.
        String track = "";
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
                    String label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    title = label + ")";
                }
                track = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Stores the request first, because the rationale dialog and the permission prompt finish
     * later, in the dialog listener or in onRequestPermissionsResult, and both read these fields.
     * When storage writing is already granted, the ringtone is set at once and the pending values
     * are cleared.
     */
    private void checkPermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog gives both buttons the same listener, so the switch on which
                // tells OK from Cancel. Only OK goes on to request the permission, passing the
                // stored code so the answer lands in the matching case.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio112097.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No need to show a rationale, so request the permission directly
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Radio112097_PlaylistManager to load the saved playlist file, passing a max age in
     * milliseconds. PlaylistManagerReceiver handles the LOADED broadcast by adopting the list and
     * NOT_LOADED by expanding the resource playlist.
     */
    private void loadPlaylist(long fetchIfOlderThanMillis) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112097.PlaylistManager.action.LOAD", null,
                this, Radio112097_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112097_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", fetchIfOlderThanMillis);
        startService(intent);
    }

    /**
     * Shows track info after retrieval
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // The pending fields are cleared first, so cancelling the wait dialog or destroying the
        // activity no longer cancels a finished task. The rest is posted to the handler so the
        // dialog work runs on the UI thread, whatever thread delivered the result.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the wait dialog, so the next lookup builds a fresh
                    // one.
                    removeDialog(DIALOG_TRACK_AWAIT);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which can be
     * separate objects. It then stores the mode's name under PLAYLIST_MODE in the app preferences
     * with commit, which writes synchronously, and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist list;
        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }
        if (list != null) {
            list.shuffleMode = newMode;
        }
        // Write the shuffle mode to shared preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, except that the service is updated through
     * setRepeatMode and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        // Write the repeat mode to shared preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String description;
        // TrackInfo.empty() is compared by identity, so it acts as a sentinel for "no info". With
        // a song title, the dialog title becomes the item title, two line breaks, then the song.
        // The description lists online status (a non-zero status means online), current and unique
        // listeners, peak, max and bitrate, one per line.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineBreak + lineBreak + trackInfo.getSongTitle() : item.title;
            description = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineBreak
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackTitle = item.title;
            description = "";
        }
        trackShoutcast = description;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections; only
        // the title, shoutcast and description sections can show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * One listener serves both buttons, so callers must switch on the button id. The cancel
     * listener covers a cancel such as pressing back, where no button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist; if it is playing another
        // playlist, Play still shows here. Once both buttons are found, exactly one of them is
        // visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Always off in this build
    private static boolean isTrackLoggingEnabled() {
        return false;
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * whether a file exists at the path the service builds for that name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Checks if the URL is different from the last bad request
     */
    private boolean isNewUrl(String url) {
        // A null url is never new, so an item without a uri gets empty info instead of a lookup.
        return url != null && !url.equals(lastBadUrl);
    }

    private static String formatTime(int elapsedSeconds) {
        return TimeFormatter.format(elapsedSeconds);
    }

    /**
     * Opens the system write-settings screen for this package. The answer comes to
     * onActivityResult under REQUEST_CODE_CANWRITESETTINGS, which re-enters checkPermissionAndSet
     * with the stored values if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, REQUEST_CODE_CANWRITESETTINGS);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Static entry points that take the activity explicitly, so code outside the instance can show
     * results and clear the lookup state. Each clearing helper returns the value it stored.
     */
    static void showTrackInfo(Radio112097 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112097 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112097 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112097 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Gives a freshly loaded playlist the service's current track and state, then hands it to the service
     */
    private void syncPlaylistWithService(Playlist newList) {
        // Nothing happens without a service or a new list. Otherwise the service's old list
        // decides. If it does not match the activity's playlist and is not isSameAs the new list,
        // the method returns and the service keeps its list. If it is isSameAs, the new list takes
        // the service's current track: the old current index when that index still holds the
        // service's item, else that item's position in the new list, found by equality and then by
        // uri. Example: old index -1 with the item now at 5 gives current index 5; if the item is
        // not found, the index is left unchanged.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem toMatch = audioService.getCurrentItem();
                        if (toMatch != null) {
                            index = newList.indexOf(toMatch);
                            if (index == -1) {
                                index = newList.indexOfUri(toMatch.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Restore the old state
                newList.playbackState = audioService.getState();
            }
            // The new list reaches the service here, unless the early return above kept the old
            // one.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Reuse one toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Always on in this build
    private static boolean isProgressDisplayEnabled() {
        return true;
    }

    private void applyThemeColors(int color) {
        // -1 means no explicit color. In that case the toolbar theme's text color is used when a
        // theme is set, and accentColor stays as it was otherwise. textColor then comes from the
        // theme's accent, with accentColor passed along. Only accentColor is applied below: as an
        // SRC_IN tint on the three icons, which recolors them while keeping their shapes, and as
        // the text color of the title and time.
        if (color == -1) {
            // Try to use the toolbar theme color
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        textColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid index, not a live stream, and, for
     * the ringtone type, a phone. Each failure shows a long toast and stops. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver is registered for that service's broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        // Looks the view up lazily; if the layout lacks it, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Always on in this build
    private static boolean isNowPlayingDisplayEnabled() {
        return true;
    }

    /**
     * The index is set on the activity's playlist first, but the service is told to play only when
     * the adapter has an item at that index and the service is known. The play intent starts the
     * service with the index. titleView is nulled so the next updateUiFromService rewrites the
     * title, because that method sets the title only when titleView is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If not bound yet, binds with the same intent and lets onServiceConnected sync the
            // UI; if bound, syncs now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Sync all the things
            updateUiFromService();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when no view is found, so the text survives a recreation through
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Always off in this build
    private static boolean isCacheLoggingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException. Alarm is tested first, and the other two are handled in the
     * switch.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    typeNameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    typeNameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            typeNameResId = R.string.alarm_sound;
        }
        return getString(typeNameResId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112097.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112097_PlaylistManager.class);
        // Builds a Playlist from the expander's path and modes and registers it as the manager's
        // current playlist. It then starts the EXPAND action with the four resource array ids and
        // the file name, asking for a save afterwards. PlaylistManagerReceiver handles the
        // EXPANDED result, and either that result or an ERROR_EXPANDING status stops the animation
        // started here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112097/radio_playlist_484517_504518_112097";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112097_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112097_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112097_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112097_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112097_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112097_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starting expanding the playlist
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls
        // back to the saved position. Auto-play here differs from the service connection: even an
        // explicit autoPlayTrack plays only when the service is stopped or paused on another
        // playlist. Both auto-play requests are spent once the service and playlist are known.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio112097));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file, separate from the activity's own getPreferences file that
        // holds listIndex, playerState and currentTrack.
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is saved as 0. Nothing is written before the layout manager exists, and writing
        // playerState needs the playlist's playbackState to be non-null.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The gate for most service-driven UI updates: true only when the service's playlist
        // isSameAs the activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
        // blocks the ringtone entry and the ringtone setting.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and does not
        // count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts animation; if needed, defers until the menu item is available
     */
    private void startRefreshAnimation() {
        // If the menu item does not exist yet, progressPending defers the start to
        // onCreateOptionsMenu; the flag also survives recreation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even when the item is missing, so a later menu creation does not
        // restart the animation.
        progressPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateUiFromService() {
        // Does nothing unless the service is playing this playlist. The title is written only when
        // titleView is null, which playTrack and onStop arrange. Existing progressUpdater
        // callbacks are removed before posting, so only one chain runs at a time.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? formatTime(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The manager receives the playlist through its static current-playlist slot, so the slot
        // is set before the SAVE intent starts.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112097.PlaylistManager.action.SAVE", null,
                this, Radio112097_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112097_playlist.json");
        Radio112097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Every entry uses the track position as its item id and the group id as its action: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes that
        // pair. Positions outside the playlist get no entries.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112097_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen: if the permission was granted and a request is
        // still stored, the storage permission check runs next; if it was refused, the request is
        // dropped.
        if (requestCode == REQUEST_CODE_CANWRITESETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Re-try the set ringtone check
                    checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the activity's playlist to the service and starts its current track, or track
        // 0 when there is no playlist.
        if (id == R.id.play) {
            // Play button
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause button
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Stop button
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous button
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next button
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, as set up when the
        // menu was built. -1 means no track, and the item goes to the superclass.
        int pos = item.getItemId();
        // Not found
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Get track metadata
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(pos);
                if (item1 != null) {
                    pendingItem = item1;
                    // pendingItem must be set before showDialog, because preparing the wait dialog
                    // reads it to start the lookup.
                    showDialog(DIALOG_TRACK_AWAIT);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Write-settings permission is checked before storage permission. Without it the
                // system screen is shown first, and onActivityResult continues the chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_REQUEST_RINGTONE, pos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, pos);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, pos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(PERMISSION_REQUEST_ALARM, pos);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, pos);
                    }
                }
                break;
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            // When there is no usable label, the station name fills the
                            // listening_to text instead.
                            String shareText = buildTrackLabel(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Separate IdGenerator codes for the play and load PendingIntents keep
                        // them from matching each other or earlier ones, because PendingIntents
                        // that differ only in their extras are treated as the same.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String trackName = item1.title;
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112097_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", trackName);
                        }
                        Intent loadIntent = Radio112097_PlaylistManager.createLoadIntent(this, "Radio112097_playlist.json");
                        // The load PendingIntent travels as an extra inside the play intent, built
                        // with its own request code.
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent starts AudioCacheService with autoplay on and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item1.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // A plain download takes the same two routes as above, but without
                        // autoplay.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(item1.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Keep cached
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the service's current track in this playlist; other
                // rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: {
                // For the service's current track, playback is also reset. For any track, a bound
                // cache service gets item number 0 for its uri. The list redraws only if one of
                // these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemNumber(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemNumber(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached item
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(pos);
                    if (item1 != null) {
                        // Without a bound cache service, a DELETE intent carries the uri to
                        // AudioCacheService.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(item1.uri);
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

    /**
     * Builds the controls and the list, restores the dialog and toolbar state, reads the intent,
     * and then either asks the manager for the playlist or builds it at once. The order matters:
     * playlistView must exist before refreshPlaylistView runs, and autoPlayTrack and autoPlayFirst
     * must be set before the playlist appears.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Radio112097_activity_title);

        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id; if inflation returns null, the stub is
            // hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // Recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Station ID
        if (stationId == -1) {
            stationId = StationNames.getAccentColor(this);
        }

        // Restore instance state, if returning
        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote, key for key. A parceled pendingItem means a
        // lookup was running, which also makes the load below pass a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch: not after recreation, and not when the user
        // came from the notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, nothing new is started and
        // PlaylistManagerReceiver handles its result. On a fresh launch the flags are recomputed,
        // and a running expansion restarts the animation.
        if (!Radio112097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio112097_track_types,
                    R.array.Radio112097_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // Load playlist on a background thread
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // A playlist without expandable entries is built synchronously from the four
                // resource arrays, with repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112097/radio_playlist_484517_504518_112097";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio112097_track_files,
                        R.array.Radio112097_track_titles,
                        R.array.Radio112097_track_descriptions,
                        R.array.Radio112097_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112097_track_types, R.array.Radio112097_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio112097_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors; onToolbarSwatchReady may apply a different color
        // later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once and then reused until removeDialog; onPrepareDialog fills
     * them on every showDialog. The info dialog keeps its view in trackInfoView so that
     * preparation and state saving can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_AWAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the task with interruption, clears the lookup state
                // and discards the dialog. With no task running, the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_AWAIT);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel it early, so that there isn't a lingering dialog
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // After this, code that checks audioService for null skips the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Refresh playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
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
                // Share text, first match wins: the service's now-playing text unless it is the
                // no_track string, plus the uri for a remote item; otherwise the label of the
                // playlist's current track; otherwise the station name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the list position and playback state outlast the activity.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Every section follows one rule: the heading, separator line and text are shown together
        // when the text is non-empty and hidden together otherwise. Only the title is always
        // shown, using track_has_no_title when it is blank.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the label and line
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast info
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Wait for the layout before setting the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_AWAIT) {
            // Chooses the lookup by item kind: a live stream uses ShoutcastInfoTask unless its uri
            // is lastBadUrl, an asset uses AssetInfoTask on an opened file descriptor, and
            // anything else uses RemoteInfoTask. The task is stored in pendingTask before it runs,
            // so it can be cancelled.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Shoutcast request
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        Radio112097Closure15 listener = new Radio112097Closure15(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                Radio112097Closure16 listener = new Radio112097Closure16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // music and uri a.mp3 open music/a.mp3, while a null or empty folder opens
                        // a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio112097Closure17(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, a follow-up is posted to the handler instead of acting
            // inside the preparation.
            if (handler != null) {
                handler.post(new Radio112097Closure18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so its length is checked; on
        // a grant, the stored track index is used. The stored request is cleared in every case,
        // including codes passed on to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists refresh here. An EXPANDED status re-runs the expansion,
        // and SAVED reloads the file with a max age of 24 hours; any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus statusCode = Radio112097_PlaylistManager.getStatus(this);
            if (statusCode == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (statusCode == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match the reads in onCreate. The scroll position is read from the dialog only
        // while it is showing; otherwise no scroll key is written and onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info dialog
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceStarting is set before binding, so a second onStart or a playTrack before the
        // connection arrives does not bind again. BIND_AUTO_CREATE creates the service when it is
        // not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true; // Not officially started yet

            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null, and onStop unregisters and nulls
        // them, so each start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_SERVICE_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_SERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with a service already known. With no service, or one
        // playing another playlist, nothing changes until the connection or a broadcast arrives.
        updateUiFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio112097_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Cached views are dropped so that later code looks them up again. A null titleView also
        // lets updateUiFromService rewrite the title on the next start.
        titleView = null;
        seekBar = null;

        // This also clears progressPending, so a stopped activity does not restart the animation
        // on its next menu creation.
        stopRefreshAnimation();
    }

    /**
     * A primaryColor of -1 leaves the controls bar alone. highlightColor goes to applyThemeColors,
     * where -1 means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int highlightColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SET_RINGTONE_SERVICE_RINGTONE_SET.equals(action)) {
                SET_RINGTONE_SERVICE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the activity's playlist,
     * is synced with the service, and is shown; a missing file triggers expansion; an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action)) {
                // Only hand the list to the service if it has none or already uses this playlist
                boolean wasPlaying = true;
                // wasPlaying is measured before the playlist field is replaced. It is true when
                // the service exists and holds either no list or one that isSameAs the old
                // activity playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Radio112097_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // Repeat always starts OFF and shuffle comes from getShuffleMode, overriding
                    // whatever the manager's list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again here. The expanded case below skips this step
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isTrackLoggingEnabled();
                    isProgressDisplayEnabled();
                    updateUiFromService();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheLoggingEnabled();
                }
                return;
            }
            if (PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action)) {
                // None was saved, so expand the playlist
                expandPlaylist();
                return;
            }
            if (PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action)) {
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Radio112097_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheLoggingEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // Only an error status is read. The status string must be a PlaylistStatus name,
            // because Enum.valueOf throws for any other value. Only ERROR_EXPANDING stops the
            // animation.
            if (!PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action) && PLAYLIST_MANAGER_ERROR.equals(action)) {
                String errStatusStr = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (errStatusStr != null) {
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(errStatusStr);
                    switch (errStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheLoggingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored while the service plays a different playlist, so
            // playback started from elsewhere does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The state extra must be an AudioService.PlaybackState name for valueOf to accept
                // it.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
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
                        // Reset title text, but don't overwrite the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isTrackLoggingEnabled();
                        isProgressDisplayEnabled();
                        // updateUiFromService restarts the once-a-second progress chain, which
                        // ends whenever playback stops.
                        updateUiFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the rows redraw, so they reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                    return;
                }
                isProgressDisplayEnabled();
                int pos = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTime(pos));
                return;
            }
            if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingDisplayEnabled();
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, incoming
                // text is blanked unless the title already shows no_track. Example: stopped with
                // title Song, new text X gives an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String errTitle = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errTitle != null) {
                    setTrackTitle(errTitle);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track flags and states with the files on disk and with
     * what the service is playing. It runs off the UI thread and reports whether anything changed.
     * activity must be assigned before execute, because every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112097 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.cacheService != null) {
                // A cached flag survives only when keeping cached files is enabled and the file
                // exists. A DOWNLOADED entry is promoted to cached under the same test and reset
                // to NONE otherwise.
                boolean keepCachedFiles = CacheSettings.isEnabled();
                boolean cacheInBackground = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isFromCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isFromCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean itemIsCurrentlyPlaying = audioItem.isSameAs(current);
                            // Get the cache state for this URI
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark as cached if the file is there, otherwise reset the state
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With background caching on, a QUEUED item that is downloadable
                                // and not a live stream starts downloading. A PLAYING or STREAMING
                                // entry that is not the service's current track in this playlist
                                // becomes STOPPED.
                                if (cacheInBackground && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isFromCurrentPlaylist || !itemIsCurrentlyPlaying)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // Make sure the current item has the right state
                            if (isFromCurrentPlaylist && itemIsCurrentlyPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are reconciled, under the
                    // same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the list redraws only when something changed and the task was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
