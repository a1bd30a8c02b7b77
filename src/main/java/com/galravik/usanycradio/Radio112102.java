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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Activity for the radio list; it is its own click listener for the play, pause, stop, previous,
 * next, shuffle and repeat controls, and the PlaylistAdapter calls back into it for row taps and
 * for building row context menus.
 */
public class Radio112102 extends AndromoActivity
        implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Set in onCreate from Playlist.isExpandable over the track resource arrays; when true the
     * playlist goes through the manager service, so onStop saves it and onRestart reloads or
     * re-expands it, otherwise it is built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that did not come from the notification; it is consumed and
     * cleared by whichever of onServiceConnected or setupRecyclerAdapter first runs with both a
     * playlist and a service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfiguration;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to spin the refresh item made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists, and
     * saved in the instance state bundle so a recreated menu matches.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; the dialog's OK and cancel
     * listeners clear it, and it is saved so onPrepareDialog can refill the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;

    private static boolean defaultFlag = true;

    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Holds a uri for which no live-stream info lookup is wanted; isHtmlChanged compares against
     * it and an equal uri gets an empty TrackInfo instead of a ShoutcastInfoTask. Saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The trackInfo* values are filled by showTrackInfo, read by onPrepareDialog case 2 and stored
     * in the instance state bundle, so the info dialog shows the same text and scroll offset after
     * a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog and onSaveInstanceState look up its
     * title, section and scroll views, so it stays null until the info dialog has been created.
     */
    private View trackInfoView;

    /**
     * -1 means not yet filled; onCreate fills it, and it is passed to StationNames.getStationName
     * when the share text would otherwise be empty.
     */
    int stationId = -1;

    /**
     * The row whose info is being fetched; while non-null, preparing dialog 3 starts a lookup task
     * for it. It is saved as "GettingTrackInfo", and a restored value also marks the info dialog
     * as showing.
     */
    AudioItem pendingTrackItem;

    /**
     * The lookup task now running for pendingTrackItem; cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    private int toolbarSwatchColor;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; receivers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSession cacheServiceHandle;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate both the context menu entries and their handlers; with the values set here
     * only track info and share appear in a row's menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Request Codes.
    //
    private static final int PERM_WRITE_SETTINGS_FOR_RINGTONE = 1;
    /**
     * The three PERM_* codes serve both as runtime permission request codes and as
     * pendingRequestCode; setSoundWithPermission and onRequestPermissionsResult map them to
     * ringtone types 1, 2 and 4 in that order.
     */
    private static final int PERM_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERM_WRITE_SETTINGS_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending sound request once the user returns.
     */
    private static final int REQ_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Carry one sound request across permission dialogs and the system screen;
     * pendingPermissionType actually holds the list position of the chosen row. -1 means nothing
     * pending, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Connection to the bound AudioService; binding is requested in onStart and playTrack and
     * released in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef, so audioService can be null here;
            // each use below is guarded.
            ServiceBinder audioBinder = (ServiceBinder)binder;
            audioService = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;
            // Syncs title, time and buttons before the playlist handoff, using whatever playlist
            // the service already holds.
            updatePlaybackState();
            // A service paused on this screen's playlist gets the blinking elapsed time, the same
            // cue the Paused broadcast gives.
            if(audioService != null) {
                if(isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if(playlist != null) {
                if(audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    // An empty service takes this screen's playlist without auto-play. If the
                    // service already holds an equal playlist, this screen adopts the service's
                    // instance so both share one current index and state, and the adapter is
                    // pointed at it. A different playlist in the service is left untouched.
                    if((loadedPlaylist == null) || (loadedPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        if(playlist.isSameAs(loadedPlaylist)) {
                            playlist = loadedPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(playlistAdapter != null) {
                                playlistAdapter.setPlaylist(loadedPlaylist);
                            }
                        }
                    }
                    // An explicit track index from the launching intent wins over autoPlayOnStart;
                    // both are cleared so a later reconnect does not start playback again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Auto-play starts track 0 only when the service is stopped, or paused on
                        // a different playlist; running playback, or a pause on this same
                        // playlist, is never interrupted.
                        if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, so code guarded by
            // audioService != null can still reach it.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection, but audioCacheService is used right
            // away without a null check.
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheBound = true;
            // The shared cache named audio_cache.dat is selected before mergeAndDelete is called
            // with this screen's own cache name, so the merge happens with the shared cache
            // already selected.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112102_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears both cache references the activity holds, so cache actions below fall back to
            // sending intents to AudioCacheService.
            cacheServiceHandle = null;
        }
    };

    // Toggles the visibility of the elapsed time on every tick.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after being applied, so visibility alternates each tick; since it
                // starts false, the first tick hides the time and the second shows it again.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Created with no looper argument, so it posts onto the thread that built the activity;
     * showTrackInfo uses it to move lookup results onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service position once a second while playing; a position of -1 is shown as "0:00".
     * Each run reschedules itself only while isPlaying holds, so the chain ends by itself on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos;
            if(audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling on the view ties the chain to it; onStop and
                    // updatePlaybackState remove it through currentTimeView.removeCallbacks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    pos = audioService.getPosition();
                    if(pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Receives the audio service's local broadcasts while the activity is started; registered in
     * onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are dropped, so another
            // screen's playback never changes these controls.
            if(isPlayingCurrentPlaylist() == false) {
                return;
            }
            if("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String sstate = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up lazily because onStop nulls the field.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is left in place.
                        if(statusText != null) {
                            if(statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // The title takes the service's now-playing text and the time resets to
                    // "0:00"; the buttons already show the playing state while the stream
                    // prepares.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updatePlaybackState restarts the once-a-second progress chain, since
                        // progressUpdater ends itself whenever playback is not running.
                        updatePlaybackState();
                        updateControls(true);
                        if (titleBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time instead of
                        // resetting it.
                        updateControls(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                // Rows are redrawn on every state change so their per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. When the service is stopped and the
                // title shows something other than no_track, the new text is replaced by an empty
                // string: for example, with statusText "Station A" and incoming "Song", the title
                // is cleared.
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null))
                    {
                        if (statusText.equals(getString(R.string.no_track)) == false)
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Error messages reuse the title line; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's results; registered in onStart and unregistered in onStop, so
     * results that arrive while stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service may receive the new
                // playlist only if it holds none or one equal to the old one, so another screen's
                // playlist in the service is kept.
                boolean enabled = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist))) {
                        enabled = true;
                    }
                }
                // Every loaded playlist gets repeat OFF and the shuffle mode from getPlaylistMode,
                // whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112102_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistState carries the service's current track index and playback
                    // state over into the new instance before the adapter is rebuilt.
                    setPlaylistState(playlist);
                    setupRecyclerAdapter();
                    // Writes the adopted playlist back through the manager right after it is
                    // loaded.
                    savePlaylist();
                    if(enabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if(audioService != null) {
                        if(isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt by expanding it from
                // the resource arrays; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as for PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean enabled = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if((servicePlaylist == null) || (servicePlaylist.isSameAs(playlist))) {
                        enabled = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112102_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    setupRecyclerAdapter();
                    if(enabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even if no playlist came back, so the refresh item never keeps
                // spinning after an expand finishes.
                stopRefreshAnimation();
            }
            else if("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING is acted
                    // on, by stopping the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusString);
                    switch(error) {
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
     * Hands newPlaylist to the service while keeping the service's position. When the service's
     * playlist does not match the current field but is equal to newPlaylist, the current index is
     * carried over: the service playlist's own index is reused as-is if it points at the service's
     * current item, otherwise that item is searched in newPlaylist first by item and then by uri.
     * The service's playback state is then copied onto newPlaylist.
     */
    private void setPlaylistState(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if(activePlaylist != null) {
                Playlist.prepare();
                // A service playlist that neither matches the current field nor equals newPlaylist
                // belongs elsewhere, so the method returns before touching the service.
                if(!activePlaylist.matches((Object) playlist)) {
                    if(!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // Example: the service playlist's index is 2 but the service is playing the
                    // item that sits at 5 in newPlaylist; the check fails, indexOf finds 5, and
                    // newPlaylist's current index becomes 5. If neither lookup finds it, index
                    // stays -1 and isValidIndex leaves the current index unchanged.
                    if(index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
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
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * restores the saved scroll position. It repeats the auto-play decision of onServiceConnected,
     * so whichever of the two first runs with both a playlist and a service consumes the flags;
     * without a service the flags wait for the connection.
     */
    private void setupRecyclerAdapter() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio112102.this, this, this, playlist, R.layout.audio_list_row_radio112102);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();
        if(playlist != null) {
            if(audioService != null) {
                // Unlike onServiceConnected, an explicit index plays here only when the service is
                // stopped, or paused on a different playlist; the flags are cleared either way.
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean needPlay = false;
                    if(audioService.isStopped()) {
                        needPlay = true;
                    }
                    else if(audioService.isPaused()) {
                        if(isSamePlaylist) {
                            needPlay = false;
                        }
                        else
                        {
                            needPlay = true;
                        }
                    }
                    if(needPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else
                if (autoPlayOnStart) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean needPlay = false;
                    if(audioService.isStopped()) {
                        needPlay = true;
                    }
                    else if(audioService.isPaused()) {
                        if(isSamePlaylist) {
                            needPlay = false;
                        }
                        else
                        {
                            needPlay = true;
                        }
                    }
                    if(needPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes are stored in this fixed-name preferences file, so every screen
     * that opens the same name sees them.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null) {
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
     * Scroll position comes from this activity's own preferences, written by saveListState; it
     * defaults to the top row, 0.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index. commit writes synchronously because it
     * runs from onPause and before a refresh.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up lazily because layout inflation and onStop can leave the field null.
     */
    private void setCurrentTime(String value) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * statusText is recorded before the view check so the text still survives in the instance
     * state even when no title view exists.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * True only when both sides exist and the service's playlist is equal to this screen's by
     * isSameAs; most UI updates depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if(audioService != null) {
            if(playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Syncs title, time and buttons with the service, but only for this screen's playlist. The
     * title is rewritten only when trackTitleView is null, which is the case after onStop or
     * playTrack nulled it, so a plain refresh does not overwrite text set by broadcasts.
     */
    private void updatePlaybackState() {
        if(audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps just one progress chain alive, so repeated calls do not
                    // make the time tick twice a second.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Track to play from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * serviceBindingRequested stops onStart from binding again while an earlier bind is still
     * waiting for onServiceConnected; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112102_activity_title);

        // The controls stub is replaced by the radio_controls layout; with NO_ID the inflated root
        // keeps its own id. If inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View rli = viewStub.inflate();
            if(rli == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are optional in the layout, so each listener is set only when the view exists.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationId == -1) {
            stationId = StationNames.getAccentColor(this);
        }

        // This local shadows the field on purpose for the maxAge decision below; a saved
        // pendingTrackItem counts as showing info because its lookup still has to finish in a
        // dialog.
        boolean showingTrackInfo = false;

        if(savedInstanceState != null) {
            showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        // A saved bundle means the activity is being recreated, for example after rotation.
        boolean started = savedInstanceState != null;

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the launcher gives true; a rotation (bundle present) or a launch
        // with fromNotification gives false, so playback is not restarted.
        autoPlayOnStart = !started && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Expandability is recomputed only on a fresh create, since the
        // bundle already holds it, and the spinner resumes if an expand is in flight.
        if(Radio112102_PlaylistManager.isLoadingOrExpanding(this))
        {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112102_track_types, R.array.Radio112102_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio112102_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112102_track_types, R.array.Radio112102_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // maxAge is sent as MAX_AGE_MILLISECS: 0 while a track info dialog is up or being
                // restored, otherwise 86,400,000 ms, which is 24 hours.
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built in place from the resource arrays and the
                // fixed path, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112102/radio_playlist_484517_504518_112102";
                expander = expander.withResources(this, R.array.Radio112102_track_files, R.array.Radio112102_track_titles, R.array.Radio112102_track_descriptions, R.array.Radio112102_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupRecyclerAdapter();
            }
        }

        // Volume change should apply to the media stream
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded here and again in onDelayedAdLoad.
        AdManager.loadBanner(this, adViewLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adViewLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type extra 3 go along in the bind intent.
        if(serviceBound == false && serviceBindingRequested == false) {
            serviceBindingRequested = true;
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so one start/stop pair registers it exactly once.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the new binding connects, using whatever audioService reference is still
        // held, since onStop does not clear it.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, and never done for
        // non-expandable playlists.
        if(playlistExpandable && Radio112102_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // Stops a running cache refresh so its background loop ends.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the once-a-second progress chain while the screen is not visible.
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping these views makes them be looked up again on next use, and a null
        // trackTitleView lets updatePlaybackState rewrite the title after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back; the info dialog's scroll offset is read from its
     * scroll view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null) {
                int scrollY = scroller.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playlist state are saved on every pause, so they survive even if the
        // activity is never stopped.
        saveListState();
        retainingConfiguration = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info lookup so it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Cleared only here; onStop leaves the reference in place.
        audioService = null;

        super.onDestroy();
    }

    /**
     * color -1 means take the text color from the toolbar theme, keeping the previous themeColor
     * when the theme has none. The chosen color tints the play, pause and stop icons with SRC_IN
     * and colors the title and time text.
     */
    private void applyToolbarColor(int color) {

        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                int dataColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                themeColor = dataColor;
            }
        }
        else
        {
            themeColor = color;
        }
        toolbarTextColor = themeColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), themeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if(playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if(pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if(stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bodyTextColor, int titleTextColor) {
        // A body color of -1 means no swatch color; the controls background is left as it is and
        // only the foreground colors are reapplied.
        if(bodyTextColor != -1) {
            toolbarSwatchColor = bodyTextColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Share is forced into the toolbar as an icon when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a spinner request deferred while the
     * menu did not exist is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Cases that leave result false fall through to the superclass handler at the end.
        switch(item.getItemId()) {

            case R.id.refresh:
            {
                // The scroll row is saved before expanding so setupRecyclerAdapter can restore it
                // when PLAYLIST_EXPANDED rebuilds the list.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;

            case R.id.stop:
            {
                if(audioService != null) {
                    // Stop is sent to the service as an intent so it is handled by the service
                    // itself.
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                result = true;
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            // The shuffle choices leave result false, so the superclass also sees these items.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
            }
            break;

            // Share text is built in order of preference: the service's now-playing title (skipped
            // when it equals no_track) plus the uri of a remote item; otherwise the playlist's
            // current item through buildNowPlayingText; and if still empty, listening_to with the
            // station name.
            case R.id.share: {
                String text = "";
                if((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
                    {
                        text += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }
                if (text.length() == 0)
                {
                    text += getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                // Sent as plain text with ACTION_SEND so any app that takes shared text can
                // receive it.
                Intent resultIntent = new Intent(Intent.ACTION_SEND);
                resultIntent.setType("text/plain");
                resultIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(resultIntent);
                result = true;
            }
            break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play always hands this screen's playlist to the service first, so the play intent's
            // TRACK_INDEX (the current index, or 0 without a playlist) refers to this list.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
                // When the service is on this playlist it moves the track; otherwise only the
                // local cursor moves and rows are redrawn, with no playback started.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next) {
                // Next mirrors previous, advancing the local cursor with MANUAL as the reason when
                // the service is on another playlist.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, showing a toast with the new state.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                switch(mode) {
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
     * One toast is reused so a quick series of messages replaces the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if(message != null) {
            if(message.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to both this screen's playlist and the service's playlist, then
     * persists its name under PLAYLIST_MODE; the toast shows only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = null;
        if(audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if(activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null) {
            if(message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Repeat goes through the service's setter and onto the local playlist, and is persisted under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null) {
            if(message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void updateControls(boolean isPlaying) {
        // Example: the service is playing another screen's station, so isPlaying becomes false
        // here and this screen shows play, hides pause.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maximumAge) {
        Intent i = new Intent("com.galravik.usanycradio.Radio112102.PlaylistManager.action.LOAD", null, this, Radio112102_PlaylistManager.class);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112102_playlist.json");
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(i);
    }

    /**
     * Seeds the manager with a playlist built from the fixed path before sending EXPAND with the
     * resource array ids and SAVE_AFTER_EXPANDING set. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.galravik.usanycradio.Radio112102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112102_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112102/radio_playlist_484517_504518_112102";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist resource = expander.build();
        Radio112102_PlaylistManager.setCurrentPlaylist(resource);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112102_track_files);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112102_track_titles);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112102_track_descriptions);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112102_track_types);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112102_playlist.json");
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Sets the current index before reading the row from the adapter; nothing is sent when the
     * adapter, the row or the service is missing.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio112102.this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the title view makes the next updatePlaybackState rewrite the title with
                // the new track.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected then syncs the UI.
                if(serviceBound == false) {
                    serviceBindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackState();
                }
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private CacheRefreshTask cacheTask;

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
     * naming the JSON file is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.galravik.usanycradio.Radio112102.PlaylistManager.action.SAVE", null, this, Radio112102_PlaylistManager.class);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112102_playlist.json");
        Radio112102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * If the refresh item does not exist yet, the request is kept in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; otherwise any phone type other than 0
        // (PHONE_TYPE_NONE) does.
        boolean available = (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
        return available;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(state));
        return mounted;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch(type) {
            case 1:
                res = R.string.ringtone;
                break;

            case 2:
                res = R.string.notification_sound;
                break;

            case 4:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone (type 1) needs telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type; each failed
     * check shows its own toast.
     */
    private void setRingtoneFromItem(int itemNumber, int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemNumber)) {
                    item = playlist.getItem(itemNumber);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if((isTelephonyAvailable() == false) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ri = new Intent(this, SetRingtoneService.class);
                        ri.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                        ri.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ri.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ri);
                    }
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package and onActivityResult resumes from there, while cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, REQ_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * The second parameter carries the chosen row's position, which is passed on as
     * setRingtoneFromItem's item number. Without storage permission the request is either
     * explained in a dialog first or asked for directly, and onRequestPermissionsResult finishes
     * it; with permission the sound is set at once.
     */
    private void setSoundWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which holds the requestCode
                                // given to this call.
                                ActivityCompat.requestPermissions(Radio112102.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch(requestCode) {
                case PERM_WRITE_SETTINGS_FOR_RINGTONE:
                    setRingtoneFromItem(type, 1);
                    break;
                case PERM_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND:
                    setRingtoneFromItem(type, 2);
                    break;
                case PERM_WRITE_SETTINGS_FOR_ALARM_SOUND:
                    setRingtoneFromItem(type, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id the row position; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneEnabled && isTelephonyAvailable()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if(notificationSoundEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if(alarmSoundEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id is the row position, with -1 passed to the superclass. Groups 1 to 4 and 6 come from
     * onCreateItemContextMenu; groups 11 to 19 select the cache and playback actions handled
     * below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if(index != -1) {
            result = true;
            switch (item.getGroupId()) {
                case 6: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // The item is stored before showing dialog 3, because preparing that
                            // dialog starts the lookup for pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1: {
                    if(ringtoneEnabled) {
                        // With write-settings access the storage permission is checked next;
                        // otherwise the user is sent to the system screen first.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_WRITE_SETTINGS_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERM_WRITE_SETTINGS_FOR_RINGTONE, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if(alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_WRITE_SETTINGS_FOR_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERM_WRITE_SETTINGS_FOR_ALARM_SOUND, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if(notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERM_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }

                case 4: {
                    if(shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem resource = playlist.getItem(index);
                            if (resource != null) {
                                // The same buildNowPlayingText used by the toolbar share, falling
                                // back to the station name when empty.
                                String textToShare = buildNowPlayingText(resource);
                                if (textToShare.length() == 0)
                                {
                                    textToShare = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    // Groups 14 and 15 both play the row through playTrack.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 19:
                {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cache actions call the bound cache service directly when available
                            // and otherwise send an intent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    if((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 11:
                {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download-then-play applies only to downloadable items that are not live
                        // streams.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from being matched to
                            // and reused for an earlier one with an equal intent.
                            int requestCode = IdGenerator.next();
                            Playlist trackPlaylist = playlist;
                            String title = audioItem.title;
                            Intent targetIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, Radio112102.this, AudioService.class);
                            targetIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                            targetIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (trackPlaylist != null) {
                                targetIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            targetIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112102_PlaylistManager.getActionPrefix());

                            if (title != null) {
                                if (title.isEmpty() == false) {
                                    targetIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                                }
                            }
                            // The play intent carries a pending load intent for the saved JSON
                            // playlist together with the playlist id and manager prefix.
                            Intent loadIntent = Radio112102_PlaylistManager.createLoadIntent(this, "Radio112102_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            targetIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, targetIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // The play PendingIntent is given to the cache service with
                                    // the download request, or sent as AUTOPLAY_INTENT in the
                                    // fallback intent.
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }


                case 12:
                {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 18:
                {
                    if((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        // Only the current track of the service's playlist, which is this
                        // screen's, is reset in the player; for any row the cache item number is
                        // set to 0 when the cache service is bound, and rows redraw only if
                        // something changed.
                        boolean currentTrackSelectable = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if(currentTrackSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemNumber(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 16:
                {
                    if((audioService != null) && (playlist != null)) {
                        boolean currentTrackSelectable = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        // Pause and stop from the row menu act only on the service's current track
                        // of this playlist; other rows are ignored.
                        if(currentTrackSelectable)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if((audioService != null) && (playlist != null)) {
                        boolean currentTrackSelectable = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if(currentTrackSelectable)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }

                default: {
                    result = super.onContextItemSelected(item);
                }
            }
       }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Called when a lookup finishes; the fields are cleared at once and the dialog work is posted
     * to the UI thread through handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded before the info dialog is shown.
                    removeDialog(3);
                    if ((result != null) && (result != TrackInfo.empty())) {
                        String property = System.getProperty("line.separator");
                        // Example: item title "Jazz" and song title "Tune" give "Jazz", two line
                        // separators, then "Tune"; an empty song title leaves just "Jazz".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property + property + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String shoutcast = "";
                        // Status reads online for any non-zero status, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast += (getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast += property + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += property + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += property + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += property + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Package-level entry points that let helper classes update this activity's private lookup
     * state; the clear* helpers return the cleared value.
     */
    static void showTrackInfo(Radio112102 radio, AudioItem item, TrackInfo result) {
        radio.showTrackInfo(item, result);
    }

    static int clearTrackInfoScrollY(Radio112102 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112102 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112102 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * One listener serves both buttons, so callers switch on the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean isHtmlChanged(String html) {
        // False for a null uri and for one equal to lastBadHtml; any other uri counts as changed.
        boolean changed = html != null && html.equals(lastBadHtml) == false;
        return changed;
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's cache path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its value is non-empty and is hidden with
                // GONE otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if ((artist != null) && (artist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(artist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if ((album != null) && (album.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(album);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if ((year != null) && (year.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(year);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcast = trackInfoShoutcast;
                    if ((shoutcast != null) && (shoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(shoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    String description = trackInfoDescription;
                    if ((description != null) && (description.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(description);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; earlier, the saved offset could be cut short.
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams are looked up with ShoutcastInfoTask only when the uri differs
                    // from lastBadHtml; otherwise an empty result goes straight to showTrackInfo.
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            pendingTrackItem = item;

                            Radio112102Closure15 listener = new Radio112102Closure15(this, item);

                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            TrackInfo result = TrackInfo.empty();
                            showTrackInfo(item, result);
                        }
                    } else {
                        pendingTrackItem = item;

                        Radio112102Closure16 listener = new Radio112102Closure16(this, item);

                        // Bundled assets are read through a file descriptor; anything else is
                        // fetched from its uri by RemoteInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and file "a.mp3" give "radio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String path = (folder != null) && (!"".equals(folder)) ? folder + '/' + file : file;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio112102Closure17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, preparing the progress dialog only posts a helper to
                    // the UI thread.
                    if (handler != null) {
                        handler.post(new Radio112102Closure18(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {

            // Dialog 2 shows the track info layout; both OK and cancel clear showingTrackInfo so
            // it is not restored after rotation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            break;

            // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the lookup task
            // and removes the dialog so the next request builds a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                result = super.onCreateDialog(id);
            }
            break;
        }

        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed: an EXPANDED status re-expands, a SAVED status
        // reloads with a 24-hour limit, and any other status does nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112102_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_WRITE_SETTINGS_FOR_RINGTONE: {
                // Only the first result is checked; pendingPermissionType holds the row position
                // chosen earlier.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 1);
                }
                break;
            }

            case PERM_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 2);
                }
                break;
            }

            case PERM_WRITE_SETTINGS_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, 4);
                }
                break;
            }

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQ_CODE_MANAGE_WRITE_SETTINGS:
            {
                // On return from the system screen, a granted write-settings access resumes the
                // pending request, which then checks storage permission; otherwise the request is
                // dropped.
                if(canWriteSettings() == true) {
                    if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingPermissionType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private int displayRotation = -1;

    /**
     * Builds listening_to text for an item. Album, artist and year go in parentheses after the
     * title, separated by commas, and a remote item adds its uri after a space. Example: title
     * "Show", album "Live", artist "Band", no year gives "Show (Live, Band)". With no title the
     * uri alone is used, and a null item yields listening_to of an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if(hasAlbum || hasArtist || hasYear) {
                title += " (";

                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }

                title += ")";
            }
            result = title;

            if(item.isRemote()) {
                if(result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        }
        else if((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            result = item.uri;
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player's state.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The activity whose playlist, audio service and cache service the task reads.
         */
        Radio112102 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without both a playlist and a bound cache service, and false
            // is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canAccessFiles = CacheSettings.isEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A row marked cached loses the flag when caching is disabled
                                    // or its file is gone; a DOWNLOADED row without the flag gets
                                    // it back if the file exists, or drops to NONE.
                                    if (!(canAccessFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canAccessFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only when auto-download is on; a
                                // row still marked PLAYING or STREAMING that is not the service's
                                // current item is set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; when it is stopped the row is skipped and left as
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-flag and DOWNLOADED checks run; no
                    // playback states are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (canAccessFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canAccessFiles && activity.cachedFileExists(cacheItem.fileName)) {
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
