/*
 * Drives a radio playlist screen: the station list appears in a RecyclerView, tracks play through
 * a bound AudioService, and playback progress arrives as local broadcasts. The playlist comes
 * straight from resource arrays in onCreate, or, when those arrays mark it expandable,
 * Radio112101_PlaylistManager loads, expands and saves it and hands it back through a static slot
 * plus a broadcast to PlaylistManagerReceiver. The playlist and audioService fields are the shared
 * state that the handlers read and replace, and isPlayingThisPlaylist decides whether a service
 * event concerns this screen. onStart binds the service and registers the receivers; onStop saves
 * the list, unbinds and unregisters, so each visible period holds one binding and one set of
 * receivers. Context menu actions cover a track info dialog filled by background lookups, sharing,
 * cache downloads, and setting a track as ringtone, notification or alarm sound after settings and
 * storage permission checks.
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
 * The activity itself is the click listener for the transport buttons and both adapter callbacks,
 * which is why refreshList passes this three times when it creates the PlaylistAdapter.
 */
public class Radio112101 extends AndromoActivity
                              implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Returned as the analytics type and lowercased by getEventName, so the event name works out
     * to "radio_event".
     */
    private static final String ACTIVITY_TYPE = "Radio";

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so navigation parents change
        // without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * IDs for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. The checking
     * dialog (3) starts the lookup while a spinner shows, and the info dialog (2) then displays
     * what the lookup returned.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_CHECKING_TRACK_INFO = 3;

    /**
     * The manager service gets this name for every load, expand-and-save and save request, and it
     * also goes into the load intent that download-and-play hands to the audio service.
     */
    public static final String PLAYLIST_FILE_NAME = "Radio112101_playlist.json";

    /**
     * Request code for startActivityForResult to the system write-settings screen;
     * onActivityResult matches on it and then checks canWriteSettings again rather than trusting
     * the result code.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 50;

    /**
     * 86,400,000 milliseconds is 24 hours. It goes to the manager as the maximum playlist age.
     * onCreate passes 0 instead when a track info dialog or lookup is being restored.
     */
    private static final long PLAYLIST_AGE_DEFAULT = 86400000L;

    /**
     * These three values serve as pendingPermissionType, as the runtime permission request code,
     * and as switch keys in requestSetAs and onRequestPermissionsResult, so they must stay
     * distinct from each other and from other permission codes used by the superclass.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Context menu group IDs. Each menu item's own ID carries the track index, so
     * onContextItemSelected switches on the group to find the action and uses the item ID to find
     * the track.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * True when the track type and file arrays describe a playlist that must be expanded. It
     * decides whether onCreate asks the manager to load the list, whether the refresh action stays
     * in the menu, whether onRestart reloads, and whether onStop saves. It is also carried through
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Binding state for the cache service. cacheServiceConnection sets these on connect, and a
     * disconnect drops the session. Handlers fall back to starting the cache service by intent
     * while audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    /**
     * Background reconciliation of cache state; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Every use checks it
     * for null, because the binder reference can yield nothing.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind twice while a
     * connection is still pending. onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by onServiceConnected or refreshList, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so at most one of each is live.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
     * it; startRefreshAnimation treats null as "not ready yet".
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later. It survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the menu; set for expandable playlists and restored
     * from instance state.
     */
    private boolean needRefreshAction;

    /**
     * Track info dialog state. All of it is saved in onSaveInstanceState and read back in
     * onCreate, so an open dialog or a running lookup can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a lookup for this item is running or about to start; onSaveInstanceState
     * stores it as "GettingTrackInfo" so onCreate knows a lookup was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI in isDifferentFromLastBad; when they are equal the
     * lookup is skipped and the dialog shows empty info straight away.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    private String statusText;
    /**
     * These flags gate both the context menu entries and the handling of their selections, so an
     * item from a disabled group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the per-track share entry; showShareAction keeps the share action pinned
     * in the toolbar or removes it.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True only for a fresh launch that did not come from the notification; the first successful
     * auto-play attempt clears it, so track 0 starts at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks to retain non-configuration state and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Hold a ringtone, notification or alarm request while a dialog, settings screen or permission
     * prompt is pending. -1 means nothing is pending, and every exit path resets both fields to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private int currentTextColor = 0xDFFFFFFF;
    private int linkColor = 0xDFFFFFFF;
    private int toolbarColor;
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Passed to StationNames.getStationName to build the fallback share text when no track text is
     * available.
     */
    int stationId = -1;

    /**
     * blinkOn alternates on each blink tick. handler is created with the activity, so its posts
     * run on the main thread. lastRotation is the display rotation seen in onCreate.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112101_activity_title);

        // The control bar is a ViewStub replaced by radio_controls. If inflation yields no view,
        // the stub is hidden so it takes no space.
        ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(-1);
            View inflated = audioControls.inflate();
            if (inflated == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and the null checks let layouts that leave a button out
        // still work; updatePlayPauseButtons repeats the same lazy lookup.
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

        // The recycler is required; unlike the buttons it has no null check, and refreshList,
        // playTrack and the receivers all read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getAccentColor(this);
        }

        // Becomes true when a track info lookup was running at save time; it forces a playlist
        // load with maximum age 0 below.
        boolean continueGettingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match the ones written in onSaveInstanceState, including
            // the "LastBad7Html" spelling, or the values silently come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                continueGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back into the title view keeps the last now-playing or
            // error text across rotation before the service reconnects.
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
            // -1 when the extra is absent, which keeps the auto-play paths in onServiceConnected
            // and refreshList idle.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launcher start has no bundle and no notification flag, so this is true; a
        // rotation (bundle present) or a notification tap gives false, so playback is not
        // restarted.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, the playlist is built here; when it is still loading or
        // expanding, the screen waits for its broadcast instead of starting a second request.
        if (!Radio112101_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable lists are loaded from the saved JSON file by the manager. PLAYLIST_LOADED
            // then fills the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112101_track_types, R.array.Radio112101_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // Example: with no dialog to restore the age limit is 86,400,000 ms; with one
                // showing or a lookup pending it is 0.
                long maxAge = showingTrackInfo || continueGettingTrackInfo ? 0L : PLAYLIST_AGE_DEFAULT;
                startLoadPlaylist(maxAge);

            } else {

                // A non-expandable list is built synchronously from the resource arrays and shown
                // at once, so no manager round trip and no refresh action are needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112101/radio_playlist_484517_504518_112101";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio112101_track_files, R.array.Radio112101_track_titles, R.array.Radio112101_track_descriptions, R.array.Radio112101_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {

            // Only a fresh start recomputes the flags; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112101_track_types, R.array.Radio112101_track_files);
            }

            // While expansion is still running, the spinner is shown again; the PLAYLIST_EXPANDED
            // or ERROR broadcast received after onStart stops it.
            if (Radio112101_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adBannerLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarColor to take the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real color.
        applyToolbarColor(-1);
    }

    /**
     * Runs on each successful bind. It reconciles the service's playlist with the screen's and
     * then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is the app's ServiceBinder, and its reference may yield null, so later
            // code checks audioService before each use.
            ServiceBinder defaultBinder = (ServiceBinder)binder;
            audioService = (AudioService) defaultBinder.serviceRef.get();

            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null) {

                // Paused playback of this list restarts the blinking time display, matching what
                // the Paused broadcast does.
                if (isPlayingThisPlaylist()) {

                    if (audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Sync rules: a service with no list gets this one without auto-play. A service
            // already holding the same list keeps its instance, which the screen adopts so the
            // current index and state come from the service. A service playing a different list is
            // left alone.
            if (playlist != null && audioService != null) {

                Playlist serviceListTracks = audioService.getPlaylist();

                if (serviceListTracks == null || serviceListTracks.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {

                    if (playlist.isSameAs(serviceListTracks)) {

                        playlist = serviceListTracks;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceListTracks);
                        }
                    }
                }

                // An explicit track from the intent wins over autoPlayFirst, and both flags are
                // cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {

                    // Example: a service paused on another list or fully stopped starts track 0; a
                    // service paused or playing on this list is left as is.
                    boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false;
        }
    };

    /**
     * On connect, "audio_cache.dat" is selected as the shared cache, and the per-screen
     * "Radio112101_cache.dat" entries are merged into it and the old file deleted.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder defaultBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) defaultBinder.serviceRef.get();

            cacheBound = true;
            // The select must come before the merge so the merged entries land in the shared
            // cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112101_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the time label between visible and hidden. Started for Paused; stopped, with
     * the label forced visible, for every other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position every second while playing. A position of -1 means no position
     * yet: the seek bar gets -1 and the label "0:00".
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    // The runnable reposts itself only while playing, so pausing or stopping ends
                    // the chain without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {

                    // Without a seek bar the label alone is updated, and the repost is attached to
                    // currentTimeView, which setTimeText has just looked up.
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared static helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112101_activity_title);
    }

    /**
     * primaryDark of -1 means no swatch color, so the control bar keeps its background; primary
     * still goes to applyToolbarColor, where -1 means "use the theme color".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primary) {

        if (primaryDark != -1) {

            toolbarColor = primaryDark;

            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primary);
    }

    // ***** ***** Menus ***** *****

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated fresh each time, so the share and refresh items are removed or
        // adjusted on every rebuild.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when showShareAction is set,
        // otherwise removed.
        if (showShareAction) {

            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {

                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {

                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A refresh started before the menu was
        // built is replayed here through startProgressWhenReady.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {

            // Clearing the field makes startRefreshAnimation defer rather than touch a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // handled stays false for unknown items and for repeat items when there is no playlist, so
        // those fall through to the superclass.
        switch (item.getItemId()) {

            case R.id.refresh:

                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.repeat_mode_off:

                // Repeat items pass a null message, so setRepeatMode shows no toast for menu
                // selections.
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

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_on:

                // The shuffle cases leave handled false, so the superclass also receives the item
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.stop:

                // Stop goes through a service intent rather than a direct call, using the action
                // name the service reports.
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;

            case R.id.share:

                // Share text is picked in order: the service's now-playing text plus a remote URI;
                // otherwise the playlist's current item via buildListeningText; otherwise the
                // station name.
                String listeningText = "";

                // The no_track placeholder does not count as a title, so it is never shared.
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {

                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += currentItem.uri;
                    }
                }
                else {

                    // A playlist index of -1 means nothing is selected, which leaves the text
                    // empty for the station fallback.
                    if (playlist != null) {

                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            listeningText = buildListeningText(currentItem);
                        }
                    }
                }

                // Example: with no service track and no selection, the text becomes listening_to
                // formatted with the station name from stationId.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);

                handled = true;
                break;
        }

        // Unhandled items go to the superclass, so the base activity's menu entries keep working.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share sentence for one item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", then " " plus the URI for a remote item. An item without a
     * title shares only its URI.
     */
    private String buildListeningText(AudioItem item) {

        String listeningText = "";

        if (item != null) {

            if (item.title != null && item.title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                listeningText = item.title;

                // The brackets appear only when at least one of album, artist or year is
                // non-empty, and commas go only between present parts.
                if (hasAlbum || hasArtist || hasYear) {

                    listeningText += " (";

                    if (hasAlbum) {

                        listeningText += album;

                        if (hasArtist) {

                            listeningText += ", " + artist;
                        }

                        if (hasYear) {

                            listeningText += ", " + year;
                        }
                    }
                    else {

                        if (hasArtist) {

                            listeningText += artist;

                            if (hasYear) {

                                listeningText += ", " + year;
                            }
                        }
                        else {

                            if (hasYear) {

                                listeningText += year;
                            }
                        }
                    }

                    listeningText += ")";
                }

                // Remote items append the URI after a space, so the shared text carries a link to
                // the stream.
                if (item.isRemote()) {

                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.uri;
                }
            }
            else {

                // Untitled items use the URI alone; a null or empty URI leaves the text empty.
                if (item.uri != null && item.uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even for a null item, where the formatted
        // text is empty.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Sets the mode on both the screen's playlist and the service's playlist, since the two can be
     * different objects, then persists it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        // Without a bound service only the local list and the preference change.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Stored by enum name under "PLAYLIST_MODE" in the shared preferences file from getPrefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread before the toast appears.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service is told through setRepeatMode while the local list's field is set directly; the
     * mode is persisted by name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        // Skipped when unbound, leaving only the local list and the preference updated.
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

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One Toast is created lazily and reused, its text replaced each time, so quick toggles reuse
     * a single toast instead of creating new ones.
     */
    private void showToast(String text) {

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
     * False for a null value or one equal to lastBadHtml; a non-null value counts as different
     * whenever lastBadHtml is still null.
     */
    private boolean isDifferentFromLastBad(String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    // ***** ***** Context menus ***** *****

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {

        // Invalid indexes produce an empty menu. Each added item carries the track index as its
        // ID, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(track)) {

            AudioItem item = playlist.getItem(track);

            // The header uses the track title, and track info is offered only when the item
            // exists; otherwise a generic header is shown.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and a telephony-capable device, the same rule setItemAs
            // enforces again.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item ID is the track index set when the menu was built; -1 marks an item with no
        // track and goes straight to the superclass.
        int itemId  =  menuItem.getItemId();

        if (itemId != -1) {

            boolean trackEvent = false;

            // Each case checks its own preconditions. Cases that cannot act simply break, and the
            // method still returns true because the selection was recognized.
            switch (menuItem.getGroupId()) {

                // Download-and-play: the cache service downloads the file and then fires a pending
                // PLAY intent at the audio service.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        // Live streams cannot be downloaded, so they are excluded here and in the
                        // plain cache case.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with a reused code and equal intents,
                            // PendingIntent.getService would hand back the earlier one with its
                            // old extras.
                            int intentId = IdGenerator.next();

                            Playlist localPlaylist = playlist;
                            String title = item.title;

                            // The play request names the track index, player type 3, playlist ID
                            // and manager prefix, so the service can reload the right list once
                            // the download finishes.
                            Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                            if (localPlaylist != null) {
                                intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", localPlaylist.id);
                            }

                            // The embedded load intent lets the audio service ask the manager to
                            // reload the playlist file if it has no list in memory when the play
                            // intent fires.
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112101_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio112101_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            PendingIntent processAudioRequest = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", processAudioRequest);

                            // Built last so it captures all extras above; flags 0 means no update
                            // or cancel semantics.
                            PendingIntent playAudioRequest = PendingIntent.getService(this, intentId, intent, 0);

                            if (playAudioRequest != null) {

                                // Bound cache service: enqueue directly. Otherwise the DOWNLOAD
                                // action with AUTOPLAY and the pending play intent starts it by
                                // intent.
                                if (audioCacheService != null) {

                                    audioCacheService.enqueueDownload(item.uri, false, true, playAudioRequest);
                                }
                                else {

                                    Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playAudioRequest);
                                    startService(cacheIntent);
                                }

                                trackEvent = true;
                            }
                            else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:

                    // Without permission to write system settings, the request is parked in
                    // requestWriteSettings and resumed from onActivityResult.
                    if (ringtoneEnabled) {

                        // The same two-step gate (settings, then storage in requestSetAs) applies
                        // to the notification and alarm cases below.
                        if (canWriteSettings()) {
                            requestSetAs(REQUEST_SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:

                    if (notificationEnabled) {

                        if (canWriteSettings()) {

                            requestSetAs(REQUEST_SET_NOTIFICATION, itemId);
                        }
                        else {

                            requestWriteSettings(REQUEST_SET_NOTIFICATION, itemId);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_ALARM:

                    if (alarmEnabled) {

                        if (canWriteSettings()) {

                            requestSetAs(REQUEST_SET_ALARM, itemId);
                        }
                        else {

                            requestWriteSettings(REQUEST_SET_ALARM, itemId);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_SHARE:

                    // The share text comes from buildListeningText for the chosen track, with the
                    // station name as fallback; missing list or item shows an error toast instead.
                    if (shareEnabled) {

                        Intent sendIntent = null;

                        if (playlist != null) {

                            AudioItem item = playlist.getItem(itemId);

                            if (item != null) {

                                String listeningText = buildListeningText(item);

                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                // Stores the item and shows the checking dialog; the lookup itself starts in
                // onPrepareDialog.
                case CONTEXT_MENU_GROUP_TRACK_INFO:

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            // This is the field onPrepareDialog reads and onSaveInstanceState
                            // stores.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_CHECKING_TRACK_INFO);
                        }
                    }

                    break;

                // Both play groups start the chosen track and count as an analytics event.
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_TRACK:

                    playTrack(itemId);
                    trackEvent = true;

                    break;

                case CONTEXT_MENU_GROUP_PLAY_PAUSE:

                    // Pause, stop and reset act only when the chosen track is the current one of
                    // the list the service is playing.
                    if (audioService != null && playlist != null) {

                        boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());

                        // Example: pausing row 4 while the service plays row 2 of this list does
                        // nothing.
                        if (isPlayingList && playlist.isCurrentIndex(itemId)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_STOP:

                    if (audioService != null && playlist != null) {

                        boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());

                        if (isPlayingList && playlist.isCurrentIndex(itemId)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                // For the current track, reset also resets service playback. In either case the
                // cache service's item number is set to 0 for the track URI when the cache service
                // is bound.
                case CONTEXT_MENU_GROUP_RESET:

                    if (audioService != null && playlist != null) {

                        boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                        boolean updateUi = false;

                        // updateUi becomes true only when something changed, so the adapter is
                        // redrawn only then.
                        if (isPlayingList && playlist.isCurrentIndex(itemId)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.resetPlayback();

                            if (audioCacheService != null) {

                                String itemUrl = playlist.getUri(itemId);
                                audioCacheService.setItemNumber(itemUrl, 0);
                            }

                            updateUi = true;
                        }
                        else if (audioCacheService != null) {

                            // Another track, or a list the service is not playing, still gets its
                            // cached number cleared.
                            String itemUrl = playlist.getUri(itemId);
                            audioCacheService.setItemNumber(itemUrl, 0);

                            updateUi = true;
                        }

                        if (updateUi) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Plain download without auto-play: direct call when bound, otherwise the DOWNLOAD
                // action with AUTOPLAY false.
                case CONTEXT_MENU_GROUP_CACHE:

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            if (audioCacheService != null) {

                                audioCacheService.downloadFile(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens while unbound.
                case CONTEXT_MENU_GROUP_CANCEL_CACHE:

                    if (playlist != null && audioCacheService != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {

                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;

                // Deletion follows the same direct-call or intent pattern, with the DELETE action
                // carrying the URI.
                case CONTEXT_MENU_GROUP_DELETE_CACHE:

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {

                            if (audioCacheService != null) {

                                audioCacheService.deleteFile(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Unknown groups are the superclass's, so its return value is passed back.
                default:

                    return super.onContextItemSelected(menuItem);
            }

            // trackEvent is set only for play and successful download-and-play.
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    // ***** ***** Actions ***** *****

    private void startLoadPlaylist(long maxAge) {

        // The manager reads the file with the given age limit in milliseconds and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112101.PlaylistManager.action.LOAD", null, this, Radio112101_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {

        // Asks the manager to rebuild the list from resources, using getApplicationContext for the
        // intent.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112101_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112101/radio_playlist_484517_504518_112101";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The configured but empty template is stored in the manager's static slot before the
        // EXPAND intent is sent, and the expanded list is read back from the same slot.
        Radio112101_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource array IDs travel as extras rather than the arrays themselves;
        // SAVE_AFTER_EXPANDING has the manager write the file, so the EXPANDED handler does not
        // save again.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112101_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112101_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112101_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112101_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void setTrackTitle(String title) {

        // statusText is kept even when the view is missing, so instance state and the Stopped
        // checks see the last text.
        statusText = title;

        // The view is cached after the first lookup; playTrack and onStop reset the cache, which
        // also tells updateNowPlayingUi to refresh the title.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int track) {

        // The index is set even when playback cannot start, so the list still shows the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at that index and the service is
        // bound; otherwise only the selection changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(track) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", track);
            startService(intent);

            // Resetting the cached view makes updateNowPlayingUi fetch the new now-playing text
            // from the service.
            trackTitleView = null;

            // If the service object exists but the bind is gone, the play intent itself is used to
            // rebind, and onServiceConnected refreshes the UI later.
            if (!serviceBound) {

                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    private void updateNowPlayingUi() {

        // Runs only for this list. With a track it sets the title (when the view cache is empty),
        // the time, and the position chain; without one the time reads "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                // Title is pulled from the service only when the cached view is null, which
                // happens after playTrack or onStop reset it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

                // Removing before reposting keeps exactly one positionUpdater chain, however often
                // this runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // updatePlayPauseButtons re-checks the list match, so the pause button only shows for
            // this list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // ***** ***** onClick ***** *****

    @Override
    public final void onTrackClick(int track) {

        // Negative indexes are ignored, so a click on a row without a valid position does nothing.
        if (track >= 0) {

            playTrack(track);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View v) {

        if (v != null) {

            // Play, pause and stop do nothing without a bound service; previous and next fall back
            // to moving the local selection.
            int viewId = v.getId();

            if (viewId == R.id.play) {

                // Play hands this list to the service first, so pressing play always switches the
                // service to this list.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,  audioService.getClass());
                    // Starts from the list's current index, or 0 without a list; with a list but
                    // no selection the index passed is -1.
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {

                // Pause and stop forward the service's own action names and do not check which
                // list is playing.
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {

                // When the service plays this list it steps; otherwise only the local selection
                // moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    // A missing list shows an error toast; next below follows the same rule, using
                    // a MANUAL advance reason.
                    if (playlist != null) {

                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {

                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {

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
                }
            }
        }
    }

    // ***** ***** Lifecycle ***** *****

    @Override
    public void onStart() {

        super.onStart();

        // Read on every start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; playTrack can also bind, and serviceBindRequested stops
        // a duplicate.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            // The START action with player type 3 identifies the service for the bind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // LocalBroadcastManager delivers only broadcasts sent inside this app process, so the
            // service must send through it too.
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results are received while visible; the receiver takes no action on them.
        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results arriving while stopped are missed; onRestart re-requests based on the
        // manager's status instead.
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once if the service is already bound from earlier.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED status re-expands, a SAVED
        // status reloads with the 24-hour age limit, and other statuses do nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio112101_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(PLAYLIST_AGE_DEFAULT);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Called on every showDialog, so the lookup restarts each time the checking dialog
        // appears, not only on creation.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The info dialog is filled only while it should be showing and its view exists,
                // which onCreateDialog guarantees once created.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0  ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistBase = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, divider and text together, or hides all
                // three, so empty fields leave no gaps. Album, year, the trackInfoShoutcast block
                // and description follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistBase != null) {
                        artistBase.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {

                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistBase != null) {
                        artistBase.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumBase = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumBase != null) {
                        albumBase.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {

                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumBase != null) {
                        albumBase.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearBase = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearBase != null) {
                        yearBase.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {

                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearBase != null) {
                        yearBase.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastBase = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastBase != null) {
                        shoutcastBase.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {

                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastBase != null) {
                        shoutcastBase.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionBase = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionBase != null) {
                        descriptionBase.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {

                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout; before the text is measured
                        // the scroll view has no height and the restored offset would be clamped.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionBase != null) {
                        descriptionBase.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_CHECKING_TRACK_INFO:

                // Copied to a final local so the listeners and the failure path keep the item even
                // after the field is cleared.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {

                    // Live streams use ShoutcastInfoTask on the URI; files use AssetInfoTask or
                    // RemoteInfoTask through a shared listener.
                    if (item.type.isLiveStream()) {

                        // A stream equal to lastBadHtml skips the network lookup and shows the
                        // dialog with TrackInfo.empty().
                        if (isDifferentFromLastBad(item.uri)) {

                            pendingTrackInfoItem = item;

                            Radio112101Closure15 listener = new Radio112101Closure15(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {

                        // Stored again so a recreation during the lookup can restart it.
                        pendingTrackInfoItem = item;

                        Radio112101Closure16 listener = new Radio112101Closure16(this, item);

                        // Asset files open from the playlist folder. Example: folder "music" and
                        // URI "a.mp3" open "music/a.mp3"; a null or empty folder uses the URI
                        // unchanged.
                        if (item.isAsset()) {

                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {

                                String fileName = item.uri;

                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }

                                // openFd throws IOException for a missing or compressed asset,
                                // which the catch below handles.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                            }
                            catch (IOException e) {

                                // On failure the task and pending item are cleared, and a
                                // Radio112101Closure17 built from this activity and the item is
                                // posted to the handler.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio112101Closure17(this, item));
                                }
                            }
                        }
                        else {

                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, a Radio112101Closure18 for this activity is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Radio112101Closure18(this));
                    }
                }

                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int which) {

        // Runs once per ID until removeDialog discards it; later shows reuse the instance and only
        // onPrepareDialog runs.
        Dialog dialog;

        switch (which) {

            case DIALOG_TRACK_INFO:

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the scroll
                // view and text fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // OK and cancel both clear showingTrackInfo, so a dismissed dialog
                                // is not restored after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_CHECKING_TRACK_INFO:

                // An indeterminate spinner with a message, built directly because this case has no
                // builder.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one. With no task running the cancel leaves
                        // the state as it is.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_CHECKING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
        }

        return dialog;
    }

    // Called from the track info result listeners
    static void showTrackInfo(Radio112101 radio, AudioItem item, TrackInfo info) {
        // Package-level entry points for the result listeners created in onPrepareDialog, letting
        // them reach private state.
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112101 radio) {
        // The clear helpers always return 0 or null.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112101 radio) {
        radio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112101 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {

        // Cleared before posting, so a recreation in between does not restart the finished lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {

            // The dialog work is posted to the main-thread handler because the lookup result may
            // arrive from a background thread.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_CHECKING_TRACK_INFO);

                    String shoutcastStr = "";

                    // Identity comparison: only the shared TrackInfo.empty() instance counts as no
                    // data, and then the title is the item title alone.
                    if (info != null && info != TrackInfo.empty()) {

                        String separator = System.getProperty("line.separator");

                        // Example: item "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

                        // Five lines: online or offline (status other than 0 means online),
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcastStr = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    else {

                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastStr;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshList can restore it when the screen
        // or the list returns.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Recorded so configuration-change state is known until the next onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a running lookup is stored; onCreate treats its presence as "continue getting track
        // info".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is visible; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Text fields are saved even when empty or null, so the dialog can be refilled without a
        // new lookup.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {

        super.onStop();

        // The list is saved on every stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio112101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelling with true may interrupt the worker; the task then skips its post-execute
        // refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, which lets the next onStart bind again.
        if (serviceBound) {

            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Receivers go away with the screen; results of loads that finish while stopped are picked
        // up in onRestart.
        if (audioServiceReceiver != null) {

            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the one-second position chain so it does not run while hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Dropping the cached views makes later lookups fetch them again, and lets
        // updateNowPlayingUi refresh the title after restart.
        trackTitleView =  null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stale spinner request is not replayed later.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A running lookup is cancelled so its listener does not post into a destroyed activity.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Cleared here even though onStop already unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adBannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adBannerLayout);
    }

    // ***** ***** startActivityForResult ***** *****

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // After the write-settings screen, only the real settings state counts; on success the
            // parked request continues into requestSetAs, and its storage check runs next.
            case REQUEST_OVERLAY_PERMISSION:

                if (canWriteSettings()) {

                    // Both parked values must be set; a missing one means nothing was pending.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestSetAs(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {

                    // On refusal the parked request is dropped.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }

                break;
        }

        // The superclass always sees the result too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ***** ***** Permissions ***** *****

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // The request code is the sound type itself, as passed by requestSetAs; the parked track
        // supplies the index.
        switch (requestCode) {

            case REQUEST_SET_RINGTONE:

                // An empty result array, as when the prompt is dismissed, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_SET_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_SET_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every result clears the parked request, including unrelated codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void requestSetAs(final int type, final int track) {

        // Parked first, so the permission result and the rationale dialog know which track and
        // sound type to use.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Setting a sound needs storage write permission; with it granted, the request runs at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the dialog explains first; otherwise the
            // system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case Dialog.BUTTON_POSITIVE:

                                // Uses the parked type as the request code, the same value
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio112101.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:

                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:

                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {

                // The sound type doubles as the request code so the result handler can tell the
                // three sound kinds apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {

            // Permission already granted: dispatch now, then clear the parked request, since no
            // result callback will come.
            switch (type) {

                case REQUEST_SET_RINGTONE:
                    setItemAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setItemAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setItemAs(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(final int type, final int track) {

        // Parked for onActivityResult, which resumes the request once the user returns from
        // settings.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case Dialog.BUTTON_POSITIVE:

                        // Opens the system screen where the user can let this package modify
                        // system settings, addressed by a package URI.
                        String intentAction = Settings.ACTION_MANAGE_WRITE_SETTINGS;

                        Intent intent = new Intent(intentAction);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        // The result comes back under REQUEST_OVERLAY_PERMISSION, whatever the
                        // user did there.
                        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);

                        break;

                    case Dialog.BUTTON_NEGATIVE:

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void setItemAs(int track, int type) {

        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and telephony for ringtones; each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if (item != null) {

                    // A live stream has no file to copy, so it cannot become a sound.
                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without telephony cannot use a ringtone, matching the menu rule in
                    // onCreateItemContextMenu.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The copy and registration happen in SetRingtoneService, which gets the item,
                    // the playlist folder, and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {

        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers must pass one of those three.
        int resId;

        switch (type) {

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {

        // A read-only mount reports a different state, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {

        // Before API 23 the settings permission is granted at install time, so true is returned
        // without asking.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener ok,
                                      DialogInterface.OnCancelListener cancel) {

        // The dialog is shown immediately; the cancel listener covers back and outside taps.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel);

        Dialog dialog = builder.create();

        dialog.show();
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {

            if (playlist != null) {

                shuffleMode = playlist.shuffleMode;
            }
            else {

                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isPhoneDevice() {

        // Defaults to true when no TelephonyManager is available; only a PHONE_TYPE_NONE device
        // counts as non-phone.
        boolean isPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {

            if  (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }

        return isPhone;
    }

    private void savePlaylistToFile() {

        // The current list is placed in the manager's static slot before the SAVE intent goes out;
        // the manager answers with PLAYLIST_SAVED, which the receiver leaves unhandled.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112101.PlaylistManager.action.SAVE", null, this, Radio112101_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Radio112101_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startRefreshAnimation() {

        // Example: called from onCreate before any menu exists, the item is null, so
        // startProgressWhenReady becomes true and onCreateOptionsMenu starts the spinner later.
        boolean delayed = false;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            delayed = true;
        }

        // Set to false once the item expands, so the request is not replayed twice.
        startProgressWhenReady = delayed;
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, cancelling any deferred start.
        startProgressWhenReady = false;
    }

    // ***** ***** Preferences and state ***** *****

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file getPreferences uses for
        // the scroll position.
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void saveScrollPosition() {

        if (layoutManager != null) {

            // The first fully visible row is the anchor; -1 (no row fully visible) is stored as 0.
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItemPosition == -1) {
                firstItemPosition = 0;
            }

            // Playback state and current track are stored next to the list index in the same
            // activity preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);

                    // Only written with a playlist, so earlier values stay when there is none.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {

        // A missing key restores to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            int firstItemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    private static String getEventName() {

        // Example: "Radio" lowercased plus "_event" gives "radio_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Without a service or a new list nothing changes; without a service list the new list is
        // simply handed over.
        if (audioService != null && newPlaylist != null) {

            // The service's list decides whether the current track has to be carried over.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();

                // When the service list matches the screen's current list, the new list is handed
                // over with only the playback state copied.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    // A service playing an unrelated list keeps it; the method returns without
                    // touching the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if its item is the one the
                    // service is actually playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is found in the new list by item, then by URI.
                    // Example: the service playing a track whose object was rebuilt by expansion
                    // is found again by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            // indexOf returns -1 when the item is not in the new list, which
                            // triggers the URI search.
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index still -1 leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's current state so rows render it correctly
                // before the next broadcast.
                newPlaylist.playbackState = audioService.getState();
            }

            // Player type 3 is set each time the list is handed over, as in every other handover
            // in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ***** ***** Broadcast receivers ***** *****

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the audio service broadcasts registered in onStart. Events are dropped unless
         * the service is playing this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Example: while the service plays another screen's list, its position and state
            // broadcasts leave these controls untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; valueOf throws for any
                // other or null value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                    // Stopped resets the seek bar (looked up here if needed), time and buttons,
                    // makes the time visible, and blanks the title unless it is the no_track
                    // placeholder.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null &&  currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The placeholder text stays, so a stopped screen still explains that
                        // nothing is playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing already shows the pause button and the coming title, with the time
                    // reset until playback begins.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null &&  currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;

                    case Playing:

                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null &&  currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused starts the blink, the same signal onServiceConnected gives when
                    // binding to a paused service.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                }

                // Rows are redrawn after every state change so each row can show its playing or
                // paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {

                // A missing position extra reads as 0.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Real text arriving while stopped is
                // blanked, unless the current status is already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {

                    // The extra reading of the service state keeps a stale title from appearing
                    // once playback has stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {

                // Service errors replace the title with the message; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles manager broadcasts for the expandable list; each result replaces playlist
            // with the list from the manager's static slot.
            String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares against the old list.
                // Example: a service with no list, or one playing the old version of this list,
                // gets the new list below.
                boolean syncListService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // An empty slot leaves the screen unchanged.
                Playlist storedList = Radio112101_PlaylistManager.getCurrentPlaylist();

                if (storedList != null) {

                    playlist = storedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the new list before the adapter
                    // shows it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is written back at once, so onRestart finds a SAVED status.
                    savePlaylistToFile();

                    // Handed over a second time for the case where syncServicePlaylist returned
                    // early.
                    if (syncListService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null) {

                        if (isPlayingThisPlaylist()) {

                            if (audioService.getState() == AudioService.PlaybackState.Paused) {

                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or expired file falls back to expanding from resources.
                expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as the loaded case, without a save, because the expand request
                // already asked the manager to save.
                boolean syncListService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist storedList = Radio112101_PlaylistManager.getCurrentPlaylist();

                if (storedList != null) {

                    playlist = storedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refreshList also runs the deferred auto-play, now that a list exists.
                    refreshList();

                    if (syncListService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner started by expandPlaylist or onCreate, whether or not a list
                // was delivered.
                stopRefreshAnimation();
            }
            else if ("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.galravik.usanycradio.Radio112101.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // The status must be a PlaylistStatus constant name; only ERROR_EXPANDING has
                    // an effect, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    // ***** ***** Private methods ***** *****

    private boolean isPlayingThisPlaylist() {
        // The gate most UI updates use: true only when both objects exist and the screen's list is
        // the same as the service's.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTimeText(String timeText) {

        // The time view is looked up lazily, and the result is cached in the field positionUpdater
        // reads.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Example: the service playing another list shows the play button here, even though
        // isPlaying is true.
        boolean nowPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (nowPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (nowPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as both listeners and the radio row
        // layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112101));
        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored on every list change, so a refresh or reload keeps the user's place.
        restoreScrollPosition();

        // Auto-play waits for both a list and a service. If either is missing, the flags stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            // An explicit track plays only when the service is stopped or paused on another list,
            // and is consumed either way.
            if (autoPlayTrack >= 0) {

                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {

                // Without a pending first play there is nothing left to do.
                if (!autoPlayFirst) {
                    return;
                }

                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }
            }

            // Cleared after any attempt, so track 0 is tried at most once per launch.
            autoPlayFirst = false;
        }
    }

    private void applyToolbarColor(int color) {

        // -1 means no color was given, so the theme's text color is used; if the theme has no
        // toolbar style, the previous color stays.
        if (color == -1) {

            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resId != 0) {

                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                currentTextColor = color;
            }
        }
        else {

            currentTextColor = color;
        }

        // The link color starts as the text color and takes the theme accent when a toolbar theme
        // exists.
        linkColor = currentTextColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resId != 0) {

            linkColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), currentTextColor);
        }

        // Buttons are tinted with SRC_IN, so their icon shapes keep only the text color.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(currentTextColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(currentTextColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ***** ***** Cache state sync ***** *****

    // Reconciles the cache service's per-item state with the playlist and the audio service
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads it immediately.
         */
        Radio112101 activity;

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on a worker thread and returns a Boolean that tells onPostExecute whether any cache
         * entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // The loop checks isCancelled on each step, so onStop's cancel ends it early.
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean keepOffline = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // Track states are set only when the service plays this list; otherwise every
                    // PLAYING or STREAMING entry is stopped.
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list plays, so no item counts as
                    // current.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();

                    for (int i = 0; i < items && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String itemUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only entries the cache knows about are reconciled; getCacheItem is
                            // assumed non-null for them.
                            if (activity.audioCacheService.isCached(itemUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                boolean found;

                                // A cached entry keeps its flag only while offline keeping is on
                                // and its file exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {

                                    found = keepOffline && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!found) {

                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A downloaded but unflagged entry is flagged again when its
                                    // file is present, or reset to NONE.
                                    boolean restore = keepOffline && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (restore) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued downloadable non-stream items
                                // start downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    // A stale playing or streaming mark on a track the service is
                                    // not playing becomes STOPPED.
                                    if (!isPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaylist && isCurrent) {

                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // entry unchanged.
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(itemUrl, state);
                                updateList = true;
                            }
                        }
                    }
                }
                else {

                    // Without a service only the file checks run; playback marks are left alone.
                    int items = activity.playlist.size();

                    for (int i = 0; i < items && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String itemUrl = item.uri;

                            if (activity.audioCacheService.isCached(itemUrl)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                boolean found;

                                if (cacheItem.cached) {

                                    found = keepOffline && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!found) {

                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean restore = keepOffline && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (restore) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return updateList;
        }

        @Override
        protected final void onPostExecute(Object object) {

            // Runs on the main thread, where redrawing the adapter is allowed.
            Boolean update = (Boolean) object;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {

                if (update) {

                    if (activity.recyclerView != null) {

                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
