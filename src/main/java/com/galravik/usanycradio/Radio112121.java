/*
 * Runs a radio station list screen. It builds or loads a playlist of stations, shows it in a
 * RecyclerView, and sends play, pause, stop and per-item requests to a bound AudioService as
 * start-service intents. Playback changes come back as local broadcasts, which
 * AudioServiceReceiver turns into button visibility, title text, a blinking paused time and a
 * one-second position poll. Playlist loading, expansion and saving go through
 * Radio112121_PlaylistManager, whose broadcasts swap in the new list and hand it to the service
 * when the service was on this list or had none. The service is bound and the receivers registered
 * in onStart and undone in onStop, so service-dependent code has to cope with audioService being
 * null.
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
import android.content.res.Resources;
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
import android.widget.AdapterView;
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
 * Besides the button click listener, the class takes the adapter's track-click and
 * item-context-menu callbacks, so row taps and long presses on the list arrive here.
 */
public class Radio112121 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the "material" tag.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;
    /**
     * onStart replaces this with the stored preference; every assignment of the service's
     * playerType in this class, and every PLAYER_TYPE extra it sends, uses 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * applyToolbarTheme replaces both colors before use; controlColor tints the play, pause and
     * stop icons and colors the title and time texts.
     */
    private int controlColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, -1 meaning none; it is
     * consumed once, either when the service connects or in refreshPlaylistView, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification; it makes
     * track 0 start once the service and playlist are both ready.
     */
    private boolean autoPlayPending;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource arrays say the playlist needs expanding; it chooses loading through
     * the manager over a local build, and controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it is saved and restored with the instance
     * state.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and list position kept across the
     * permission round trips; -1 in both means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingRequestArg = -1;
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle; receivers compare it with the no_track string and it
     * survives recreation through the instance state.
     */
    private String statusText;
    private boolean configChanging;

    /**
     * Flipped on every blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBound is set by the connection callback; serviceBindRequested stops onStart or
     * playTrack from binding twice while a bind is still outstanding. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean cacheBound;
    private CacheSession cacheBinder;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The list on screen. When the service already holds the same list, it is replaced by the
     * service's instance, so index and playback state are then shared between the two.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder's weak reference, so it can be null even after binding; code that uses
     * it checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means the station accent has not been looked up; onCreate fills it from StationNames, and
     * the share paths pass it back to StationNames.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Item whose details are being fetched and the task fetching them; showTrackInfo and the
     * progress dialog's cancel clear both, and pendingItem is saved so a recreated activity can
     * resume the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * hasNewHtml compares stream URIs with this value; it is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; the OK and cancel listeners clear it, and
     * onPrepareDialog only fills the view while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog, written by showTrackInfo, read by onPrepareDialog and
     * saved with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, reapplied after the text is laid out.
     */
    int trackInfoScrollY;

    /**
     * A single Toast reused by showToast so that a new message replaces the one on screen instead
     * of waiting behind it.
     */
    private Toast toast = null;

    private CacheSyncTask cacheTask;

    /**
     * A Handler created with no Looper argument binds to the thread that builds the activity, the
     * main thread, so work posted to it may touch views.
     */
    private final Handler handler = new Handler();
    // Toggles the time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens until the time view has been looked up; after that each tick flips
            // visibility, so the text shows on one tick and hides on the next.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Receives the bound AudioService; it syncs the screen with the service, reconciles the two
     * playlists and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder carries a reference to the service rather than the service itself, and
            // get() may return null once the service is gone.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            // Broadcasts that arrive before binding are dropped by AudioServiceReceiver, because
            // isPlayingCurrentPlaylist needs audioService, so the screen is brought in line with
            // the service's current state here.
            updatePlaybackUi();

            // If the service is already paused on this list, the blinking that a Paused broadcast
            // would have started is started now.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist means the service has nothing to play, so
                // this list is handed over with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    // For the same list, the activity adopts the service's instance so the current
                    // index and playback state stay shared, and the adapter is pointed at that
                    // instance too.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }

                // A track named in the launch intent is played whatever the service is doing; both
                // autoplay flags are then cleared so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // list, so a station that is already playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Updates the seek bar, when present, and the time text from the service position, and reposts
     * itself one second later on the same view while the service is playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The poll continues only while playing, so a pause or stop ends it after
                        // one last update; updatePlaybackUi starts it again.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;

            // After the connection, the shared audio_cache.dat is selected as the cache, and this
            // screen's own cache file name is passed to mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112121_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Turns AudioService broadcasts into screen updates. It is registered with
     * LocalBroadcastManager in onStart and unregistered in onStop, so it only runs while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist, or any that arrive before the service is bound,
            // are ignored so this screen never shows another list's playback.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a string that is not a
                // PlaybackState name, and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                // Preparing shows the now-playing text and the pause button, stops any blinking
                // and resets the time to 0:00 before the first position arrives.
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
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused brings back the play button and starts the time blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // onStop drops the seekBar reference, so it is looked up again here; the title is
                // cleared unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // After any state change the whole list is redrawn, so rows pick up the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it exists and always update the time
                // text; a missing extra counts as position 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped, unless the title already
                // reads no_track; null or empty text is replaced by the no_track string.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
            }
            else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text; an ERROR broadcast without a message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

                if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                }
                else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
                }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the screen's list,
     * takes over the service's position, and goes to the service when the service was on this list
     * or had none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist;

                // True when the service has no playlist or holds the same list as this screen;
                // only then is the new object pushed to the service, so another list's playback is
                // left alone.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio112121.this.playlist)));

                // A newly loaded list gets repeat OFF and the shuffle mode from getShuffleMode,
                // whatever the stored file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through a static slot, not through the
                // broadcast extras.
                playlist = Radio112121_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio112121.this.playlist = playlist;
                    Radio112121.this.playlist.repeatMode = repeatMode;
                    Radio112121.this.playlist.shuffleMode = shuffleMode;

                    // The order matters: matchPlaylist copies the service's current track and
                    // state into the new object before the adapter is refreshed, so the rows show
                    // the right state; savePlaylist then writes the adopted list back through the
                    // manager.
                    matchPlaylist(Radio112121.this.playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(Radio112121.this.playlist);
                        audioService.playerType = 3;
                    }

                    // The screen is resynced the same way as after binding, including blinking
                    // when the service is paused on this list.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no stored list could be loaded, the list is
                // rebuilt by expansion, which also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here (the expand
                // request already asks the manager to save afterwards) and the playback UI is not
                // resynced.
                Playlist playlist;

                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio112121.this.playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                playlist = Radio112121_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio112121.this.playlist = playlist;
                    Radio112121.this.playlist.repeatMode = repeatMode;
                    Radio112121.this.playlist.shuffleMode = shuffleMode;

                    matchPlaylist(Radio112121.this.playlist);
                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(Radio112121.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is collapsed even when the manager returns no playlist, so it stops
                // once expansion finishes either way.
                hideRefreshAction();
            }
            else if ("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on: it collapses the refresh spinner that
                // expandPlaylist opened. PlaylistStatus.valueOf throws for a status string outside
                // that enum.
                String statusString = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Static bridges that let other classes in the package reach this activity's private
     * track-info method and clear its pending fields; each clear helper returns the value it
     * stored.
     */
    static void showTrackInfo(Radio112121 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112121 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112121 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112121 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * A color other than -1 becomes controlColor; -1 means the toolbar theme's text color is used,
     * and that color is left unchanged when the theme attribute is unset (0).
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarTheme(int color) {
        if (color != -1) {
            controlColor = color;
        } else {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
            }
        }
        tintColor = controlColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // tintColor takes the theme's accent, with controlColor as its fallback.
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), controlColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            // SRC_IN keeps each icon pixel's alpha and replaces its color, so icon shapes stay and
            // only their color changes.
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is found on first use; a layout without R.id.time_current makes this a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when no title view exists, because the receivers and
     * onSaveInstanceState read it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Worked: "Radio" lowercased gives "radio", and appending "_event" returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Radio".toLowerCase();
        name += "_event";
        return name;
    }

    /**
     * The intent carries only the file name; the list itself goes through the manager's static
     * slot, so setCurrentPlaylist has to run before the service is started.
     */
    private void savePlaylist() {
        final Intent svcIntent = new Intent(this, Radio112121_PlaylistManager.class);
        svcIntent.setAction("com.galravik.usanycradio.Radio112121.PlaylistManager.action.SAVE");
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112121_playlist.json");
        Radio112121_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Asks the manager to read Radio112121_playlist.json, passing a maximum age in milliseconds;
     * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        final Intent svcIntent = new Intent(this, Radio112121_PlaylistManager.class);
        svcIntent.setAction("com.galravik.usanycradio.Radio112121.PlaylistManager.action.LOAD");
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112121_playlist.json");
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * Builds a playlist from the fixed path and modes, publishes it as the manager's current list,
     * and sends the ids of the file, title, description and type arrays with the EXPAND action.
     */
    private void expandPlaylist() {
        final Intent svcIntent = new Intent("com.galravik.usanycradio.Radio112121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112121_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String uriBase = "Radio112121/radio_playlist_484517_504518_112121";
        expander.path = uriBase;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The owner class name ties the built list to this activity class.
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();

        Radio112121_PlaylistManager.setCurrentPlaylist(playlist);

        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112121_track_files);
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112121_track_titles);
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112121_track_descriptions);
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112121_track_types);
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112121_playlist.json");
        // SAVE_AFTER_EXPANDING tells the manager to write the JSON file itself after expanding,
        // which is why the expanded handler does not call savePlaylist.
        svcIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svcIntent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses
        // it.
        showRefreshAction();
    }

    /**
     * Copies the service's current track and playback state onto newPlaylist, then makes it the
     * service's playlist. Nothing happens without a service or a new list; a service with no list
     * simply receives it.
     */
    private void matchPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Unless the service's list matches the activity's playlist, it must be the same
                // list as newPlaylist, or the method returns early and leaves the service
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise the item is searched for in newPlaylist, first by item and
                    // then by URI; -1 (not found, or no current item) fails isValidIndex and
                    // leaves newPlaylist's index unchanged.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists match, so rows built from
                // newPlaylist show the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every path that gets past the early return replaces the service's playlist and sets
            // player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then runs any pending autoplay if the service is already bound; if it is not,
     * onServiceConnected does that instead.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112121);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSameAs(servicePlaylist);
                // Unlike the connection callback, a requested track here plays only when the
                // service is stopped or paused on another list; either way both autoplay flags are
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The index is set before the service gets the list, so the list already points at the track.
     * recyclerView must exist (onCreate sets it), and the item comes from its adapter, so without
     * an adapter, an item or a service only the index changes.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The play action is started with the track index, and player type 3 is set
                // directly on the service first.
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio112121.this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", track);
                startService(intent);

                // Dropping the view reference makes updatePlaybackUi read the now-playing text
                // again, because it only sets the title while this field is null.
                trackTitleView = null;

                // When the service is not bound yet, it is bound with the same intent and the
                // connection callback refreshes the screen; otherwise the refresh happens now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Repeat and shuffle choices are written to this private preferences file under REPEAT_MODE
     * and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode used when playlists are built or adopted, and by the shuffle
     * toggle in onClick.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (newShuffleMode == null) {
            if (playlist != null) newShuffleMode = playlist.shuffleMode;
            else if (audioService != null) newShuffleMode = audioService.getShuffleMode();
            else newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return newShuffleMode;
    }

    /**
     * Reads the index that saveListState stored in the activity's own preferences; with nothing
     * stored, 0 scrolls to the top.
     */
    private void restoreListScroll()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index, in the activity's preferences. Nothing is stored before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            if (listIndex == -1) listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are saved before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The time is forced visible after the timer stops, since a tick may have left it hidden;
     * nothing happens until the time view has been found.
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
     * False while unbound or before a playlist exists; receivers and button updates use it to
     * ignore playback of another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this screen's list, so another list's playback still shows the
        // play button here.
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runtime write-settings approval exists only from API 23 (M); earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * Remembers the type and position, then explains the need in a confirm dialog. OK opens the
     * system write-settings screen with request code 50, which onActivityResult handles; Cancel or
     * back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequest = type;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app alone.
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The negative button and any other button clear the pending request, the
                        // same as the cancel listener below.
                        pendingRequest = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequest = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }

    /**
     * External storage counts only in the MEDIA_MOUNTED state; read-only and unmounted states
     * return false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * A null TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager t = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are skipped; otherwise the shared Toast gets the new text and is
     * shown again.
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
     * One listener serves both OK and Cancel, so callers tell them apart with the which argument.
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
     * Builds the share text "title (album, artist, year)", leaving out empty parts, adds the URI
     * for remote items, and falls back to the bare URI when there is no title.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String stationName = item.title;
            if (stationName != null && stationName.length() > 0) {
                String location = item.album;
                String county = item.artist;
                String state = item.year;
                boolean hasLocation = (location != null && location.length() > 0);
                boolean hasCounty = (county != null && county.length() > 0);
                boolean hasState = (state != null && state.length() > 0);
                // Worked: title X, empty album, artist Y and year Z give "X (Y, Z)"; with only
                // year Z it is "X (Z)"; with all three empty the brackets are left out.
                if (hasLocation || hasCounty || hasState) {
                    stationName += " (";
                    if (hasLocation) {
                        stationName += location;
                        if (hasCounty) {
                            stationName += ", " + county;
                        }
                        if (hasState) {
                            stationName += ", " + state;
                        }
                    } else if (hasCounty) {
                        stationName += county;
                        if (hasState) {
                            stationName += ", " + state;
                        }
                    } else if (hasState) {
                        stationName += state;
                    }
                    stationName += ")";
                }
                // Remote items get their URI after a space, so the shared text carries the stream
                // address.
                if (item.isRemote()) {
                    stationName = (stationName.length() > 0 ? stationName + " " : stationName) + item.uri;
                }
                message = stationName;
            } else {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // Even an empty message is formatted into listening_to.
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * The type and position are kept pending first. Without WRITE_EXTERNAL_STORAGE the permission
     * is requested, after a rationale dialog when the platform asks for one, with the ringtone
     * type as request code; when already granted, the sound is set at once and the pending pair
     * cleared.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingRequest = type;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112121.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequest = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // The request code is the ringtone type (1, 2 or 3), which is how
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm; any other
            // type only clears the pending pair.
            switch (type) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequest = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Null gives false; any other string gives true unless it equals lastBadHtml, and while
     * lastBadHtml is null every non-null string gives true.
     */
    private boolean hasNewHtml(String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * Clears the pending fields at once, so a later cancel of the progress dialog finds no task,
     * then posts the dialog work to the main thread, because callers may run elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String title;
                    String shoutcast;
                    // TrackInfo.empty() is compared by identity, so only that shared instance or
                    // null counts as no information, and the dialog shows just the item title.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Worked: item title "Station" with song "Song" gives "Station", a
                            // blank line, then "Song"; an empty song title leaves just "Station".
                            title = item.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The stats block lists status (online when status is non-zero), current
                        // and unique listeners, peak, maximum and bitrate, one per line with the
                        // platform line separator.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoTitle = title;
                    // Album, artist and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time and runs onPrepareDialog
                    // every time, which copies these fields into the view.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Closing the info dialog with OK or cancel clears showingTrackInfo, so onPrepareDialog stops
     * filling it and the instance state no longer records an open dialog.
     */
    private DialogInterface.OnClickListener trackInfoOkClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            showingTrackInfo = false;
        }
    };

    private DialogInterface.OnCancelListener trackInfoOnCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
            showingTrackInfo = false;
        }
    };

    /**
     * The superclass calls this hook to set the layout; this screen uses audio_main.
     */
    @Override
    protected void setContentView()
    {
            setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up views and the list, restores saved state, then starts or builds the playlist;
     * binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same manager instance registers and unregisters all three receivers in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112121_activity_title);

        // The controls come from a ViewStub whose layout is switched to radio_controls before
        // inflating; if nothing comes back the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id radio_controls gives it.
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Button references are cached here and also found lazily elsewhere; a layout without a
        // button simply gets no listener for it.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was running before recreation; this
            // raises gettingTrackInfo, which affects the playlist load below.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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

            // Restoring these flags lets a recreated activity keep its refresh item and spinner
            // state even when the manager is still busy.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1 (no track) and false (not from the notification).
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is armed only on a fresh start: not after recreation, and not when the launch
        // intent came from the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // nothing is started here. Otherwise expandable lists are loaded from the saved file and
        // other lists are built directly from the resource arrays.
        if (!Radio112121_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =  Playlist.isExpandable(this, R.array.Radio112121_track_types, R.array.Radio112121_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 while the track info dialog is showing or being fetched,
                // and 86400000 ms (one day) otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {
                // Non-expandable lists are built directly from the resource arrays and shown at
                // once, without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String uriBase = "Radio112121/radio_playlist_484517_504518_112121";
                expander.path = uriBase;

                expander = expander.withResources(
                    this,
                    R.array.Radio112121_track_files,
                    R.array.Radio112121_track_titles,
                    R.array.Radio112121_track_descriptions,
                    R.array.Radio112121_track_types
                );

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start works out
            // expandability again.
            if (savedInstanceState == null) {
                playlistExpandable =  Playlist.isExpandable(this, R.array.Radio112121_track_types, R.array.Radio112121_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion gets its spinner back; the PLAYLIST_EXPANDED or error broadcast
            // will collapse it.
            if (Radio112121_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
        }

        // Colors come from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the mode to the service and the playlist when present, persists its name under
     * REPEAT_MODE, and shows the message as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // Both the activity's and the service's playlist objects get the mode; when they are one
        // shared instance the second assignment repeats the first.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists and the position is valid, that
     * the item is not a live stream, and, for ringtones only, that the device has telephony; each
     * failure shows a long toast.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!Radio112121.this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                    } else {
                       // The service receives the item, the playlist folder and the type; its
                       // result returns as a RINGTONE_SET or ERROR broadcast.
                       final Intent svcIntent = new Intent(this, SetRingtoneService.class);
                       svcIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                       svcIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                       svcIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                       startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 means no swatch color, which leaves the controls background unchanged; the body text
     * color is still passed on, and applyToolbarTheme treats -1 as a request for the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchBodyTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112121_activity_title);
    }

    /**
     * Delegates to the shared static helper with this activity and the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues to the storage permission step; otherwise the pending pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequest, pendingRequestArg);
                }
            } else {
                pendingRequest = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The scroll position and playback index are saved on every pause so restoreListScroll can
     * return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        configChanging = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bindService until the first one connects or onStop
        // resets the flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop nulls them after
        // unregistering, so a start-stop cycle never registers one twice.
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


        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // On the first start audioService is still null and this does nothing; the connection
        // callback does the real sync.
        updatePlaybackUi();

    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels
     * cache sync, unbinds, unregisters every receiver, stops the poll and drops view references so
     * they are found again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio112121_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Only callbacks queued on currentTimeView are removed here.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Nulling trackTitleView makes the next updatePlaybackUi read the now-playing title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * With the menu built, the refresh item's action view is expanded now; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The remembered request is always cleared, so a menu built later does not reopen the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only for this screen's list; it sets the time from the service position, restarts the
     * one-second poll while playing, and sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is set only when no title view is cached, which is the state
                    // playTrack and onStop deliberately leave.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int msec = audioService.getPosition();
                    // Worked: -1 gives "0:00"; any other position is formatted by TimeFormatter.
                    String trackTime = (msec != -1) ? TimeFormatter.format(msec) : "0:00";
                    setCurrentTimeText(trackTime);
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Any queued poll is removed before posting, so repeated calls do not
                        // queue a second copy on the time view.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is forced into the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a spinner request made before
        // the menu existed is replayed now that the item is available.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle items leave handled false, so they also go on to the superclass; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
            boolean handled = false;

            switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent as a start-service intent using the service's own stop action; without
            // a service the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio112121.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, because refreshPlaylistView restores
            // it when the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                {
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            // The text comes from the service's now-playing title, plus the URI for a remote item,
            // as long as the service has a track; otherwise from the playlist's current item; if
            // it is still empty, from the StationNames station name.
            case R.id.share:
                String messageToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageToShare.length() > 0) {
                            messageToShare += " ";
                        }
                        messageToShare += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem always wraps its text in listening_to, so this branch normally
                    // produces a non-empty message.
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageToShare = describeItem(audioItem);
                }
                if (messageToShare.length() == 0) {
                    messageToShare = StationNames.getStationName(this, accentColor);
                    messageToShare = getString(R.string.listening_to, messageToShare);
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent shareItemIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareItemIntent.setType("text/plain");
                shareItemIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageToShare);
                startActivity(shareItemIntent);
                handled = true;
                break;
            }

            return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Processes any additional dialogs needed for this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while details
        // load; any other id goes to the superclass.
        Dialog dialog;

        switch (id) {
            case 2:
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                // The info view is inflated when the dialog is created and kept in trackInfoView,
                // so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, trackInfoOkClickListener)
                    .setOnCancelListener(trackInfoOnCancelListener)
                    .create();
                break;
            case 3:
                // Indeterminate because the info tasks report no progress; cancelling it aborts
                // the running task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no task running, for example after showTrackInfo has already
                        // cleared it, cancelling the dialog leaves state alone.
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
     * Prepare any additional dialogs needed for this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each optional section is shown with its heading and line views when its
        // text is non-empty and hidden otherwise.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the offset can take effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // For dialog 3, preparing the dialog starts the fetch. Live streams use the stream
            // info task unless hasNewHtml rejects the URI, in which case empty info is shown at
            // once; other items use the asset task for packaged assets and the remote task
            // otherwise.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        Radio112121Closure15 listener = new Radio112121Closure15(this, item);

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio112121Closure16 listener = new Radio112121Closure16(this, item);

                    // The task is stored in pendingTask before it runs, so the progress dialog's
                    // cancel can abort it.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String remoteFilepath = item.uri;
                            String baseDir = playlist != null ? playlist.folder : null;
                            // Worked: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                            // empty folder opens the URI as given.
                            if (baseDir != null && !"".equals(baseDir)) {
                                remoteFilepath = baseDir + "/" + remoteFilepath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(remoteFilepath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio112121Closure17(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Preparing dialog 3 without a pending item posts Radio112121Closure18 instead of
                // starting a fetch.
                if (handler != null) {
                    handler.post(new Radio112121Closure18(this));
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types used by requestRingtonePermission, and the
     * position comes from pendingRequestArg; a denied or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared for every request code, including the ones passed to the
        // superclass.
        pendingRequest = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onClick(View v)
    {
            if (v != null) {
                int viewId = v.getId();
                // Play hands the whole list to the service and starts its play action at the
                // current index, or at 0 without a playlist.
                if (viewId == R.id.play) {
                        if (audioService != null) {
                       audioService.setPlaylist(playlist);
                       audioService.playerType = 3;

                       Intent intent = new Intent(audioService.getPlayAction(), null, Radio112121.this, audioService.getClass());
                       intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                       intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                       startService(intent);

                       String eventName = getAnalyticsEventName();
                       String activityTitle = getActivityTitleForAnalytics();
                    }
                } else if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio112121.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                } else if (viewId == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio112121.this, audioService.getClass());
                        startService(stopIntent);
                    }
                } else if (viewId == R.id.prev) {
                    // When the service plays this list, the service moves to the previous track;
                    // otherwise only the local selection moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio112121.this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    // Next works like previous, moving the local selection with the MANUAL reason
                    // when the service is on another list.
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio112121.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // Switches between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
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
     * Negative positions, such as a row that is no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int track)
    {
        if (track < 0) return;

        playTrack(track);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists react: ads refresh, an EXPANDED status runs expansion again, a SAVED
     * status loads the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio112121_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending item, the dialog texts, the refresh flags and the title so onCreate can
     * rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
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

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any running info task and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
                        pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // The service may outlive the activity, so only the reference is dropped here; unbinding
        // already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() { super.onBackPressed();
    }

    /**
     * The item id carries the list position and the group id the action; an INVALID_POSITION id
     * goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        int viewId = item.getGroupId();
        Intent intent;
        switch (viewId) {
        case 1:
            if (ringtoneEnabled == true) {
                // Sound groups 1 to 3 take effect only when their flag is on, and go through
                // write-settings approval first when it is not yet granted.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
            }
            break;
        case 2:
            if (notificationEnabled == true) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;
        case 3:
            if (alarmEnabled == true) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;
        case 4:
            // Sharing describes the selected item; a null item or missing playlist shows an error
            // toast instead of starting an activity.
            if (shareEnabled == true) {
                intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String text = describeItem(audioItem);
                        if (text.length() == 0) {
                            text = StationNames.getStationName(this, accentColor);
                            text = getString(R.string.listening_to, text);
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Showing dialog 3 with pendingItem set makes onPrepareDialog start the
                        // fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the selected position.
                    playTrack(id);
                    {
                        String eventName = getAnalyticsEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;
            case 16:
                    if (audioService != null && playlist != null) {
                            // Pause applies only when the service plays this list and the selected
                            // row is the current track; otherwise the item does nothing.
                            boolean audioItemPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (audioItemPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, Radio112121.this, audioService.getClass());
                            startService(intent);
                            }
                    }
                    break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean audioItemPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (audioItemPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Radio112121.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Reset restarts playback in the service when the row is the current track of
                    // this list, and sets the cache item number for the URI to 0 whenever the
                    // cache service is bound.
                    boolean audioItemPlayingOrCached = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (audioItemPlayingOrCached) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if(audioCacheService != null) audioCacheService.setItemNumber(playlist.getUri(id), 0);
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getUri(id), 0);
                    }
                    // The list is redrawn only when the service was reset or the cache service
                    // took an update.
                    if(audioItemPlayingOrCached || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 11:
                if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if(audioItem != null) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // killSpot is the request code for the play PendingIntent;
                                    // PendingIntents whose intents differ only in extras are told
                                    // apart by request code, so a fresh IdGenerator value keeps
                                    // this one from taking over an older one's extras.
                                    final int killSpot = IdGenerator.next();
                                    Playlist svcPlaylist = playlist;
                                    String audioTitle = audioItem.title;
                                    // The play intent names the track, player type, playlist id
                                    // and manager prefix, so whatever fires it later can find the
                                    // list again.
                                    intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", id);
                                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                                    if(svcPlaylist != null) {
                                        intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", svcPlaylist.id);
                                    }
                                    intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112121_PlaylistManager.getActionPrefix());
                                    if(audioTitle != null && !audioTitle.isEmpty()) {
                                        intent.putExtra("com.galravik.usanycradio.extra.TITLE", audioTitle);
                                    }
                                    // A second PendingIntent, able to start a load of the saved
                                    // playlist, travels inside the play intent.
                                    Intent playlistIntent = Radio112121_PlaylistManager.createLoadIntent(this, "Radio112121_playlist.json");
                                    PendingIntent playlistServicePI = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                                    intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", playlistServicePI);
                                    PendingIntent pi = PendingIntent.getService(this, killSpot, intent, 0);
                                    if(pi != null) {
                                        // With the cache service bound, enqueueDownload takes the
                                        // play PendingIntent directly; otherwise a DOWNLOAD intent
                                        // with AUTOPLAY true carries it.
                                        if(audioCacheService != null) {
                                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                                        }
                                        else {
                                            intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pi);
                                            startService(intent);
                                        }
                                        String eventName = getAnalyticsEventName();
                                        String activityTitle = getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                }
                break;
                case 12:
                if (playlist != null) {
                    {
                    AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(audioCacheService == null) {
                                // Without a bound cache service the download is requested through
                                // an intent with autoplay off; live streams and non-downloadable
                                // items are skipped.
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case 13:
                // Cancelling a download needs a bound cache service; without one the item does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case 19:
                if (playlist != null) {
                    {
                    AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            // Delete goes through a DELETE intent when the cache service is not
                            // bound, and through a direct call when it is.
                            if(audioCacheService == null) {
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteFile(audioItem.uri);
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

    /**
     * Menu items are added with the group id as the action and the item id as the list position,
     * which onContextItemSelected reads back; invalid positions get no menu items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        if (playlist != null) {
            boolean validItem = playlist.isValidIndex(menuItemIndex);
            if (validItem == true) {
                AudioItem item = playlist.getItem(menuItemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in
                // setRingtoneFromItem.
                if (ringtoneEnabled  && isPhoneCapable()) {
                    menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled == true) {
                    menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Off the main thread, brings the cache service's records in line with the files on disk and
     * the service's current playback for each playlist item, and returns whether anything changed
     * so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * owner must refer to the activity before the task runs; doInBackground reads it without a
         * null check.
         */
        Radio112121 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modifiedPlaylistAdapter = false;

            // Work happens only when both the playlist and the cache service are available;
            // otherwise the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean isSaveStateEnabled = CacheSettings.isEnabled();
                boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another list an empty item is used, so no row is treated as the current
                    // one.
                    AudioItem currentPlayingItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    String audioUrl;
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Cancellation is checked once per item, so onStop stops the loop at the
                        // next row.
                        if (isCancelled()) break;

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            audioUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentPlayingItem);

                                if (owner.audioCacheService.isCached(audioUrl)) {
                                    CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUrl);
                                    if (cacheItem.cached) {
                                        String saveName;
                                        // A cached entry keeps its flag only when state saving is
                                        // enabled, the entry names a file and that file exists
                                        // under the cache path; otherwise the flag is cleared.
                                        boolean fileExists = ((isSaveStateEnabled && owner.audioCacheService != null && (saveName = cacheItem.fileName) != null && saveName.length() > 0) && new File(owner.audioCacheService.getCachePath(saveName)).exists());
                                        if (!fileExists) {
                                            owner.audioCacheService.setItemFlag(audioUrl, false);
                                            modifiedPlaylistAdapter = true;
                                        }
                                    } else {
                                        // A DOWNLOADED entry without the flag gets the flag when
                                        // its file exists, or goes back to NONE when it does not.
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            String saveName;
                                            boolean fileExists = ((isSaveStateEnabled && owner.audioCacheService != null && (saveName = cacheItem.fileName) != null && saveName.length() > 0) && new File(owner.audioCacheService.getCachePath(saveName)).exists());
                                            if (fileExists) {
                                                owner.audioCacheService.setItemFlag(audioUrl, true);
                                            } else {
                                                owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                            }
                                            modifiedPlaylistAdapter = true;
                                        }
                                    }

                                    CacheItem.CacheState itemCacheState = cacheItem.state;
                                    // Queued items download now when auto-download is on, skipping
                                    // live streams and items that cannot be downloaded.
                                    if (isAutoDownloadEnabled && itemCacheState == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            owner.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    } else if (itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark on any row other than the
                                        // service's current item becomes STOPPED.
                                        if (!(isSamePlaylist && isCurrentItem)) {
                                                owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                                modifiedPlaylistAdapter = true;
                                        }
                                    }
                                }

                                // The current item of the service's list gets STREAMING, PLAYING
                                // or PAUSED from the live service state, whether or not its URI
                                // had a cache entry.
                                if ((isSamePlaylist && isCurrentItem)) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        modifiedPlaylistAdapter = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                        modifiedPlaylistAdapter = true;
                                    }
                                }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and continue skips the change
                    // mark when the record already matches the disk.
                    String audioUrl;
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            audioUrl = audioItem.uri;
                            if (owner.audioCacheService.isCached(audioUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.cached) {
                                    String saveName;
                                    boolean fileExists = ((isSaveStateEnabled && owner.audioCacheService != null && (saveName = cacheItem.fileName) != null && saveName.length() > 0) && new File(owner.audioCacheService.getCachePath(saveName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(audioUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String saveName;
                                        boolean fileExists = ((isSaveStateEnabled && owner.audioCacheService != null && (saveName = cacheItem.fileName) != null && saveName.length() > 0) && new File(owner.audioCacheService.getCachePath(saveName)).exists());
                                        if (fileExists) {
                                            owner.audioCacheService.setItemFlag(audioUrl, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                modifiedPlaylistAdapter = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            return modifiedPlaylistAdapter;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground is unboxed here; a cancelled task never
            // redraws.
            Boolean modifiedPlaylistAdapter = (Boolean)result;
            if (!isCancelled() && modifiedPlaylistAdapter) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
