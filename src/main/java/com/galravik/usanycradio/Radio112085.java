/*
 * Shows a radio station list and controls its playback through AudioService, which it binds in
 * onStart and drives with action intents. The playlist comes either straight from resource arrays
 * or from Radio112085_PlaylistManager, a service that loads, expands and saves it and answers
 * through local broadcasts to PlaylistManagerReceiver. Player changes come back through
 * AudioServiceReceiver and a one-second polling runnable, and they touch the controls only while
 * the service plays this playlist. Whichever of onServiceConnected and refreshPlaylistAdapter
 * first sees both a playlist and a service performs the pending autoplay. Long-pressing a row
 * offers track info, sharing, cache actions and phone sounds behind permission checks.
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

/**
 * The activity handles taps on its own control buttons. It also passes itself to the
 * PlaylistAdapter constructor in refreshPlaylistAdapter, so row taps arrive in onTrackClick and
 * row context menus are built in onCreateItemContextMenu.
 */
public class Radio112085
        extends
        AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Request codes 1 to 3 also serve as the sound type passed through handleSoundPermission. The
     * same value therefore names the pending request and, in onRequestPermissionsResult, picks the
     * RingtoneManager type to apply. Keep these codes distinct from each other and from 50.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * matches on it to resume a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Every load, save and expand request to the playlist manager uses this file name, and so does
     * the reload intent built for download-then-play, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio112085_playlist.json";

    /**
     * Ids for the managed dialogs. showDialog has onCreateDialog build each one, and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_ITEM_INFO = 3;

    private static boolean featureEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view and onPrepareDialog replays it; showTrackInfo and clearTrackInfoScrollY reset it
     * to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. onPrepareDialog hides any section whose
     * string is null or empty, and all six strings survive recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending or under way. It is
     * saved under "GettingTrackInfo", and when onCreate restores it, the playlist load asks for a
     * maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml. An info fetch for a live stream starts only when the stream's uri
     * differs from this value; otherwise the dialog opens at once with an empty TrackInfo. It is
     * carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart resyncs with the manager, and it is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this only for a fresh launch that did not come from the notification. Autoplay
     * of track 0 then happens at most once, and both autoplay paths clear it.
     */
    private boolean autoPlayPending;
    private boolean stateRetained;
    /**
     * Records a request for the refresh spinner made while refreshMenuItem does not exist yet;
     * onCreateOptionsMenu replays it and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; when this is false, onCreateOptionsMenu removes
     * that entry and nulls refreshMenuItem.
     */
    private boolean needRefreshAction;

    /**
     * Null until the menu is created, and also when the refresh entry was removed;
     * startRefreshAnimation and stopRefreshAnimation check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 means not yet looked up. onCreate fills it from StationNames once, and both share actions
     * pass it to StationNames.getStationName for the fallback text.
     */
    int accentColor = -1;

    /**
     * Pending sound request. The type holds one of the request codes 1 to 3 and the target holds a
     * playlist index; both are -1 when nothing is pending. They must outlive the permission
     * dialogs and the settings screen, and every outcome resets them.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTarget = -1;

    /**
     * Current playlist for the list and for playback. onServiceConnected may replace it with the
     * service's own instance when both describe the same playlist, so later changes to index and
     * modes land on the one object both sides hold.
     */
    private Playlist playlist;
    private CacheSession dialogTask;
    /**
     * Assigned in onCreate before any adapter or playback code runs; playTrack and the receivers
     * read its adapter without checking the view itself for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * reapplied on recreation, and it is compared with the no_track string to decide whether a
     * stop clears the title.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences in onStart; the intents built in this class send player type 3
     * whatever this holds.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance reused by showToast, so quick successive messages update the text of the
     * same toast instead of creating a new one each time.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int toolbarColor;
    private int toolbarTint = -536870913;

    /**
     * Set from the binder in onServiceConnected and dropped only in onDestroy; unbinding in onStop
     * leaves the reference in place.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection, and serviceBinding is set when bindService is
     * requested. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * onStart creates and registers each of the three receivers only when its field is null, and
     * onStop unregisters and nulls it, so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection when it connects. The cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cache reconciliation task; onStop cancels it with interruption allowed and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * These flags gate the ringtone, notification and alarm entries of the row context menu and
     * the matching branches of onContextItemSelected. When a flag is false, its entry is neither
     * added nor handled.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Gates the per-row share entry. showShareAction separately decides whether the share action
     * stays in the toolbar menu.
     */
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Visibility to apply on the next blink tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    // Toggles the elapsed-time label to make it blink while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // setCurrentTimeText looks the label up lazily, so it can still be null here. Each
            // tick applies blinkVisible and then flips it, which makes the label alternate. The
            // receivers stop the timer and force the label visible on Preparing, Stopped and
            // Playing.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the looper of the constructing thread, which for an activity is the main
     * thread. showTrackInfo and onPrepareDialog post work through it so the dialog changes run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second. A position of -1 shows 0:00; any other value is formatted
     * by TimeFormatter. The runnable reposts itself on the seek bar when one exists, else on the
     * time label, and only while isPlaying stays true, so the chain ends by itself on pause or
     * stop. updateNowPlaying removes any queued run before posting a new one.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The control views are looked up lazily by id. onStop nulls the title and seek bar so they
     * are looked up again after a restart, and playTrack nulls the title so updateNowPlaying
     * rewrites it.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by onServiceConnected or by refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles cache records with files on disk and with the player's live state on a background
     * thread, and returns true when any record changed. The activity field must be set before
     * execute(), because doInBackground reads the playlist and both services through it. With no
     * playlist or no cache service it returns false at once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio112085 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, no file counts as valid: every record flagged cached loses its
                // flag, and every DOWNLOADED record falls back to NONE. With the auto-download
                // setting on, QUEUED items that are downloadable and not live streams get their
                // download started.
                boolean cacheOn = CacheSettings.isEnabled();
                boolean cacheWiFiOnly = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, playingCurrentPlaylist is
                    // false. The final status block is then skipped for every item, and any
                    // PLAYING or STREAMING record in this playlist is set to STOPPED.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so that a cancel(true) from onStop ends the loop early;
                        // records already changed stay changed.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUrl = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);
                        // Only items with a cache record are checked against disk. A record
                        // flagged cached keeps its flag only if caching is on and its file exists.
                        // A DOWNLOADED record is promoted to cached when its file exists, else
                        // reset to NONE, and it always marks the list for refresh. Example:
                        // DOWNLOADED with fileName "a.mp3" whose file is gone becomes NONE, and
                        // the task returns true.
                        if (activity.audioCacheService.isCached(fromUrl)) {
                            CacheItem ce = activity.audioCacheService.getCacheItem(fromUrl);
                            if (ce.cached) {
                                boolean validLocalFile = false;
                                if (cacheOn && activity.audioCacheService != null && ce.fileName != null && ce.fileName.length() > 0) {
                                    String localFilePath = activity.audioCacheService.getCachePath(ce.fileName);
                                    if (new File(localFilePath).exists()) {
                                        validLocalFile = true;
                                    }
                                }
                                if (!validLocalFile) {
                                    activity.audioCacheService.setItemFlag(fromUrl, false);
                                    needsRefresh = true;
                                }
                            } else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validLocalFile = false;
                                if (cacheOn && activity.audioCacheService != null && ce.fileName != null && ce.fileName.length() > 0) {
                                    String localFilePath = activity.audioCacheService.getCachePath(ce.fileName);
                                    if (new File(localFilePath).exists()) {
                                        validLocalFile = true;
                                    }
                                }
                                if (validLocalFile) {
                                    activity.audioCacheService.setItemFlag(fromUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            // A leftover PLAYING or STREAMING record is stopped unless it belongs
                            // to the item the service is playing from this playlist; the status
                            // block below then writes the live state for that one item.
                            CacheItem.CacheState state = ce.state;
                            if (cacheWiFiOnly && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentPlaylist || !isPlayingItem)) {
                                activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }
                        // Runs whether or not the item has a cache record. The playing item's
                        // status becomes STREAMING or PLAYING while it plays and PAUSED while it
                        // is paused; in any other player state it is left alone.
                        if (playingCurrentPlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // With no bound player only the disk checks run, since there is no playback
                    // state to mirror.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUrl = item.uri;
                        if (activity.audioCacheService.isCached(fromUrl)) {
                            CacheItem ce = activity.audioCacheService.getCacheItem(fromUrl);
                            if (ce.cached) {
                                boolean validLocalFile = false;
                                if (cacheOn && activity.audioCacheService != null && ce.fileName != null && ce.fileName.length() > 0) {
                                    String localFilePath = activity.audioCacheService.getCachePath(ce.fileName);
                                    if (new File(localFilePath).exists()) {
                                        validLocalFile = true;
                                    }
                                }
                                if (!validLocalFile) {
                                    activity.audioCacheService.setItemFlag(fromUrl, false);
                                    needsRefresh = true;
                                }
                            } else if (ce.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validLocalFile = false;
                                if (cacheOn && activity.audioCacheService != null && ce.fileName != null && ce.fileName.length() > 0) {
                                    String localFilePath = activity.audioCacheService.getCachePath(ce.fileName);
                                    if (new File(localFilePath).exists()) {
                                        validLocalFile = true;
                                    }
                                }
                                if (validLocalFile) {
                                    activity.audioCacheService.setItemFlag(fromUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            return needsRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            if (!isCancelled()) {
                if (needsRefresh) {
                    if (activity.recyclerView != null) {
                        // Any record may have changed, so the whole list is redrawn rather than
                        // single rows.
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service over through serviceRef. serviceBound is set regardless
            // of what get() returns, and each step below checks audioService before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            // Playlist hand-off. A missing or empty service playlist receives this one. A service
            // already holding the same playlist gives its own instance to this screen and the
            // adapter, keeping its current index and state. A service playing something else is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }
                // An explicit track from the launching intent is played without checking the
                // player's state. Otherwise a pending autoplay starts track 0 only if the player
                // is stopped, or paused on a different playlist; && binds tighter than ||, so a
                // player paused on this playlist plays nothing. The flags are cleared either way.
                // If the playlist is still null here, the flags survive for
                // refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean trackIsActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !trackIsActive) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Calls selectCache before mergeAndDelete; the first is given a shared cache file name
            // and the second a name specific to this activity.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112085_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            dialogTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback started from another screen never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
            } else if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the state extra is missing or does not name a PlaybackState
                // constant.
                String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the service's now-playing text, stops
                    // the blink, and resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Stopped resets the position and the buttons. The title is cleared unless it
                    // currently shows the no_track text, which stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;
                    // Playing refreshes the title, time and polling through updateNowPlaying and
                    // keeps the label steady.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every row is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; the seek bar is updated only when
                // it has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. While the player is stopped, any other
                // text becomes an empty title, unless the title already shows no_track, in which
                // case the incoming text is shown. Example: stopped with title "Station A", an
                // incoming "Song B" leaves the title empty.
                String nextText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if (nextText == null || nextText.length() == 0) {
                    nextText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nextText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nextText);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // wasPlaying is computed before the field is replaced: it is true when the service has
            // no playlist or holds the old one. The new playlist gets repeat OFF and the screen's
            // shuffle mode, is synced with the service's position, shown, saved back through the
            // manager and, if wasPlaying, handed to the service. The blink restarts if the service
            // sits paused on it.
            if ("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist lPlaylist = Radio112085_PlaylistManager.getCurrentPlaylist();
                if (lPlaylist != null) {
                    playlist = lPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            // The manager found nothing to load, so the playlist is built by expansion instead;
            // this receiver handles the PLAYLIST_EXPANDED and ERROR answers.
            if ("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Adopts the result the same way as a load but sends no save request here;
            // expandPlaylist already passes SAVE_AFTER_EXPANDING. The spinner stops even when the
            // manager has no current playlist.
            if ("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist lPlaylist = Radio112085_PlaylistManager.getCurrentPlaylist();
                if (lPlaylist != null) {
                    playlist = lPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // The condition reduces to the action being ERROR. Only ERROR_EXPANDING stops the
            // spinner. A missing status is ignored, and a status that names no PlaylistStatus
            // constant makes valueOf throw.
            if (!"com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * onCreateDialog inflates this view, and onPrepareDialog and onSaveInstanceState reuse it.
     * showingTrackInfo is true while the track info dialog is meant to be up; the dialog's OK
     * button and its cancel clear it, and it is saved across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen. The buttons are looked up only after the controls stub is inflated, so
     * findViewById can see views that come from radio_controls. Passing NO_ID to setInflatedId
     * leaves the inflated root with its own id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112085_activity_title);
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.radio_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            if (controlsViewStub.inflate() == null) {
                controlsViewStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }
        boolean autoRefresh = false;
        // Restores the dialog, title and menu state saved by onSaveInstanceState. A pending info
        // fetch sets autoRefresh, which later forces a maximum load age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                autoRefresh = true;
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
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a fresh launch; recreation and launches from the notification
        // leave playback as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is requested from it; otherwise the
        // playlist is built right away from the resource arrays and shown. When the manager is
        // still loading or expanding, no request is sent. Its result reaches
        // PlaylistManagerReceiver, registered in onStart, and the spinner resumes if the manager
        // is expanding.
        if (!Radio112085_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112085_track_types, R.array.Radio112085_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the usual age limit. 0 is sent when the track info
                // dialog is showing or an info fetch was pending; for example, a restart with
                // showingTrackInfo true asks for age 0.
                long maxLoadAge = (!showingTrackInfo && !autoRefresh) ? 86400000L : 0L;
                loadPlaylist(maxLoadAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112085/radio_playlist_484517_504518_112085";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio112085_track_files, R.array.Radio112085_track_titles, R.array.Radio112085_track_descriptions, R.array.Radio112085_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start with the manager busy, expandability is recomputed; after
                // recreation the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112085_track_types, R.array.Radio112085_track_files);
            }
            if (Radio112085_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }


    /**
     * Asks the manager to load the stored playlist file with the given maximum age.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAgeMilliseconds) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112085.PlaylistManager.action.LOAD", null, this, Radio112085_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Static accessors that take the activity explicitly. Each clear helper resets one field and
     * returns its new value, 0 or null.
     */
    static void showTrackInfo(Radio112085 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112085 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112085 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112085 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog work to the main thread.
     * That work removes the progress dialog, fills the dialog fields and shows the track info
     * dialog, which onPrepareDialog renders. TrackInfo.empty() is compared by reference, so only
     * null or that exact instance counts as no result.
     */
    private void showTrackInfo(AudioItem item, TrackInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio112085.this.removeDialog(Radio112085.DIALOG_GETTING_ITEM_INFO);
                    // With a result, a non-empty song title goes two line separators below the
                    // item title; for example, "Station A" and "Song B" give "Station A", two line
                    // breaks, then "Song B". The stats text lists online or offline status (status
                    // 0 selects offline), then current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (result != null && result != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on this path, so their dialog sections
                    // stay hidden for items shown through it.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index, in this activity's private preferences. commit writes
     * synchronously. Runs in onPause and before a manual refresh; restoreListPosition reads back
     * only listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. With a bound service it also performs a pending autoplay. Unlike onServiceConnected, an
     * explicit track plays here only when the player is stopped, or paused on another playlist.
     * Example: player paused on this playlist with autoPlayTrack 2 gives no playback, yet the
     * index is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112085);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean trackIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !trackIsActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns before clearing anything when no autoplay is pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean trackIsActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !trackIsActive) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * A named preferences file for the repeat and shuffle choices. It is separate from
     * getPreferences, which is private to this activity and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by savePlaylistState, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The dialog scroll offset is saved only while the track info dialog is showing and its scroll
     * view exists; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
     * Saves the list position and playback index each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        stateRetained = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * When the screen returns from stopped and its playlist is expandable, it resyncs with the
     * manager. EXPANDED starts a new expansion, SAVED reloads with a 24 hour maximum age, and any
     * other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        boolean needAction = playlistExpandable;
        if (needAction) {
            AdManager.refresh();
            PlaylistStatus curStatus = Radio112085_PlaylistManager.getStatus(this);
            if (curStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (curStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Brings the loaded playlist in line with the one the audio service is currently playing
    private void syncPlaylistState(Playlist localPlaylist) {
        // Acts only when the service and the given playlist exist. matches is checked against the
        // playlist field, which both callers set to localPlaylist just before the call. A service
        // playlist that neither matches nor is the same playlist makes the method return without
        // handing anything over.
        if (audioService != null && localPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(localPlaylist)) {
                        return;
                    }
                    // Works out which track to mark current. The service's own index is kept if it
                    // still points at the service's current item. Otherwise the current item is
                    // searched in the local list, first as the same item and then by uri. Example:
                    // the service's index is 3 but its current item is found at local index 5, so
                    // the local index becomes 5; -1 is ignored as invalid.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = localPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = localPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (localPlaylist.isValidIndex(currentTrack)) {
                        localPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the player's state onto the local playlist. The service is then given the
                // local instance, also when it had no playlist at all.
                localPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Seeds the manager with a playlist built from an expander that carries this screen's path and
     * modes but no resource arrays. It then sends EXPAND with the array ids and the file name and
     * asks for a save afterwards; the application context ties the intent to the app rather than
     * to this activity. PlaylistManagerReceiver handles the EXPANDED and ERROR outcomes, which
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112085.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio112085_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio112085/radio_playlist_484517_504518_112085";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio112085_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112085_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112085_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112085_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112085_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the refresh action view as progress when the menu item exists; otherwise the request
     * is remembered for onCreateOptionsMenu.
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
     * Publishes the field playlist as the manager's current one before sending SAVE with the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112085.PlaylistManager.action.SAVE", null, this, Radio112085_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio112085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Binds AudioService with BIND_AUTO_CREATE, which creates the service if needed; the
     * connection then runs onServiceConnected. Each receiver registered here is unregistered in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while already bound or while a bind is in progress, so repeated starts do not
        // stack connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // When audioService is still set from an earlier binding, the controls are refreshed at
        // once. Otherwise this call does nothing, and onServiceConnected calls it later.
        updateNowPlaying();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache work, unbinds and unregisters everything registered in onStart, and stops the
     * time polling and the spinner. The title and seek bar are nulled so they are looked up again
     * after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio112085_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches
     * onSaveInstanceState.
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
     * Acts only while the service plays this screen's playlist. The title is written only when
     * trackTitleView is null, which after playTrack or onStop forces a refresh. While the player
     * is playing, the one-second polling is restarted.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int curPos = audioService.getPosition();
                if (curPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(curPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * The pause button shows only while the service is playing this screen's playlist; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * When showShareAction is set, the share action stays in the toolbar with its icon. The
     * refresh entry stays only when needRefreshAction is set, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle entries, and repeat entries chosen while there
     * is no playlist, leave postLoaded false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean postLoaded = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                String event = getEventName();
                String activityName = getActivityTitleForAnalytics();
                postLoaded = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                postLoaded = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                postLoaded = true;
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    postLoaded = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    postLoaded = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    postLoaded = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            // The share text comes from the service's now-playing text, plus the uri when the item
            // is remote. When the service has no track, it comes from the playlist's current item.
            // If the text is still empty, the station name is used.
            case R.id.share: {
                String mediaTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        mediaTrack = getString(R.string.listening_to, trackName);
                    }
                    AudioItem postTrack = audioService.getCurrentItem();
                    if (postTrack != null && postTrack.isRemote()) {
                        if (mediaTrack.length() > 0) {
                            mediaTrack += " ";
                        }
                        mediaTrack += postTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    mediaTrack = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (mediaTrack.length() == 0) {
                    mediaTrack = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mediaTrack);
                startActivity(shareIntent);
                postLoaded = true;
            }
            break;
            default:
                break;
        }
        return postLoaded || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in
     * getPrefs, and shows a toast only when a description is given. The menu passes null, so menu
     * changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String fallbackDesc) {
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
        if (fallbackDesc != null && fallbackDesc.length() > 0) {
            showToast(fallbackDesc);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object, stores it under PLAYLIST_MODE, and shows a toast only for a non-empty description.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String fallbackDesc) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (fallbackDesc != null && fallbackDesc.length() > 0) {
            showToast(fallbackDesc);
        }
    }

    /**
     * showDialog calls this the first time an id is shown and again after removeDialog;
     * onPrepareDialog fills the content each time. The OK button and cancel both clear
     * showingTrackInfo, so onSaveInstanceState stops recording the scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case DIALOG_GETTING_ITEM_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog
                // builds a fresh one. If no task is set yet, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_ITEM_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Every showDialog call lands here. For track info, nothing is filled unless showingTrackInfo
     * is set and the view exists. Each section's heading, divider line and text are shown together
     * only when its string is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo == false || trackInfoView == null) {
            } else {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View roviHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View roviLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView roviTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (roviHeadingView != null) {
                        roviHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (roviLineView != null) {
                        roviLineView.setVisibility(View.VISIBLE);
                    }
                    if (roviTextView != null) {
                        roviTextView.setText(trackInfoShoutcast);
                        roviTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (roviHeadingView != null) {
                        roviHeadingView.setVisibility(View.GONE);
                    }
                    if (roviLineView != null) {
                        roviLineView.setVisibility(View.GONE);
                    }
                    if (roviTextView != null) {
                        roviTextView.setVisibility(View.GONE);
                    }
                }
                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view so the saved offset is applied after the
                            // new text has been laid out. The offset is restored only when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_ITEM_INFO) {
            // For the progress dialog, showing it starts the fetch for pendingTrackItem. A live
            // stream is fetched only when isNewHtml passes; otherwise the info dialog opens at
            // once with an empty result. Assets are read through a file descriptor, and any other
            // item through RemoteInfoTask.
            AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        Radio112085Closure15 listener = new Radio112085Closure15(this, pendingItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, TrackInfo.empty());
                    return;
                }
                pendingTrackItem = pendingItem;
                Radio112085Closure16 listener = new Radio112085Closure16(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are resolved under the playlist folder: folder "music" with
                        // uri "a.mp3" gives "music/a.mp3", while a null or empty folder leaves
                        // "a.mp3".
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio112085Closure17(this, pendingItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask dropboxTask = new RemoteInfoTask(listener);
                trackInfoTask = dropboxTask;
                dropboxTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // With no pending item, a follow-up is posted instead of starting a fetch.
            if (handler != null) {
                handler.post(new Radio112085Closure18(this));
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Gate for every UI update driven by the service: the service and the playlist must both
     * exist, and the service must hold this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean isExternalStorageMounted() {
        String mediaState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    /**
     * The first result decides, and an empty result counts as denied. The target is read before
     * both pending fields are reset, and the reset happens on every path, including requests this
     * class did not make.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTarget, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTarget = -1;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; the
     * cancel listener covers dismissal by back or by tapping outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A background of -1 leaves the controls background unchanged; the text color goes to
     * applyToolbarColor in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(text);
    }

    /**
     * With -1, the text color comes from the toolbar theme when one is set; otherwise the previous
     * textColor stays. Icons are tinted with SRC_IN, which keeps each icon's shape and replaces
     * its color. The views are looked up fresh here rather than through the fields.
     */
    private void applyToolbarColor(int text) {
        if (text == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            textColor = text;
        }
        toolbarTint = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), textColor);
        }
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
     * without a phone radio, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Records the pending request. If storage permission is missing, it asks for it, through a
     * rationale dialog when the platform suggests one, with soundType as the request code; the
     * answer returns to onRequestPermissionsResult, which uses the recorded target. If the
     * permission is already granted, the sound is applied at once and the pending fields are
     * reset.
     */
    private void handleSoundPermission(int soundType, int position) {
        permissionRequestType = soundType;
        permissionRequestTarget = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112085.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTarget = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTarget = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            return;
        }
        switch (soundType) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionRequestTarget = -1;
    }

    /**
     * On return from the write-settings screen, a still-pending request continues with the storage
     * step; without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTarget != -1) {
                    handleSoundPermission(permissionRequestType, permissionRequestTarget);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending request and, after confirmation, opens the system write-settings screen
     * for this package; the result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        permissionRequestType = soundType;
        permissionRequestTarget = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestTarget = -1;
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTarget = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTarget = -1;
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has a phone radio; each
     * failure shows its own toast. Only then does SetRingtoneService receive the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types that setAsSound receives have names here; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityName = getString(R.string.Radio112085_activity_title);
        return activityName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sets the playlist's index, then reads the item from the adapter, so nothing plays before an
     * adapter exists. The service receives the playlist and a play intent with the index. When not
     * bound, the same intent is used to bind, and the title refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null) {
            trackItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Negative indexes such as NO_POSITION are ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        String event = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the playlist index, which
     * onContextItemSelected decodes: 6 is track info, 1 to 3 are the phone sounds and 4 is share.
     * Entries appear only for a valid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu aMenu, int currentItem) {
        if (playlist != null && playlist.isValidIndex(currentItem)) {
            AudioItem item = playlist.getItem(currentItem);
            if (item != null) {
                aMenu.setHeaderTitle(item.title);
                aMenu.add(6, currentItem, 0, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                aMenu.add(1, currentItem, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                aMenu.add(2, currentItem, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                aMenu.add(3, currentItem, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                aMenu.add(4, currentItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands the playlist to the service and plays its current index, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String event = getEventName();
                    String activityName = getActivityTitleForAnalytics();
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
                // Previous and next go through the service while it plays this playlist; otherwise
                // only the local cursor moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode and shows a
                // toast with the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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
    }

    /**
     * An item id of NO_POSITION, or a group not handled below, goes to the base class; handled
     * groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            // Track info sets the pending item and shows the progress dialog; onPrepareDialog then
            // starts the fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        pendingTrackItem = infoItem;
                        showDialog(Radio112085.DIALOG_GETTING_ITEM_INFO);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Without the write-settings grant, that settings screen is requested first, and
                // the storage step follows in onActivityResult.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleSoundPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemId);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleSoundPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, itemId);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleSoundPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM, itemId);
                        }
                    }
                }
                break;
                // Shares the long-pressed row's text, falling back to the station name.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String mediaTrack = buildNowPlayingText(shareItem);
                                if (mediaTrack.length() == 0) {
                                    mediaTrack = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, mediaTrack);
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
                }
                break;
                // Download then play. The play intent carries the playlist id, the manager prefix,
                // the title and a pending reload of the stored playlist, and it is wrapped in a
                // PendingIntent handed to the cache service. IdGenerator.next gives each
                // PendingIntent its own request code, since intents that differ only in extras
                // would otherwise match an existing PendingIntent.
                case 11: {
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(itemId);
                        if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist plist = playlist;
                            String trackTitle = dlItem.title;
                            Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", plist.id);
                            }
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112085_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.galravik.usanycradio.extra.TITLE", trackTitle);
                            }
                            Intent doAfter = Radio112085_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), doAfter, 0));
                            PendingIntent playAfter = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playAfter != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(dlItem.uri, false, true, playAfter);
                                } else {
                                    Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", dlItem.uri);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playAfter);
                                    this.startService(cacheIntent);
                                }
                                String event = getEventName();
                                String activityName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download only, through the bound cache service or, when it is unbound, through a
                // DOWNLOAD intent with autoplay false. Live streams and items that cannot be
                // downloaded are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(downloadItem.uri);
                            }
                        }
                    }
                }
                break;
                // Cancelling a download needs the bound cache service; when it is unbound, nothing
                // happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(itemId);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15: {
                    playTrack(itemId);
                    String event = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean itemIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (itemIsCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                }
                break;
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean itemIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (itemIsCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                }
                break;
                // For the current item, playback is reset and its cache item number is set to 0.
                // Other rows only get the number reset, which needs the cache service. The list is
                // redrawn only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean itemIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (itemIsCurrent) {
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
                }
                break;
                // Deletes the cached file through the bound service or, when it is unbound,
                // through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(deleteItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * Builds share text from the title plus a bracketed list of album, artist and year in that
     * order, skipping empty parts: title "Song", album "LP" and year "1999" give "Song (LP,
     * 1999)". A remote item appends a space and its uri, and an item with no title uses only its
     * uri. The result is always wrapped in listening_to, so even a null item yields that string
     * around empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String mediaTrack = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    mediaTrack = trackTitle + " (";
                    if (hasAlbum) {
                        mediaTrack += trackAlbum;
                        if (hasArtist) {
                            mediaTrack += ", " + trackArtist;
                        }
                        if (hasYear) {
                            mediaTrack += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        mediaTrack += trackArtist;
                        if (hasYear) {
                            mediaTrack += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        mediaTrack += trackYear;
                    }
                    mediaTrack += ")";
                } else {
                    mediaTrack = trackTitle;
                }
                if (item.isRemote()) {
                    if (mediaTrack.length() > 0) {
                        mediaTrack += " ";
                    }
                    mediaTrack = mediaTrack + item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    mediaTrack = item.uri;
                }
            }
        }
        String result = getString(R.string.listening_to, mediaTrack);
        return result;
    }
}
