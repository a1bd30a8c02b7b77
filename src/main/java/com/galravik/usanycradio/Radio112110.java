/*
 * Shows one radio station playlist in a list, with play, pause and stop controls in the toolbar,
 * and drives playback by binding to AudioService and sending it action intents. The playlist is
 * either built at once from resource arrays in onCreate or, when it is expandable, loaded,
 * expanded and saved as JSON by Radio112110_PlaylistManager, which answers with local broadcasts
 * that PlaylistManagerReceiver handles. Receivers registered in onStart and removed in onStop
 * update the title, the elapsed time, the buttons and the list rows, but only while
 * isPlayingThisPlaylist holds. Context menu actions download, delete or cancel cached audio, share
 * a track, show its details in a dialog, or set it as a ringtone, notification or alarm sound.
 * Those actions may first pass through the write-settings and storage permission screens, with
 * permissionRequestCode and permissionRequestType carrying the pending request across them.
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

public class Radio112110 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;

    // Used by the base class to determine whether the parent activity can be reached.
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Accent color, where -1 means not loaded yet; onCreate fills it from StationNames only while
     * it is still -1, and the share actions pass it to StationNames.getStationName.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Display rotation captured in onCreate; it stays -1 if the default display is unavailable.
     */
    private int rotation = -1;
    /**
     * Pending ringtone request: permissionRequestCode holds the menu request type (1 ringtone, 2
     * notification, 3 alarm) and permissionRequestType holds the playlist position of the track.
     * Both are reset to -1 whenever a request finishes, is refused or is cancelled, and -1 in
     * either one means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed exactly once, by whichever of the service connection or refreshAdapter first sees
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * One reused Toast, so a new message from showToast replaces the visible text instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the toolbar icons and texts; applyToolbarTheme replaces it with a theme or swatch
     * color.
     */
    private int controlColor = -536870913;
    private int activeControlColor = -536870913;

    /**
     * Refresh menu item, held only when the menu was built with needRefresh set. While it is null,
     * showRefreshAction records its request in startProgressPending for onCreateOptionsMenu to
     * replay.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text put in the title view. It is kept even when no view exists, so it can be saved and
     * restored with the instance state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled in onStop so the cache scan does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3), together with the task
     * doing the fetch. Both are cleared when a result is shown, when the dialog is cancelled, and
     * in onDestroy; only pendingTask is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI compared by hasNewHtml; a live stream whose URI equals this value gets empty track info
     * at once instead of a new fetch. The field is volatile, so a write from another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the
     * resource arrays.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; the dialog's OK button and
     * cancel clear it. When it is restored as true, onCreate loads the playlist with an age limit
     * of 0.
     */
    boolean showingTrackInfo;
    private CacheSession cacheClient;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
     * state.
     */
    private boolean needRefresh;
    /**
     * serviceBound is set once the connection arrives, while serviceBindRequested is set as soon
     * as bindService is called. Together they keep onStart from binding twice; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Records a showRefreshAction request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it and clears it.
     */
    private boolean startProgressPending;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True only for a fresh launch that did not come from a notification, so that track 0 starts
     * once when nothing else is playing.
     */
    private boolean autoPlayPending;
    /**
     * Current phase of the paused-time blink: true while the time view has been made invisible.
     */
    private boolean blinkHidden = false;
    /**
     * Created when the activity is constructed, so its Runnables run on the thread that owns the
     * activity's Looper; showTrackInfo relies on this to reach dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;

    /**
     * Connection to AudioService. On connect it brings the UI in line with playback and reconciles
     * the two playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference taken from the binder can be null, which is why every step below
            // checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Fills in the title, the time and the buttons right away instead of waiting for the
            // next broadcast.
            updateProgressDisplay();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours. A non-empty one that
                // isSameAs ours is adopted, so the activity, the adapter and the service share one
                // instance with one current index and state. A different non-empty playlist is
                // left alone, so the service keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Same player type value that every play intent in this class sends in the
                        // PLAYER_TYPE extra.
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
                // A track requested by the launching intent wins: it plays and clears both
                // auto-play flags, and the return skips the generic auto-play below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Starts track 0 only when the service is stopped, or paused on a different
                // playlist, so reopening the screen never restarts what is already playing. Either
                // way the flag is cleared, which makes this a one-shot check.
                if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; serviceBindRequested stays as it is until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Cache service connection: the shared cache file is selected first, and then
            // mergeAndDelete is called with this activity's own cache file name against that
            // selection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112110_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache session goes away together with the service.
            cacheClient = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTime and may still be null;
            // blinkHidden records the state just set, so the next tick flips it back.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkHidden ? View.VISIBLE : View.INVISIBLE);
                blinkHidden = !blinkHidden;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time once a second. It reposts itself only while the service
     * reports isPlaying, so the loop ends by itself on pause or stop and updateProgressDisplay has
     * to start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time shows
                    // "0:00"; any other value is formatted, for example by TimeFormatter.format.
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Radio112110.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio112110.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Static helpers that let code outside the instance reach its track info state. Each clear
     * helper returns the value it stored (0 or null), so a caller can use it inside an expression.
     */
    static void showTrackInfo(Radio112110 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112110 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112110 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112110 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Row tap from PlaylistAdapter. Negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;

        // Play the track.
        playTrack(position);

        String eventName = analyticsEventName();
        String eventTitle = getActivityTitleForAnalytics();
    }

    /**
     * Yields "radio_event": "Radio" in lower case followed by "_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a row's context menu. Each entry's group ID names the action and its item ID carries
     * the row position, and onContextItemSelected reads both back. Track info (group 6) is offered
     * only when the row has an item, and ringtone (group 1) also needs a device with phone
     * capability.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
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

    // Override to supply the activity title for analytics.
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio112110_activity_title); }

    // Override to supply the activity type for analytics.
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * The shared static helper answers reachability for the "material" style.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
     * That screen's result code is not used; canWriteSettings is checked again instead, and if the
     * permission now holds, the saved type and position continue in applyAudioAs, which may still
     * ask for storage permission. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        applyAudioAs(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            }
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Listen for and respond to button clicks.
    @Override
    public void onClick(View v) {
        // Dispatches the toolbar and indicator buttons by view ID.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", startTrack);
                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = analyticsEventName();
                String eventTitle = getActivityTitleForAnalytics();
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
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise only the local cursor moves and the list is redrawn, so the highlighted
            // current row follows without any sound starting.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Sets the mode opposite to what getShuffleMode returns and announces it with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The switch maps the value in mode to the next one in the order OFF, ONE_TRACK,
            // ALL_TRACKS, OFF, and announces the result with a toast.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default: break;
            }
        }
    }

    /**
     * Runs the context menu action picked for a row: the item ID is the playlist position and the
     * group ID selects the action. Groups not handled here go to the superclass, and every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            // Download and then play. The PLAY intent for this track, along with a PendingIntent
            // that can load the saved playlist, is wrapped in a PendingIntent and handed to the
            // cache service. Each PendingIntent gets its own request code from IdGenerator so that
            // it does not match, and get replaced by, an earlier one. Live streams and items that
            // cannot be downloaded are skipped.
            case 11: {
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        // Local copy of the field, read once for the extras below.
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent autoPlayIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            autoPlayIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
                        autoPlayIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112110_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        Intent loadIntent = Radio112110_PlaylistManager.createLoadIntent(this, "Radio112110_playlist.json");
                        PendingIntent loadIntentPi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", loadIntentPi);
                        PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent carrying the
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            String eventName = analyticsEventName();
                            String eventTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only, with no autoplay; the same live-stream and downloadable checks apply.
            case 12: {
                // Request Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancel works only through a bound cache service; there is no intent fallback.
            case 13: {
                // Cancel
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                // Play
                playTrack(position);
                String eventName = analyticsEventName();
                String eventTitle = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the chosen row is the current track of the very
            // playlist the service is playing, so these entries on any other row do nothing.
            case 16: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Drop resets playback if the row is the one playing, and sets the cache item number
            // for its URI to 0 when the cache service is bound. The list is redrawn only if one of
            // those happened.
            case 18: {
                // Drop
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemNumber(playlist.getUri(position), 0);
                        }
                        notify = true;
                    } else if (cacheService != null) {
                        cacheService.setItemNumber(playlist.getUri(position), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete removes the cached file through the bound service, or else sends a DELETE
            // intent to AudioCacheService.
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Groups 1, 2 and 3 need write-settings access first (API 23 and later). Without it a
            // dialog leads to the system screen, and the request resumes in onActivityResult.
            case 1: {
                // Set Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyAudioAs(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                // Set Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyAudioAs(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                // Set Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyAudioAs(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Share sends plain text built by describeItem, and falls back to the station name if
            // that text comes out empty.
            case 4: {
                // Share
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = describeItem(item);
                            if (message.length() == 0) {
                                String stationName = StationNames.getStationName(this, accentColor);
                                message = getString(R.string.listening_to, stationName);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            // Track info stores the item and opens the progress dialog; preparing that dialog
            // starts the fetch for pendingItem.
            case 6: {
                // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the toolbar controls and the list, restores saved state, decides auto-play and the
     * playlist source, then applies ads, volume stream and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title displayed on the toolbar.
        setToolbarTitle(R.string.Radio112110_activity_title);

        // Inflate the player controls into the toolbar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated ID, the inflated root keeps the ID from its own layout. If
        // inflation returns nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already known, and is wired only if the
        // layout has it.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Prepare the RecyclerView to show the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, so changes to the adapter do not trigger
        // a new layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }

        // Restore state, if applicable
        boolean havePendingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Saved-state keys must match the ones written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            havePendingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a true first launch. Opened from the launcher it is true; recreated
        // after rotation (saved state present) or opened from a notification it is false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is still loading or expanding, no second request is sent and the
        // result arrives by broadcast. Only a first creation computes the expandable flag, because
        // a recreation already restored it.
        if (Radio112110_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112110_track_types, R.array.Radio112110_track_files);
                needRefresh = playlistExpandable;
            }
            // Waiting for the playlist manager; show the refresh progress while expanding.
            if (Radio112110_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable playlist is reloaded from its saved JSON with an age limit of 86400000
            // ms (24 × 60 × 60 × 1000, one day). An age limit of 0 is passed instead while track
            // info is being shown or fetched.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112110_track_types, R.array.Radio112110_track_files);
            if (playlistExpandable) {
                // Reload the saved playlist, refreshing it if it is older than a day.
                long maxAge = 86400000L;
                if (showingTrackInfo || havePendingTrackInfo) maxAge = 0;
                needRefresh = true;
                requestPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built at once from the resource arrays and shown without any
                // service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112110/radio_playlist_484517_504518_112110";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio112110_track_files,
                        R.array.Radio112110_track_titles, R.array.Radio112110_track_descriptions,
                        R.array.Radio112110_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad(s)
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 starts the controls with the theme's colors; onToolbarSwatchReady supplies swatch
        // colors later.
        applyToolbarTheme(-1);
    }

    // Create each dialog if needed.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next request builds a fresh one. If no task is pending, nothing is
                        // cleared.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar or removed, depending on shareMenuVisible. The
     * refresh item survives only when needRefresh is set, and a refresh spinner requested earlier
     * is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rv = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        rv = super.onCreateOptionsMenu(inflater, menu, false);
        return rv;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch so it cannot report back into a destroyed activity.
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
     * Handles share, refresh, stop and the mode items. Items not handled here, including both
     * shuffle items after their change has been applied, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();
        if (id == R.id.share) {
            String message = "";
            // Share text comes from the service's now-playing text, skipping the "no track"
            // placeholder, plus the URI of a remote item. Next in line is the playlist's current
            // item, and last the station name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (message.length() > 0) message += " ";
                    message += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                String stationName = StationNames.getStationName(this, accentColor);
                message = getString(R.string.listening_to, stationName);
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so the rebuilt list can return to it
            // through refreshAdapter.
            saveListState();
            expandPlaylist();
            String eventName = analyticsEventName();
            String eventTitle = getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.goto_current_track) {
            // Not yet available
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        // Returns true when handled here; otherwise the superclass decides.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Persists the list's scroll position and playback state whenever the screen leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the detail fetch that dialog 3 waits
     * for.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Every optional section hides its heading, divider and text together when its
                // value is null or empty, so the sheet never shows a heading with nothing under
                // it.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading;
                    View line;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is applied after the pending layout pass; a scrollTo
                                // made before the text is laid out would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Chooses how to fetch details. A live stream uses ShoutcastInfoTask unless its URI
            // equals lastBadHtml, in which case empty info is shown at once. An asset is opened as
            // a file descriptor for AssetInfoTask. Anything else goes to RemoteInfoTask.
            case 3: {
                AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (!hasNewHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo.empty());
                        } else {
                            this.pendingItem = item;
                            Radio112110Closure15 listener = new Radio112110Closure15(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            this.pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        this.pendingItem = item;
                        Radio112110Closure16 listener = new Radio112110Closure16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.pendingTask = task;
                            try {
                                String path = item.uri;
                                String extDir = playlist != null ? playlist.folder : null;
                                // Asset paths are resolved inside the playlist folder when one is
                                // set: folder "music" and URI "a.mp3" give "music/a.mp3".
                                if ((extDir != null && !"".equals(extDir))) {
                                    path = extDir + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio112110Closure17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Dialog 3 can be prepared with no item, for example after a restore; a
                    // follow-up is then posted to the handler.
                    if (handler != null) {
                        handler.post(new Radio112110Closure18(this));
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
     * The request code is the menu type (1, 2 or 3) given to requestPermissions, and it maps to
     * ringtone types 1, 2 and 4 just as in applyAudioAs. permissionRequestType holds the position.
     * Pending state is cleared whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. A playlist the manager left EXPANDED
        // is expanded again, and a SAVED one is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio112110_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is read only while it is showing; otherwise the last stored
     * trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View infl = trackInfoView.findViewById(R.id.scrollview);
            if (infl != null) {
                trackInfoScrollY = infl.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read again on every start so that a preference changed elsewhere takes
        // effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // Start the audio service if needed and bind to it while the activity is visible.
        if (!serviceBound && !serviceBindRequested) {
            // Binding with the START action; BIND_AUTO_CREATE creates the service if it is not
            // running. The flag is set before the call, so a second onStart before the connection
            // arrives does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, and the null checks keep each one from being
        // registered twice. onStop unregisters them and sets them back to null.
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
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs after the receivers are in place, so no state change is missed between the two.
        updateProgressDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written out on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio112110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while the activity is hidden; both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (currentTimeView != null) {
            // Stops the one-second progress loop if it was posted on the time view.
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Cached views are dropped so they are looked up again; a null titleView also makes
        // updateProgressDisplay rewrite the title.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        // -1 means no toolbar color, and then only the control colors change.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the pending request, then makes sure external storage may be written. If a rationale
     * is due, a dialog explains it before asking; otherwise permission is requested at once with
     * the type as request code. With permission already held, types 1, 2 and 3 become ringtone
     * types 1, 2 and 4 for setRingtone, and the pending state is cleared.
     */
    private void applyAudioAs(int requestType, int position) {
        permissionRequestCode = requestType;
        permissionRequestType = position;

        // If external storage permission is not granted, request it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio112110.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio112110.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1: {
                    setRingtone(position, 1);
                    break;
                }
                case 2: {
                    setRingtone(position, 2);
                    break;
                }
                case 3: {
                    setRingtone(position, 4);
                    break;
                }
                default: break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Before API 23 (Marshmallow) there is no separate write-settings grant, so the answer is
     * always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds the "listening to" text for an item. Title "Song", artist "A", empty album and year
     * "1999" give "Song (A, 1999)", followed by the URI if the item is remote. Without a title
     * only the URI is used, and a null item leaves an empty argument; the result is always passed
     * through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String stationName = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showStation = (stationName != null && stationName.length() > 0);
                if (showArtist || showAlbum || showStation) {
                    result = name + " (";
                    if (showArtist) {
                        result += artist;
                        if (showAlbum) result += ", " + album;
                        if (showStation) result += ", " + stationName;
                    } else if (showAlbum) {
                        result += album;
                        if (showStation) result += ", " + stationName;
                    } else if (showStation) {
                        result += stationName;
                    }
                    result += ")";
                } else {
                    result = name;
                }
                if (item.isRemote()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Player settings shared under one fixed preferences name, where setShuffleMode and
     * setRepeatMode store their modes.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode rv = Playlist.ShuffleMode.SEQUENTIAL;
        if (rv == null) {
            if (playlist != null) rv = playlist.shuffleMode;
            else if (audioService != null) rv = audioService.getShuffleMode();
            else rv = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return rv;
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service's
     * playlist differs from ours but isSameAs the new list, the playing position is carried over:
     * the service's own index when it still points at the playing item, otherwise a search of the
     * new list by item and then by URI. For example, the service index is 3 but the playing item
     * now sits at 5: indexOf finds 5. Playback state is copied too.
     */
    private void applyPlaylistFromService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                if (!service.matches((Object) this.playlist)) {
                    if (!service.isSameAs(newList)) return;
                    int index = service.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one
                    // actually playing.
                    if (!(index != -1 && AudioItem.areSame(service.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) index = newList.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            // Runs whenever the service and the new list exist, even when the service had no
            // playlist.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means take the text color of the toolbar_theme style, if the theme sets one. The active
     * color comes from that style's accent, given controlColor, and the resulting colors tint the
     * play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarTheme(int navigationBarColor) {
        if (navigationBarColor == -1) {
            // Take the default color from the toolbar theme, if one is set.
            int colorStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorStyle != 0) {
                navigationBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, colorStyle));
                controlColor = navigationBarColor;
            }
        } else {
            controlColor = navigationBarColor;
        }
        activeControlColor = controlColor;

        int colorStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorStyle != 0) {
            activeControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, colorStyle), controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(controlColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(controlColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Accepts only ringtone types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, so callers must map menu types first.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeRef;
        switch (ringtoneType) {
            case 1: {
                typeRef = R.string.ringtone;
                break;
            }
            case 2: {
                typeRef = R.string.notification_sound;
                break;
            }
            case 4: {
                typeRef = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        String rv = getString(typeRef);
        return rv;
    }

    /**
     * Each failure gets its own toast: no external storage, no playlist, no item at that position,
     * a live stream, or a ringtone request (type 1) on a device without phone capability.
     * Otherwise the item and the playlist folder go to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeString = ringtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = ringtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50, which is
     * handled in onActivityResult. showPermissionDialog gives both buttons the same listener, so
     * which tells OK from Cancel.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        permissionRequestCode = requestType;
        permissionRequestType = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * The current index is set before the playlist goes to the service, so the service receives it
     * already pointing at the chosen track. The item comes from the adapter, and nothing happens
     * without an item or a service. If the service is not bound yet, it is also bound with the
     * same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next progress update rewrite the title
                // for the new track.
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressDisplay();
                }
            }
        }
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml; true for any other URI.
     */
    private boolean hasNewHtml(String uri) {
        boolean rv = (uri != null && !uri.equals(lastBadHtml));
        return rv;
    }

    /**
     * The age limit is in milliseconds and goes to the manager together with the playlist file
     * name.
     */
    private void requestPlaylistLoad(long ageLimit) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112110.PlaylistManager.action.LOAD", null, this, Radio112110_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112110_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * The time view is looked up on first use and cached.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Acts only while the service plays this playlist. Any pending progress tick is removed before
     * posting a new one, so at most one one-second loop runs.
     */
    private void updateProgressDisplay() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTime;
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only while playing this playlist, and play shows in every other case; for
     * example, while the service plays another playlist, play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isPlayingThisPlaylist());

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Can be called from a task callback, so the pending fields are cleared at once and the dialog
     * work is posted to the handler. Progress dialog 3 is removed before info dialog 2 is shown,
     * and the scroll starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        // TrackInfo.empty() is compared by reference. With real info the title becomes the item
        // title, a blank line and the song title, and the trackInfoShoutcast text lists status,
        // listeners, peak, maximum and bitrate on five lines; a status of 0 reads as offline.
        if (info != null && info != TrackInfo.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle();
            if (trackInfoTitle.length() > 0) {
                trackInfoTitle = item.title + sep + sep + trackInfoTitle;
            } else {
                trackInfoTitle = item.title;
            }

            String statusString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListenersString = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListenersString = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListenersString = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitRateString = getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = statusString + sep +
                    currentListenersString + sep +
                    peakListenersString + sep +
                    maxListenersString + sep +
                    bitRateString;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * The time view is made visible again because the blink may have left it hidden.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTask != null)
            blinkTask.start();
    }

    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
            progressBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates the adapter once, with this activity as both click and context menu listener; later
     * calls swap in the new playlist. It then restores the scroll position and consumes pending
     * auto-play by the same rules as the service connection, clearing the flags so it runs only
     * once.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112110);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListIndex();

        // Are we waiting for a track to be played?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * The playlist itself is handed over through Radio112110_PlaylistManager.setCurrentPlaylist,
     * not in the intent, so it is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112110.PlaylistManager.action.SAVE", null, this, Radio112110_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112110_playlist.json");
        Radio112110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Expands the refresh item into its action view, or defers the request until the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Builds the same template playlist as onCreate and asks the manager to expand it from the
     * resource arrays and save the result. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
     * ends the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112110_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112110/radio_playlist_484517_504518_112110";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio112110_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112110_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112110_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112110_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112110_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112110_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Applies the mode to our playlist and to the service's, and stores its name under
     * PLAYLIST_MODE. Menu callers pass a null message, so no toast appears for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist service = (audioService != null) ? audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and our playlist and stores its name under REPEAT_MODE; a
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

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
     * Updates the controls from service broadcasts, but ignores all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                    int streamTypeValue = intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on any other value or on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button, ends any blink and resets the time to
                        // "0:00" for the new track.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (progressBar != null)
                                progressBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        }

                        case Playing: {
                            updateProgressDisplay();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }

                        // Stopped resets the progress and clears the title, unless the title is
                        // the "no track" placeholder.
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    // Every state change redraws the rows, so their play or pause markers follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. While stopped, a real title that is still
                    // on screen is blanked rather than replaced.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no update here.
                } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the shuffle from getShuffleMode, NOT_LOADED falls back to an expansion, and
     * ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if the service is not using another playlist.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode s = getShuffleMode();
                Playlist tempList = Radio112110_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    applyPlaylistFromService(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved back at once; an expanded one is not, because the
                    // expand request already asked the manager to save.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressDisplay();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode s = getShuffleMode();
                Playlist tempList = Radio112110_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;
                    applyPlaylistFromService(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.galravik.usanycradio.Radio112110.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusName = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws; a missing extra is skipped.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist item with the files on disk, off the UI thread,
     * and redraws the list when anything changed. The activity field must be set before execute,
     * and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112110 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item.
                    AudioItem current = (isSame) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isMatch = item.isSameAs(current);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Turning the cache off makes haveFile false for every item,
                                    // so all cached flags are cleared and DOWNLOADED records fall
                                    // back to NONE.
                                    boolean haveFile = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!haveFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not marked as cached is marked when its
                                    // file exists and reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = (cacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (haveFile) activity.cacheService.setItemFlag(uri, true);
                                        else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        needUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only with auto-download on. A
                                // PLAYING or STREAMING record that is not the service's current
                                // item is set to STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isSame || !isMatch) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The item the service is actually playing gets STREAMING or PLAYING,
                            // or PAUSED while paused.
                            if (isSame && isMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states stay untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean haveFile = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!haveFile) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean haveFile = (cacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (haveFile) activity.cacheService.setItemFlag(uri, true);
                                        else activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(needUpdate);
        }
    }

}
