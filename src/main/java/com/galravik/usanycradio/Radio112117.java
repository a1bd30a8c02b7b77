/*
 * Runs a radio screen that shows one station playlist in a RecyclerView and drives playback
 * through a bound AudioService. At start it either builds the playlist straight from array
 * resources or asks Radio112117_PlaylistManager to load or expand it. The manager hands the result
 * back through a static current-playlist slot and a local broadcast. Service and manager report
 * back through local broadcast receivers, which keep the title, time, seek bar and play/pause
 * buttons in step. Fields shared by the connection callbacks, receivers and lifecycle methods
 * reconcile the activity's playlist with the service's. Context-menu and options actions cover
 * sharing, setting a track as a ringtone, notification or alarm sound (after permission steps),
 * cache downloads and a track-info dialog filled by background tasks.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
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
 * The activity is its own click listener for the play, pause and stop buttons. It also gets row
 * clicks and context-menu creation from PlaylistAdapter, which refreshTrackList builds with this
 * activity passed three times.
 */
public class Radio112117 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop, so null means "not registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered here, so they only hear broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcaster;

    // Service connection
    private AudioService audioService;
    /**
     * Assigned by cacheConnection. While it is null, the download and delete menu actions start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop after
     * unbinding. onStart checks it together with serviceStartRequested so the player service is
     * bound at most once per start.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called, so a second onStart or playTrackAt does not bind
     * again while the connection is pending. onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;

    private static boolean defaultEnabled = true;

    /**
     * -1 means not yet fetched. onCreate fills it from StationNames.getAccentColor, and the share
     * actions pass it to StationNames.getStationName when there is no track text.
     */
    int accentColor = -1;

    // Rotation
    private int rotation = -1;

    /**
     * A single static helper shared by all instances. isParentReachable asks it whether a parent
     * is reachable for this activity under the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    // Media controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * seekBar, trackTitleView and currentTimeView are looked up lazily with findViewById. onStop
     * nulls the seek bar and title view so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Blink timer
    private boolean blinkVisible = false;

    // Handler for UI thread updates
    private final Handler handler = new Handler();

    // List of tracks
    private Playlist playlist;
    /**
     * Set in onCreate before any playlist work. playTrackAt, refreshTrackList, the receivers and
     * several menu handlers call getAdapter on it without a null check.
     */
    protected RecyclerView trackRecycler;
    /**
     * Shared with saveListPosition and restoreListPosition, which read and set the top visible
     * row.
     */
    protected LinearLayoutManager trackLayoutManager;

    // Auto-play
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshTrackList first sees both a playlist and a service consumes it.
     */
    private boolean autoPlayOnStart;

    // Permission request
    private int pendingPermissionType = -1;
    /**
     * Paired with pendingPermissionType, and -1 in either means nothing is pending. Both survive
     * the asynchronous permission dialog and settings screen, so the callbacks know which track
     * and sound type to finish.
     */
    private int pendingTrackIndex = -1;

    // Whether activity is retaining instances for a configuration change
    private boolean retainingInstance;

    // Playlist information
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded and is preserved across recreation in the saved bundle.
     */
    private boolean needRefreshAction;

    // Playback source
    private PlayerType playbackSource = PlayerType.STREAM;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * trackInfoTitle through trackInfoScrollY hold what the track-info dialog (id 2) shows. They
     * are written by onTrackInfoReady, read in onPrepareDialog and round-tripped through the
     * instance-state bundle so a recreated activity can show the dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. onPrepareDialog for the progress dialog (id 3) reads
     * it, and it is saved as "GettingTrackInfo" so onCreate can tell a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * onTrackInfoReady clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in hasNewHtml. When they are equal, no Shoutcast fetch is
     * started and empty info is shown at once. It is volatile so a value written on another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    // Refresh spinner
    private boolean refreshPending;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null,
     * startRefreshSpinner records the request in refreshPending instead.
     */
    private MenuItem refreshMenuItem;

    // Background task to check cache state
    private CacheSyncTask cacheTask;

    // Toast
    private Toast toast = null;

    // Default toolbar colors
    private int primaryColor = -536870913;
    /**
     * primaryColor and secondaryColor start at the same constant and are replaced when
     * applyToolbarTheme runs, which onCreate does with -1.
     */
    private int secondaryColor = -536870913;
    /**
     * Mirrors the last text set on the title view, including when that view cannot be found. The
     * Stopped and now-playing handlers compare it with the no_track string, and it is saved so
     * onCreate can restore the title.
     */
    private String statusText;

    /**
     * These four flags gate both whether a context-menu entry is added and whether its handler
     * acts. With the values set here, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Holds the swatch background color once onToolbarSwatchReady receives one other than -1, and
     * is then painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Connection for AudioService. It adopts or pushes the playlist so activity and service share
     * one object where possible, and then carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is cast to ServiceBinder, and the service instance is taken from its
            // serviceRef. The code that follows still tests audioService for null before relying
            // on it.
            Radio112117.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio112117.this.serviceBound = true;
            Radio112117.this.updateNowPlaying();
            // If the service is already paused on this playlist when the activity reconnects,
            // blinking of the time text resumes just as the Paused broadcast would have started
            // it.
            if (Radio112117.this.audioService != null && Radio112117.this.isPlayingPlaylist() && Radio112117.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio112117.this.blinkTimer != null) {
                Radio112117.this.blinkTimer.start();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs the local one, the activity adopts the service's instance so index and
            // playback state are shared. If the service has none or an empty one, the local
            // playlist is pushed to it. A different non-empty service playlist is left in place.
            if (Radio112117.this.playlist != null && Radio112117.this.audioService != null) {
                final Playlist servicePlaylist = Radio112117.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio112117.this.playlist.isSameAs(servicePlaylist)) {
                        Radio112117.this.playlist = servicePlaylist;
                        Radio112117.this.audioService.playerType = 3;
                        Radio112117.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio112117.this.trackRecycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Radio112117.this.audioService.setPlaylist(Radio112117.this.playlist);
                    Radio112117.this.audioService.playerType = 3;
                    Radio112117.this.audioService.setAutoPlay(false);
                }
                // An explicit launch index plays unconditionally and clears both auto-play flags.
                // Otherwise auto-play starts track 0 only when the service is stopped, or paused
                // on another playlist, so a station already running is not restarted.
                if (Radio112117.this.autoPlayTrackIndex >= 0) {
                    Radio112117.this.playTrackAt(Radio112117.this.autoPlayTrackIndex);
                    Radio112117.this.autoPlayTrackIndex = -1;
                    Radio112117.this.autoPlayOnStart = false;
                }
                else if (Radio112117.this.autoPlayOnStart) {
                    if (Radio112117.this.audioService.isStopped() || (Radio112117.this.audioService.isPaused() && !Radio112117.this.playlist.isSameAs(Radio112117.this.audioService.getPlaylist()))) {
                        Radio112117.this.playTrackAt(0);
                    }
                    Radio112117.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            Radio112117.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the "audio_cache.dat" cache and then
     * passes the activity-specific cache file name to mergeAndDelete. On disconnect it drops both
     * the bound flag and the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio112117.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio112117.this.cacheServiceBound = true;
            Radio112117.this.audioCacheService.selectCache("audio_cache.dat");
            Radio112117.this.audioCacheService.mergeAndDelete("Radio112117_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio112117.this.cacheServiceBound = false;
            Radio112117.this.cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. blinkVisible starts
     * false, so the first tick hides the text and the second shows it. The timer is started on
     * Paused and stopped on Playing, Preparing and Stopped, which also force the text back to
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio112117.this.currentTimeView != null) {
                if (Radio112117.this.blinkVisible) {
                    Radio112117.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio112117.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio112117.this.blinkVisible = !Radio112117.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and time text from the service position. It re-posts itself every 1000 ms
     * only while the service reports playing, so the loop ends on its own after pause or stop. A
     * position of -1 shows "0:00", and a missing seek bar falls back to updating only the time
     * text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio112117.this.audioService == null) {
                return;
            }
            if (Radio112117.this.seekBar != null) {
                final int position = Radio112117.this.audioService.getPosition();
                if (position != -1) {
                    Radio112117.this.seekBar.setProgress(position);
                    Radio112117.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio112117.this.seekBar.setProgress(position);
                    Radio112117.this.setTimeText("0:00");
                }
                if (Radio112117.this.audioService.isPlaying()) {
                    Radio112117.this.seekBar.postDelayed(Radio112117.this.progressUpdater, 1000L);
                }
            }
            else {
                final int position = Radio112117.this.audioService.getPosition();
                if (position != -1) {
                    Radio112117.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio112117.this.setTimeText("0:00");
                }
                if (Radio112117.this.audioService.isPlaying()) {
                    Radio112117.this.currentTimeView.postDelayed(Radio112117.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Package-level static helpers that let other classes reach this activity's private track-info
     * flow. Each clear method returns the value it just stored: 0 for the scroll offset, null for
     * the item and the task.
     */
    static void showTrackInfo(Radio112117 radio, AudioItem item, TrackInfo trackInfo) {
        radio.onTrackInfoReady(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112117 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112117 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112117 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio112117_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared themeChecker for the "material" key, not by
        // this activity.
        return Radio112117.themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent activities come from the activity_000_classes string array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background color of -1 means the swatch has none, and the controls keep their current
     * color. The text color is always forwarded, and applyToolbarTheme treats -1 as "derive it
     * from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    /**
     * Builds share text for an item. With a title, the non-empty artist, album and year follow in
     * brackets, separated by commas. For example, title "Song", artist "A" and year "1999" with no
     * album gives "Song (A, 1999)". Without a title only the URI is used. The result is placed in
     * the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    string = s + ")";
                }
                else {
                    string = title;
                }
                // Remote items also get their URI appended after a space, for example "Song (A,
                // 1999) http-uri", so the shared text points at the stream.
                if (audioItem.isRemote()) {
                    if (string.length() > 0) {
                        string += " ";
                    }
                    string += audioItem.uri;
                }
            }
            else {
                // An item with no title falls back to its URI alone. A null item or an empty URI
                // leaves the text empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the pending type and
     * track, then either asks for storage access or, if already granted, acts at once. Types 1 and
     * 2 map to sound types 1 and 2, and type 3 maps to sound type 4, matching getSoundTypeName's
     * ringtone, notification and alarm.
     */
    private void saveWithStoragePermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // which is -1 for the positive button and -2 for the negative one. Only OK
                        // goes on to the system request, using the pending type as request code so
                        // onRequestPermissionsResult can tell the sound types apart.
                        switch (which) {
                            case -2:
                                break;
                            case -1: {
                                ActivityCompat.requestPermissions(Radio112117.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio112117.this.pendingPermissionType);
                                return;
                            }
                        }
                        // Reached on Cancel or any other button. The pending pair is cleared so a
                        // later callback does not act on a stale track.
                        Radio112117.this.pendingPermissionType = -1;
                        Radio112117.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio112117.this.pendingPermissionType = -1;
                        Radio112117.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // With no rationale needed, the system dialog is shown directly, and the outcome
                // arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
            return;
        }
        // Permission is already held, so the sound is set now and the pending pair is cleared.
        // Otherwise the early return leaves it for the permission callback.
        switch (pendingPermissionType) {
            case 1: {
                this.setAudioAsSound(pendingTrackIndex, 1);
                break;
            }
            case 2: {
                this.setAudioAsSound(pendingTrackIndex, 2);
                break;
            }
            case 3: {
                this.setAudioAsSound(pendingTrackIndex, 4);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.galravik.usanycradio.Radio112117.PlaylistManager.action.LOAD", null, this, Radio112117_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112117_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Completion point for every track-info fetch. The task and pending item are cleared at once
     * so a late cancel does nothing. The dialog work is posted to the handler created with the
     * activity, so it runs on that thread even when a background task calls this.
     */
    private void onTrackInfoReady(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed, not just dismissed, so the next fetch
                    // builds a fresh one and onPrepareDialog runs again.
                    Radio112117.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // TrackInfo.empty() is compared by identity and marks "no stream metadata". In
                    // that case the title is just the item's title and the Shoutcast section stays
                    // empty, so onPrepareDialog hides it.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" with song title "Now" gives "Station",
                            // a blank line, then "Now", using the platform line separator twice.
                            Radio112117.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            Radio112117.this.trackInfoTitle = audioItem.title;
                        }
                        int statusId;
                        // A non-zero status selects the online text, and zero selects offline. The
                        // five lines then list status, current and unique listeners, peak, max and
                        // bitrate.
                        if (trackInfo.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }
                        else {
                            statusId = R.string.metadata_status_offline;
                        }
                        trackInfoShoutcast = new StringBuilder().append(Radio112117.this.getString(statusId)).append(lineSeparator).append(Radio112117.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners })).append(lineSeparator).append(Radio112117.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners })).append(lineSeparator).append(Radio112117.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners })).append(lineSeparator).append(Radio112117.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate })).toString();
                    }
                    else {
                        Radio112117.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Radio112117.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are reset to empty so onPrepareDialog hides those
                    // sections for stream info, where only the description comes from the item.
                    Radio112117.this.trackInfoArtist = "";
                    Radio112117.this.trackInfoAlbum = "";
                    Radio112117.this.trackInfoYear = "";
                    Radio112117.this.trackInfoDescription = audioItem.description;
                    // Scroll is reset to the top for a new dialog. Only a restored dialog uses a
                    // saved offset.
                    Radio112117.this.trackInfoScrollY = 0;
                    Radio112117.this.showingTrackInfo = true;
                    Radio112117.this.showDialog(2);
                    Radio112117.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
     * separate object. It saves the mode name under PLAYLIST_MODE and shows the message only when
     * it is non-empty. Menu handlers pass null so no toast appears.
     */
    private void setPlaylistOrder(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern as setPlaylistOrder. The service is told through setRepeatMode, the local
     * playlist field is set directly, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The same listener is attached to OK and Cancel. Callers tell them apart by the which
     * argument, and the cancel listener covers back-button dismissal.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onButtonClick, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onButtonClick).setNegativeButton(android.R.string.cancel, onButtonClick).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service is on this playlist, so audio from another playlist leaves the play button
     * showing here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. A null URI gives false, which
     * makes onPrepareDialog show empty info instead of starting a Shoutcast fetch.
     */
    private boolean hasNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings. On OK it opens
     * the system screen for this package with request code 50. onActivityResult then resumes with
     * saveWithStoragePermission if access was granted.
     */
    private void requestWriteSettingsForSound(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2:
                        break;
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        Radio112117.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Radio112117.this.pendingPermissionType = -1;
                Radio112117.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio112117.this.pendingPermissionType = -1;
                Radio112117.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, and its text is replaced before each show. Quick repeated toggles
     * therefore update a single toast rather than queueing several. Null or empty text shows
     * nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means "take the text color of the toolbar theme attribute". If that attribute
     * resolves to 0, primaryColor keeps its previous value. The chosen color tints play, pause and
     * stop with SRC_IN and colors the title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // secondaryColor defaults to primaryColor and is replaced by the theme's accent color
            // only when the toolbar theme attribute resolves.
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid index, not a live stream,
     * and phone capability for ringtones. The first failure shows its own long toast. Only when
     * all pass is SetRingtoneService started with the item, the playlist folder and the sound type
     * (1, 2 or 4).
     */
    private void setAudioAsSound(final int trackIndex, final int soundType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view the first time it is needed. If the layout has no such view, the call
     * does nothing.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, reads the item from the adapter, and with a service present
     * pushes the playlist and starts the play action with that index. trackTitleView is nulled
     * because updateNowPlaying only rewrites the title when that field is null, so this forces the
     * new title to appear.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
        final AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        // Nothing is sent when the adapter has no item at the index or the service reference is
        // null. The local index has still been moved by then.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // When not yet bound, the same play intent is used to bind with flag 1
            // (BIND_AUTO_CREATE). onServiceConnected then calls updateNowPlaying, so it is only
            // called directly when already bound.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * The text is stored even if the view cannot be found, so onSaveInstanceState and the Stopped
     * handler still see the latest title.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including the request type 3, throws IllegalArgumentException, which is why
     * callers convert 3 to 4 first.
     */
    private String getSoundTypeName(final int type) {
        String s = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
            case 1: {
                s = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return s;
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist description from the resource path and settings and hands it to the
     * manager through its static current-playlist slot. It then starts the EXPAND action with the
     * four array resource ids, asking for a save afterwards. The spinner keeps turning until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galravik.usanycradio.Radio112117.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio112117_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio112117/radio_playlist_484517_504518_112117";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // The manager reads its current playlist when it handles the intent, so it must be set
        // before startService below.
        Radio112117_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112117_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112117_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112117_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112117_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112117_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. Unlike onServiceConnected, an explicit auto-play index here also plays
     * only when the service is stopped, or paused on another playlist; the index is cleared either
     * way.
     */
    private void refreshTrackList() {
        if (this.trackRecycler == null) {
            return;
        }
        if (this.trackRecycler.getAdapter() == null) {
            this.trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio112117));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                // With no explicit index and no auto-play request there is nothing left to do.
                // autoPlayOnStart is already false on this path.
                if (!this.autoPlayOnStart) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            // Auto-play is consumed only when both playlist and service exist. Otherwise it waits
            // for onServiceConnected.
            this.autoPlayOnStart = false;
        }
    }

    /*********************************************
     * Copy the service's playlist position and state into a freshly loaded playlist
     ********************************************/
    private void mergeServicePlaylist(final Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist does not match the local one, it must still be the
                // same playlist in content to be merged; otherwise the method returns here.
                if (!current.matches((Object)this.playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item. Otherwise the current item is searched in the loaded list, first as an
                    // item and then by URI. Example: service index 3 but current item found at 5
                    // in the loaded list gives index 5. Not found or no current item gives -1, and
                    // the index is left unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when the index search failed, so the
                // list still shows playing or paused correctly.
                loaded.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service reports.
     */
    private boolean hasCachedFile(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Background pass that brings cache flags and statuses in line with files on disk and the
     * service's playback. activity has to be assigned before execute, since the constructor leaves
     * it null. onPostExecute redraws the list only if something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio112117 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean fileCacheEnabled = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The service's current item is used only when it plays this playlist.
                    // Otherwise AudioItem.empty() is compared, so no row counts as current.
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED item without the flag gets the flag if its
                                // file exists and is reset to NONE otherwise. Either case counts
                                // as a change.
                                if (cacheItem.cached) {
                                    if (!(fileCacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fileCacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are downloaded if they are
                                // downloadable and not live streams. Otherwise a PLAYING or
                                // STREAMING status left on a row that is no longer current is set
                                // to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service, whether or not the
                            // item is cached: STREAMING or PLAYING while playing, PAUSED when
                            // paused. A stopped service leaves the status alone.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs, and playback statuses
                    // are left untouched. Items the cache does not know are skipped.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (!this.activity.audioCacheService.isCached(uri)) {
                                continue;
                            }
                            final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (fileCacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (fileCacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.trackRecycler != null) {
                final RecyclerView.Adapter adapter = this.activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives AudioService broadcasts. Every message is ignored unless the service is on this
     * activity's playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio112117.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name. PlaybackState.valueOf throws if the extra is
                // absent or names no constant.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Playing: {
                        Radio112117.this.updateNowPlaying();
                        Radio112117.this.updatePlayPauseButtons(true);
                        if (Radio112117.this.blinkTimer != null && Radio112117.this.currentTimeView != null) {
                            Radio112117.this.blinkTimer.stop();
                            Radio112117.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Paused keeps the time shown but starts blinking it. Play shows again because
                    // updatePlayPauseButtons gets false.
                    case Paused: {
                        Radio112117.this.updatePlayPauseButtons(false);
                        if (Radio112117.this.blinkTimer != null) {
                            Radio112117.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                    // Stopped resets seek bar and time to zero and stops blinking. The title is
                    // cleared unless it already shows the no_track text.
                    case Stopped: {
                        if (Radio112117.this.seekBar == null) {
                            Radio112117.this.seekBar = (SeekBar)Radio112117.this.findViewById(R.id.seekbar);
                        }
                        if (Radio112117.this.seekBar != null) {
                            Radio112117.this.seekBar.setProgress(0);
                        }
                        Radio112117.this.setTimeText("0:00");
                        Radio112117.this.updatePlayPauseButtons(false);
                        if (Radio112117.this.blinkTimer != null && Radio112117.this.currentTimeView != null) {
                            Radio112117.this.blinkTimer.stop();
                            Radio112117.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio112117.this.statusText != null && !Radio112117.this.statusText.equals(Radio112117.this.getString(R.string.no_track))) {
                            Radio112117.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing already shows the pause button and the service's now-playing text,
                    // and resets the position, so the controls respond before audio starts.
                    case Preparing: {
                        if (Radio112117.this.audioService != null) {
                            Radio112117.this.setTrackTitle(Radio112117.this.audioService.getNowPlayingText());
                        }
                        Radio112117.this.updatePlayPauseButtons(true);
                        if (Radio112117.this.blinkTimer != null && Radio112117.this.currentTimeView != null) {
                            Radio112117.this.blinkTimer.stop();
                            Radio112117.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio112117.this.seekBar != null) {
                            Radio112117.this.seekBar.setProgress(0);
                        }
                        Radio112117.this.setTimeText("0:00");
                        break;
                    }
                }
                // After any state change the whole list is redrawn so row indicators follow the
                // new state.
                final RecyclerView.Adapter adapter = Radio112117.this.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. The time text is updated even
                // without a seek bar.
                if (Radio112117.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    Radio112117.this.seekBar.setProgress(position);
                    Radio112117.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio112117.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or absent text becomes the no_track string. While the service is stopped,
                // non-empty text is blanked unless the title already shows no_track.
                String s = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Radio112117.this.getString(R.string.no_track);
                }
                else if (Radio112117.this.audioService != null && Radio112117.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio112117.this.statusText != null && !Radio112117.this.statusText.equals(Radio112117.this.getString(R.string.no_track))) {
                    s = "";
                }
                Radio112117.this.setTrackTitle(s);
            }
            else if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action) && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio112117.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced. The service is updated afterwards
                // only if it had no playlist or was on the previous local one, so a different
                // station stays put.
                final boolean updateService = Radio112117.this.audioService != null && (Radio112117.this.audioService.getPlaylist() == null || Radio112117.this.audioService.getPlaylist().isSameAs(Radio112117.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode order = Radio112117.this.getPlaylistOrder();
                final Playlist currentPlaylist = Radio112117_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist is adopted and given repeat OFF and the current
                    // order. It is merged with the service's position, shown, and saved again
                    // through the manager.
                    Radio112117.this.playlist = currentPlaylist;
                    Radio112117.this.playlist.repeatMode = off;
                    Radio112117.this.playlist.shuffleMode = order;
                    Radio112117.this.mergeServicePlaylist(Radio112117.this.playlist);
                    Radio112117.this.refreshTrackList();
                    Radio112117.this.savePlaylist();
                    if (updateService) {
                        Radio112117.this.audioService.setPlaylist(Radio112117.this.playlist);
                        Radio112117.this.audioService.playerType = 3;
                    }
                    // Refreshes the controls for the new playlist and resumes blinking if the
                    // service is paused on it.
                    Radio112117.this.updateNowPlaying();
                    if (Radio112117.this.audioService != null && Radio112117.this.isPlayingPlaylist() && Radio112117.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio112117.this.blinkTimer != null) {
                        Radio112117.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio112117.this.expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Radio112117.this.audioService != null && (Radio112117.this.audioService.getPlaylist() == null || Radio112117.this.audioService.getPlaylist().isSameAs(Radio112117.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode order = Radio112117.this.getPlaylistOrder();
                final Playlist currentPlaylist = Radio112117_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio112117.this.playlist = currentPlaylist;
                    Radio112117.this.playlist.repeatMode = off;
                    Radio112117.this.playlist.shuffleMode = order;
                    Radio112117.this.mergeServicePlaylist(Radio112117.this.playlist);
                    Radio112117.this.refreshTrackList();
                    if (updateService) {
                        Radio112117.this.audioService.setPlaylist(Radio112117.this.playlist);
                        Radio112117.this.audioService.playerType = 3;
                    }
                }
                Radio112117.this.stopRefreshSpinner();
            }
            else if (!"com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio112117.this.stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Negative indices, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onTrackClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Context-menu groups match onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Each item's id is the track index. Nothing is added for an invalid index,
     * and the ringtone entry also needs phone capability.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a track is
     * pending, the flow moves on to the storage permission step; otherwise the pending pair is
     * dropped. super is called for every request code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need a service reference and are sent to it as
     * start intents. Prev and next go to the service while it plays this playlist, otherwise they
     * only move the local selection.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The local playlist is installed first so the play action starts the index chosen
                // here. Without a playlist, index 0 is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is not on this playlist, only the highlighted row moves and nothing
            // plays. Without any playlist the user gets an error toast.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.trackRecycler.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The menu item id is the track index, and -1 goes to super. Groups 1–4 are handled by the
     * outer switch. Any other group goes to the inner switch (6 and 11–19), and an unknown group
     * falls through to super. A known group returns true even when its flag or a null check skips
     * the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                switch (menuItem.getGroupId()) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    // Download-then-play: a PLAY intent for this track, plus a pending intent that
                    // reloads the playlist JSON, is wrapped in a PendingIntent with a fresh
                    // request code. Distinct codes stop the system from reusing an earlier
                    // PendingIntent for an equal intent.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112117_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                                }
                                final Intent loadIntent = Radio112117_PlaylistManager.createLoadIntent(this, "Radio112117_playlist.json");
                                intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                                if (service != null) {
                                    // A bound cache service queues the download with the auto-play
                                    // intent directly. Otherwise AudioCacheService is started with
                                    // a DOWNLOAD intent that carries the same intent and AUTOPLAY
                                    // true.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(item.uri, false, true, service);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Download only: the same route as group 11, but the fallback intent sets
                    // AUTOPLAY false and no play intent is built. Live streams and
                    // non-downloadable items are skipped.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                Intent downloadIntent;
                                if (this.audioCacheService == null) {
                                    downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                }
                                else {
                                    this.audioCacheService.downloadFile(item.uri);
                                    downloadIntent = null;
                                }
                                if (downloadIntent != null) {
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs a bound cache service. Without one this entry does nothing.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }
                    // Track info: storing the item and showing dialog 3 is what starts the fetch,
                    // because onPrepareDialog for that dialog reads pendingTrackItem.
                    case 6: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.pendingTrackItem = item;
                                this.showDialog(3);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        this.playTrackAt(itemId);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop (16, 17) apply only when this row is the service's current
                    // track on this playlist. A row that is not playing is left alone.
                    case 16: {
                        if (this.audioService == null || this.playlist == null) {
                            break;
                        }
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService == null || this.playlist == null) {
                            break;
                        }
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // Reset: on the current track, playback is reset and the cache item number is
                    // zeroed. On another track only the item number is zeroed, and only when the
                    // cache service is bound. The list is redrawn if either happened.
                    case 18: {
                        if (this.audioService == null || this.playlist == null) {
                            break;
                        }
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemNumber(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemNumber(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    // Delete goes to the bound cache service when there is one, and otherwise to
                    // AudioCacheService as a DELETE intent carrying the item's URI.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                Intent deleteIntent = null;
                                if (this.audioCacheService == null) {
                                    deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                }
                                else {
                                    this.audioCacheService.deleteFile(item.uri);
                                }
                                if (deleteIntent != null) {
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm (1, 2, 3) use the same two steps: write-settings
            // access first through requestWriteSettingsForSound, then storage access in
            // saveWithStoragePermission. The group number is carried as the pending type.
            case 1: {
                if (!this.ringtoneAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.saveWithStoragePermission(1, itemId);
                    break;
                }
                this.requestWriteSettingsForSound(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.saveWithStoragePermission(2, itemId);
                    break;
                }
                this.requestWriteSettingsForSound(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmAllowed) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.saveWithStoragePermission(3, itemId);
                    break;
                }
                this.requestWriteSettingsForSound(3, itemId);
                break;
            }
            // Shares the item's description as plain text. If the playlist or item is absent,
            // describeTrack stays null, a toast is shown and no share sheet opens.
            case 4: {
                if (!this.shareAllowed) {
                    break;
                }
                String describeTrack = null;
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        describeTrack = this.describeTrack(item);
                        if (describeTrack.length() == 0) {
                            describeTrack = this.getString(R.string.listening_to, new Object[] { StationNames.getStationName(this, this.accentColor) });
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (describeTrack == null) {
                    break;
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", describeTrack);
                this.startActivity(shareIntent);
                break;
            }
        }
        return true;
    }

    /**
     * The order matters here. Controls are inflated before the buttons are looked up, and the
     * recycler and layout manager are set up before any playlist work, because refreshTrackList
     * and auto-play use them.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio112117_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Set up track recycler view
        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);

        // Use a linear layout manager
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }

        // Restore saved instance state
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote, and the keys must match exactly, including
        // "LastBad7Html". A saved pending item means a fetch was under way, so it counts as
        // restoring track info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            // The restored title is applied at once, before the service reconnects and updates it.
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check intent to see if we were launched from a notification
        final Intent launchIntent = this.getIntent();
        boolean fromNotification = false;

        if (launchIntent != null) {
            // AutoPlayTrack is -1 when absent. A notification launch suppresses auto-play, and so
            // does any recreation with a saved bundle.
            this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay if there is no saved state and we were not launched from a notification
        this.autoPlayOnStart = (bundle == null && !fromNotification);

        // If the manager is idle, an expandable playlist is loaded from its saved JSON, and the
        // result arrives by broadcast after onStart registers the receiver. Otherwise the playlist
        // is built from resources here and shown at once.
        if (!Radio112117_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112117_track_types, R.array.Radio112117_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved copy up to 86400000 ms (24 hours) old is accepted normally. When a
                // track-info dialog is being restored, 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio112117/radio_playlist_484517_504518_112117";
                final Playlist.PlaylistExpander filled = playlistExpander.withResources(this, R.array.Radio112117_track_files, R.array.Radio112117_track_titles, R.array.Radio112117_track_descriptions, R.array.Radio112117_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = this.getClass().getName();
                this.playlist = filled.build();
                this.refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio112117_track_types, R.array.Radio112117_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio112117_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);

        // Initialize ad controls
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Check orientation
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }

        // Set default toolbar theme colors
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog. Its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio112117.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio112117.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling does nothing if the task already finished, because
                        // onTrackInfoReady nulls the task and removes the dialog itself.
                        if (Radio112117.this.trackInfoTask != null) {
                            Radio112117.this.trackInfoTask.cancel(true);
                            Radio112117.this.trackInfoTask = null;
                            Radio112117.this.pendingTrackItem = null;
                            Radio112117.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is kept as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or
     * removed when hidden. The refresh item is kept only when needed, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem itemById = menu.findItem(R.id.share);
            if (itemById != null) {
                itemById.setShowAsAction(2);
                if (itemById != null) {
                    itemById.setShowAsAction(2);
                    itemById.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so it cannot call back into a destroyed activity, and drops the
     * service reference. Unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Shuffle items fall through to super even after changing the mode.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, with the URI appended for
                // remote items. Without a service track it describes the local current item, and
                // empty text falls back to the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    String listening = "";
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listening = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    text = listening;
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { StationNames.getStationName(this, this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The top visible row and playlist position are saved whenever the activity leaves the
     * foreground, so restoreListPosition can scroll back after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, Shoutcast, description) is shown only when
     * its text is non-empty, with heading, divider and text hidden together otherwise. For dialog
     * 3 this is where the fetch begins.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfoTitle);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the
                            // description. Scrolling earlier would act on a view of zero height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio112117.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams get a Shoutcast fetch unless their URI equals lastBadHtml, in which
            // case empty info is shown immediately. Assets and remote files use their own task
            // types, and every path ends in onTrackInfoReady or a posted closure.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.hasNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final Radio112117Closure15 shoutcastListener = new Radio112117Closure15(this, pendingTrackItem);
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else {
                        this.onTrackInfoReady(pendingTrackItem, TrackInfo.empty());
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    final Radio112117Closure16 trackInfoListener = new Radio112117Closure16(this, pendingTrackItem);
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        final String uri = pendingTrackItem.uri;
                        final String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        String string;
                        // Asset paths are relative to the playlist folder when there is one. For
                        // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            string = assetFolder + "/" + uri;
                        }
                        else {
                            string = uri;
                        }
                        try {
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio112117Closure17(this, pendingTrackItem));
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Radio112117Closure18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending sound types. On a grant, type 3 is converted to sound type 4
     * as elsewhere. The pending pair is cleared after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable playlist: a status of EXPANDED re-runs the expansion, and SAVED
     * reloads the JSON with the 24-hour age limit. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio112117_PlaylistManager.getStatus((android.content.ContextWrapper)this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view so it can be restored. All track-info
     * fields are saved even when no dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service if it is neither bound nor being bound, using flag 1
     * (BIND_AUTO_CREATE) so it is created if needed. It registers the three local receivers, then
     * refreshes the controls from whatever the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playbackSource = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            final Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.galravik.usanycradio.Radio112117.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache task. It then unbinds, unregisters all receivers and stops the progress loop.
     * Cached views are dropped and the spinner is stopped so the next start begins clean.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio112117_PlaylistManager.isSavingOrExpanding((android.content.ContextWrapper)this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*********************************************
     * Update UI when playback state changes
     ********************************************/
    private void updateNowPlaying() {

        // Current player state
        if ((this.audioService != null) && this.isPlayingPlaylist()) {

            if (this.audioService.hasTrack()) {

                // Track title
                if (this.trackTitleView == null)
                    setTrackTitle(this.audioService.getNowPlayingText());

                // Time display
                int position = this.audioService.getPosition();
                if (position != -1)
                    this.setTimeText(TimeFormatter.format(position));
                else
                    this.setTimeText("0:00");

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }

            }
            else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Without a menu item the request is kept in refreshPending, and onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        }
        else
            this.refreshPending = true;
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later menu creation does
     * not start a spinner that is no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshPending = false;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Devices without a TelephonyManager are treated as phones. Only phone type 0
     * (PHONE_TYPE_NONE) gives false, which blocks the ringtone entry and ringtone setting.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs the local one. Most UI
     * updates from the service depend on this.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row, or 0 when none is, with the playlist's playback state
     * name and current index. These go to the activity's own preferences file, separate from the
     * mode settings in getPrefs.
     */
    private void saveListPosition() {

        if (this.trackLayoutManager != null) {

            // Find out which list item is at the top
            int iFirstItem = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (iFirstItem == RecyclerView.NO_POSITION)
                iFirstItem = 0;

            // Save it in shared preferences
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", iFirstItem);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved top row, defaulting to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int iFirstItem = prefs.getInt("listIndex", 0);
            if (this.trackLayoutManager != null)
                this.trackLayoutManager.scrollToPosition(iFirstItem);
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, under a fixed name rather than this activity's
     * own preferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null)
                order = this.playlist.shuffleMode;
            else if (this.audioService != null)
                order = this.audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, which must be set
     * before the SAVE intent is handled. PLAYLIST_SAVED needs no handling in the receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galravik.usanycradio.Radio112117.PlaylistManager.action.SAVE", null, this, Radio112117_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112117_playlist.json");
        Radio112117_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

}
