package com.galravik.usanycradio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.Color;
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
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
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
 * Listens to the playback control buttons (onClick), to row taps (onTrackClick) and to row context
 * menus (onCreateItemContextMenu) of the PlaylistAdapter that refreshList installs on the
 * RecyclerView.
 */
public class Radio112099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of the screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet filled; onCreate replaces it with StationNames.getAccentColor, and the
     * share paths pass it to StationNames.getStationName when they have no track text.
     */
    int appColor = -1;
    /**
     * Vertical scroll offset of the track detail dialog. onSaveInstanceState reads it from the
     * live ScrollView, onCreate restores it, and onPrepareDialog scrolls back to it after layout;
     * a fresh showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These texts fill dialog 2. Each section of that dialog is shown only when its text is
     * non-null and non-empty. showTrackInfo sets artist, album and year to "" so those three
     * sections are hidden after a fresh fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null means dialog 3 is waiting for a result.
     * It is saved as a parcelable, so after a restart onCreate sees a fetch in progress and asks
     * loadPlaylist for a maxAge of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch. It is cancelled when progress dialog 3 is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI in isNewBadUrl: when they are equal, dialog 3 skips the
     * network fetch and shows empty details at once. It survives restarts under the "LastBad7Html"
     * key.
     */
    volatile String lastBadUrl;
    /**
     * True while detail dialog 2 is open; the dialog's OK and cancel handlers clear it. On restore
     * it forces a maxAge of 0 in onCreate and lets onSaveInstanceState capture the dialog's scroll
     * offset.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected. Almost every use checks it for null, because
     * nothing can be sent to the service before the connection callback has run.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection. Each caller checks for null and either skips the step or
     * starts AudioCacheService directly with an equivalent intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when the field is null, and
     * unregistered and nulled in onStop, so each one is registered at most once per start/stop
     * cycle.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A pending sound request; -1 in both fields means none. requestCode holds the sound kind (1
     * ringtone, 2 notification, 3 alarm, matching the context-menu groups). ringtoneType holds the
     * playlist position, which setAsSound receives as its trackIndex.
     */
    private int requestCode = -1;
    private int ringtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The list this screen shows. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, or adopted from the service in onServiceConnected when the service holds an
     * equivalent playlist.
     */
    private Playlist playlist;
    /**
     * Inflated once, when onCreateDialog builds dialog 2; onPrepareDialog fills it each time the
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * One Toast reused by showToast, so quick successive messages replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Looked up in onCreate and again lazily in updateControls. Only play and pause change
     * visibility; stop stays as laid out.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    private @ColorInt
    int controlColor = -536870913;
    private @ColorInt
    int controlAccentColor = -536870913;
    /**
     * bindRequested blocks a second bindService between the request and the connection callback.
     * onStop clears both flags after unbinding, so the next onStart binds again.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Feature switches for the row context menu. With ringtone, notification and alarm off,
     * onCreateItemContextMenu adds only the info and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick; it decides whether the next tick shows or hides the time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Both views are looked up lazily. titleView is set back to null in playTrack and onStop
     * because updatePlaybackUi rewrites the title only while titleView is null.
     */
    private TextView titleView, currentTimeView;
    /**
     * Created with the activity, so it is bound to the main thread's looper; detail results posted
     * through it touch views safely from fetch callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick toggles the time text between visible and invisible. It is started when playback
     * of this playlist is paused and stopped on Preparing, Stopped or Playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view exists only after setCurrentTimeText has found it, so ticks before
            // then do nothing.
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
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying is true, so the loop ends by itself after pause or stop. It posts on the seek bar
     * when one was found, otherwise on the time text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    // -1 is the service's no-position value. The bar then gets -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * The last title passed to setTrackTitle. It is saved and restored across restarts, and the
     * Stopped and NOW_PLAYING_TEXT handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Whether the refresh menu item is kept; onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean refreshNeeded;
    /**
     * Non-null only while the refresh item is in the menu; showRefreshing expands its action view
     * as a busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to start
     * once both the playlist and the service are available, and is cleared after one attempt.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Records that the refresh indicator should show before the menu item exists;
     * onCreateOptionsMenu checks it and calls showRefreshing once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Reconciles the service's playlist with this screen's playlist on connect and then consumes
     * any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes AudioService's onBind returns a ServiceBinder; serviceRef.get() may
            // yield null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Refreshes controls and time text first, so they show the service's current state
            // before any autoplay changes it.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service has no tracks it takes this playlist. If it holds an equivalent one
            // (isSameAs), that instance is adopted here and in the adapter, so current index and
            // playback state are shared. A different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack index plays here without condition. The plain autoplay
                // flag starts track 0 only when the service is stopped, or paused on a different
                // playlist; && binds tighter than ||, so "paused on the same playlist" does not
                // restart.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Computed after the reconcile above, so when the service's playlist was just
                    // adopted this is false and a paused service is not restarted.
                    boolean differentInstance = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && differentInstance) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };
    /**
     * Row index from the launch intent's AutoPlayTrack extra; -1 means none. It is reset to -1
     * after the first attempt, in refreshList or onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * On connect, selects the shared cache file and hands the screen-specific cache file to
     * mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112099_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache session cannot outlive the cache service connection, so it is dropped on
            // disconnect.
            trackInfoLoader = null;
        }
    };
    private CacheSession trackInfoLoader;
    private SeekBar progressBar;
    private int rotation = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * Static entry points that take the activity as an argument. Each forwards to showTrackInfo or
     * clears one track-info field and returns the cleared value (0 or null).
     */
    static void showTrackInfo(Radio112099 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112099 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112099 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112099 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Lower-cases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist spec from the asset path with the current shuffle mode and no repeat, and
     * parks it in the manager's static slot. It then starts the manager with the EXPAND action,
     * the resource array ids and the JSON file name, and shows the refresh indicator. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galravik.usanycradio.Radio112099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112099_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112099/radio_playlist_484517_504518_112099";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist.PlaylistExpander newExpander = expander;
        Playlist spec = newExpander.build();
        // The spec goes into the manager's static slot before the intent is sent. The
        // PLAYLIST_EXPANDED handler reads the outcome back from the same slot with
        // getCurrentPlaylist.
        Radio112099_PlaylistManager.setCurrentPlaylist(spec);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112099_track_files);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112099_track_titles);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112099_track_descriptions);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112099_track_types);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112099_playlist.json");
        // Requests a save as part of expansion, which is why the PLAYLIST_EXPANDED handler does
        // not call savePlaylist itself.
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshing();
    }

    /**
     * Installs a PlaylistAdapter on first use, or swaps the playlist into the existing one, then
     * restores the saved scroll row. With the service present it also consumes pending autoplay.
     * Without the service nothing is consumed, and onServiceConnected handles it later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layout;
            layout = R.layout.audio_list_row_radio112099;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layout));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has the new playlist, so the saved row index refers to rows that
        // exist.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Unlike onServiceConnected, an explicit index also waits for a stopped service, or a
            // paused one on another playlist. Example: the service is playing station 2 of this
            // playlist and AutoPlayTrack is 5; nothing starts, and the index is still cleared.
            if (autoPlayTrackIndex >= 0) {
                boolean differentInstance = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && differentInstance) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean differentInstance = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && differentInstance) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so autoPlayPending is left as is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * One preferences file shared by the audio screens; setPlaylistMode and setRepeatMode store
     * PLAYLIST_MODE and REPEAT_MODE there as enum names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode for every playlist built here, for the spec in expandPlaylist, for
     * the playlists adopted in PlaylistManagerReceiver and for the shuffle toggle in onClick.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Reads "listIndex" from this activity's own preferences (default 0, the top row) and scrolls
     * the list there; savePlaylistState writes that key.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the first fully visible row (NO_POSITION, for example from an empty list, becomes 0),
     * the playback state name and the current track index. commit writes synchronously, so the
     * values are on disk before onPause returns or expansion starts.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * True only when a service is known, this screen has a playlist, and the service's playlist
     * isSameAs it. UI updates and service broadcasts are ignored while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sets up the controls and the list, restores saved state, decides how the playlist is
     * obtained and marks whether autoplay should run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112099_activity_title);
        // Replaces the stub with the radio control bar; NO_ID keeps the id of the inflated
        // layout's root instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button found in the layout is wired to onClick; a button the layout lacks
        // is skipped.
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

        // The layout must contain the recycler; later code dereferences recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = StationNames.getAccentColor(this);
        }
        boolean pendingGetInfo = false;
        // pendingGetInfo records that a detail fetch was running when the state was saved;
        // together with showingTrackInfo it makes the playlist load below ask for a maxAge of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingGetInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title immediately, so the bar is not blank until the service reports
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no explicit track to autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a first launch that is not from the notification. Example: after a
        // rotation savedInstanceState is non-null, so this is false and playback is not restarted.
        autoPlayPending = !fromNotification && savedInstanceState == null;

        // If the manager is idle, an expandable playlist is loaded (and expanded when the load
        // fails), and any other playlist is built now from resource arrays. If the manager is
        // busy, its broadcasts will bring the playlist.
        if (!Radio112099_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112099_track_types, R.array.Radio112099_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted; 0 is passed while details are pending or shown.
                long maxAge = pendingGetInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112099/radio_playlist_484517_504518_112099";
                Playlist.PlaylistExpander newExpander = expander.withResources(this, R.array.Radio112099_track_files, R.array.Radio112099_track_titles, R.array.Radio112099_track_descriptions, R.array.Radio112099_track_types);
                newExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                newExpander.shuffleMode = getPlaylistMode();
                newExpander.repeatMode = Playlist.RepeatMode.OFF;
                newExpander.ownerClassName = this.getClass().getName();
                playlist = newExpander.build();
                // The playlist exists now, so the adapter is installed at once, and autoplay runs
                // here if the service is already bound.
                refreshList();
            }
        } else {
            // Only a fresh launch recomputes these; after a restart the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112099_track_types, R.array.Radio112099_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the refresh indicator; its PLAYLIST_EXPANDED or ERROR
            // broadcast hides it again.
            if (Radio112099_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White asks applyTheme to take the control color from the toolbar theme.
        applyTheme(Color.WHITE);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is always shown as an icon action when enabled, otherwise removed. Refresh is kept
     * only when refreshNeeded is set, and a pending busy indicator is shown now that the refresh
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A white swatch leaves the control bar background unchanged; any other swatch colors it. The
     * title color is then applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int swatchColor, @ColorInt int titleColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    /**
     * Null or empty messages are ignored; the single Toast instance is created on first use and
     * its text replaced each time.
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
     * Picks controlColor (from the toolbar theme when white is passed, otherwise the given color)
     * and derives controlAccentColor from the theme. It tints play, pause and stop and colors the
     * title and time texts; views missing from the layout are skipped.
     */
    private void applyTheme(@ColorInt int stringsColor) {
        // -1 means: take the color from the toolbar theme
        if (stringsColor == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, so the previous controlColor is
            // kept.
            if (themeId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            controlColor = stringsColor;
        }
        controlAccentColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the control bar. Play, pause and stop need a bound service; prev and next fall back
     * to moving the local pointer; shuffle and repeat update both playlists and the preferences.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                // The service is given this screen's playlist before the PLAY intent, so the
                // intent's index refers to this list. The index is the playlist's current one, or
                // 0 without a playlist; nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                // When the service is on this playlist, it moves and plays. Otherwise only the
                // local current index moves and the rows are redrawn, without playback; no
                // playlist shows an error toast.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode newMode;
                // Toggles between SEQUENTIAL and SHUFFLE, and setPlaylistMode announces the new
                // state with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Picks the next repeat mode from currentMode (OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS to OFF) and announces it through setRepeatMode.
                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode;
                switch (currentMode) {
                    case OFF: {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadUrl. Example: lastBadUrl null and url "a"
     * gives true; null url gives false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * goes to playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist pointer first, so the choice is kept even without a service. It returns
     * early when the adapter has no item at that index. Otherwise it hands the playlist to the
     * service, sends PLAY with the index and either binds or refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi rewrite the title with the
            // service's now-playing text.
            titleView = null;

            // Binding uses the same PLAY intent, and bindRequested stops onStart from binding a
            // second time before the callback.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Encodes the row position as each menu item's id and the action as its group id: 6 details, 1
     * ringtone, 2 notification, 3 alarm, 4 share. Invalid positions get no entries, and the
     * ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id chosen above (plus further group ids 11 to 19) and acts on the row
     * whose position is the item id. Unknown groups and NO_POSITION go to the superclass; handled
     * groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        // Dialog 3 is the progress dialog; preparing it in onPrepareDialog starts
                        // the detail fetch for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // Setting a system sound first needs the write-settings grant; without it the
                    // user is asked first, and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // Builds a plain-text share of the row's description; without a playlist or
                    // item a toast explains why instead.
                    Intent intent = null;
                    int messageId = 0;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String infoText = describeTrack(item);
                            if (infoText.length() == 0) {
                                infoText = getString(R.string.listening_to, StationNames.getStationName(this, appColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (intent == null) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(intent);
                    }
                }
                break;

            // Group 11 downloads a non-live, downloadable track and plays it afterwards. The play
            // intent is wrapped in a PendingIntent with a fresh IdGenerator request code.
            // PendingIntents whose intents differ only in extras count as the same, so distinct
            // codes keep each download's intent separate.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int receiverId = IdGenerator.next();
                        Playlist spec = playlist;
                        String title = item.title;
                        Intent audioIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if (spec != null) {
                            audioIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", spec.id);
                        }
                        audioIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112099_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }
                        // A nested PendingIntent lets the PLAY intent carry a way to load this
                        // screen's saved playlist file.
                        Intent playlistIntent = Radio112099_PlaylistManager.createLoadIntent(this, "Radio112099_playlist.json");
                        audioIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, receiverId, audioIntent, 0);
                        // With the cache service bound it queues directly; otherwise the DOWNLOAD
                        // intent starts the cache service with AUTOPLAY true and the same
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads a non-live, downloadable track without playing it, directly or
            // through a DOWNLOAD intent when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;

            // Group 13 cancels a download only while the cache service is bound; otherwise nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Group 16 pauses only when the row is the current item of the playlist the service is
            // playing; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean pauseItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        pauseItem = playlist.isCurrentIndex(position);
                    }
                    if (pauseItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean stopItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        stopItem = playlist.isCurrentIndex(position);
                    }
                    if (stopItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Group 18 resets the row's stored item number to 0. For the service's current row it
            // also resets playback. Rows are redrawn only if one of the two paths ran, which needs
            // the cache service for rows that are not current.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean markPlayedItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        markPlayedItem = playlist.isCurrentIndex(position);
                    }
                    if (markPlayedItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(position), 0);
                        }
                        markPlayedItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getUri(position), 0);
                        markPlayedItem = true;
                    }
                    if (markPlayedItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the row's cached file, directly or through a DELETE intent to the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Fills dialogs just before they appear: dialog 2 gets its text sections, and dialog 3 starts
     * the detail fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Runs only when showingTrackInfo is set and the view was inflated by
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleString);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of each section are shown or hidden together, so
                    // no empty heading is left behind. Artist, album, year, stream status and
                    // description follow the same rule.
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
                                // Posted so the scroll happens after the new description text is
                                // laid out; ScrollView clamps scrollTo to the current content
                                // height, so an immediate scroll could stop short.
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
                break;
            }

            case 3: {
                // The fetch path is chosen by item type: live streams query the stream URL unless
                // it equals lastBadUrl, bundled assets are read through a file descriptor, and
                // other items are fetched from their URI.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingTrackItem = item;
                            Radio112099Closure15 callback = new Radio112099Closure15(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A repeat of the last bad URL skips the network and shows the dialog
                            // with empty stream details.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Radio112099Closure16 callback = new Radio112099Closure16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "stations" and uri "a.mp3" give "stations/a.mp3"; an empty or
                                // null folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFile);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and posts a closure for
                                // this item on the UI thread, instead of leaving the progress
                                // dialog waiting.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio112099Closure17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item: a closure is posted on the UI thread instead of starting a
                    // fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio112099Closure18(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds "Title (album, artist, year)" from the non-empty parts, then appends the URI for
     * remote items, and wraps the result in the listening_to string. Example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". With no title only the URI is used.
     */
    private String describeTrack(AudioItem item) {
        String infoText = "";

        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;

                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    titleString += " (";
                    if (hasAlbum) {
                        titleString += albumText;
                        if (hasArtist) {
                            titleString += ", " + artistText;
                        }
                        if (hasYear) {
                            titleString += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        titleString += artistText;
                        if (hasYear) {
                            titleString += ", " + yearText;
                        }
                    } else if (hasYear) {
                        titleString += yearText;
                    }
                    titleString += ")";
                }
                if (item.isRemote()) {
                    if (titleString.length() > 0) {
                        titleString += " ";
                    }
                    titleString += item.uri;
                }
                infoText = titleString;
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    infoText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, infoText);
    }

    /**
     * May be called from fetch callbacks; it clears the fetch fields at once and posts the dialog
     * work to the main thread. It closes progress dialog 3, builds the title and stream-status
     * text, blanks artist, album and year, and opens detail dialog 2.
     */
    @SuppressLint("StringFormatInvalid")
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // Null, or the very object returned by TrackInfo.empty() (compared by
                    // reference), means no stream data; only the track title and description are
                    // shown.
                    if (info == null || info == TrackInfo.empty()) {
                        shoutcastText = "";
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title goes two line breaks below the station title, for
                            // example "Station", an empty line, then "Song".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The lines after it show current and
                        // unique listeners, peak, maximum and bitrate, each formatted by its own
                        // string resource.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastText += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Dialogs are created once per id and reused until removeDialog; onPrepareDialog refreshes
     * them on each showDialog. Dialog 3 is an indeterminate progress dialog and dialog 2 the
     * detail view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops it and removes the dialog, so the
                        // next showDialog(3) builds a fresh one; with no task the cancel changes
                        // nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog attaches it through setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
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

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Menu handlers return true when they consume the item; the shuffle cases leave retValue
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
            // This screen never jumps to a current track; it only shows the no_current_track
            // toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;

            case R.id.refresh: {
                // The scroll row and playback state are saved before expansion, so refreshList can
                // restore the same row once the new list arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                retValue = true;
                break;
            }

            case R.id.share: {
                String infoText = "";
                // The service's now-playing text is preferred unless it is the no_track
                // placeholder, and a remote item's URI is appended. Otherwise the playlist's
                // current item is described. If all give nothing, the station name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        infoText = getString(R.string.listening_to, statusText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (infoText.length() > 0) {
                            infoText += " ";
                        }
                        infoText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    infoText = describeTrack(playlist.getCurrentItem());
                }
                if (infoText.length() == 0) {
                    infoText = getString(R.string.listening_to, StationNames.getStationName(this, appColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
                startActivity(intent);

                retValue = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            }
        }

        return retValue || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Remembers the sound kind and row, then asks for confirmation. OK opens the system
     * write-settings screen for this app under request code 50, handled in onActivityResult;
     * Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int ringtoneType) {
        this.requestCode = requestCode;
        this.ringtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio112099.this.requestCode = -1;
                                Radio112099.this.ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio112099.this.requestCode = -1;
                        Radio112099.this.ringtoneType = -1;
                    }
                });
    }

    /**
     * Before API 23 (Marshmallow) the write-settings permission is granted at install, so only
     * newer systems need a runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * For request 50 it checks the permission again: if it is now granted and a request is
     * pending, the sound request resumes; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && ringtoneType != -1) {
                    setSoundWithPermission(this.requestCode, ringtoneType);
                }
            } else {
                this.requestCode = -1;
                ringtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second gate: storage permission. The sound kind (1, 2 or 3) doubles as the permission
     * request code, so onRequestPermissionsResult can map the answer back. When permission is
     * already granted the sound is set at once and the pending pair cleared.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        this.requestCode = requestCode;
        this.ringtoneType = ringtoneType;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the confirm dialog explains first and asks
            // only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:    // Allow
                                        ActivityCompat.requestPermissions(Radio112099.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio112099.this.requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio112099.this.requestCode = -1;
                                        Radio112099.this.ringtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio112099.this.requestCode = -1;
                                Radio112099.this.ringtoneType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.requestCode = -1;
            this.ringtoneType = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, a phone-capable device, with a toast for each failure. It then starts
     * SetRingtoneService with the item, its folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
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
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types used in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED
     * status reloads with a one-day (86,400,000 ms) age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio112099_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while dialog 2 is open; otherwise the last stored
     * value is kept but not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with the START action and player type 3, registers the three
     * local receivers, and refreshes the playback UI. That refresh does nothing until the service
     * is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * stops the cache sync, unbinds, unregisters the receivers, stops position polling, drops view
     * references and hides the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio112099_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        titleView = null;
        progressBar = null;
        hideRefreshing();
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds passed to requestPermissions in
     * setSoundWithPermission. A grant sets that sound for the stored row, a denial does nothing,
     * and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        ringtoneType = -1;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE is treated as no
     * phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache path for it
     * exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Keeps the service's current track when it is playing a matching playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Invalid results, such as -1 when the playing station is not in the new list,
                    // leave the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Makes the time text visible after stopping, so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar lazily, then zeroes the bar and the time text.
     */
    private void resetProgressDisplay() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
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
     * Cancels any detail fetch and drops the service reference before the activity goes away.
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

    /**
     * Expands the refresh item's action view as a busy indicator; without the item,
     * startProgressPending asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshing() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressPending = startProgress;
    }

    /**
     * Collapses the indicator if the item exists and clears any pending request, so a later menu
     * build does not show it again.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is rewritten only when titleView
     * was cleared. The polling loop is removed before being reposted, so at most one loop runs,
     * and the play/pause buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown and play hidden only while playing this screen's playlist; in every other
     * case play is shown.
     */
    private void updateControls(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when no title view is found, so the title still survives a
     * restart.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, and stores PLAYLIST_MODE. A
     * toast appears only when a message is given: the control bar passes text, the options menu
     * passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist and stores REPEAT_MODE; as with
     * shuffle, a toast only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent; the manager
     * answers with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112099.PlaylistManager.action.SAVE", null, this, Radio112099_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112099_playlist.json");

        Radio112099_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The saved file is accepted only if younger than maxAgeMillis. The answer is PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist from its
     * sources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112099.PlaylistManager.action.LOAD", null, this, Radio112099_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112099_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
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
     * Applies the manager's results on the main thread: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds one equivalent to the old list, and only then does the service get the
                // new one below.
                boolean serviceUsesThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist spec = Radio112099_PlaylistManager.getCurrentPlaylist();
                if (spec != null) {
                    // The adopted list gets no repeat and the current shuffle mode. Syncing with
                    // the service comes before refreshList, so the list opens with the service's
                    // current station selected.
                    playlist = spec;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is written back at once; an expanded one was already saved
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist spec = Radio112099_PlaylistManager.getCurrentPlaylist();
                if (spec != null) {
                    playlist = spec;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
            } else if ("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usanycradio.Radio112099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING
                    // changes the UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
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
     * Applies service broadcasts to the screen, ignoring them unless the service plays this
     * playlist. Each state change also redraws the rows, so their play indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and zeroes the progress.
                // Stopped resets progress and clears a real title. Playing restarts polling
                // through updatePlaybackUi. Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgressDisplay();
                        updateControls(false);
                        stopBlinking();
                        // Blanks the title after a stop unless it already shows the no_track text.
                        if (Radio112099.this.statusText != null && !Radio112099.this.statusText.equals(Radio112099.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        Radio112099.this.updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position defaults to 0 when the extra is absent; the seek bar is
                    // updated only if it was found.
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text arriving while the
                // service is stopped and a real title is shown becomes "", so a stopped player
                // does not show a stale station name.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio112099.this.statusText != null
                            && !Radio112099.this.statusText.equals(Radio112099.this.getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }

                setTrackTitle(message);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache record with the files on disk and, when a service exists, with
     * its playback state. It reports through its Boolean result whether anything changed. activity
     * must be assigned before execute, because doInBackground reads its fields from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112099 activity;

        @Override
        protected final Object doInBackground(Object[] o) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the run takes effect on
                // the next sync.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target for isCurrent.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The cancel check in the loop condition lets onStop stop a long scan between
                    // rows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged cached loses the flag when caching is disabled
                                // or its file is gone. A DOWNLOADED record without the flag gains
                                // it when the file is present, or falls back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED rows that are downloadable and not
                                // live start downloading. PLAYING or STREAMING rows that are not
                                // the service's current item are reset to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets a live status: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // skipped.
                            if (currentPlaylist && isCurrent) {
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
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: flags are fixed when the cached
                    // file's presence disagrees with the record; other rows are skipped.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run changed a record and was not cancelled; the result is
         * the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
