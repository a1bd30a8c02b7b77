/*
 * Shows one radio station's playlist in a RecyclerView and plays it through a bound AudioService,
 * which reports state, position, now-playing text and errors back over local broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks Radio112078_PlaylistManager to
 * load or expand it. The manager answers by broadcast, and the receiver adopts the list, hands it
 * to the service through syncServicePlaylist and redraws it through refreshList. onStart binds and
 * registers, and onStop saves, unbinds and unregisters. Track context menus lead to info dialogs,
 * sharing, cache downloads and setting a track as a system sound.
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
 * Receives clicks from the play, pause and stop buttons and from the prev, next, shuffle and
 * repeat ids handled in onClick, and acts as the PlaylistAdapter's row-click and row-context-menu
 * callback, so the adapter needs this activity passed as both listeners when it is built in
 * refreshList.
 */
public class Radio112078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set in onCreate before onStart uses it to register the three receivers; all register and
     * unregister calls go through this one manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean serviceBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so a second onStart cannot register a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int rotation = -1;
    /**
     * Track index taken from the launching Intent's "AutoPlayTrack" extra; -1 means no track was
     * requested. refreshList and the service connection both reset it to -1 after acting on it, so
     * the requested track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from a notification; cleared after the first
     * auto-play decision, so track 0 is not started again when the list or the service connection
     * is refreshed later.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when the activity is about to be recreated for a configuration change and back to
     * false in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only while the options menu includes it; null otherwise, which
     * tells showRefreshAction to defer the progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * reads it and starts the indicator once the item is available. It is saved and restored with
     * the instance state.
     */
    private boolean showRefreshProgress;
    /**
     * The last URL recorded here makes hasNewHtml return false for that URL, which makes the info
     * request for a live stream skip the network lookup. Declared volatile so a write from another
     * thread is seen by the main thread; it is carried across recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields hold the text shown in the track info dialog; showTrackInfo fills them
     * and onSaveInstanceState stores them so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved only while the dialog is showing and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    private View infoView;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers reset it so a
     * later save does not record an open dialog.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null between the context menu's "track info" choice
     * and the end of the fetch. It is saved as "GettingTrackInfo", and onCreate treats its
     * presence as a reason to load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo and the static helpers clear it when the fetch ends.
     */
    TrackInfoTask infoTask;
    /**
     * Filled once in onCreate from StationNames.getAccentColor and later passed to
     * StationNames.getStationName to build the fallback share text; -1 means not yet filled.
     */
    int appLabelId = -1;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place; decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private CacheSession cacheBinder;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * These two hold a ringtone, notification or alarm request while it waits on a dialog, the
     * write-settings screen or the storage permission prompt: the request code (1 to 3) and the
     * playlist index of the chosen track. -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so that a new message replaces the text on screen instead of
     * queueing behind the previous one.
     */
    private Toast statusToast = null;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; the three
     * codes below go both to requestPermissions and to the switch in setWithStoragePermission, so
     * they must stay distinct from it and from each other.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_PERMISSION = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PREPARE_TRACK = 3;
    /**
     * Both colors are replaced by applyThemeColor, which onCreate calls, before they tint the
     * controls.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private String statusText;
    /**
     * Set when bindService is called and cleared on unbind, so onStart does not bind a second time
     * while a first bind is still connecting.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the values here only the share entry is enabled
     * besides track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private TextView trackTitleView;
    /**
     * Alternates on each blink tick to decide whether the next tick shows or hides the time.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks run where views may be touched.
     */
    private final Handler mainHandler = new Handler();
    private AudioService audioService;
    private PlaylistCacheTask cacheTask;

    // Toggles the current time text so that it blinks
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the audio service's broadcasts, but only when the bound service is playing this
     * activity's playlist, so events for another playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                    intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                    // The extra must name a PlaybackState constant; Enum.valueOf throws for an
                    // unknown name and for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Stopped:
                            // The bar is looked up again here because onStop clears the cached
                            // reference.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title after a stop unless it already shows the no-track
                            // text, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // While preparing, the title shows the service's now-playing text and
                            // the time resets to zero with the pause button visible.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing reapplies the full UI from the service, which also restarts
                            // the once-per-second progress updates, and stops any blinking from a
                            // previous pause.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the time; the blink
                            // stops at the next state change.
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }
                    // Rows show per-track playback state, so the whole list is redrawn after every
                    // state change; recyclerView is assumed set by onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track string. Otherwise, if the service
                    // is already stopped and the title shows anything but the no-track string, the
                    // title is blanked so text arriving after a stop does not reappear.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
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
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key to decide whether up-navigation
        // to a parent is possible.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112078_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position every time the activity leaves the foreground, so
        // restoreListPosition can return to it after reload or recreation.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return: an EXPANDED status from the manager
        // triggers a fresh expansion, and SAVED reloads the saved file.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112078_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, passed as the largest age of saved
                // playlist the manager is asked to accept.
                final long maxAge = (long) (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112078_activity_title);
        // Inflates the radio controls into the stub; NO_ID keeps the id of the inflated layout's
        // root instead of overwriting it, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is cached once and routed to onClick; a layout without one of them simply
        // leaves that control unwired.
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

        // The layout must contain this view: later code calls recyclerView.getAdapter() without a
        // null check. Fixed size lets the view skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = StationNames.getAccentColor(this);
        }

        // True when the info dialog was showing or a fetch was in progress before recreation; it
        // later sets the playlist load age to 0.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // If savedInstance contains an AudioItem, a task to retrieve a track's info was in progress
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title so the controls show it before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the activity is created because the user clicked on a notification,
        // get the track position in the Intent's extras
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launch from the home screen gives null state and no flag, so autoPlayFirst is
        // true; rotation gives a saved state and a notification sets the flag, and both make it
        // false.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is idle the playlist is set up here; when it is already loading or
        // expanding, its broadcast will deliver the list, so only flags and the progress indicator
        // are restored.
        if (!Radio112078_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112078_track_types, R.array.Radio112078_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours, or 0 when a track info dialog or fetch was active before recreation.
                final long maxAge = wasShowingTrackInfo ? 0 : (1000 * 60 * 60 * 24); // 24 hours
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once; auto-play waits in refreshList until the service is bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112078/radio_playlist_484517_504518_112078";
                Playlist.PlaylistExpander configured = expander.withResources(this,
                        R.array.Radio112078_track_files,
                        R.array.Radio112078_track_titles,
                        R.array.Radio112078_track_descriptions,
                        R.array.Radio112078_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only for a fresh start, since a recreated activity already
            // restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112078_track_types, R.array.Radio112078_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112078_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the color from the toolbar theme rather than from a
        // palette swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareVisible) {
            MenuItem bItem = menu.findItem(R.id.share);
            if (bItem != null) {
                bItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (bItem != null) {
                    bItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    bItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a refresh requested before
        // the menu existed starts its progress indicator here, now that refreshItem can hold it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // infoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface i) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PREPARE_TRACK:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PREPARE_TRACK);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (heading, divider and text) is shown only when its field
                // is non-empty, and the title falls back to the no-title string when empty.
                if (showingTrackInfo && infoView != null) {
                    TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View aItemView = infoView.findViewById(R.id.artist_heading);
                    View aLineView = infoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (aItemView != null) {
                            aItemView.setVisibility(View.VISIBLE);
                        }
                        if (aLineView != null) {
                            aLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (aItemView != null) {
                            aItemView.setVisibility(View.GONE);
                        }
                        if (aLineView != null) {
                            aLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View lItemView = infoView.findViewById(R.id.album_heading);
                    View lLineView = infoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lItemView != null) {
                            lItemView.setVisibility(View.VISIBLE);
                        }
                        if (lLineView != null) {
                            lLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lItemView != null) {
                            lItemView.setVisibility(View.GONE);
                        }
                        if (lLineView != null) {
                            lLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yItemView = infoView.findViewById(R.id.year_heading);
                    View yLineView = infoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yItemView != null) {
                            yItemView.setVisibility(View.VISIBLE);
                        }
                        if (yLineView != null) {
                            yLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yItemView != null) {
                            yItemView.setVisibility(View.GONE);
                        }
                        if (yLineView != null) {
                            yLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View sItemView = infoView.findViewById(R.id.shoutcast_heading);
                    View sLineView = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sItemView != null) {
                            sItemView.setVisibility(View.VISIBLE);
                        }
                        if (sLineView != null) {
                            sLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sItemView != null) {
                            sItemView.setVisibility(View.GONE);
                        }
                        if (sLineView != null) {
                            sLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View dItemView = infoView.findViewById(R.id.description_heading);
                    View dLineView = infoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dItemView != null) {
                            dItemView.setVisibility(View.VISIBLE);
                        }
                        if (dLineView != null) {
                            dLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog lays out the new
                                // description; scrolling earlier would be limited by the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dItemView != null) {
                            dItemView.setVisibility(View.GONE);
                        }
                        if (dLineView != null) {
                            dLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PREPARE_TRACK:
                // Starts the fetch that matches the item: a live stream goes to ShoutcastInfoTask,
                // an asset to AssetInfoTask and any other item to RemoteInfoTask, each reporting
                // back through a closure object holding this activity and the item.
                final AudioItem curItem = pendingItem;
                if (curItem != null) {
                    if (curItem.type.isLiveStream()) {
                        // A live stream whose URL equals lastBadHtml skips the lookup and goes
                        // straight to the dialog with empty info.
                        if (hasNewHtml(curItem.uri)) {
                            pendingItem = curItem;
                            Radio112078Closure15 streamListener = new Radio112078Closure15(this, curItem);
                            ShoutcastInfoTask stask = new ShoutcastInfoTask(streamListener);
                            infoTask = stask;
                            stask.execute(new String[]{curItem.uri});
                        } else {
                            showTrackInfo(curItem, TrackInfo.empty());
                        }
                        break;
                    }
                    pendingItem = curItem;
                    Radio112078Closure16 fileListener = new Radio112078Closure16(this, curItem);
                    if (curItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        infoTask = assetTask;
                        try {
                            String fileName = curItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and file name. Example:
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio112078Closure17(this, curItem));
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{curItem.uri});
                } else {
                    // No pending item, for example after the fetch state was cleared, posts a
                    // Radio112078Closure18 to the main thread.
                    if (mainHandler != null) {
                        mainHandler.post(new Radio112078Closure18(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if the grant now holds, the stored
        // ringtone, notification or alarm request continues to the storage permission step;
        // otherwise the pending request is dropped.
        if (REQUEST_WRITE_SETTINGS_PERMISSION == requestCode) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionType != -1) {
                    setWithStoragePermission(permissionRequestCode, permissionType);
                }
            } else {
                permissionRequestCode = -1;
                permissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position first so the rebuilt list can return to it,
                // then starts a manager expansion with its progress indicator.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so after changing the mode the item also
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            }
            // Repeat choices are marked handled only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service when it has a track: the formatted title
                // unless it is the no-track text, then a space and the URI for a remote item.
                // Otherwise it comes from the playlist's current item, and a still-empty text
                // falls back to the station name.
                String audioText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (audioText.length() > 0) {
                            audioText += " ";
                        }
                        audioText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currItem = playlist.getCurrentItem();
                    audioText = describeNowPlaying(currItem);
                }
                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to, StationNames.getStationName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Context items carry the playlist index as item id and the action as group id, matching
        // the groups added in onCreateItemContextMenu; an item id of -1 goes to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Ringtone, notification and alarm setting first need the write-settings
                    // grant; without it the user is sent through requestWriteSettingsPermission
                    // and the request resumes in onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(REQUEST_WRITE_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(REQUEST_WRITE_ALARM_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM_PERMISSION, itemId);
                        }
                    }
                    break;
                // Shares the chosen track rather than the current one, with a toast when the index
                // or playlist is missing.
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                String audioText = describeNowPlaying(item1);
                                if (audioText.length() == 0) {
                                    audioText = getString(R.string.listening_to, StationNames.getStationName(this, appLabelId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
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
                // Stores the item and shows the progress dialog; its onPrepareDialog starts the
                // info fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PREPARE_TRACK);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Download-then-play applies only to downloadable, non-live items. The
                        // service PLAY intent is wrapped in a PendingIntent and handed to the
                        // cache service or to a DOWNLOAD intent, to be fired when the file is
                        // ready.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play and load PendingIntents get separate request codes from
                            // IdGenerator, since PendingIntents with matching request codes and
                            // intents are shared by the system.
                            int requestId = IdGenerator.next();
                            Playlist pList = playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (pList != null) {
                                intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", pList.id);
                            }
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112078_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.galravik.usanycradio.extra.TITLE", trackTitle);
                            }
                            // The play intent also carries a PendingIntent that loads the saved
                            // playlist file, so the service can get the list when it is started
                            // this way.
                            Intent loadIntent = Radio112078_PlaylistManager.createLoadIntent(this, "Radio112078_playlist.json");
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent startIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (startIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, startIntent);
                                } else {
                                    intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            // Plain download without auto-play: goes through the bound cache
                            // service when present, otherwise through a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Reset rewinds the service when the row is the current track of this playlist
                    // and clears the cache's stored item number for the URI; rows are redrawn only
                    // when something changed.
                    boolean doUpdate = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getUri(itemId), 0);
                            }
                            doUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemNumber(playlist.getUri(itemId), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the cached file through the bound service or, if none,
                            // through a DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate treats its presence as an
        // active info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only when it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor already binding. The START intent carries player type 3,
        // and BIND_AUTO_CREATE creates the service if needed; the result arrives in
        // playbackConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, text, position, track and error broadcasts; only the
        // first four act on the UI and all of them are gated by isPlayingThisPlaylist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the playlist manager's outcomes; PLAYLIST_SAVED is received but takes no
        // action.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Repaints from the service right away if it is still bound; otherwise the connection
        // callback repaints.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio112078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the once-per-second time updates, and the view references are dropped so the next
        // update looks them up again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        progressBar = null;
        // Also clears showRefreshProgress, so a refresh still running is not shown as in progress
        // when the activity returns.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so it does not report to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
        // -1 means no main color was found, so the bottom controls keep their background; the
        // accent, possibly -1, goes to applyThemeColor, which treats -1 as "use the theme".
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * The parameter hides the field of the same name. With -1 the color comes from the toolbar
     * theme's text color, if the theme attribute resolves; otherwise the field keeps its previous
     * value. The accent is then derived from the theme style using that color, and play, pause,
     * stop and the two text views are tinted with it.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        accentColor = this.themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), this.themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each entry's item id is the row position and its group id selects the action in
     * onContextItemSelected; a position outside the playlist adds nothing. Ringtone also requires
     * a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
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

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, then appends a space and
     * the URI for remote items, and wraps the result in the listening_to string. Example: title
     * "Blue", album "X", no artist, year "1999" gives "Blue (X, 1999)". A missing title uses the
     * URI alone or an empty string.
     */
    private String describeNowPlaying(AudioItem nowPlaying) {
        String description = "";
        if (nowPlaying != null) {
            description = nowPlaying.title;
            if (description != null && description.length() > 0) {
                String album = nowPlaying.album;
                String artist = nowPlaying.artist;
                String year = nowPlaying.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (nowPlaying.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += nowPlaying.uri;
                }
            } else {
                description = nowPlaying.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = nowPlaying.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Fetch results may come from a background task, so the dialog work is posted to the main
     * handler; the task and pending item are cleared first so a later save no longer records a
     * fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PREPARE_TRACK);
                    String trackTitle;
                    String shoutcastInfo;
                    // TrackInfo.empty() is compared by identity; any other info adds a blank line
                    // and the song title to the track title, plus status, listener, peak, max and
                    // bitrate lines.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The static helpers give the closure classes access to this activity's fields; each returns
     * the value it just stored.
     */
    static void showTrackInfo(Radio112078 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112078 radio) {
        radio.infoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112078 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112078 radio) {
        radio.infoTask = null;
        return null;
    }

    private boolean hasNewHtml(String url) {
        // True for any non-null URL that differs from lastBadHtml. Example: with lastBadHtml null
        // every non-null URL counts as new; a null URL is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public final void onTrackClick(int position) {
        // RecyclerView reports -1 when a row has no position, such as during removal, so negative
        // positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title can be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean updatePause) {

        // Pause is shown only when the caller reports playback and the service is playing this
        // playlist. Example: true while the service plays another list still shows the play
        // button.
        boolean isPlaying = updatePause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the current playlist to the service and starts at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case R.id.prev:
                // When the service plays this playlist, prev and next are sent to it; otherwise
                // only the local playlist's position moves and the list is redrawn, with a toast
                // when no playlist exists.
                if (isPlayingThisPlaylist()) {
                    Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent3);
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
                    Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent4);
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
                Playlist.ShuffleMode newShuffleMode;
                // Toggles between sequential and shuffle based on getShuffleMode and shows the
                // matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode newRepeatMode;
                switch (Playlist.RepeatMode.OFF) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    private void setSound(int itemIndex, int type) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for ringtones; each failure shows its own toast. A passing
        // item goes to SetRingtoneService with its folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String setText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, setText, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent srIntent = new Intent(this, SetRingtoneService.class);
                        srIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                        srIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        srIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String setTxt = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, setTxt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4); any
     * other value throws IllegalArgumentException. Example: 4 returns the alarm_sound string.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112078.PlaylistManager.action.SAVE", null, this, Radio112078_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112078_playlist.json");
        // The playlist is passed through the manager's static slot before the service starts, so
        // the SAVE intent itself carries only the file name.
        Radio112078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112078.PlaylistManager.action.LOAD", null, this, Radio112078_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112078_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // makes the receiver expand the resources instead.
        startService(intent);
    }

    private void refreshPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112078_PlaylistManager.class);

        // The manager receives a configured but still unfilled playlist through its static slot
        // and fills it from the resource arrays named in the extras, then saves it to the JSON
        // file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112078/radio_playlist_484517_504518_112078";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112078_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112078_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112078_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112078_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112078_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112078_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress indicator runs until the EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop hides it.
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112078);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; without the service the flags stay
        // set so onServiceConnected can act. A track starts only if the service is stopped, or
        // paused on a different playlist. Example: autoPlayTrack 3 with a stopped service plays
        // track 3 and resets the request to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A shared preferences file for repeat and shuffle modes, separate from the
        // activity-private preferences that hold list position.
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
        // A missing saved value scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }

        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // Saves the first fully visible row; -1, when no row is fully visible, is stored as 0. The
        // playlist's playback state and current index are stored alongside, and commit writes
        // synchronously.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter; a missing adapter or item cancels the request after the
        // playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text, since it only sets the title when the view is null.
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                bindRequested = true;
                // If the service is not bound, the PLAY intent is also used to bind, and the
                // connection callback then repaints the UI.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // "This playlist" means isSameAs with the service's list; false when either side is
        // missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the view is not cached, that is
                // after onStop or playTrack cleared it; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);

                }
                int position = audioService.getPosition();
                // A position of -1 from the service shows "0:00".
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any queued update is removed before scheduling the next one a second later,
                    // so repeated calls do not stack several update loops.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list does not match the current one, the new list is handed
                // over only if it is the same playlist as the service's. The current track index
                // is kept when it still points at the service's current item; otherwise it is
                // looked up in the new list by item, then by URI.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's current track
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so its rows show the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's records with this playlist off the main thread, then redraws
     * the list if anything changed. The activity field must be set before execution, and the
     * background result is a Boolean.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio112078 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doAdapterUpdate = false;
            // Only run when there is a playlist and a cache service.
            Playlist plist = activity.playlist;
            if (plist == null || activity.cacheService == null) {
                return doAdapterUpdate;
            }
            boolean useCache = CacheSettings.isEnabled();
            boolean usePreload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean playThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() stands in as the current
                // item; playThis being false already keeps every track out of the now-playing
                // branch.
                AudioItem currentItem = playThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numTracks = activity.playlist.size();
                for (int trackNum = 0; trackNum < numTracks && !isCancelled(); trackNum++) {
                    AudioItem srcItem = activity.playlist.getItem(trackNum);
                    if (srcItem == null) {
                        continue;
                    }
                    String url = srcItem.uri;
                    boolean itemIsCurrent = srcItem.isSameAs(currentItem);
                    if (activity.cacheService.isCached(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            // A record marked cached loses the flag when caching is off, the
                            // service is gone, there is no file name or the file does not exist.
                            if (!useCache || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                    || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                activity.cacheService.setItemFlag(url, false);
                                doAdapterUpdate = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (!useCache || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                    || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setItemFlag(url, true);
                            }
                            doAdapterUpdate = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With preloading on, a QUEUED downloadable non-live track is downloaded.
                        // Otherwise a track still marked PLAYING or STREAMING that is not the
                        // current track of this playlist is set to STOPPED.
                        if (!usePreload || state != CacheItem.CacheState.QUEUED) {
                            if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playThis || !itemIsCurrent) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    doAdapterUpdate = true;
                                }
                            }
                        } else {
                            if (srcItem.isDownloadable() && !srcItem.type.isLiveStream()) {
                                activity.cacheService.downloadFile(srcItem.uri);
                            }
                        }
                    }
                    // Only the service's current track of this playlist gets PLAYING, STREAMING or
                    // PAUSED from the live service state; a stopped service leaves it as is.
                    if (!playThis || !itemIsCurrent) {
                        continue;
                    }
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                        } else {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                        }
                    } else if (activity.audioService.isPaused()) {
                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                    } else {
                        continue;
                    }
                    doAdapterUpdate = true;
                }
            } else {
                // Without a bound audio service only the cached flags and DOWNLOADED records are
                // reconciled; no playback states change.
                int numTracks = activity.playlist.size();
                for (int trackNum = 0; trackNum < numTracks && !isCancelled(); trackNum++) {
                    AudioItem srcItem = activity.playlist.getItem(trackNum);
                    if (srcItem == null) {
                        continue;
                    }
                    String url = srcItem.uri;
                    if (activity.cacheService.isCached(url)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            if (!useCache || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                    || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (!useCache || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                    || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setItemFlag(url, true);
                            }
                        } else {
                            continue;
                        }
                        doAdapterUpdate = true;
                    }
                }
            }
            return doAdapterUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean doAdapterUpdate = (Boolean) result;
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && doAdapterUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs once per second while the service is playing, rescheduling itself on the seek bar when
     * it is cached and on the time view otherwise; when playback stops it does not reschedule.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                String time;
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        // A position of -1 is passed to the bar, which clamps it to its minimum,
                        // and the label shows "0:00".
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void showRefreshAction() {
        // Activate the progress indicator on the refresh menu item, or show the
        // refresh progress the next time the refresh action is added.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // The indicator is now shown, so the deferred request is dropped.
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    private void hideRefreshAction() {
        // Deactivate the progress indicator on the refresh menu item, if it has
        // been specified.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device with no
        // phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) write-settings access is granted at install, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemNumber) {
        // The pending request is stored before the dialog so the answer, which arrives in
        // onActivityResult, can resume it.
        permissionRequestCode = requestCode;
        permissionType = itemNumber;
        String confirmMsg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener callBack = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons use this listener; only OK opens the system write-settings screen
                // for this package, and any other button, like a cancel, clears the pending
                // request.
                boolean cancel = true;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        cancel = false;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                }
                if (cancel) {
                    permissionRequestCode = -1;
                    permissionType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallBack = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionType = -1;
            }
        };
        showConfirmDialog(confirmMsg, callBack, cancelCallBack);
    }

    private void setWithStoragePermission(int requestCode, final int itemNumber) {
        permissionRequestCode = requestCode;
        permissionType = itemNumber;
        // Without the storage permission, the user sees an explanation dialog when the system
        // advises one, or the prompt directly; the answer arrives in onRequestPermissionsResult
        // with the same request code. With the permission, the sound is set at once and the
        // pending request cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String confirmMsg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener callBack = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean cancel = true;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code so onRequestPermissionsResult can
                                // tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Radio112078.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                cancel = false;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                        }
                        if (cancel) {
                            permissionRequestCode = -1;
                            permissionType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallBack = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionType = -1;
                    }
                };
                showConfirmDialog(confirmMsg, callBack, cancelCallBack);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE_PERMISSION:
                    setSound(itemNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                    setSound(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_PERMISSION:
                    setSound(itemNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissionType holds the playlist index stored before the prompt; a granted permission
        // sets the matching sound type for it. The pending request is cleared afterwards for every
        // code, granted or not.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionType = -1;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playThis;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playThis compares the service's list with the playlist before it is replaced,
                // and is computed first for that reason.
                playThis = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                Playlist loaded = Radio112078_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded list replaces the current one with repeat off and the current
                    // shuffle mode, is synced to the service and shown, then saved again through
                    // the manager.
                    Radio112078.this.playlist = loaded;
                    Radio112078.this.playlist.repeatMode = repeatMode;
                    Radio112078.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio112078.this.playlist);
                    refreshList();
                    savePlaylist();
                    if (playThis) {
                        audioService.setPlaylist(Radio112078.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time when the loaded list is the one the service has
                    // paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from file is rebuilt from the resources.
                refreshPlaylist();
            } else if ("com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list but without a save, since the expand request
                // asked the manager to save after expanding; the progress indicator is hidden even
                // when no list was delivered.
                playThis = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                Playlist loaded = Radio112078_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio112078.this.playlist = loaded;
                    Radio112078.this.playlist.repeatMode = repeatMode;
                    Radio112078.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio112078.this.playlist);
                    refreshList();
                    if (playThis) {
                        audioService.setPlaylist(Radio112078.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.usanycradio.Radio112078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, as Enum.valueOf throws
                // otherwise; only ERROR_EXPANDING has an effect, hiding refresh progress.
                String statusStr = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        // Both buttons share one listener, which tells them apart by the button argument;
        // dismissing by back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        // Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
        // shows a toast only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        // The local playlist and the service's playlist may be the same object; both get the mode,
        // and its name is stored under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and reused, so rapid messages replace each
            // other.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds this playlist, the activity adopts the
                    // service's object so both share one playlist; if the service holds none or an
                    // empty one, it receives ours; a different non-empty list in the service is
                    // left alone.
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
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The bound AudioService is fully accessible from here on
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play is allowed when the service is stopped or paused on another playlist.
                // Example: a fresh launch with a stopped service and autoPlayFirst true plays
                // track 0 once, after which both requests are cleared.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset here; the audioService reference is kept until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // On connection the service is pointed at the shared cache file "audio_cache.dat" and
            // the records in "Radio112078_cache.dat" are merged into it.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112078_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

}
