/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, mostly by sending it action intents. onStart binds to the service and registers
 * local broadcast receivers. The connection callback reconciles this screen's playlist with the
 * service's and starts any pending auto-play, while the receivers and a one-second polling
 * Runnable keep the title, time text, seek bar and play/pause buttons current. Expandable
 * playlists are loaded, expanded and saved by Radio112100_PlaylistManager, whose broadcasts swap
 * the playlist in. Track info is fetched behind progress dialog 3 and shown in dialog 2, and
 * assigning a sound goes through chained permission requests.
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
 * The activity is the click listener for the control buttons and also the adapter's track-click
 * and row context-menu callback, so all user input on this screen funnels into the handlers below.
 */
public class Radio112100 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the "material" parent can be reached from here.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    // Intent request codes
    private static final int SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Bundle key under which lastLoadedHtml is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle key for statusText; when onCreate finds a value under it, the value goes straight
     * back onto the title view through setTrackTitle.
     */
    private static final String CURRENT_TITLE = "StatusText";

    // Retained values across instances
    int appIconRes;
    /**
     * isDifferentFromLastHtml compares a live-stream URI against this value. When they are equal,
     * onPrepareDialog shows the info dialog with empty info and starts no ShoutcastInfoTask. The
     * value survives recreation through the instance-state bundle.
     */
    volatile String lastLoadedHtml;

    // Instance data
    private Playlist playlist;
    /**
     * Assigned in onCreate. playTrack, onClick, applyPlaylistState callers and the broadcast
     * receivers call getAdapter on it without a null check, so they rely on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListState and restoreListScroll use it to store and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;         // true if the playlist can be expanded w/additional info about the tracks
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and captures it in refreshMenuItem.
     * When false, it removes the item and clears the reference. Saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshAction when the menu item does not exist yet, and consumed by
     * onCreateOptionsMenu once the item appears.
     */
    private boolean startProgressWhenReady;     // true if progress action should be started when action becomes ready
    /**
     * Lets onStart skip a second bindService call while an earlier bind is still waiting for
     * onServiceConnected. onStop resets it together with serviceBound.
     */
    private boolean bindRequested;              // true if serviceConnection bind request was issued
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated, and
     * cleared again in onPause.
     */
    private boolean configRetained;
    private boolean serviceBound;               // true if bound to service
    /**
     * Computed in onCreate and consumed either by the service connection or by
     * refreshPlaylistView, whichever runs with both a playlist and a service available.
     */
    private boolean autoPlayPending;            // true if playback should start automatically after binding
    /**
     * The constructor starts all three at false. They gate both the ringtone, notification and
     * alarm entries (groups 1 to 3) in onCreateItemContextMenu and the handling of those groups in
     * onContextItemSelected.
     */
    private boolean canSetRingtone, canSetNotificationSound, canSetAlarmSound;
    /**
     * Gates the per-row share entry (group 4) and its handling. The toolbar share action is
     * governed separately by showShareAction.
     */
    private boolean canShare;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
     * it removes the item from the menu.
     */
    private boolean showShareAction;
    /**
     * The blink tick sets the time view's visibility from this value and then flips it, so
     * successive ticks alternate between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Holds type 1, 2 or 3 (ringtone, notification or alarm sound). The same number is used as the
     * runtime permission request code, and -1 means nothing is pending.
     */
    private int pendingPermissionRequest;       // tracks a pending permission request while awaiting the user's answer
    /**
     * Paired with pendingPermissionRequest. Both are reset to -1 together whenever a request is
     * answered, declined or cancelled.
     */
    private int pendingTrackIndex;              // tracks the track index related to an outstanding pendingPermissionRequest
    /**
     * Starts at a constant set in the constructor. applyToolbarTheme replaces it with the theme or
     * swatch text color and applies it to the play, pause and stop icons and to the title and time
     * texts.
     */
    private int toolbarTextColor;
    /**
     * applyToolbarTheme derives it from the toolbar theme using toolbarTextColor as the base.
     */
    private int toolbarAccentColor;
    /**
     * Holds the last non-default swatch background, which is painted onto the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that creates the
     * activity. Posted work runs after the current callback returns, which lets onPrepareDialog
     * and showTrackInfo change dialogs outside the dialog callback.
     */
    private final Handler handler;
    /**
     * Kept and reused by showToast, so a new message replaces the text of the current toast
     * instead of queuing another one.
     */
    private Toast toast;
    /**
     * -1 means no track. onCreate reads it from the AutoPlayTrack intent extra, and it is reset to
     * -1 once either the service connection or refreshPlaylistView has acted on it.
     */
    private int autoPlayTrack;                  // used to determine whether a track should auto-play
    /**
     * Captured from the scroll view in onSaveInstanceState, restored in onCreate, applied after
     * layout in onPrepareDialog, and reset to 0 whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;                       // used to maintain dialog scroll position across config change
    /**
     * Overwritten from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode;              // flags which type of player to use
    /**
     * Recorded from the default display in onCreate and stays -1 if no display is available.
     */
    private int displayRotation;                // used to determine if the activity was rotated

    // UI data
    private MenuItem refreshMenuItem;           // used to start and stop the refresh progress
    private ImageButton playButton;             // used to toggle the visibility of pause and play
    private ImageButton pauseButton;            // used to toggle the visibility of pause and play
    private ImageButton stopButton;
    /**
     * Cleared in onStop and in playTrack, so the next setTrackTitle looks it up again.
     * syncPlaybackUi treats null as the signal to push the service's now-playing text.
     */
    private TextView trackTitleView;            // shows the now playing text
    private TextView timeCurrentView;           // used to show the current time position
    /**
     * onCreate never looks it up; only the Stopped broadcast does, and onStop clears it. Every
     * progress path therefore handles null by updating only the time text.
     */
    private SeekBar seekBar;                    // used to show the current track progress
    /**
     * Set by showTrackInfo and cleared by the dialog's OK and cancel listeners. When true at
     * creation, onCreate passes a maximum age of 0 to the playlist load instead of one day.
     */
    boolean showingTrackInfo;                   // used to flag whether the track info dialog is showing
    /**
     * Holds the last text given to setTrackTitle. Stop handling compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    // These are used to store the data for track info since the pendingItem is only set while
    // retrieving the data.
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    AudioItem pendingItem;                      // track for which info is being retrieved
    /**
     * Cancelled with interruption when the progress dialog is cancelled and in onDestroy.
     * showTrackInfo and the static clear helper set it back to null when a lookup ends.
     */
    TrackInfoTask infoTask;                          // task to retrieve info for pendingItem

    // Connections
    private AudioServiceReceiver audioReceiver;       // handles receiving playback progress messages
    private SetRingtoneReceiver ringtoneReceiver;     // handles notifications from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver; // handles notifications from PlaylistManager

    /**
     * The connection callbacks below run on the main thread after bindService in onStart or
     * playTrack.
     */
    private ServiceConnection audioConnection;  // handles connection to AudioService
    private AudioService audioService;          // access to playback service
    /**
     * Holds the connection for the cache service. Its connect callback selects the shared cache
     * file, and its disconnect callback clears cacheBound and cacheDialogRef.
     */
    private ServiceConnection cacheConnection;  // handles connection to AudioCacheService
    /**
     * Null until the cache connection arrives. Context-menu cases fall back to sending DOWNLOAD or
     * DELETE intents while it is null.
     */
    private AudioCacheService audioCacheService; // access to cache service
    private boolean cacheBound;                 // tracks whether cache service bind has completed
    private CacheSession cacheDialogRef;

    /**
     * Process-local broadcast channel, obtained in onCreate. The three receivers are registered on
     * it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created in the instance initializer, so it exists before onCreate. startBlinking and
     * stopBlinking drive it from playback state changes.
     */
    private BlinkTimer blinkRunner;             // triggers a timed blink on the current timer view
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
     * own after a pause or stop. onStop removes pending posts from timeCurrentView.
     */
    private Runnable progressRunner;    // used to synchronize with service for current time and seek position
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    {
        // On connect, the service is unwrapped from the binder's serviceRef and marked bound, and
        // the controls are refreshed before the playlists are reconciled. This way the UI reflects
        // the service even when this screen has no playlist yet.
        audioConnection = new ServiceConnection() {
            @Override public final void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                syncPlaybackUi();
                if(audioService != null) {
                    // Resumes the blinking time text when the service is paused on this screen's
                    // playlist, matching what the Paused broadcast does.
                    if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                    if(playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A null or zero-size service playlist means nothing has been loaded
                        // there, so this screen's list is handed over with auto-play off. Playback
                        // still needs an explicit play action.
                        if(servicePlaylist == null || servicePlaylist.size() == 0) {

                            // The service has nothing loaded, so load it.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else {

                            // See if the service is playing a version of what we have.
                            if(playlist.isSameAs(servicePlaylist)) {

                                // Bring this one up to date with the service.
                                playlist = servicePlaylist;
                                // Adopting the service's instance means the current index the
                                // service advances is the same one the list displays.
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Make the adapter use the version held by the service.
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }

                        // Start playing if triggered.
                        if(autoPlayTrack >= 0) {
                            // An explicit AutoPlayTrack index takes priority over the default
                            // auto-play. Both flags are cleared so that a later reconnect after
                            // onStop and onStart does not start playback again.
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if(autoPlayPending) {
                            // The default auto-play starts track 0 only when the service is
                            // stopped, or paused on a different playlist. A service that is
                            // playing, or paused on this same playlist, keeps its state, so a
                            // user's pause is not overridden.
                            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }
            }
            @Override public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes here; audioService keeps its reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override public final void onServiceConnected(ComponentName name, IBinder service) {
                // Selects audio_cache.dat as the active cache, then calls mergeAndDelete with this
                // screen's own cache file name.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio112100_cache.dat");
            }
            @Override public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheDialogRef = null;
            }
        };

        // Each tick flips the time view between visible and invisible, and BlinkTimer sets the
        // pace. stopBlinking stops the timer and forces the view visible again, so the text never
        // stays hidden.
        blinkRunner = new BlinkTimer(new Runnable() {
            @Override public final void run() {
                if(timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        progressRunner = new Runnable() {
            @Override public final void run() {
                // Does nothing once audioService is null, which ends the polling loop after
                // onDestroy.
                if (audioService != null) {
                    if(seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 from getPosition means the service has no position. The seek bar
                        // still receives -1, while the text shows 0:00 instead of a formatted
                        // time.
                        if(position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if(audioService.isPlaying()) {
                            // The repost goes on the seek bar here and on the time view in the
                            // branch below. Either way the next run happens about one second
                            // later, and only while playing.
                            seekBar.postDelayed(progressRunner, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressRunner, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * The instance initializer above runs before this body, so the connections and runners already
     * exist. The body sets the -1 markers used throughout: no pending permission or track, no
     * auto-play index, no rotation recorded and no icon resource yet.
     */
    public Radio112100() {
        super();

        appIconRes = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        handler = new Handler();
        toast = null;
        toolbarTextColor = -536870913;
        toolbarAccentColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        canSetRingtone = canSetNotificationSound = canSetAlarmSound = false;
        canShare = true;
        showShareAction = true;
        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Play hands this screen's playlist to the service and sends the play action with the
     * playlist's current index, or 0 when there is no playlist. Pause and stop only send their
     * actions when the service is bound. A null view is ignored.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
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
                // When the service is playing this list, previous and next go through it and
                // playback continues. Otherwise only the local current index moves and the list is
                // redrawn, so the highlight changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    // Update the item views to show the new current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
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

                    // Update the item views to show the new current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * viewId is the row's playlist index and becomes each menu item's id, so onContextItemSelected
     * reads the index back from getItemId. The group id encodes the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid index produces an empty menu.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if(playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony. isPhoneAvailable counts a device with no
            // TelephonyManager as having a phone.
            if(canSetRingtone && isPhoneAvailable()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotificationSound) {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }
            if(canSetAlarmSound) {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(canShare) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override public final void onTrackClick(int position) {
        if(position >= 0) {
            playTrack(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Dispatches on the group id assigned when the menu was built and uses the item id as the
     * playlist index. An id of -1 or an unknown group goes to the superclass. Every listed group
     * returns true, even when a guard inside the case does nothing.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case 1: {
                // On API 23 and later, without WRITE_SETTINGS access the user is first asked to
                // grant it on the system screen. onActivityResult then continues to the
                // storage-permission step with the same type and index.
                if(canSetRingtone) {
                    if(canWriteSettings()) {
                        requestAudioSetPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if(canSetNotificationSound) {
                    if(canWriteSettings()) {
                        requestAudioSetPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if(canSetAlarmSound) {
                    if(canWriteSettings()) {
                        requestAudioSetPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the chosen track's formatted title, details and remote URI as plain text
            // through ACTION_SEND. With no playlist or no item at that index, a toast is shown and
            // no activity is started.
            case 4: {
                if(canShare) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            String nowListening = buildListeningText(track);
                            if(nowListening.length() == 0) {
                                nowListening = getString(R.string.listening_to, StationNames.getStationName(this, appIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {                   // show track info
                if(playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if(item1 != null) {
                        pendingItem = item1;
                        // The onPrepareDialog method will automatically start the retrieval of the info.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {

                // Download the track to the cache and play it afterwards.
                if(playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // One request code from IdGenerator.next goes to the play PendingIntent
                        // and another to the nested reload PendingIntent. PendingIntent matching
                        // ignores extras, so distinct codes stop one from replacing another that
                        // has the same action and component.
                        int requestCode = IdGenerator.next();

                        Playlist playlistRef = playlist;
                        String title = item1.title;

                        // The deferred play intent carries the exact index, the playlist id, the
                        // manager's action prefix, the title when non-empty, and a PendingIntent
                        // that reloads Radio112100_playlist.json. This gives AudioService what it
                        // needs to play the track after the download.
                        Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if(playlistRef != null) {
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112100_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio112100_PlaylistManager.createLoadIntent(this, "Radio112100_playlist.json");
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // When the cache service is bound, the download is queued directly with
                        // the autoplay intent. Otherwise the same request is sent as a DOWNLOAD
                        // intent with AUTOPLAY set to true and the intent attached.
                        if(pendingIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(item1.uri, false, true, pendingIntent);
                            } else {
                                // The cache service isn't bound, so issue the download through an intent.
                                Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads only, without autoplay. It uses the same split as group 11: a direct call
            // when the cache service is bound, and a DOWNLOAD intent when it is not.
            case 12: {

                // Live streams are not downloadable, only download the audio tracks
                if(playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item1.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this case does nothing.
            case 13: {
                if(playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if(item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            }
            // Both groups just play the chosen index, the same way a row tap does.
            case 14:
            case 15: {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {   // Pause cached audio
                if(audioService != null && playlist != null) {
                    // Acts only when the chosen row is the service's current track on this same
                    // playlist, so choosing another row never pauses whatever is currently
                    // playing.
                    boolean isCurrentTrack = false;
                    if(playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    }
                    if(isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {   // Stop cached audio
                if(audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    if(playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    }
                    if(isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {   // Delete downloaded
                if(audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    if(playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    }
                    // For the current track, playback is reset before the cache item number is
                    // zeroed. For any other row, only the cache entry changes, and only when the
                    // cache service is bound. The list redraws only if one of these happened.
                    boolean channelChanged = false;
                    if(isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        channelChanged = true;

                        if(audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(position), 0);
                        }
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getUri(position), 0);
                        channelChanged = true;
                    }
                    if(channelChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Falls back to a DELETE intent with the item URI when the cache service is not bound.
            case 19: {

                // Delete the cached file
                if(playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if(item1 != null) {
                        if(audioCacheService == null) {
                            Intent removeIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                            startService(removeIntent);
                        } else {
                            audioCacheService.deleteFile(item1.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }
    
    /**
     * The class names come from a string-array resource rather than code.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112100_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted, the
     * remembered type and track continue to the storage-permission step; if not, the pending pair
     * is reset. Every request code, including this one, is then passed to the superclass.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestAudioSetPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the radio controls, wires the buttons, restores dialog and menu flags from the
     * bundle, and then either asks the playlist manager to load an expandable playlist or builds a
     * fixed one from resource arrays. The service is bound later, in onStart, so auto-play
     * decisions made here wait in autoPlayTrack and autoPlayPending.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112100_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of being
            // given a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is still unset, and clicks on all three are routed
        // to onClick.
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

        // setHasFixedSize below lets RecyclerView skip re-measuring itself when only the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the child layout size in the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appIconRes == -1) {
            appIconRes = StationNames.getAccentColor(this);
        }

        // Check if any state can be retrieved from a prior instance.
        boolean showingTrackInfoState = false;
        if(savedInstanceState != null) {
            // A pending info lookup also counts as showing track info, so in that case the load
            // below passes a maximum age of 0 as well.
            showingTrackInfo = showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastLoadedHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                showingTrackInfoState = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(CURRENT_TITLE);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if the playlist should be auto-played after binding to the service.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is on only for a fresh launch. Opening from the notification or recreating
        // from saved state must not restart playback.
        autoPlayPending = (fromNotification || savedInstanceState != null) ? false : true;

        // While the manager is already loading or expanding, for example across a rotation, no new
        // request is sent. On a fresh start the flags are recomputed; otherwise the restored ones
        // are kept. The refresh progress reappears if an expansion is running.
        if(!Radio112100_PlaylistManager.isLoadingOrExpanding(this)) {

            // An expandable playlist is loaded through the playlist manager, any other one
            // is built directly from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112100_track_types, R.array.Radio112100_track_files);
            if(playlistExpandable) {

                // expandable playlist
                needRefreshAction = true;
                // 86400000 ms is one day, passed as the load request's maximum age. 0 is passed
                // instead while track info is showing or being fetched.
                long maxAge = (showingTrackInfo || showingTrackInfoState) ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with automatic load mode and repeat off, and it is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112100/radio_playlist_484517_504518_112100";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio112100_track_files, R.array.Radio112100_track_titles, R.array.Radio112100_track_descriptions, R.array.Radio112100_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaybackMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112100_track_types, R.array.Radio112100_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio112100_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup advertising.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the device rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Stored for comparison with a later rotation; it stays -1 when no default display is
            // available.
            displayRotation = display.getRotation();
        }

        // Initially set the theme toolbar colors.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the track details and clears showingTrackInfo however it is closed. Dialog 3
     * is an indeterminate progress dialog whose cancel aborts a running lookup and removes the
     * dialog, so a fresh one is created next time. Other ids go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * refreshMenuItem is captured here, so a refresh that was requested before the menu existed
     * (startProgressWhenReady) starts its progress indicator now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefreshAction the refresh item is removed, and the reference is cleared so
        // that show and hide calls do nothing.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference. The binding itself was
     * already released in onStop.
     */
    @Override public void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track placeholder, followed by
     * the remote URI of its current item. Without a service track it formats the playlist's
     * current item. If the text is still empty, it falls back to the station name.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowListening = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowListening = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(nowListening.length() > 0) {
                            nowListening += " ";
                        }
                        nowListening += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowListening = buildListeningText(currentItem);
                }
                if(nowListening.length() == 0) {
                    nowListening = getString(R.string.listening_to, StationNames.getStationName(this, appIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                startActivity(intent);
                result = true;
                break;
            }

            // Playlist mode actions
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;             // Let the superclass handle it as well
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;             // Let the superclass handle it as well
                break;
            }

            // Repeat mode actions
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {       // Repeat single track indefinitely
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {           // Repeat all tracks indefinitely
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // The scroll row is saved first so that restoreListScroll returns to it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            // Sends the stop action when bound, and reports the item as handled either way.
            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
        }

        // Items left unhandled, including the shuffle items whose result stays false, also go to
        // the superclass.
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The scroll row and playlist state are written here, before the activity can be stopped or
     * killed.
     */
    @Override public void onPause() {
        super.onPause();

        saveListState();

        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is about to show. For dialog 2 it fills each field, hiding
     * the heading, divider and text of any value that is null or empty. For dialog 3 it starts the
     * lookup for pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Filling is skipped when the dialog is re-shown after showingTrackInfo was
                // cleared, so old values are not written in.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackArtist != null && trackArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackAlbum != null && trackAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackYear != null && trackYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackShoutcast != null && trackShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackDescription != null && trackDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posting waits until after layout, when the scroll view has its
                                // content height. A scrollTo call made before layout could be cut
                                // short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Track info
            case 3: {    // Starting to get track info
                // A live stream whose URI equals lastLoadedHtml shows the dialog with empty info
                // and starts no task. Any other live stream gets a ShoutcastInfoTask on its URI.
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live streams get the station info, other tracks get their media info.
                    if (item.type.isLiveStream()) {
                        if(isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            Radio112100Closure15 listener = new Radio112100Closure15(this, item);
                            ShoutcastInfoTask loader = new ShoutcastInfoTask(listener);
                            infoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            // Set the track info and show it.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio112100Closure16 listener = new Radio112100Closure16(this, item);
                        // Assets are opened with the playlist folder prefixed when one is set:
                        // folder "music" with uri "a.mp3" opens "music/a.mp3". Remote tracks go to
                        // a RemoteInfoTask instead.
                        if (item.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(listener);
                            infoTask = loader;

                            // Asset stored audio file.
                            try {
                                String updateUrl = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    updateUrl = playlist.folder + "/" + item.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(updateUrl);
                                loader.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException ioe) {

                                // Unable to get track info from assets folder
                                ioe.printStackTrace();

                                // The task never started, so both lookup fields are cleared here,
                                // and the follow-up closure is posted to run after onPrepareDialog
                                // returns.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio112100Closure17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask loader = new RemoteInfoTask(listener);
                            infoTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, a closure is posted to run after this method returns
                    // instead of starting a lookup.
                    if (handler != null) {
                        handler.post(new Radio112100Closure18(this));
                    }
                }
                break;
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1, 2 and 3 are the sound types passed as request codes by requestAudioSetPermission. A
     * grant in the first result sets the remembered track as that sound type.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared whatever the outcome, including denials and codes handled by
        // the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
        
    /**
     * On return from the stopped state, an expandable playlist is resynced: EXPANDED status runs
     * the expansion again, SAVED reloads the list with a one-day maximum age, and any other status
     * leaves it unchanged.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {

            // Refresh the playlist according to the state it was left in.
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio112100_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change before delegating to
     * the superclass.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to reopen the track-info dialog and restore the refresh and playlist
     * flags, under the same keys onCreate reads.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastLoadedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is only stored while the dialog is up. Otherwise the key is not
        // written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(CURRENT_TITLE, statusText);
    }

    /**
     * Rereads the player type, then binds with BIND_AUTO_CREATE, which creates the service if
     * needed. It registers the receivers and updates the controls right away in case the service
     * is already connected.
     */
    @Override public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !bindRequested) {
            // Set before binding so that a second onStart, or a playTrack call, does not bind
            // again while this connection is still pending.
            bindRequested = true;

            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            Radio112100.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is absent, and onStop sets it to null after
        // unregistering, so each start/stop pair registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // if already playing, then catch up with where we are.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, releases the service binding and all three receivers, and removes
     * the polling posts, so nothing updates views while the screen is stopped.
     */
    @Override public void onStop() {
        super.onStop();

        if(playlistExpandable && !Radio112100_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunner);
        }

        // Cleared so that both views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its current color and
     * only the text colors are reapplied.
     */
    @Override protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTextColor) {
        if(toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. It maps state
     * changes onto the buttons, blinking and title, position updates onto the seek bar and time
     * text, now-playing text onto the title line, and errors onto the title line as well.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the playback of the current playlist is of interest.
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts that arrive while another playlist is playing leave this screen's
                // controls untouched.
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String valueString = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is absent (NullPointerException) or names
                // no PlaybackState constant (IllegalArgumentException).
                switch (AudioService.PlaybackState.valueOf(valueString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Set the initial progress position for the seeker.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Initialize the current time to 0:00.
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The seek bar is looked up here if needed, so the reset to 0 actually reaches
                    // it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time text. Playing and
                    // Preparing stop the blinking and leave the time visible.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Refresh the list so that the items show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    // While stopped, clear the text unless it already reports that there is no track.
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // An empty or absent text is replaced with the no_track placeholder.
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if(errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Walks every track of the activity's playlist on a background thread and reconciles each
     * cache entry with the files on disk and with the player. doInBackground returns whether any
     * entry changed, and onPostExecute redraws the list only then. The activity field must be
     * assigned before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio112100 activity;

        @Override protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoconfigured holds CacheSettings.isEnabled and manual holds
                // CacheSettings.isAutoDownloadEnabled. When autoconfigured is false, every cached
                // file is treated as unavailable.
                boolean autoconfigured = CacheSettings.isEnabled();
                boolean manual = CacheSettings.isAutoDownloadEnabled();

                // Synchronize the cache status for all tracks in the current playlist.
                int trackTotal;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, AudioItem.empty() is what each track
                        // is compared against instead of the service's current item.
                        currentItem = AudioItem.empty();
                    }
                    trackTotal = activity.playlist.size();
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // the walk at the next iteration.
                    for (int trackIndex = 0; trackIndex < trackTotal && !isCancelled(); trackIndex++) {

                        // Get track
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {

                            // Sync track cache state with player state
                            String playlistId = item.uri;
                            boolean isByte7 = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(playlistId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistId);
                                // The cached flag is cleared when caching is off, the file name is
                                // null or empty, or the file is no longer on disk.
                                if (cacheItem.cached) {

                                    // Clear the downloaded flag if the cached file is not available.
                                    if (!autoconfigured || activity.audioCacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                            || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(playlistId, false);
                                        result = true;
                                    }
                                } else {
                                    // An entry marked DOWNLOADED but not flagged as cached gets
                                    // the flag when its file exists, and is reset to NONE
                                    // otherwise. Either outcome counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        // If the local file doesn't exist, move the cache item
                                        // out of the downloaded state.
                                        if(autoconfigured && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setItemFlag(playlistId, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(playlistId, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // Start the download of a queued item.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live streams start downloading. PLAYING or STREAMING entries
                                // other than the current track on this playlist are reset to
                                // STOPPED.
                                if (manual && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && !(isCurrentPlaylist && isByte7)
                                        ) {
                                    activity.audioCacheService.setItemStatus(playlistId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Make sure that the status of the current track matches the player.
                            if (isCurrentPlaylist && isByte7) {
                                // The current track's status follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(playlistId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistId, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(playlistId, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {

                    // No audio service, so only the local cache status is synchronized.
                    trackTotal = activity.playlist.size();
                    // Without a service there is no current track, so only the flag and the
                    // DOWNLOADED state are checked against the disk.
                    for (int trackIndex = 0; trackIndex < trackTotal && !isCancelled(); trackIndex++) {

                        // Get track
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String playlistId = item.uri;
                            if (activity.audioCacheService.isCached(playlistId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistId);
                                if (cacheItem.cached) {

                                    // Clear the downloaded flag if the cached file is not available.
                                    if (!autoconfigured
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                            || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(playlistId, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // If the local file doesn't exist, move the cache item
                                    // out of the downloaded state.
                                    if(autoconfigured && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(playlistId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override protected final void onCancelled() {

        }

        /**
         * Every path of doInBackground returns an autoboxed boolean, so this cast and unboxing
         * never see null.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {

                // Refresh the list to show the new status of the
                // cached files.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: it swaps in loaded or expanded playlists,
     * starts an expansion when nothing could be loaded, and hides the refresh progress when an
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentPlaylist is decided before the playlist is replaced. The service counts as
            // following this screen when it has no playlist at all, or holds one that isSameAs the
            // current list.
            if("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Get the loaded items and reset the adapter dataset content.
                boolean isCurrentPlaylist = (audioService != null && audioService.getPlaylist() == null) ||
                                            (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist tempPlaylist = Radio112100_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Every load resets repeat to OFF and takes shuffle from getPlaybackMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistState runs before the list is shown and saved, so the new list
                    // already carries the service's current index and playback state.
                    applyPlaylistState(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // Start the blinker again if paused.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the expanded items and reset the adapter dataset content.
                boolean isCurrentPlaylist = (audioService != null && audioService.getPlaylist() == null) ||
                                            (audioService != null && audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist tempPlaylist = Radio112100_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);
                    refreshPlaylistView();

                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if("com.galravik.usanycradio.Radio112100.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status reacts, by hiding the refresh progress.
                // PlaylistStatus.valueOf throws for a status string that names no constant.
                String stringResult = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if(stringResult != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringResult);
                    switch(status) {

                        // Called only when an expand operation has failed.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            // do nothing
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Formats "title (album, artist, year)" from the non-empty parts and appends the URI for
     * remote items. For example, title "Song" with artist "A" and year "1999" gives "Song (A,
     * 1999)". Without a title, the URI alone is used, and the result is wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String trackTitle = "";
        if(item != null) {
            trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean includeAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean includeArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean includeYear = (trackYear != null && trackYear.length() > 0);
                if(includeAlbum || includeArtist || includeYear) {
                    trackTitle += " (";
                    if(includeAlbum) {
                        trackTitle += trackAlbum;
                        if(includeArtist) {
                            trackTitle += ", " + trackArtist;
                        }
                        if(includeYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if(includeArtist) {
                        trackTitle += trackArtist;
                        if(includeYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if(includeYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if(item.isRemote()) {
                    if(trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String playlistId = item.uri;
                if(playlistId != null && playlistId.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Radio112100 PlaylistManager functions
    private void expandPlaylist() {
        // Gives the manager an expander-built playlist, then requests expansion from the four
        // resource arrays with saving afterwards. The refresh progress starts right away, and the
        // PLAYLIST_EXPANDED or ERROR broadcast stops it.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112100_PlaylistManager.class);

        // Used by the playlist manager if no saved playlist is found.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112100/radio_playlist_484517_504518_112100";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112100_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112100_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112100_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112100_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112100_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112100_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to read Radio112100_playlist.json. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112100.PlaylistManager.action.LOAD", null, this, Radio112100_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112100_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112100.PlaylistManager.action.SAVE", null, this, Radio112100_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112100_playlist.json");
        Radio112100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll row. If the service is connected, pending auto-play is resolved here with the same
     * stopped-or-paused-elsewhere rule as the connection callback. If not, the flags wait for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112100));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if(playlist != null) {
            if(audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, writing 0 when none is fully visible (-1), together with
     * the playlist's playback state and current index. getPreferences keeps these per activity.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A named preferences file separate from getPreferences; it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands the new playlist to the service, keeping the service's current track if it plays the same playlist.
    private void applyPlaylistState(Playlist newPlaylist) {
        // When the service's list does not match this screen's list but is the same playlist as
        // the new one, the service's current index is carried over. A different playlist returns
        // before setPlaylist, leaving the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service list's index does not point at the service's current item,
                    // that item is searched for in the new list, first as an item and then by URI.
                    // A result of -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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
     * Passing -1 takes the text color from the toolbar theme; any other value is used as the text
     * color directly. The accent color is then derived from the theme, and the text color tints
     * the play, pause and stop icons and colors the title and time texts.
     */
    private void applyToolbarTheme(int color) {
        if(color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            toolbarTextColor = color;
        }

        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's playlist, persists it
     * under PLAYLIST_MODE, and shows a toast only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist thePlaylist = null;
        if(audioService != null) {
            thePlaylist = audioService.getPlaylist();
        }
        if(thePlaylist != null) {
            thePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, persists it under REPEAT_MODE, and
     * shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the local index, then hands the playlist to the service and sends the play action for
     * pos. The item is read through the adapter, so an index the adapter cannot resolve plays
     * nothing. When not bound, the same intent is used to bind, and the connection callback later
     * refreshes the UI.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // Get the current track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clearing the view makes syncPlaybackUi push the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Records the type and track first, because the answer arrives later in
     * onRequestPermissionsResult. Without storage permission, it either shows a rationale dialog
     * or requests directly. With the permission, it sets the sound at once.
     */
    private void requestAudioSetPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The remembered type is the request code, so
                                    // onRequestPermissionsResult knows which sound to set.
                                    ActivityCompat.requestPermissions(Radio112100.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held: the sound is set immediately and the pending pair is
            // cleared, since no answer will arrive.
            switch(type) {
                case 1: {
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Reached only on API 23 and later without WRITE_SETTINGS access. OK opens the system screen
     * for this package with request code 50, and the flow resumes in onActivityResult.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                            startActivityForResult(intent, SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The same listener handles both buttons, so callers switch on the button id. A cancel goes to
     * the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a phone is available for ringtones. Each failure shows
     * its own toast; otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAudioAsType(int index, int type) {
        if(isStorageMounted()) {
            if(playlist != null) {
                AudioItem audioitem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if(audioitem != null) {
                    if(audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 there is no runtime WRITE_SETTINGS grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Any external storage state other than MEDIA_MOUNTED, including read-only, returns false.
     */
    private static boolean isStorageMounted() {
        boolean result = true;
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            result = false;
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resourceId);
    }

    /**
     * Creates the toast once and then changes its text, so rapid messages replace one another.
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator.
     */
    private void showRefreshAction() {

        // If the menu item isn't available yet, start the progress once it is.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not start progress that is
     * no longer wanted.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows pause only when playing this screen's playlist. In every other case play is shown, for
     * example while the service plays another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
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

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    // Stops the blinker and leaves the time visible.
    private void stopBlinking() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. It shows the title and
     * position (0:00 when there is no position or no track), restarts polling while playing, and
     * sets the buttons to match.
     */
    private void syncPlaybackUi() {
        if(audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting leaves a single pending post on this view, even when
                    // this method is called repeatedly.
                    timeCurrentView.removeCallbacks(progressRunner);
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view lazily on first use; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True for a non-null value that differs from lastLoadedHtml; null never counts as different.
     */
    private boolean isDifferentFromLastHtml(String nextMediaInfo) {
        return nextMediaInfo != null && !nextMediaInfo.equals(lastLoadedHtml);
    }

    /**
     * False when either side is absent. Otherwise it relies on Playlist.isSameAs with the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Shows the retrieved track info.
    static void showTrackInfo(Radio112100 radio, AudioItem item, TrackInfo result) {
        // Gives code that holds only a Radio112100 reference access to the private showTrackInfo
        // below.
        radio.showTrackInfo(item, result);
    }

    /**
     * Each of these static helpers resets one field on the given activity and returns the value it
     * was reset to.
     */
    static int clearTrackInfoScrollY(Radio112100 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112100 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112100 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * With real station info, the title gets the song title under a blank line, and the Shoutcast
     * text lists status, current and unique listeners, peak, max and bitrate on separate lines.
     * With none, only the item title is used. TrackInfo.empty() is compared by identity. Artist,
     * album and year are emptied every time.
     */
    private void setTrackInfo(AudioItem item, TrackInfo result) {
        String shoutcastInfo;
        if (result != null && result != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastInfo = "";
        }
        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the lookup fields at once, then on the handler removes progress dialog 3 before
     * filling and showing dialog 2 with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Remove the progress dialog before showing the track info.
                    Radio112100.this.removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio112100.this.showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }
}
