/*
 * Runs one radio station's screen: it shows the station's playlist in a RecyclerView, drives
 * playback through a bound AudioService, and keeps a control bar (title, elapsed time, play,
 * pause, stop) in step with that service. The playlist either comes straight from resource arrays
 * in onCreate or goes through Radio112106_PlaylistManager: the activity sends LOAD, EXPAND or SAVE
 * intents and hands lists over with setCurrentPlaylist and getCurrentPlaylist, and the results
 * come back as local broadcasts to PlaylistManagerReceiver. The activity's playlist field and the
 * service's playlist are reconciled at each meeting point (service connection, load, expand), so
 * both often end up as the same object. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Track info runs in a fixed order: the
 * context menu stores pendingTrack and shows progress dialog 3, onPrepareDialog starts a
 * background task, and showTrackInfo swaps in info dialog 2.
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
import android.content.res.AssetManager;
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

public class Radio112106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * SharedPreferences file used by getPlayerPreferences; shuffle and repeat modes are written
     * here by enum name, apart from the activity-private preferences that hold the list scroll
     * position.
     */
    private static final String PREFERENCES_ID = "com.galravik.usanycradio.AudioActivity";
    /**
     * Path given to every Playlist.PlaylistExpander this activity builds, both the resource-built
     * list in onCreate and the skeleton list sent for expansion.
     */
    private static final String PLAYLIST_URL = "Radio112106/radio_playlist_484517_504518_112106";
    /**
     * File the playlist manager loads from and saves to; also baked into the load PendingIntent
     * that goes along with a download-and-play request, so the service can reload the list later.
     */
    private static final String PLAYLIST_FILE = "Radio112106_playlist.json";
    /**
     * Cache file selected as soon as the cache service connects; COMBINED_CACHE_FILE is merged
     * into it and then deleted, in that order.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String COMBINED_CACHE_FILE = "Radio112106_cache.dat";
    /**
     * Request codes 1 to 3 pick the sound type (ringtone, notification, alarm) and match the
     * context menu group ids 1 to 3; they are used both as runtime permission request codes and as
     * the value held in pendingPermissionRequest.
     */
    private static final int STORAGE_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int STORAGE_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int STORAGE_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can tell the system write-settings screen
     * returning from a storage permission reply.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean ready = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    private int toolbarColor;
    /**
     * -1 means not loaded yet; onCreate fills it from StationNames, and it is passed to
     * StationNames.getStationName to build fallback share text.
     */
    int accentColor = -1;
    /**
     * pendingPermissionRequest and pendingPermissionArg form a pair: -1 in both means no
     * permission flow is running, otherwise they hold the request code and the track index that
     * flow will act on. They are set together and reset together when the user declines or
     * cancels, or after the result is handled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * 0xDF is 223 of 255 alpha, so these two start as white at about 87% opacity until
     * applyThemeColors replaces them.
     */
    private int themeColor = 0xDFFFFFFF;    // almost white
    private int themeTextColor = 0xDFFFFFFF;    // almost white
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: onCreateItemContextMenu adds the ringtone, notification, alarm and share
     * entries only when these are true, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * True only for a fresh creation that did not come from a notification; the first of
     * playerConnection and setupAdapter to have both a playlist and a service uses it and then
     * clears it, so autoplay happens at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity;
     * used to run dialog work after the current callback returns.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager rather than built directly; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheBinding;
    /**
     * Item whose info is being fetched; saved in instance state so the progress dialog can restart
     * the fetch after the activity is recreated.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch now running for pendingTrack; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text shown in the track title view; saved and restored so the title survives
     * recreation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what info dialog 2 shows; setTrackInfo
     * fills them and onSaveInstanceState saves them so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while info dialog 2 is up; its OK button and cancel both clear it, so a dismissed
     * dialog is not brought back after recreation.
     */
    boolean showingTrackInfo;
    private final ServiceConnection playerConnection;
    private final ServiceConnection cacheConnection;
    private final BlinkTimer blinkTask;
    /**
     * Volatile so that a write made on another thread is seen by the main thread; hasNewTrackInfo
     * compares a stream URL against it to skip a fetch.
     */
    volatile String lastBadHtml;

    {
        // Connection to AudioService: on connect it stores the service, refreshes the control bar,
        // resumes the blink for a paused track, reconciles the two playlists and then runs any
        // pending autoplay.
        playerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service comes from ServiceBinder.serviceRef; the null checks that follow
                // cover a get() that yields null.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // updatePlaybackUi returns at once unless the service is playing this activity's
                // playlist.
                updatePlaybackUi();
                if ((audioService != null) && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkTask != null)
                            blinkTask.start();
                }
                // Reconcile the lists: a service with no list or an empty list gets ours; a
                // service already holding the same list keeps its instance, which the activity and
                // adapter adopt so the current index and state are shared; a service playing a
                // different list is left alone.
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this class writes at every service call and sends
                        // as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // An explicit track from the intent wins over general autoplay and is played
                    // no matter what the service is doing; both flags are cleared so setupAdapter
                    // does not play again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // && binds tighter than ||, so track 0 starts when the service is stopped,
                        // or when it is paused on a different list; a paused track of this same
                        // list is left paused.
                        if (audioService.isStopped() || audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()))
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                audioCacheBound = true;
                // The cache file must be selected before the combined file is merged into it and
                // deleted.
                audioCacheService.selectCache(CACHE_FILE);
                audioCacheService.mergeAndDelete(COMBINED_CACHE_FILE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioCacheBound = false;
                cacheBinding = null;
            }
        };

        // Blink driver for the elapsed time: each tick flips the time view's visibility. It is
        // started when playback pauses and stopped on play, stop or preparing, where the view is
        // also forced back to visible so it never stays hidden.
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = ! timeBlinkVisible;
            }
            }});

    }

    /**
     * Elapsed-time ticker: reads the service position, shows it, and reposts itself after 1000 ms
     * only while the service is playing, so the chain ends by itself on pause or stop.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    // Posted on the time view rather than the seek bar, matching the
                    // removeCallbacks calls in onStop and updatePlaybackUi that target the time
                    // view.
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    public Radio112106() {

    }

    /**
     * Static entry points that take the activity as a parameter, for code outside this class that
     * needs to reach its members; the clear methods return the value they store so a caller can
     * use them inside an expression.
     */
    static void showTrackInfo(Radio112106 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112106 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112106 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112106 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Return from the system write-settings screen: if the permission is now granted and a request
     * was pending, it moves on to the storage permission step with the saved sound type and track;
     * otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case WRITE_SETTINGS_PERMISSION_REQUEST:
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1))
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionArg);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts it with a PLAY intent
            // at the list's current index (0 without a list); startService keeps the service
            // running even after the activity unbinds.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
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
            // Previous and next go to the service only when it is playing this list; otherwise
            // only the local list's cursor moves and the rows are redrawn so the highlighted track
            // changes, with a toast when there is no list at all.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle based on the mode getPlaybackMode reports,
            // and shows a toast naming the new state.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (Playlist.RepeatMode.OFF) {
            case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            }
        }
    }

    /**
     * Context menu items carry the track index as the item id and the action as the group id (see
     * onCreateItemContextMenu); groups 11 to 19 are also handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        AudioItem track;
        // -1 means the item carries no track, so the base class handles it.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
        case 1:
            // Sound types: if the app may write system settings it goes straight to the storage
            // permission step, otherwise it first asks for write-settings; both paths record the
            // sound type and track in the pending pair.
            if (ringtoneEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(STORAGE_RINGTONE_PERMISSION_REQUEST, trackIndex);
                else
                    requestWriteSettingsPermission(STORAGE_RINGTONE_PERMISSION_REQUEST, trackIndex);
            break;
        case 2:
            if (notificationEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(STORAGE_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                else
                    requestWriteSettingsPermission(STORAGE_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
            break;
        case 3:
            if (alarmEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(STORAGE_ALARM_PERMISSION_REQUEST, trackIndex);
                else
                    requestWriteSettingsPermission(STORAGE_ALARM_PERMISSION_REQUEST, trackIndex);
            break;
        case 4:
            if (shareEnabled) {
                int errorMessageId = 0;
                Intent mediaIntent = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Share text from the track's metadata, falling back to the station name
                        // when the built text is empty; the toast and the share sheet are mutually
                        // exclusive because one of errorMessageId and mediaIntent is always left
                        // unset.
                        String message = buildNowPlayingText(track);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                        mediaIntent = new Intent(Intent.ACTION_SEND);
                        mediaIntent.setType(("text/plain"));
                        mediaIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else
                        errorMessageId = R.string.error_could_not_get_selected_item;
                } else
                    errorMessageId = R.string.error_no_playlist;
                if (errorMessageId != 0)
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                if (mediaIntent != null)
                    startActivity(mediaIntent);
            }
            break;
        case 6:
            if (playlist != null) {
                track = playlist.getItem(trackIndex);
                if (track != null) {
                    // Only stores the item and shows progress dialog 3; the fetch itself starts in
                    // onPrepareDialog.
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            break;
        case 11: {
            Playlist list = playlist;
            if (list == null)
                break;
            track = list.getItem(trackIndex);
            // Download-and-play applies only to downloadable items that are not live streams.
            if ((track == null) || ! track.isDownloadable() || track.type.isLiveStream())
                break;
            // Each PendingIntent gets a fresh request code, so new requests do not reuse or
            // replace an earlier PendingIntent that has an equal intent.
            int requestCode = IdGenerator.next();
            String title = track.title;
            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            if (list != null)
                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", list.id);
            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112106_PlaylistManager.getActionPrefix());
            if ((title != null) && ! title.isEmpty())
                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
            // The load intent travels with the play intent as its own PendingIntent, so the
            // service can reload the playlist from PLAYLIST_FILE before playing the track.
            Intent loadIntent = Radio112106_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent != null) {
                // Uses the cache service directly when it is connected; otherwise it starts the
                // cache service with the same URI and autoplay intent as extras.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
                } else {
                    Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", track.uri);
                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(cacheIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            break;
        }
        case 12: {
            Playlist list = playlist;
            if (list == null)
                break;
            track = list.getItem(trackIndex);
            if ((track == null) || ! track.isDownloadable() || track.type.isLiveStream())
                break;
            // Download only: same routing as above, but with AUTOPLAY false and no play intent.
            if (audioCacheService != null)
                audioCacheService.downloadFile(track.uri);
            else {
                Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                startService(cacheIntent);
            }
            break;
        }
        case 13: {
            // Cancelling works only through a connected cache service; there is no intent
            // fallback.
            if ((playlist == null) || (audioCacheService == null))
                break;
            track = playlist.getItem(trackIndex);
            if (track != null)
                audioCacheService.cancelDownload(track.uri);
            break;
        }
        case 16: {
            // Pause (16) and stop (17) act only when the row is the current track of the very list
            // the service holds; for any other row they do nothing.
            if (audioService != null) {
                Playlist list = playlist;
                boolean manageable = list != null;
                if (manageable) {
                    boolean sameList = list.isSameAs(audioService.getPlaylist());
                    manageable = sameList && list.isCurrentIndex(trackIndex);
                }
                if (manageable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        case 17: {
            if (audioService != null) {
                Playlist list = playlist;
                boolean manageable = list != null;
                if (manageable) {
                    boolean sameList = list.isSameAs(audioService.getPlaylist());
                    manageable = sameList && list.isCurrentIndex(trackIndex);
                }
                if (manageable) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        case 18: {
            if (audioService != null) {
                boolean changed = false;
                Playlist list = playlist;
                if (list != null) {
                    // Reset: for the service's current track it resets playback and also zeroes
                    // the cached item number; for other rows it only zeroes the cached item
                    // number, and the rows are redrawn when anything changed.
                    boolean stopPlayback = list.isSameAs(audioService.getPlaylist());
                    boolean manageable = stopPlayback && list.isCurrentIndex(trackIndex);
                    if (manageable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemNumber(list.getUri(trackIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemNumber(list.getUri(trackIndex), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        case 14:
        case 15: {      // play, pause
            // 14 and 15 both just call playTrack for the row.
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case 19:
            if (playlist != null) {
                track = playlist.getItem(trackIndex);
                if (track != null) {
                    // Deletes the cached copy, directly or through a DELETE intent to the cache
                    // service.
                    if (audioCacheService != null)
                        audioCacheService.deleteFile(track.uri);
                    else {
                        Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", track.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default: return super.onContextItemSelected(item);
        }
        // Every listed group counts as handled, even when its feature flag or a missing playlist
        // meant nothing was done.
        return true;
    }

    /**
     * Builds the screen in order: inflate the control bar, wire buttons, set up the list, restore
     * saved state, read the launch intent, then obtain the playlist either by building it from
     * resources or by asking the playlist manager.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112106_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) keeps the id defined in the inflated layout instead of
            // replacing it with the stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up after the stub is inflated, so views it adds can be found.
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

        boolean trackInfoPending = false;
        boolean autoPlay = true;

        // Fixed size tells the RecyclerView that adapter changes never alter its own size, which
        // skips re-measuring on each update.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = StationNames.getAccentColor(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Keys here must match the ones written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending counts like a visible info dialog for the playlist load
            // delay below.
            if (pendingTrack != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is pushed straight into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from a notification turns general autoplay off; the AutoPlayTrack extra is
            // read either way.
            autoPlay = ! intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation (e.g. rotation) never autoplays, only a fresh launch does.
        autoPlayPending = (savedInstanceState == null) && autoPlay;

        // When the manager is idle: an expandable list is loaded from the saved file, and a plain
        // list is built synchronously from resource arrays and shown at once.
        if (! Radio112106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112106_track_types, R.array.Radio112106_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; the max age becomes 0 when the info
                // dialog was showing or its fetch was pending.
                long delay = ! showingTrackInfo && ! trackInfoPending ? 86400000 : 0;  // one day in milliseconds
                loadPlaylist(delay);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_URL;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio112106_track_files, R.array.Radio112106_track_titles, R.array.Radio112106_track_descriptions,  R.array.Radio112106_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            // When the manager is busy, the flags are computed only on a fresh start (recreation
            // keeps the restored values), and the refresh spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112106_track_types, R.array.Radio112106_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112106_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //noinspection ConstantConditions
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (fetch progress); onPrepareDialog fills them each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            //noinspection InflateParams
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        // Indeterminate progress shown while track info loads.
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch and clears its state; removeDialog discards the
                    // dialog so the next showDialog(3) creates a new one. With no task running the
                    // cancel does nothing further.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        default: dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu; share is forced onto the toolbar or removed, and refresh is kept
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh progress requested before the menu existed starts now that refreshMenuItem
            // is available.
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            // Cleared so showRefreshAction and hideRefreshAction do not touch an item that was
            // removed.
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
     * Cancels any running info fetch and drops the service reference before teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

        case R.id.repeat_mode_off:
            // Repeat choices apply only when a playlist exists; otherwise the item falls to the
            // base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Always answers with a no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh: {
            // The scroll position is saved first, because expansion replaces the list and
            // setupAdapter restores the position from preferences.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        // Share prefers what the service is playing: its now-playing text, unless empty or equal
        // to no_track, plus the URI for remote items. Otherwise it uses the local list's current
        // item, and as a last resort the station name. Example: now-playing text T with a remote
        // item at U gives the listening_to text for T, a space, then U.
        case R.id.share:
            String shareText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(currentItem);
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
            Intent mediaIntent = new Intent(Intent.ACTION_SEND);
            mediaIntent.setType(("text/plain"));
            mediaIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(mediaIntent);
            handled = true;
            break;
        }

        //noinspection SimplifiableIfStatement
        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog: it fills the info view for 2 and starts the fetch
     * for 3.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2: {
            // Nothing to fill unless the info dialog is meant to be visible and its view exists.
            if (! showingTrackInfo || (trackInfoView == null))
                return;

            TextView textView;
            View subheadView;
            View lineView;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                // An empty title falls back to a placeholder string.
                if ((title == null) || (title.length() == 0))
                    title = getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            // Each section below is a heading, a divider line and a text view; an empty value
            // hides all three with GONE, so no blank gap is left. setTrackInfo sets artist, album
            // and year to empty strings, which hides those sections.
            subheadView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (subheadView != null)
                    subheadView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (subheadView != null)
                    subheadView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            subheadView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (subheadView != null)
                    subheadView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (subheadView != null)
                    subheadView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            subheadView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (subheadView != null)
                    subheadView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (subheadView != null)
                    subheadView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            subheadView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (subheadView != null)
                    subheadView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (subheadView != null)
                    subheadView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            subheadView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (subheadView != null)
                    subheadView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the restored offset can
                    // be reached.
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
                if (subheadView != null)
                    subheadView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            break;
        }
        case 3: {

            AudioItem item = pendingTrack;
            // With no pending item there is nothing to fetch; a closure is posted to run after
            // this call returns.
            if (item == null) {
                if (handler != null)
                    handler.post(new Radio112106Closure18(this));
                return;
            }

            // For live streams the item URI is the address to query; a URL that matches
            // lastBadHtml skips the network and shows empty info at once.
            if (item.type.isLiveStream()) {
                String html = item.uri;
                if (! hasNewTrackInfo(html)) {
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                // pendingTrack is set again so it is saved if the activity is recreated mid-fetch.
                pendingTrack = item;
                Radio112106Closure15 callback = new Radio112106Closure15(this, item);
                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                trackInfoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{item.uri});

            } else {
                pendingTrack = item;
                Radio112106Closure16 callback = new Radio112106Closure16(this, item);
                // Asset items are opened from the APK assets, inside the playlist folder when
                // there is one; e.g. folder music and URI a.mp3 give music/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null) && ! "".equals(folder))
                            fileName = folder + "/" + fileName;
                        AssetManager assets = getAssets();
                        AssetFileDescriptor afd = assets.openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                            handler.post(new Radio112106Closure17(this, item));
                    }
                } else {
                    // Any other item goes through RemoteInfoTask using its URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }

            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request: when granted, it applies the sound type matching
     * the request code to the track stored in pendingPermissionArg. The pending pair is cleared in
     * every case, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case STORAGE_RINGTONE_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
            break;
        case STORAGE_NOTIFICATION_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case STORAGE_ALARM_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
            break;
        default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen only an expandable list is refreshed: an EXPANDED status
        // triggers a new expansion, and a SAVED status reloads the saved file with a one-day max
        // age (1000 × 60 × 60 × 24 = 86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112106_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long delayMilliseconds = 1000 * 60 * 60 * 24;   // 1 day
                loadPlaylist(delayMilliseconds);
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
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and control bar state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Called with the toolbar's palette colors; -1 means no color, which leaves the control bar
     * background alone while the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service and registers the three local broadcast receivers; each registration
     * happens only while its field is null, and onStop unregisters and nulls them, so they are
     * never registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind the audio service unless it is already bound or being bound
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            // START intent with BIND_AUTO_CREATE creates the service if needed; the result arrives
            // in playerConnection.
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from the service, handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the bar from an already connected service; for a new binding playerConnection
        // does this on connect.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart and stops background work: saves an expandable list unless the manager is
     * already saving or expanding, cancels cache syncing, unbinds, unregisters receivers and stops
     * the time ticker.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Radio112106_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        // Dropping the cached view references makes the next setTrackTitle or updatePlaybackUi
        // look them up again and refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Works out the foreground color and tints the control bar: -1 reads it from the toolbar theme
     * style, and any other value is used as given. The icons are tinted with SRC_IN, so their
     * shapes keep their alpha but take this single color.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                textColor = themeColor;
            }
        } else
            themeColor = textColor;

        themeTextColor = themeColor;
        // themeTextColor starts as themeColor and becomes the theme's accent color when a toolbar
        // theme is set.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), themeColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * A row tap plays that track; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: group id names the action and item id is the row index, which
     * onContextItemSelected decodes. Invalid rows get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || ! playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs a phone radio; notification and alarm sounds do not.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112106_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a special grant the user gives in system
        // settings; older versions have no such check.
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // A device whose phone type is NONE has no telephony; if the manager cannot be obtained
        // the device is treated as having it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int deviceType = telephonyManager.getPhoneType();
            if (deviceType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Storage permission step for setting a sound: it records the pending pair, then either
     * explains first and asks, asks directly, or, when already granted, sets the sound now and
     * clears the pair. Results of an actual request arrive in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int message = R.string.file_save_permission_request;
                showPermissionDialog(getString(message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, so the request matches
                                // the sound type recorded when this dialog opened.
                                ActivityCompat.requestPermissions(Radio112106.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                int requestResult = requestCode;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestResult);
            }
        } else {
            switch (requestCode) {
            case STORAGE_RINGTONE_PERMISSION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_NOTIFICATION_PERMISSION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_ALARM_PERMISSION_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks to open the system write-settings screen for this package; the return lands in
     * onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, which resumes the flow from the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = arg;
        int message = R.string.write_settings_permission_request;
        showPermissionDialog(getString(message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Starts a full playlist rebuild: a list with this activity's path and modes is handed to the
     * manager, which expands it from the resource arrays and saves it to PLAYLIST_FILE; the result
     * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112106_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_URL;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist list = expander.build();
        Radio112106_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112106_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112106_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112106_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112106_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it;
     * empty or null messages are dropped.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0))
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Readable name of a sound type for messages; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Checks in order (external storage mounted, playlist present, index valid, not a live stream,
     * and a phone radio for ringtones) and stops with a toast at the first failure; only then does
     * it pass the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        Playlist list = playlist;
        if (list != null) {
            item = list.isValidIndex(trackIndex) ? list.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", list.folder);
                intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the listening_to share text: title plus a bracket of album, artist and year (only the
     * ones present, comma separated), then the URI for remote items. Example: title Song, album
     * LP, year 1999, no artist gives Song (LP, 1999). With no title the URI alone is used, and
     * with no item an empty string is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist)
                        title += ", " + artist;
                    if (hasYear)
                        title += ", " + year;
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear)
                        title += ", " + year;
                } else if (hasYear)
                    title += year;
                title += ")";
            }
            if (item.isRemote()) {
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
            }
            text = title;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            text = item.uri;
        return getString(R.string.listening_to, text);
    }

    /**
     * Delivers fetched info: the fetch state is cleared at once, and the dialog swap (remove
     * progress dialog 3, fill the fields, reset the scroll, show dialog 2) is posted to the
     * handler so it runs on its looper.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
    }

    /**
     * Fills the info fields from the item and, when info is anything other than the
     * TrackInfo.empty() instance (compared by reference), from stream data too. With a song title
     * the title becomes the item title, a blank line, then the song title; the status block has
     * five lines: online or offline (status nonzero means online), current and unique listeners,
     * peak, max and bitrate.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        if ((info != null) && (info != TrackInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewTrackInfo(String url) {
        // True for any non-null URL other than the one stored in lastBadHtml.
        return (url != null) && ! url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only when the cache service is connected and a file for the name exists on disk at
        // the service's cache path.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the current track when it is the same list
    private void syncServicePlaylist(Playlist newList) {
        // Without a service or a new list nothing is handed over.
        if ((audioService != null) && (newList != null)) {
            Playlist existingList = audioService.getPlaylist();
            if (existingList != null) {
                Playlist.prepare();
                // When the service's list does not match the activity's current list, the new list
                // is handed over only if it is the same list as the service's; otherwise the
                // method returns and the service keeps playing its own list.
                if (! existingList.matches(playlist)) {
                    if (! existingList.isSameAs(newList))
                        return;
                    // Finds which track is playing: the existing index is kept if its item is the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first as an item and then by URI, with -1 when it is not found.
                    int currentTrack = existingList.getCurrentIndex();
                    if ((currentTrack == -1) || ! AudioItem.areSame(existingList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newList.indexOf(currentTrackItem);
                            if (currentTrack == -1)
                                currentTrack = newList.indexOfUri(currentTrackItem.uri);
                        } else
                            currentTrack = -1;
                    }
                    if (newList.isValidIndex(currentTrack))
                        newList.setCurrentIndex(currentTrack);
                }
                // The playback state is copied so rows in the new list show the real state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Attaches the playlist to the list view (a new adapter the first time, after that a swapped
     * list), restores the scroll, then runs pending autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112106));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // As in playerConnection, && binds tighter than ||: play when the service is
                // stopped, or paused on another list. Unlike the connection path, an explicit
                // track is skipped while the service is busy with this list, yet the flags are
                // still cleared.
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the shuffle mode on the activity's list and on the service's list (these may be one
     * object), then stores it by enum name; commit writes synchronously.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null)
            list.shuffleMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern as setPlaybackMode for the repeat mode, passed to the service through its
     * setter.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    @SuppressWarnings("ConstantConditions")
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent loadIntent = new Intent("com.galravik.usanycradio.Radio112106.PlaylistManager.action.LOAD", null, this, Radio112106_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(loadIntent);
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing was saved;
     * these preferences are private to this activity.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible (e.g. an empty list), which is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1)
                firstItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstItem);
                    // The list's playback state name and current index are stored next to the
                    // scroll position.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is connected and it holds the same list as this activity.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // Hands the activity's list to the manager and asks it to write PLAYLIST_FILE;
        // setCurrentPlaylist must come before startService so the manager finds the list.
        Intent saveIntent = new Intent("com.galravik.usanycradio.Radio112106.PlaylistManager.action.SAVE", null, this, Radio112106_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio112106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is still saved across
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @SuppressWarnings("ConstantConditions")
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes updatePlaybackUi fetch the new now-playing text.
            trackTitleView = null;
            // If the connection was lost, it binds again using the same intent; otherwise the bar
            // is refreshed now.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Looks the time view up lazily, so this works before and after onStop clears view references.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Syncs the control bar with the service, but only when it is playing this list: the title
     * (refreshed only when its view reference was cleared), the elapsed time, the ticker and the
     * buttons.
     */
    private void updatePlaybackUi() {
        if ((audioService == null) || ! isPlayingThisPlaylist())
            return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            if (position != -1)
                setTimeText(TimeFormatter.format(position));
            else
                setTimeText("0:00");
            if (audioService.isPlaying() && (timeCurrentView != null)) {
                // Removing before posting keeps a single ticker chain running, even when this is
                // called repeatedly.
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else
            setTimeText("0:00");
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing on another list counts as not playing here, so this screen shows its play
        // button.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Expands the refresh item's action view to show progress; with no item yet the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void showRefreshAction() {
        // without the menu item yet, remember to start the progress once the menu is created
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = (refreshMenuItem == null);
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies service broadcasts to the control bar, but only while the service is playing this
     * activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist())
                return;
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Playing refreshes the bar, stops the blink and shows the time.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTask != null)
                        if (timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                    updatePlayPauseButtons(false);
                    if (blinkTask != null)
                        blinkTask.start();
                } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                    // Stopped resets the seek bar and time and stops the blink; the title is
                    // blanked unless it already reads no_track.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTask != null)
                        if (timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinkTask != null)
                        if (timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                }
                // Rows are redrawn after any state change so the per-row state icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped any other text is
                // blanked, unless the title already reads no_track.
                if ((title == null) || (title.length() == 0))
                    title = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                    title = "";
                setTrackTitle(title);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action))
                ;
            else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message is ignored.
                String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings each playlist row's cache entry in line with the cache settings
     * and the playback state, so that row icons stay correct; it returns whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio112106 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist list = activity.playlist;
            boolean updated = false;
            if ((list != null) && (activity.audioCacheService != null)) {
                // keepFile: cached copies should be kept; autoDownload: queued items should be
                // downloaded now.
                boolean keepFile = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as the current
                    // item, so no row matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled, so a cancel from onStop ends it between
                    // items.
                    for (int i = 0; (i < count) && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean samePlaylistItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged cached entry loses its flag when caching is off or its
                                // file is gone; a DOWNLOADED entry is flagged as cached if its
                                // file should be kept, otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    boolean keepItem = keepFile && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (! keepItem) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    boolean keepItem = keepFile && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (keepItem)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (! samePlaylist || ! samePlaylistItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; other states leave it alone.
                            if (samePlaylist && samePlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag rules run; continue skips entries
                    // that needed no change, so updated is set only for real changes.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean keepItem = keepFile && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (! keepItem)
                                        activity.audioCacheService.setItemFlag(url, false);
                                    else
                                        continue;
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    boolean keepItem = keepFile && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (keepItem)
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does not touch the UI; otherwise rows are redrawn only when
            // something changed.
            Boolean updated = (Boolean) result;
            if (isCancelled())
                return;
            if (updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Takes the playlist manager's results: a loaded or expanded list becomes the activity's list
     * and is synced to the service; a list that is not found triggers an expansion; errors stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Playlist srcList;
            boolean wasPlayingThisPlaylist;
            String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service counts as playing this list
                // when it has no list or holds the same one as the old activity list.
                wasPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The new list always starts with repeat off and the shuffle mode getPlaybackMode
                // reports.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                srcList = Radio112106_PlaylistManager.getCurrentPlaylist();
                if (srcList != null) {
                    playlist = srcList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded list is saved straight back to PLAYLIST_FILE.
                    savePlaylist();
                    // The service is given the new instance, so both sides share one object.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // When the service is paused on this list, the control bar resumes the time
                    // blink.
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinkTask != null)
                                blinkTask.start();
                }
            } else if ("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving; expandPlaylist already
                // asked the manager to save after expanding.
                wasPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                srcList = Radio112106_PlaylistManager.getCurrentPlaylist();
                if (srcList != null) {
                    playlist = srcList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.galravik.usanycradio.Radio112106.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                // A missing status extra yields null and is ignored; only ERROR_EXPANDING stops
                // the refresh spinner.
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if (status != null)
                    switch (status) {
                    case ERROR_EXPANDING: hideRefreshAction(); break;
                    default: break;
                    }
            }
        }
    }

}
