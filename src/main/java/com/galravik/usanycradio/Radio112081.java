/*
 * Shows one radio station's playlist and drives playback of it. Playback goes through
 * AudioService, downloads through AudioCacheService, and playlist loading, expanding and saving
 * through Radio112081_PlaylistManager. onStart binds the playback service and registers local
 * broadcast receivers; onStop unbinds, unregisters them and saves the playlist. Service state
 * reaches the screen through broadcasts and the one-second progress ticker. The playlist field and
 * the service's playlist are compared with isSameAs to decide whether this screen shows what is
 * playing. Track details use two legacy managed dialogs: showDialog(3) shows a progress dialog and
 * starts a fetch, and its result opens dialog 2.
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
 * Serves as the click listener for the control buttons and as both listeners PlaylistAdapter
 * takes; refreshTrackList passes this activity to the adapter three times. Playback only works
 * while audioService is set, so most actions first check that field and otherwise do nothing or
 * show a toast.
 */
public class Radio112081 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * The three sound request codes are used in three ways: as the permission request code, as the
     * value held in pendingRequestCode, and as the key requestSetSound and
     * onRequestPermissionsResult use to choose the RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it about
     * the "material" style.
     */
    private static AndromoActivity.ActivityHelper styleHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * The playlist on screen. It is replaced by the service's own object when both hold the same
     * tracks, and by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    //bind to service
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop only if the bind completed, so onStart
     * does not bind a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True only on a fresh launch that did not come from the notification. It is used up once, by
     * whichever of onServiceConnected and refreshTrackList first has both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    private AudioServiceReceiver audioReceiver;
    /**
     * Track index from the "AutoPlayTrack" intent extra, where -1 means none. When set it takes
     * precedence over autoPlayOnStart and clears it once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * cacheBound and audioCacheService are set by cacheConnection. When audioCacheService is null,
     * the cache actions in the context menu fall back to starting the cache service with an
     * intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private CacheSession cacheInfo;
    /**
     * May be null. onStop clears it and only resetProgress looks it up, so the ticker and the
     * receivers fall back to updating the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Visibility phase for the paused-state blink. Each blinkTask tick shows or hides the time
     * text and then flips this flag.
     */
    private boolean blinkState = false;
    private CacheUpdateTask cacheTask;
    /**
     * Compared by isNewHtml with a live stream item's uri to decide whether a new info fetch is
     * needed. It is written to and read from saved state under "LastBad7Html".
     */
    volatile String lastHtml;
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-sound request across the confirm
     * dialog, the permission prompt and the system settings screen. -1 means nothing is pending,
     * and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    //bound to track info dialog
    private View trackInfoView;
    /**
     * Set when dialog 2 is shown and cleared by its OK button or by cancelling it. The trackInfo
     * strings below are saved with it, so the dialog can be rebuilt after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    //shared with track info dialog
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    private SetRingtoneReceiver ringtoneServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView trackListView;
    /**
     * True when the track resources need expanding by the playlist manager. The playlist is then
     * loaded from or saved to "Radio112081_playlist.json" rather than built in memory.
     */
    private boolean playlistIsExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether to blank the title when playback stops.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Gate the context-menu sound and share actions. With the values set here only the share
     * action is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Used to read the first fully visible row in saveListState and to scroll back to it in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private int displayRotation = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackPreference = PlayerType.STREAM;
    /**
     * One toast is reused, so a new status message replaces the text of the current one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate then fills it from StationNames. It is also used to look
     * up the station name for share text.
     */
    int accentColor = -1;
    /**
     * Initial colours, replaced by applyThemeColor when it runs in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int themeColor = -536870913;
    private int accentTextColor = -536870913;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread. The info fetch results are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Callbacks for the AudioService binding requested in onStart and playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() can yield null, which is why every later step here checks
            // audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is adopted below, so it only updates the UI if the service
            // already holds a playlist matching the one on screen.
            updatePlaybackUi();

            // A service that is already paused on this playlist is shown by blinking the time
            // text, as the Paused broadcast would show it.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // If the service holds a non-empty playlist with the same tracks, the screen switches
            // to the service's object so both share the current index and state. If the service
            // has none or an empty one, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // A service that is playing a different, non-empty playlist keeps it; the
                    // screen then shows its own list, and isPlayingPlaylist is false.
                    if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackListView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // Giving the playlist to an idle service lets the play button start it at
                    // once.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over plain auto-play and clears both flags.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Starts the first track only if the service is stopped, or is paused on a
                    // different playlist. A service that is playing, or paused on this playlist,
                    // is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, selectCache is called with the shared "audio_cache.dat" before mergeAndDelete is
     * called with this activity's own cache file name. A disconnect also drops cacheInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112081_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfo = null;
        }
    };
    /**
     * Each tick toggles the time text between visible and invisible. startBlinking runs it while
     * paused and stopBlinking ends it and leaves the text visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Shows the service position every 1000 ms and posts itself again only while the service is
     * playing, so the chain ends by itself once playback stops. onStop removes it, and
     * updatePlaybackUi removes it before posting so only one chain runs.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 from the service means none is known, and the text falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };


    /**
     * Sets up the controls and the list, restores saved state, reads the auto-play intent extras,
     * then either builds the playlist from resources, asks the manager to load it, or leaves a
     * running load alone. The auto-play flags must be set before the playlist step, because
     * refreshTrackList may use them at once.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112081_activity_title);

        //bind to controls and register listeners
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the radio controls layout. NO_ID lets the inflated root keep its
        // own id, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are still null here, so each is looked up; a button missing from the
        // layout just gets no listener.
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
        // The recycler is used without a null check, so the layout must provide R.id.recycler.
        // Fixed size is set because row changes do not resize the list itself.
        trackListView = (RecyclerView) findViewById(R.id.recycler);
        trackListView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackListView.setLayoutManager(layoutManager);

        //get accent color
        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }

        //restore playlist information
        boolean restoredState = false;
        // restoredState becomes true when the track info dialog was showing or an info fetch was
        // pending. It later forces a fresh playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredState;
            // Every key read here must match the key onSaveInstanceState writes, including
            // "LastBad7Html".
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved status text straight away keeps the title from going blank during
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launch from the launcher gives true. A rotation (saved state present) or a launch
        // from the playback notification gives false, so a running or paused session is not
        // restarted.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        //create or load playlist if necessary
        if (!Radio112081_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager service and arrive later by broadcast.
            // Other playlists are built here from the resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio112081_track_types, R.array.Radio112081_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Sent as the MAX_AGE_MILLISECS extra; 86400000 ms is 24 hours. It drops to 0 when
                // restoring state, so the manager is asked for a copy with no age allowance.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoredState) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The builder gets the asset path, the four resource arrays, and fixed load,
                // shuffle and repeat modes, plus this class name as owner; refreshTrackList then
                // attaches it to the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112081/radio_playlist_484517_504518_112081";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio112081_track_files, R.array.Radio112081_track_titles, R.array.Radio112081_track_descriptions, R.array.Radio112081_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh creation recomputes these flags; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio112081_track_types, R.array.Radio112081_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expand shows the spinner. If the menu is not built yet,
            // startRefreshAnimation defers it through progressWhenReady.
            if (Radio112081_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //remember display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation") final Display display = windowManager.getDefaultDisplay();
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme, not from a given
        // value.
        applyThemeColor(-1);
    }


    /**
     * handled is set by the cases that fully consume the item. The others, including both shuffle
     * items, also reach the superclass through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can scroll
                // back to the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Playback commands are sent with startService, using the service's own action
                // string and runtime class, instead of calling it directly.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The share text is chosen in order: the service's now-playing text, unless empty or
            // the no_track string, followed by a space and the uri for a remote item; then the
            // playlist's current item through buildNowPlayingText; then the station name.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // If none of the sources gave text, the station name keeps the shared message from
                // being empty.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                }
                final Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intentShare);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * The share item is promoted to an always-visible action when shown. The refresh item is kept
     * only when needRefreshAction is set, and its MenuItem is kept so the spinner can be expanded
     * on it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was asked for before this menu existed.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Legacy managed dialogs: showDialog calls this once per id and onPrepareDialog on every show.
     * removeDialog discards the instance, so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing the dialog with OK and cancelling it clear the flag, so a
                        // later recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and drops the
                        // pending item. removeDialog makes the next request build a fresh dialog
                        // and start a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
     * For dialog 2 this copies the stored strings into the views. For dialog 3 it starts the info
     * fetch, so recreating the activity with a saved pendingItem starts the fetch again when the
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the views only while the dialog is meant to be showing and its view was
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section of artist, album, year, shoutcast and description has a heading, a
                // divider line and a text view. All three are shown when the value is non-empty
                // and hidden otherwise. fillTrackInfo stores empty artist, album and year, so
                // those sections stay hidden for the info it builds.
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
                        // The scroll is posted so it runs after layout, when the text height is
                        // known. trackInfoScrollY is restored from saved state and zeroed when new
                        // info is shown.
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
            }
        } else if (id == 3) {
            // A null pendingItem posts Radio112081Closure18 instead of starting a fetch.
            AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, a fetch starts only when the stream uri differs from
                // lastHtml. Otherwise the dialog opens straight away with TrackInfo.empty(), whose
                // shoutcast section is left empty.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // The task is given this activity and the item through
                        // Radio112081Closure15, and the stream uri as its single input.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio112081Closure15(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        TrackInfo info = TrackInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingItem = item;
                    Radio112081Closure16 listener = new Radio112081Closure16(this, item);
                    // Assets are opened relative to playlist.folder when that is non-empty. For
                    // example folder "f" and uri "a.mp3" open "f/a.mp3", and an empty folder opens
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio112081Closure17(this, item));
                            }
                        }
                    } else {
                        // Any non-live, non-asset item is fetched remotely from its uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio112081Closure18(this));
            }
        }
    }


    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, is
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String event = "Radio";
        return event.toLowerCase() + "_event";
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop do nothing while the service is
     * not bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the displayed playlist to the service first, then sends PLAY with the
                // playlist's current index. That index is -1 if nothing is selected, and 0 if
                // there is no playlist.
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
                // Pause and stop go to the service as actions through startService and do not
                // check which playlist is playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next control the service only when it is playing this playlist;
                // otherwise they just move the list's cursor.
                playPreviousTrack();
            } else if (id == R.id.next) {
                playNextTrack();
            } else if (id == R.id.indicator_shuffle) {
                // Picks the shuffle mode from getPlaylistMode and shows a status toast through
                // setShuffleMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
    }

    /**
     * The item id holds the adapter position, because onCreateItemContextMenu passes the position
     * as the item id, and the group id selects the action. NO_POSITION and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();
        if (pos == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set a system sound from the track. They act only when the matching
            // flag allows it, and they ask for WRITE_SETTINGS first when it is missing.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_SET_RINGTONE, pos);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, pos);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_SET_NOTIFICATION_SOUND, pos);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, pos);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_SET_ALARM_SOUND, pos);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, pos);
                    }

                }
                break;
            // Shares the chosen row's now-playing text, falling back to the station name when that
            // text is empty.
            case 4:
                if (shareAllowed) {
                    Intent intentShare = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String name = buildNowPlayingText(item);
                            if (name.length() == 0) {
                                name = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                            }
                            intentShare = new Intent(android.content.Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(android.content.Intent.EXTRA_TEXT, name);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentShare != null) {
                        startActivity(intentShare);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog then turns that into
            // the matching info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a PLAY PendingIntent for AudioService carries the track index,
            // player type, playlist id, manager prefix, title, and a PendingIntent to reload the
            // saved playlist. The cache service is given it to fire after the download, and live
            // streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, since
                        // PendingIntent matching ignores extras and equal codes would reuse one
                        // intent for different tracks.
                        int requestCode = IdGenerator.next();
                        String title = item.title;
                        final Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112081_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }
                        Intent refreshIntent = Radio112081_PlaylistManager.createLoadIntent(this, "Radio112081_playlist.json");
                        PendingIntent pendingRefreshIntent = PendingIntent.getService(this, IdGenerator.next(), refreshIntent, 0);
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", pendingRefreshIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes through a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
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
            // Plain download: same eligibility checks as group 11, but with AUTOPLAY false and no
            // play intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
            case 15:
                playTrack(pos);
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            // Pause and stop from the menu act only when the service holds this playlist and the
            // chosen row is its current track, so another row's menu cannot stop playback.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track of the playing playlist, playback is reset as well; in either
            // case setItemNumber is given 0 for the row's uri when the cache service is bound. The
            // list is redrawn only if something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean cacheCleared = false;
                    boolean b = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if (b) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(pos), 0);
                        }
                        cacheCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getUri(pos), 0);
                        cacheCleared = true;
                    }
                    if (cacheCleared) {
                        final RecyclerView.Adapter adapter = trackListView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, either directly or through a DELETE intent to
            // the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached by every group handled in the switch, including those whose conditions failed
        // and did nothing.
        return true;
    }


    /**
     * WRITE_SETTINGS became a special permission in API 23 (M); older devices are treated as
     * already allowed.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * Saves the pending request, then asks the user. OK opens the system WRITE_SETTINGS screen for
     * this package with request code 50, and onActivityResult resumes from there. Cancel or a back
     * press clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * The same click listener handles both OK and Cancel, so callers must switch on the button id:
     * BUTTON_POSITIVE proceeds and anything else clears the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener okCancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final Dialog confirmDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(okCancelListener).create();
        confirmDialog.show();
    }


    /**
     * Setting a sound also needs external storage write permission. If it is granted the sound is
     * set at once; if not, the runtime request uses the sound request code so
     * onRequestPermissionsResult can pick the type. A rationale dialog comes first when the
     * platform asks for one.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds requestCode here, because it was
                                // set at the top and only the cancel paths clear it.
                                ActivityCompat.requestPermissions(Radio112081.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: set the sound now and clear the pending request, since no
            // callback will follow.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Adds menu items whose item id is the row position. Track info (group 6) is added only for a
     * non-null item, ringtone only on devices with telephony, and the rest only when their flags
     * allow.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Uses pendingTrackIndex saved before the prompt. If that is -1, setSoundFromTrack finds no
     * valid item and shows the could-not-get-item toast. Every outcome clears the pending pair,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, for example a
     * device without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromTrack(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }


    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }


    /**
     * Sets the playlist cursor first so the adapter shows the new row, then takes the item from
     * the adapter. Without both the item and the service nothing is sent. trackTitleView is
     * cleared so updatePlaybackUi reloads the title, and an unbound service is bound with the same
     * PLAY intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem newItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackListView.getAdapter();
        if (adapter != null) {
            newItem = (AudioItem) adapter.getItem(index);
        }
        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Applies the mode to the service and the displayed playlist, then stores its name under
     * "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }


    /**
     * The service may hold a different playlist object than the screen, so both get the new mode
     * before it is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }


    /**
     * A named preferences file for audio settings, separate from the activity-private file that
     * getPreferences uses in saveListState and restoreListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }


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
     * A colour of -1 means use the toolbar theme's text colour. If the theme attribute resolves to
     * 0, the previous themeColor stays. SRC_IN paints the button icons in that colour and keeps
     * their shape.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            themeColor = color;
        }
        // accentTextColor starts as the theme colour and is replaced by the toolbar theme's accent
        // colour when that theme resolves.
        accentTextColor = themeColor;
        final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), themeColor);
        }
        // color buttons
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Activity type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112081_activity_title);
    }


    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * only while it is showing; otherwise no key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Asks the manager to load "Radio112081_playlist.json" with the given age limit. The result
     * arrives as a PlaylistManagerReceiver broadcast, and PLAYLIST_NOT_LOADED makes that receiver
     * expand from resources instead.
     */
    private void loadPlaylist(long maxRefreshTime) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112081.PlaylistManager.action.LOAD", null, this, Radio112081_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112081_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshTime);
        startService(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 50: returning from the WRITE_SETTINGS permission screen
        if (requestCode == 50) {
            // resultCode is not used; the permission is checked directly, and if granted
            // requestSetSound continues to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only expandable playlists react. An expanded but unsaved result is expanded again, and a
     * saved one is loaded with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112081_PlaylistManager.getStatus(this);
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
    protected void onUserLeaveHint() {
        // do nothing
    }


    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int accentColor) {
        // tint the music controls with the toolbar color
        if (foregroundColor != -1) {
            // foregroundColor -1 leaves the control bar background unchanged.
            toolbarColor = foregroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // This accentColor is the parameter, which hides the field of the same name; -1 makes
        // applyThemeColor use the theme colour.
        applyThemeColor(accentColor);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return styleHelper.isReachable(this, "material");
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
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] activityNames;
        activityNames = getResources().getStringArray(R.array.activity_000_classes);
        return activityNames;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * When the service is playing this playlist, PREVIOUS goes to the service. Otherwise only the
     * list cursor moves and the list redraws, and nothing starts playing.
     */
    private void playPreviousTrack() {
        if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = trackListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Same split as playPreviousTrack; without the service the cursor advances with reason MANUAL.
     */
    private void playNextTrack() {
        if (isPlayingPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Supplies the shuffle mode used by the playlist builders, both load broadcasts and the
     * shuffle toggle.
     */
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
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item adds a space and its uri, and an item with no title uses the uri alone. The result is
     * wrapped in the listening_to string; a null item passes an empty text to that string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        String name;
        if (audioItem != null) {
            name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isYear = year != null && year.length() > 0;
                if (isArtist || isAlbum || isYear) {
                    name = name + " (";
                    if (isArtist) {
                        name += artist;
                        if (isAlbum) {
                            name += ", " + album;
                        }
                        if (isYear) {
                            name += ", " + year;
                        }
                    } else if (isAlbum) {
                        name += album;
                        if (isYear) {
                            name += ", " + year;
                        }
                    } else if (isYear) {
                        name += year;
                    }
                    name += ")";
                }
                nowPlaying = name;
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Updates the title, time and buttons only when the service is playing this playlist. The
     * title is fetched only while trackTitleView is null, which happens after playTrack or onStop.
     * The ticker is removed before reposting so only one chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String progressText;
                if (progress != -1) {
                    progressText = TimeFormatter.format(progress);
                } else {
                    progressText = "0:00";
                }
                setTimeText(progressText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Binds with a START intent unless bound or a bind is pending, and registers each local
     * receiver once; onStop reverses both. audioService keeps its reference across onStop (only
     * onDestroy clears it), so the final updatePlaybackUi can use the earlier binding before
     * onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackPreference = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent bindIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneServiceReceiver == null) {
            IntentFilter filterRingtone = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filterRingtone.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneServiceReceiver = new SetRingtoneReceiver();
            if (ringtoneServiceReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneServiceReceiver, filterRingtone);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filterPlaylistManager = new IntentFilter("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistManager.addAction("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistManager.addAction("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistManager.addAction("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistManager.addAction("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.ERROR");
            filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterPlaylistManager);
            }
        }
        updatePlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache pass, unbinds, unregisters the receivers, stops the ticker and clears the
     * cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio112081_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneServiceReceiver);
            ringtoneServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTicker);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * Saves the list scroll position and playback index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Cancels any info fetch still running and drops the service reference before the activity is
     * torn down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Static entry points that take the activity as an argument, so helper classes in this package
     * can show track info or clear the pending state. The clear helpers return the value they
     * stored so they can be used inside expressions.
     */
    static void showTrackInfo(Radio112081 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }


    static int clearTrackInfoScrollY(Radio112081 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }


    static AudioItem clearPendingItem(Radio112081 radio) {
        radio.pendingItem = null;
        return null;
    }


    static TrackInfoTask clearTrackInfoTask(Radio112081 radio) {
        radio.pendingTask = null;
        return null;
    }


    /**
     * Clears the pending state at once, then posts the dialog work to the main thread: remove
     * progress dialog 3, fill the fields, reset the scroll and show dialog 2. The order ensures
     * the progress dialog is gone before the info dialog appears.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Compares trackInfo with TrackInfo.empty() by reference. Real info adds the song title after
     * two line separators and builds five lines: online or offline (status 0 is offline), current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are always stored
     * empty.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastInfo = "";
        String title = null;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                title = item.title + nl + nl + trackInfo.getSongTitle();
            } else {
                title = item.title;
            }
            int statusId = R.string.metadata_status_offline;
            if (trackInfo.status != 0) {
                statusId = R.string.metadata_status_online;
            }
            shoutcastInfo = getString(statusId) + nl +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            title = item.title;
        }
        String artist = "";
        String album = "";
        String year = "";
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcastInfo;
        trackInfoDescription = item.description;
    }


    /**
     * A null uri is never new, and one equal to lastHtml is not new. For example, lastHtml null
     * with uri "s" gives true.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastHtml)) {
            isNew = true;
        }
        return isNew;
    }


    /**
     * Applies playlist manager results. sameItems is computed before the playlist is replaced: it
     * is true when the service has no playlist or one matching the old list, and decides whether
     * the service is given the new one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameItems = false;
                if (audioService != null) {
                    sameItems = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                boolean autoPlay = sameItems;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio112081_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // autoPlay can only be true when audioService is non-null, because sameItems
                    // stays false without a service, so this call is reached only with a bound
                    // service.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without savePlaylist, since the EXPAND request asks
                // the manager to save afterwards; the refresh spinner stops here.
                boolean sameItems = false;
                if (audioService != null) {
                    sameItems = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                }
                boolean autoPlay = sameItems;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio112081_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usanycradio.Radio112081.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name, because valueOf throws
                // IllegalArgumentException on any other string. Only ERROR_EXPANDING stops the
                // spinner.
                String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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


    /**
     * Turns playback service broadcasts into UI changes; all are ignored unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // handle player broadcasts only if we are playing the playlist we are displaying
            if (isPlayingPlaylist()) {
                if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws on null or an unknown name.
                    String statePlaying = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                    int type = intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(statePlaying)) {
                        // Preparing shows the new title, shows the pause button and resets the
                        // progress to zero before the first position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts the blink, which Preparing,
                        // Playing and Stopped all stop.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // Stopped clears the progress and blanks the title, unless it already
                        // shows the no_track string.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows, so the playing row's look follows the
                    // service.
                    RecyclerView.Adapter adapter = trackListView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position defaults to 0 when the extra is missing.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or null text becomes the no_track string. A non-empty text received
                    // while the service is stopped is blanked instead, unless the current title is
                    // already no_track.
                    String title = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title text; a missing message leaves it unchanged.
                    String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }


    /**
     * The playlist is handed to the manager's static current slot before the SAVE intent starts,
     * so the service has it when the save request runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112081.PlaylistManager.action.SAVE", null, this, Radio112081_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112081_playlist.json");
        Radio112081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists it only sets
     * progressWhenReady, which onCreateOptionsMenu picks up.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    /**
     * Always clears progressWhenReady, so a spinner deferred until menu creation is cancelled too.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        progressWhenReady = false;
    }


    /**
     * statusText is updated even if the view is missing, so the text is saved and restored.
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
     * Looks up the time view on first use and caches it; blinking and the ticker use the same
     * cached view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }


    /**
     * Hands newList to the service. If the service's playlist does not match the displayed one,
     * newList must have the same tracks or the method returns and the service keeps its list.
     * newList then takes the service's current index, or, if that index is -1 or points to another
     * item, the index of the service's current item found by item and then by uri. Example: item
     * with uri U found at 2 sets index 2.
     */
    private void syncPlaylist(Playlist newList) {
        int index = -1;
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                boolean sameItems = servicePlaylist.matches((Object) playlist);
                if (!sameItems) {
                    sameItems = servicePlaylist.isSameAs(newList);
                    if (!sameItems) {
                        return;
                    }
                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null) {
                            index = newList.indexOf(item2);
                            if (index == -1) {
                                index = newList.indexOfUri(item2.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list reports the same state as
                // the old one.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }


    // shows the time text and stops it from blinking
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Paired with stopBlinking; only the Paused state and reconnecting to a paused service start
     * it.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }


    /**
     * Background pass that brings cache flags and states in line with the files on disk and with
     * current playback, then redraws the list if anything changed. owner is not set by a
     * constructor, so it must be assigned before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio112081 owner;


        @Override
        protected Object doInBackground(Object[] params) {
            boolean isChanged = false;
            // Returns false and does nothing without a playlist or a bound cache service.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean storageEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = null;
                boolean isCurrentPlaylist = false;
                if (owner.audioService != null) {
                    isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // If another playlist is playing, a placeholder item stands in for the
                        // current one; isCurrentItem only matters together with isCurrentPlaylist.
                        currentItem = AudioItem.empty();
                    }
                    final int lastIndex = owner.playlist.size();
                    for (int i = 0; i < lastIndex; i++) {
                        // Cancellation is checked before each item and ends the loop at once.
                        if (!isCancelled()) {
                            AudioItem audioItem = owner.playlist.getItem(i);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                boolean isCurrentItem = audioItem.isSameAs(currentItem);
                                if (owner.audioCacheService.isCached(uri)) {
                                    CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                    // An item marked cached whose file is gone, or found while
                                    // storage caching is off, loses its cached flag.
                                    if (cacheItem.cached) {
                                        boolean storageFile = null == cacheItem.fileName ? false : isCachedFile(owner, cacheItem.fileName);
                                        if (!storageEnabled || !storageFile) {
                                            owner.audioCacheService.setItemFlag(uri, false);
                                            isChanged = true;
                                        }
                                    } else {
                                        // A downloaded but unflagged item is flagged when its file
                                        // exists and storage caching is on; otherwise its state
                                        // goes back to NONE.
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean storageFile = null == cacheItem.fileName ? false : isCachedFile(owner, cacheItem.fileName);
                                            if (storageEnabled && storageFile) {
                                                owner.audioCacheService.setItemFlag(uri, true);
                                            } else {
                                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                            isChanged = true;
                                        }
                                    }
                                    CacheItem.CacheState audioState = cacheItem.state;
                                    // With auto-download on, QUEUED downloadable items are
                                    // started. A PLAYING or STREAMING state left on an item that
                                    // is not the current one is set to STOPPED.
                                    if (queueEnabled && audioState == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            owner.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    } else if (audioState == CacheItem.CacheState.PLAYING || audioState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            isChanged = true;
                                        }
                                    }
                                }
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (isCurrentPlaylist && isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        isChanged = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        isChanged = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no download or playback
                    // state is changed.
                    final int lastIndex = owner.playlist.size();
                    for (int i = 0; i < lastIndex; i++) {
                        if (!isCancelled()) {
                            AudioItem audioItem = owner.playlist.getItem(i);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                if (owner.audioCacheService.isCached(uri)) {
                                    CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                    if (cacheItem.cached) {
                                        boolean storageFile = null == cacheItem.fileName ? false : isCachedFile(owner, cacheItem.fileName);
                                        if (!storageEnabled || !storageFile) {
                                            owner.audioCacheService.setItemFlag(uri, false);
                                            isChanged = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean storageFile = null == cacheItem.fileName ? false : isCachedFile(owner, cacheItem.fileName);
                                            if (storageEnabled && storageFile) {
                                                owner.audioCacheService.setItemFlag(uri, true);
                                            } else {
                                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                            isChanged = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            return isChanged;
        }


        /**
         * doInBackground returns a Boolean, so the cast holds; a cancelled task or an unchanged
         * cache leaves the list alone.
         */
        @Override
        protected void onPostExecute(Object objIsChanged) {
            final Boolean isChanged = (Boolean) objIsChanged;
            if (!isCancelled() && isChanged) {
                if (owner.trackListView != null) {
                    final RecyclerView.Adapter adapter = owner.trackListView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }


        @Override
        protected void onCancelled() {
        }
    }


    /**
     * A null or empty name, or no cache service, counts as not cached; otherwise the file at the
     * cache service's path must exist.
     */
    private static boolean isCachedFile(Radio112081 owner, String fileName) {
        boolean isCached = false;
        if (owner.audioCacheService != null && fileName != null && fileName.length() > 0) {
            String path = owner.audioCacheService.getCachePath(fileName);
            File file = new File(path);
            isCached = file.exists();
        }
        return isCached;
    }


    /**
     * The builder sets the path, modes and owner, and the result is stored as the manager's
     * current playlist before the EXPAND intent starts. The intent carries the four resource array
     * ids and the file name, and asks for a save after expanding; the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112081_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112081/radio_playlist_484517_504518_112081";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        final Playlist expandingPlaylist = builder.build();
        Radio112081_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112081_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112081_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112081_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112081_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112081_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Reads the row saved by saveListState, defaulting to 0, from this activity's private
     * preferences.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Creates the adapter on first use, with this activity as its three listeners, or gives the
     * existing one the new playlist. It then restores the scroll position and uses the auto-play
     * flags as onServiceConnected would, so whichever runs first with a playlist and a service
     * starts playback.
     */
    private void refreshTrackList() {
        if (trackListView != null) {
            if (trackListView.getAdapter() == null) {
                trackListView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112081));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) trackListView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex < 0) {
                    if (autoPlayOnStart) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                } else {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
            }
        }
    }


    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }


    /**
     * Stores the first fully visible row, or 0 when none is (for example, an empty list gives -1).
     * It also stores the playlist's playback state name and current index, with a synchronous
     * commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    /**
     * The effective playing state also requires this playlist to be the one playing, and exactly
     * one of play and pause is visible. Example: updatePlaying true while the service plays
     * another list shows play.
     */
    private void updatePlayPauseButtons(boolean updatePlaying) {
        boolean isPlaying = updatePlaying && isPlayingPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Gate used throughout: true only with a bound service holding a playlist with the same tracks
     * as the one on screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
}
