/*
 * Runs a radio station screen: an Android activity that lists a Playlist in a RecyclerView, plays
 * it through a bound AudioService and reaches downloads through AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio112087_PlaylistManager.
 * The manager's results come back as local broadcasts to PlaylistManagerReceiver, while
 * AudioServiceReceiver turns player broadcasts into button, title and time updates. onStart binds
 * the player and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * playlist, audioService and the autoplay flags are changed by callbacks from either side. Context
 * menus add track info dialogs, sharing and sound setting behind permission steps.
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
 * The three interfaces let one object handle clicks on the control buttons, clicks on playlist
 * rows and building of each row's context menu; refreshPlaylistAdapter passes this activity to
 * PlaylistAdapter three times for these roles.
 */
public class Radio112087 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    private int toolbarSwatchColor;                           // background color of the music controls
    /**
     * Last text given to setTrackTitle, kept even when the title view does not exist yet; it is
     * saved under "StatusText" and compared with the no_track string before the title is cleared
     * on stop.
     */
    private String statusText;
    private AudioService audioService;                        // the AudioService, set when service is connected
    private Radio112087.AudioServiceReceiver audioReceiver;   // handles broadcasts sent from the AudioService
    private boolean cacheServiceBound;                        // true if bound to cache service
    private AudioCacheService audioCacheService;              // the download and cache service
    /**
     * Receivers are created and registered in onStart and unregistered and set back to null in
     * onStop; a null field is what tells onStart to register again, so each receiver is registered
     * at most once per start.
     */
    private Radio112087.SetRingtoneReceiver ringtoneReceiver;
    private Radio112087.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it exists before the first registration.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and set to null in onStop; the task's result drives a list redraw only if it
     * finishes without being cancelled.
     */
    private Radio112087.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads the description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description; saved across recreation, applied after
     * layout in onPrepareDialog, and reset to 0 when showTrackInfo opens a new dialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, written by fillTrackInfo and restored from the saved bundle
     * in onCreate, so the dialog can be rebuilt after a configuration change without running the
     * metadata query again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;                                    // pending audio item during a metadata query
    TrackInfoTask currentTask;                                // current metadata task (only one at a time)
    /**
     * Declared volatile so a value written on one thread is seen by reads on another;
     * isDifferentFromLastBad compares a live stream's URI with it to decide whether to query that
     * stream again, and it is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;                       // true if our Playlist can be expanded
    private boolean autoPlayPending;                          // true if we need to auto-play the newly loaded playlist
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set up in onCreate; layoutManager also supplies the first fully visible row that
     * saveListState stores and restoreListScrollPosition scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;                         // handle to toolbar refresh item
    private boolean startProgressPending;                     // true if progress must start once the refresh item exists
    private boolean needRefreshAction;                        // true if we need to show the refresh menu item
    boolean showingTrackInfo;                                 // true if showing the track info dialog
    /**
     * The list shown by this activity; when the service already holds a list that isSameAs this
     * one, the service's object replaces it so both sides read and move one current index.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingCacheAction;
    /**
     * Cached view lookups filled on first use; seekBar and trackTitleView are set back to null in
     * onStop so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;                         // current time UI control (i.e. "0:03")
    private TextView trackTitleView;                          // track title / current status UI control
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from StationNames.getAccentColor; both share paths hand it to
     * StationNames.getStationName for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Request type (1 ringtone, 2 notification sound, 3 alarm sound) and playlist row of a sound
     * request waiting on a permission answer; -1 means none, and the paths that finish or abandon
     * a request reset both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the toast on screen instead of
     * stacking a second one.
     */
    private Toast toast = null;
    /**
     * Starting colors for the controls, used until applyToolbarColor replaces them from the theme
     * or the toolbar swatch.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * audioServiceBound is true from onServiceConnected until a disconnect or the unbind in
     * onStop; audioServiceBinding also covers the wait after bindService, so onStart does not bind
     * a second time while a connection is pending.
     */
    private boolean audioServiceBound = false;                // bound to AudioService
    private boolean audioServiceBinding = false;              // binding or bound to AudioService
    private boolean ringtoneEnabled = false;                  // true to enable Set Ringtone menu action
    private boolean notificationSoundEnabled = false;         // true to enable Set Notification Sound menu action
    private boolean alarmSoundEnabled = false;                // true to enable Set Alarm Sound menu action
    private boolean shareMenuEnabled = true;                  // true to enable "Share..." menu action
    private boolean shareActionEnabled = true;                // true to enable "Share..." action bar item
    /**
     * Phase of the paused-time blink: when true, the next timer tick makes the time visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it runs on the main thread where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;                           // index of track to auto-play, or -1

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on
     * them.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;               // dialog showing audio track info
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;       // dialog displayed while getting track info

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the permission request codes 1 to 3 used by setSoundWithPermission.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;

    /**
     * Passed to loadPlaylist on normal starts and restarts; onCreate passes 0 instead while a
     * track info dialog is showing or being fetched.
     */
    private static final long PLAYLIST_LOAD_MAX_AGE_MILLISECS = 86400000L; // 24 hours

    /**
     * The two mode keys live in the app-level file returned by getPrefs, while the state, track
     * and list keys go to the activity's own preferences through getPreferences.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Used as the name of the shared preferences file in getPrefs.
     */
    private static final String ACTIVITY_NAME = "com.galravik.usanycradio.AudioActivity";

    /**
     * Intent extras read in onCreate: the row to autoplay (-1 when absent) and whether a
     * notification started the activity, which turns off the default autoplay.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * On connect, takes the service from the binder, refreshes the now-playing views and resumes
     * the paused blink, then reconciles playlists and performs any pending autoplay. These steps
     * live here because audioService is null until the connection arrives, so autoplay requested
     * in onCreate can only start now.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service obtained here is checked for null before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // if re-binding to playing service, update UI
            updateNowPlayingUi();

            // A paused track of this playlist restarts the blinking time after rebinding.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Adopting the service's list object when isSameAs holds keeps one Playlist instance
            // for both sides; a service with a different non-empty list is left alone, and this
            // activity keeps showing its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service has no Playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // autoplay requested track if we need to
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so row 0 starts when the service is stopped, or
                    // when it is paused on a different playlist. Example: paused on this same
                    // playlist keeps the pause; paused on another list replaces it.
                    if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService stays set until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on every connection: selects the cache file named audio_cache.dat first, then
            // passes the activity-named cache file to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112087_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A pending cache action is dropped together with the connection.
            pendingCacheAction = null;
        }
    };

    // toggles the current time text on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time when blinkVisible is set and then flips the flag, so
            // consecutive ticks alternate between visible and invisible; stopBlinking leaves the
            // view visible when it stops the timer.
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
     * Copies the service position into the seek bar and time text and schedules itself one second
     * later, but only while the service reports playing, so a pause or stop ends the loop by
     * itself. A position of -1 means none is known and shows "0:00". The repost goes through
     * seekBar when it was found and through currentTimeView otherwise; onStop and
     * updateNowPlayingUi remove pending posts from currentTimeView.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                    return;
                }
                int current = audioService.getPosition();
                if (current != -1) {
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTask, 1000L);
                }
            }
        }
    };

    /**
     * Static forwarders that let code holding a Radio112087 reference show track info or reset the
     * scroll offset, pending item and current task; each clear method returns the value it just
     * stored.
     */
    static void showTrackInfo(Radio112087 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112087 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112087 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112087 radio) {
        radio.currentTask = null;
        return null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the lowercase string "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        // Maps sound type codes to localized names for toasts. The alarm is 4 here, not 3:
        // setSoundWithPermission and onRequestPermissionsResult turn the alarm request code 3 into
        // type 4 before calling setRingtoneFromItem. Any other code throws
        // IllegalArgumentException.
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
    }

    /**
     * Setup runs in a fixed order: the controls are inflated before the buttons are looked up, the
     * RecyclerView exists before any playlist is shown, and saved state is read before deciding
     * how to load the playlist, since that choice depends on the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112087_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent from the layout; if inflation yields no view the stub is hidden
        // so no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set listeners for buttons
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

        // set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that row changes do not alter its own size, which lets it skip a
        // full relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only once per instance.
        if (appNameResId == -1) {
            appNameResId = StationNames.getAccentColor(this);
        }

        // get state from our last instance (if there was one)
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingItem means the metadata query was still running, so gettingTrackInfo
            // is forced true even if the dialog flag was false.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These keys must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            // state needed to restore the track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // handle parameters from the notification that launched us
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        } else {
            fromNotification = false;
        }
        // Autoplay is wanted only on a fresh launch that did not come from a notification.
        // Example: a rotation brings a saved state and gives false, and so does a launch carrying
        // fromNotification set to true.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // load or create our Playlist
        if (!Radio112087_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112087_track_types, R.array.Radio112087_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes 86400000, while a start with the track info
                // dialog showing or being fetched passes 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_LOAD_MAX_AGE_MILLISECS : 0L);
            } else {
                // Builds the list in-process from the track files, titles, descriptions and types
                // arrays, with the fixed path, automatic load mode, repeat off and this class as
                // owner.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio112087/radio_playlist_484517_504518_112087";
                Playlist.PlaylistExpander expander = pe.withResources(this,
                        R.array.Radio112087_track_files,
                        R.array.Radio112087_track_titles,
                        R.array.Radio112087_track_descriptions,
                        R.array.Radio112087_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // show the Playlist in the RecyclerView
                refreshPlaylistAdapter();
            }
        } else {
            // we're in the middle of expanding or loading the playlist
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation the restored values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112087_track_types, R.array.Radio112087_track_files);
            }
            // Loading alone shows no spinner; expanding does.
            if (Radio112087_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // use the music stream for volume control
        setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read once for the life of this instance.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the toolbar color from the theme
        applyToolbarColor(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // save current play state, track index, and list scroll position
        saveListState();

        // Cleared on each pause, so it is true only from a retain request until the next pause.
        retainingInstance = false;
    }

    /**
     * returns the shuffle mode to use for our Playlist
     */

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode returned here seeds newly built and loaded playlists and decides which way the
        // shuffle indicator toggles.
        Playlist.ShuffleMode plMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (plMode == null) {
            if (playlist != null) {
                plMode = playlist.shuffleMode;
            } else if (audioService != null) {
                plMode = audioService.getShuffleMode();
            } else {
                plMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return plMode;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Both steps act only for expandable playlists: the ad refreshes, and the playlist is
        // re-expanded when the manager reports EXPANDED or loaded with the 24-hour limit when it
        // reports SAVED.
        if (playlistExpandable) {
            AdManager.refresh();
        }

        if (playlistExpandable) {
            PlaylistStatus status = Radio112087_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_LOAD_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop reach the service as start intents carrying its own action strings,
        // so it handles them through its command path even while bound. Each needs a connected
        // service and does nothing before the connection arrives.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands this playlist to the service, replacing any other list,
                        // and sends the current row, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        // start the audio service and resume play
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service only while it plays this playlist;
                    // otherwise they just move this playlist's cursor and redraw the rows so the
                    // highlight follows. Without a playlist they show an error toast.
                    if (isPlayingThisPlaylist()) {
                        Intent playPreviousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(playPreviousIntent);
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
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent playNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playNextIntent);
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
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // is turned to SEQUENTIAL.
                    Playlist.ShuffleMode sm = getPlaylistMode();
                    if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // toggle to the next repeat mode
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    switch (rm) {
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
     * returns a text version of the current status of this audio item
     */

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out empty parts and dropping the
        // parentheses when all three are empty, then wraps the result in the listening_to string.
        // Without a title the URI is used. Example: title "Jazz", artist "Band", year "1999" and
        // no album give "Jazz (Band, 1999)"; a null item wraps an empty string.
        String status = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // if there's extended info, build a clean text summary
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    status = item.title + " (";
                    if (hasAlbum) {
                        status += item.album;
                        if (hasArtist) {
                            status += ", ";
                            status += item.artist;
                        }
                        if (hasYear) {
                            status += ", ";
                            status += item.year;
                        }
                    } else if (hasArtist) {
                        status += item.artist;
                        if (hasYear) {
                            status += ", ";
                            status += item.year;
                        }
                    } else if (hasYear) {
                        status += item.year;
                    }
                    status += ")";
                } else {
                    status = item.title;
                }

                // A remote item also gets its URI after one space. Example: title "News" on a
                // remote item gives "News", a space, then the item's uri.
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                status = item.uri;
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Set the sound with proper runtime permissions.
     * @param stype 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param index index of item in current playlist
     */

    private void setSoundWithPermission(int stype, int index) {
        // Remembers the request before any permission step, because the rationale dialog and the
        // system permission prompt both return later through callbacks that read these fields.
        pendingPermissionRequest = stype;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains first, and only
            // its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user, then request again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request type becomes the request code, so
                                    // onRequestPermissionsResult gets 1, 2 or 3 back and knows
                                    // which sound to set.
                                    ActivityCompat.requestPermissions(Radio112087.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    return;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
                // Returning here keeps both fields set for the callback; resetting them now would
                // lose the request.
                return;
            }
            // no explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, stype);
            return;
        }

        // we already have the necessary permissions
        switch (stype) {
            case 1:
                setRingtoneFromItem(index, 1);
                break;

            case 2:
                setRingtoneFromItem(index, 2);
                break;

            case 3:
                setRingtoneFromItem(index, 4);
                break;

            default:
                break;
        }

        // Cleared only on this direct path; the early returns above leave the request for the
        // callbacks.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound requests from setSoundWithPermission, and the row
        // comes from the remembered index. An empty grantResults, as when the prompt is
        // interrupted, counts as denied. Other codes go to the base class, and the pending request
        // is cleared afterwards in each case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Show a confirm dialog.
     */

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share confirmListener, which tells them apart by its which argument;
        // cancelListener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise
     *
     * @param playing true if playback is running
     */

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing and the service plays this playlist; otherwise play shows,
        // so another playlist's playback never turns this screen's play button into pause.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the AudioItem at the specified index in our Playlist
     *
     * @param trackIndex 0-based index of AudioItem to select
     */

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The playlist cursor moves even when nothing can be played yet.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only if the adapter holds an item at that row and the service is
        // connected; otherwise the call has only moved the cursor.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // start the audio service and play the track
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes updateNowPlayingUi, which writes the title only
            // when that field is null, fetch the new track's text from the service.
            trackTitleView = null;
            // When not yet bound, binds with the same play intent and returns; onServiceConnected
            // then refreshes the UI.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Shows a toast on the screen
     */

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    /**
     * Sets the text in the track title UI
     */

    private void setTrackTitle(String text) {
        // Stored first so the text survives in statusText even if the view cannot be found yet.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Update the Now Playing UI
     */

    private void updateNowPlayingUi() {
        // Acts only when the service plays this playlist. The title is written only when
        // trackTitleView is null, which happens after onStop or playTrackAt cleared it, so
        // broadcast titles are not overwritten on every call. The progress loop is removed before
        // being reposted, so repeated calls keep a single loop running.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playerPosition = audioService.getPosition();
                setCurrentTimeText(playerPosition != -1 ? TimeFormatter.format(playerPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressTask);
                    currentTimeView.postDelayed(progressTask, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Loads our Playlist via the playlist manager
     *
     * @param maxAgeMillisecs maximum age of the saved Playlist while still being valid
     */

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to read the saved playlist file; the answer arrives as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second one leads to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.galravik.usanycradio.Radio112087.PlaylistManager.action.LOAD", null, this, Radio112087_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112087_playlist.json");
        loadIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Expands the Playlist from our Android resource IDs
     */

    private void expandPlaylist() {
        // Hands the manager a playlist built with this activity's path and modes, then sends the
        // resource array ids and file name with saving after expansion turned on. The static
        // handoff happens before startService, so the playlist is in place before the manager
        // handles the intent. The result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and
        // the receiver stops the spinner started here on PLAYLIST_EXPANDED and on ERROR_EXPANDING.
        Intent pmIntent = new Intent("com.galravik.usanycradio.Radio112087.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112087_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio112087/radio_playlist_484517_504518_112087";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        // hand the Playlist to the manager
        Radio112087_PlaylistManager.setCurrentPlaylist(pe.build());

        pmIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112087_track_files);
        pmIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112087_track_titles);
        pmIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112087_track_descriptions);
        pmIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112087_track_types);
        pmIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112087_playlist.json");
        pmIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);
        startRefreshAnimation();
    }

    /**
     * Starts the refresh item animation, or remembers to do so once the item exists
     */

    private void startRefreshAnimation() {
        // The refresh item exists only after onCreateOptionsMenu; until then the request waits in
        // startProgressPending, which onCreateOptionsMenu checks and onSaveInstanceState carries
        // across recreation.
        if (refreshMenuItem != null) {
            startProgressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Stops the refresh item animation
     */

    private void stopRefreshAnimation() {
        // Clears the pending flag even without an item, so a later menu creation does not restart
        // the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Shows our Playlist in the RecyclerView and auto-plays a track if requested
     */

    private void refreshPlaylistAdapter() {
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads; the saved scroll position is reapplied after each
        // update.
        if (recyclerView == null) {
            return;
        }

        // create the adapter only first time through, otherwise just update it
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio112087;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        // autoplay requested track if we need to
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Restores the list scroll position from the last time the activity was run
     */

    private void restoreListScrollPosition() {
        // Uses the activity's private preferences, with 0, the top row, when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Saves the playlist state and list scroll position so they can be restored next session
     */

    private void saveListState() {
        // Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
        // playback state name and current index. commit writes synchronously, so the values are
        // stored before the method returns.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != -1 ? listIndex : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the current time text UI
     */

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        // Puts the seek bar and time text back to zero, looking up the seek bar on first use.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView to have been found, and makes it visible after stopping so the
        // time is not left hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the shuffle mode both now and for future app runs
     */

    private void setPlaylistMode(Playlist.ShuffleMode sm, String message) {
        // Sets the mode on this playlist and on the service's list, which can be the same object,
        // then stores the mode name in app-level preferences. Menu callers pass null and get no
        // toast.
        if (playlist != null) {
            playlist.shuffleMode = sm;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = sm;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode both now and for future app runs
     */

    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        // Same pattern for repeat: the service is told through setRepeatMode, this playlist is set
        // directly, and the name is stored under REPEAT_MODE_KEY.
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, rm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * returns the app-level audio preferences
     */

    private SharedPreferences getPrefs() {
        // One preferences file named by ACTIVITY_NAME, open to any activity that asks for that
        // name, unlike getPreferences, which is private to each activity.
        return getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids carry the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and item ids carry the row, which onContextItemSelected reads back. Example: long
        // pressing row 7 adds share as group 4, id 7. An invalid row adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The row position comes back as the menu item's id.
        int position = menuitem.getItemId();

        if (position != -1) {
            switch (menuitem.getGroupId()) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Stores the item for onPrepareDialog, which starts the metadata query
                            // when the progress dialog is shown.
                            pendingItem = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    return true;

                case 1:
                    if (ringtoneEnabled) {
                        // Sound requests first need system write-settings access; once that is
                        // granted, setSoundWithPermission goes on to check the storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // Shares the built text for the chosen row as plain text, with the
                                // station name as fallback when the text is empty.
                                String status = buildNowPlayingText(item);

                                // ensure we have something to share
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, StationNames.getStationName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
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
                    return true;

                case 11: // download, then play when done
                    // Only downloadable rows that are not live streams qualify. A PLAY intent for
                    // this row and playlist, carrying a load intent for the saved playlist file,
                    // is wrapped in a PendingIntent that the cache service receives for playback
                    // once the download is done.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // only remote media that isn't a live stream is cachable
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps them distinct, since
                            // PendingIntent matching ignores extras and would otherwise return one
                            // existing intent for different tracks.
                            int requestCode = IdGenerator.next();

                            Playlist pl = playlist;
                            String itemTitle = item.title;
                            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112087_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", itemTitle);
                            }
                            Intent libIntent = Radio112087_PlaylistManager.createLoadIntent(this, "Radio112087_playlist.json");
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), libIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // Uses the bound cache service directly when available, otherwise
                                // starts it with a DOWNLOAD intent carrying the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                case 12: // download to the cache
                    // Queues a download without autoplay, by a direct call when bound or by a
                    // DOWNLOAD intent otherwise.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    return true;

                case 13: // cancel a download
                    // Cancelling needs a bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;

                case 14: // play selected track
                // Both ids play the chosen row.
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // pause selected track if it's the current one
                    // Pause and stop act only when the row is the current track of the list the
                    // service plays; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;

                case 17: // stop selected track if it's the current one
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;

                case 18: // flush selected track
                    // When the row is the service's current track, playback is reset as well; the
                    // bound cache service gets setItemNumber with 0 for the row's URI, and the
                    // rows are redrawn only when one of these calls was made.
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
                    return true;

                case 19: // delete cached file
                    // Deletes the cached file by a direct call when bound, or through a DELETE
                    // intent otherwise.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(item.uri);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuitem);
            }
        }

        // Menu items with id -1, and groups not listed above, go to the base class.
        return super.onContextItemSelected(menuitem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When the share action is off, the item is removed from the toolbar menu instead of just
        // hidden.
        if (shareActionEnabled) {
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

        // only show refresh action menu item if we need to
        if (needRefreshAction) {
            // Keeping the handle lets startRefreshAnimation expand it, and a spinner requested
            // before the menu existed starts now; without the refresh action the handle is dropped
            // and the item removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode rm;
        Playlist.ShuffleMode sm;

        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat choices need a playlist and pass no message, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle choices leave handled false, so the base class's
                // onOptionsItemSelected also runs for them.
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(sm, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(sm, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share prefers the service's now-playing text, unless it is empty or the no_track
                // string, and adds the URI of a remote current item; otherwise it describes this
                // playlist's current item, with the station name as the last fallback.
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }

                // ensure we have something to share
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getStationName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // save scroll position and player state so they can be restored when the Playlist is reloaded
                saveListState();

                // Expanding replaces the list, so the row saved just before lets
                // restoreListScrollPosition return to it after the reload.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The track info branch fills the dialog from the stored fields only while
        // showingTrackInfo is set. Each optional field shows its heading, underline and text when
        // non-empty and hides all three otherwise; the title gets text in every case, with
        // track_has_no_title as fallback.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View textHeader;
                View underscore;

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist
                textHeader = trackInfoView.findViewById(R.id.artist_heading);
                underscore = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                textHeader = trackInfoView.findViewById(R.id.album_heading);
                underscore = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                textHeader = trackInfoView.findViewById(R.id.year_heading);
                underscore = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast Metadata
                textHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                underscore = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                textHeader = trackInfoView.findViewById(R.id.description_heading);
                underscore = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (underscore != null) {
                        underscore.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // The progress branch picks a query by item type and stores it in currentTask so
            // cancelling the dialog can stop it. Example: a live stream uses ShoutcastInfoTask on
            // the URI, an asset uses AssetInfoTask on an opened file descriptor, and anything else
            // RemoteInfoTask on the URI.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // don't query again if the last query for this stream was bad
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        Radio112087Closure15 infoListener = new Radio112087Closure15(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(infoListener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                Radio112087Closure16 infoListener = new Radio112087Closure16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    currentTask = task;
                    try {
                        String relativePath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // prepend the Playlist folder if we have one
                        String path = folder != null && !"".equals(folder) ? folder + "/" + relativePath : relativePath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the task and item are cleared before a
                        // listener object is posted, so no query is left marked as running.
                        ex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio112087Closure17(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(infoListener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to query, and a listener object is posted
            // instead.
            if (handler != null) {
                handler.post(new Radio112087Closure18(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it after creation. OK and cancel both clear
                // showingTrackInfo, so a closed dialog is not brought back after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running query and removes the dialog,
                // so the next request creates a fresh one; with no task running the dialog is only
                // cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
     * Returns whether or not the specified HTML differs from the last bad response
     */

    private boolean isDifferentFromLastBad(String html) {
        // False for a null URI or one equal to the last bad value, true otherwise.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * closes the progress dialog and shows the track info dialog
     */

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clears the query state at once, then does the dialog work on the handler: the progress
        // dialog is removed, the fields filled, the scroll reset, and showingTrackInfo set before
        // showDialog, because onPrepareDialog fills the view only when that flag is true.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * copies the item and stream metadata into the track info dialog fields
     */

    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // info must be a real result, not the shared empty instance, which is compared by
        // identity. Example: item title "Jazz FM" and song "Tune" give "Jazz FM", two line
        // separators, then "Tune"; an empty song title leaves only the item title. The shoutcast
        // text lists online status, current and unique listeners, peak, maximum and bitrate on
        // separate lines.
        if (info != null && info != TrackInfo.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog hides their sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * repairs the AudioService's Playlist after a new one was loaded
     */

    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Aligns the loaded list with what the service plays before handing it over. A service
        // list that neither matches this activity's list nor isSameAs the loaded one is left
        // playing, and the return skips the handover. When it matches this activity's list only
        // the playback state is copied; otherwise the playing row is located in the loaded list
        // first.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // select whichever track is now playing
                    int trackPlaying = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its current item now sits at index 5
                    // of the loaded list; indexOf returns 5, and if that fails indexOfUri searches
                    // by URI. A result of -1 or another invalid index leaves the loaded list's
                    // index unchanged.
                    if (trackPlaying == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackPlaying), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackPlaying = loadedPlaylist.indexOf(nowPlaying);
                            if (trackPlaying == -1) {
                                trackPlaying = loadedPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            trackPlaying = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(trackPlaying)) {
                        loadedPlaylist.setCurrentIndex(trackPlaying);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register the broadcast handler for status and error messages from the AudioService
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio112087.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // register the broadcast handler for Set Ringtone callbacks
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio112087.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register the broadcast handler for the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio112087.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the views at once when the service connection from an earlier start is still
        // there.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save playlist if needed
        if (playlistExpandable && !Radio112087_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // release audio service
        if (audioServiceBound) {
            // Unbinding clears both flags so the next onStart binds again; audioService keeps its
            // reference until onDestroy.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress loop posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTask);
        }

        // Cached views are dropped so the next start looks them up again, and a null title view
        // lets updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner, which onCreateOptionsMenu or startRefreshAnimation restarts later if
        // still needed.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // kill any metadata task that may be running
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework asked for a retained instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here mirror those read in onCreate; pendingItem is written only while a query runs,
        // which onCreate uses to treat the query as still in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // offset is written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access is now granted and a request is
        // pending, the storage-permission step continues; otherwise the request is dropped. Only
        // canWriteSettings decides, not resultCode.
        switch (requestCode) {
            case RESULT_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * save the playlist for this activity
     */

    private void savePlaylist() {
        // The playlist goes to the manager through a static field before the SAVE intent is sent;
        // the manager writes it to the file named here.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112087.PlaylistManager.action.SAVE", null, this, Radio112087_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112087_playlist.json");

        Radio112087_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112087_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * returns true if the AudioService is playing our Playlist
     */

    private boolean isPlayingThisPlaylist() {
        // True only with a connected service and a playlist that isSameAs the service's list;
        // receivers and UI updates use it to ignore playback of other playlists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Sound setting requires mounted external storage; setRingtoneFromItem checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or a non-empty file name; otherwise checks the file
        // at the service's cache path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns whether or not the app can write system settings.
     *
     * @return true on versions of Android < M or when the user granted the permission.
     */

    private boolean canWriteSettings() {
        // Below API 23 no special access exists, so the check passes.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to allow writing system settings (e.g. ringtones).
     *
     * @param requestType 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param index index of current playlist item
     */

    private void requestWriteSettingsPermission(int requestType, int index) {
        // Stores the request, then a confirm dialog leads to the system screen for this package,
        // whose return onActivityResult handles under RESULT_WRITE_SETTINGS; the negative button,
        // other buttons and cancel drop the request.
        pendingPermissionRequest = requestType;
        pendingPermissionItem = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * sets the color of the music controls
     *
     * @param color color in ARGB format, or -1 to take it from the toolbar theme
     */

    private void applyToolbarColor(int color) {
        // -1 takes the text color of the toolbar theme, but when no theme attribute resolves, the
        // color field keeps its previous value. The text color is then taken from the theme's
        // accent with the main color as base. The play, pause and stop icons are tinted with
        // SRC_IN, and the title and time text get the main color.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }
        toolbarTextColor = this.toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), this.toolbarColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(this.toolbarColor);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(this.toolbarColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorSwatch, int color) {
        // -1 means no swatch, so the controls' background changes only for a real one; the color
        // is applied in either case, and -1 lets applyToolbarColor use the theme.
        if (colorSwatch != -1) {
            toolbarSwatchColor = colorSwatch;

            LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
            if (background != null) {
                background.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(color);
    }

    private void setRingtoneFromItem(int itemPosition, int stype) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and a
        // phone for ringtones, while notification and alarm sounds work without telephony. The
        // work goes to SetRingtoneService with the item, the playlist folder and the sound type,
        // and its results come back to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(stype)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasTelephony();
                        if (hasPhone || stype != 1) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", stype);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(stype)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the service's success and error broadcasts; neither leads to any
     * action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * handles broadcasts from the playlist manager
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: a loaded or expanded list replaces this activity's
            // list, a missing saved list leads to expansion, and an expansion error stops the
            // spinner.
            final String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or one
                // that isSameAs the old list, false when no service is connected. The loaded list
                // then gets repeat OFF and the shuffle mode from getPlaylistMode.
                boolean attachToService = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112087_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service list is aligned first, refreshPlaylistAdapter may
                    // then autoplay, and savePlaylist writes the merged list back.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused track of this playlist brings the blinking time back after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // saved playlist missing or unusable, so create it
                expandPlaylist();
                return;
            }
            if ("com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, minus the save and the UI refresh; the spinner stops whether or
                // not a list came back.
                boolean attachToService = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112087_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; for ERROR, only ERROR_EXPANDING stops the spinner.
            // valueOf throws on a status name that is not a PlaylistStatus constant.
            if (!"com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.usanycradio.Radio112087.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
        }
    }

    /**
     * Handles broadcasts from the AudioService
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ignore broadcasts about other playlists
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service plays this playlist, so playback of
            // another list never touches these views.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                // The state name picks the UI: Preparing shows pause and zeroes the time, Stopped
                // resets and shows play, Playing refreshes the now-playing views, and Paused shows
                // play and starts the blink. The rows are redrawn after each state broadcast.
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // clear the track title unless it says there's no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches show the position from the extra, default 0; the seek bar
                    // moves as well when it was found.
                    int currentTimeMillis = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTimeMillis);
                    setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                    return;
                }
                int currentTimeMillis = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(currentTimeMillis));
                return;
            }

            if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text is blanked unless the title
                // already says no_track, so an old track's name does not come back after a stop.
                if (status != null && status.length() != 0) {
                    // don't report the previous track's text once stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
                return;
            }

            // ERROR shows its message in the title; TRACK_CHANGED takes no action here.
            if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * syncs the cache state of the playlist items with the cache service and the player
     */

    final class CacheSyncTask extends AsyncTask {
        Radio112087 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Walks each row, stopping early on cancel, and reconciles its cache entry with
                // the file on disk and the cache setting; play states are written only in the
                // branch with a connected service.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against the empty
                    // item instead of the service's track.
                    AudioItem currentItem = servicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A row flagged cached loses the flag when caching is off or its
                                // file is gone; a DOWNLOADED row without the flag gains it when
                                // the file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows download now when auto-download is on and the row is
                                // a downloadable non-live item; rows marked PLAYING or STREAMING
                                // that are not the service's current track go back to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlayingPlaylist || !itemIsCurrent)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (servicePlayingPlaylist && itemIsCurrent) {
                                // update play state for this track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only cached flags and DOWNLOADED rows are reconciled; rows
                    // already consistent are skipped with continue and leave changed untouched.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.isCached(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean returned by doInBackground is unboxed here.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
