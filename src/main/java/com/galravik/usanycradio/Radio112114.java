/*
 * Runs a radio station screen: a playlist of stations in a RecyclerView, a play, pause and stop
 * bar, a share action and a track info dialog. Playback goes through a bound AudioService. The
 * activity's playlist field and the service's playlist are reconciled whenever the service
 * connects or Radio112114_PlaylistManager broadcasts a loaded or expanded list, and local
 * broadcasts keep the bar in step. Setting a track as ringtone, notification or alarm sound needs
 * the system write-settings grant first, then storage permission; a pending type and index carry
 * the request across dialogs and callbacks. The lifecycle order matters: onCreate builds views and
 * the playlist or starts a load, onStart binds and registers receivers, onStop undoes both.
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

/**
 * The activity is its own click listener for the control buttons, its own track-click listener and
 * its own context-menu provider for playlist rows, so the adapter built in refreshPlaylistAdapter
 * receives this instance for every role.
 */
public class Radio112114 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sFlag = true;
    /**
     * A single shared helper for every instance; isParentReachable asks it whether a parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Primary color from the toolbar swatch, kept so the music_controls bar can be painted with
     * it.
     */
    private int swatchColor;
    /**
     * Last text put in the track title. It is saved as StatusText and restored in onCreate.
     * Comparing it with the no_track string decides whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so nearly every
     * method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null. Several context-menu actions fall back to a startService
     * intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState look up its
     * child views, so it is null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured on save and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, filled by fillTrackInfo and saved and restored through
     * the instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, and when present after
     * recreation onCreate treats a track info request as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. Canceling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isDifferentBadHtml; an equal value makes dialog 3 skip
     * the stream fetch and show empty info. It is volatile so a write from another thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from resource arrays that the playlist manager can expand; it
     * gates loading, saving and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Asks for an automatic start of track 0 once both the playlist and the service are ready. It
     * is true only on a fresh launch that did not come from a notification, and is cleared after
     * the first attempt.
     */
    private boolean needsInitialPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu then shows it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; when false it is removed.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheServiceState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate fills it from StationNames, and the share fallback uses it
     * to look up the station name.
     */
    int accentColor = -1;
    /**
     * Pending sound request type (1 to 3) and playlist position, or -1 for none. They are set
     * before any permission dialog and cleared on every finishing path, so a stale pair cannot
     * fire later.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors for the bar's icons and text; applyToolbarColors overwrites them from the
     * toolbar theme or the swatch.
     */
    private int controlColor = -536870913;
    private int controlTintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindingStarted is set as soon as bindService
     * is called, so onStart does not bind a second time before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Gate which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Next visibility for the blinking time view; the blinker flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread, even when a fetch
     * callback arrives elsewhere.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1. Once consumed it takes priority over the
     * initial track 0 play.
     */
    private int autoPlayIndex = -1;

    /**
     * Connection to AudioService. Binding it both fetches the service object and reconciles its
     * playlist with the activity's own.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the checks below still allow for a
            // null result.
            Radio112114.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio112114.this.serviceBound = true;
            Radio112114.access$3400();
            // Refreshes title, time and buttons right away from the service's current state,
            // before any playlist change.
            Radio112114.this.syncPlayerUi();
            // A service already paused on this playlist makes the elapsed time blink, as a Paused
            // broadcast would.
            if (Radio112114.this.audioService != null && Radio112114.this.isPlayingThisPlaylist()
                    && Radio112114.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio112114.startBlinking(Radio112114.this);
            }
            // Reconciliation: when the service already holds a non-empty list that isSameAs ours,
            // the activity adopts the service's instance so both share one current index and
            // state. When the service holds no list or an empty one, it is given ours.
            if (Radio112114.this.playlist != null && Radio112114.this.audioService != null) {
                Playlist playlist = Radio112114.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio112114.this.playlist.isSameAs(playlist)) {
                        Radio112114.this.playlist = playlist;
                        Radio112114.this.audioService.playerType = 3;
                        Radio112114.this.audioService.setAutoPlay(Radio112114.access$4200());
                        Radio112114.access$4200();
                        // The adapter may not exist yet if the playlist arrived before the views;
                        // in that case the swap is skipped.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio112114.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio112114.this.audioService.setPlaylist(Radio112114.this.playlist);
                    Radio112114.this.audioService.playerType = 3;
                    Radio112114.this.audioService.setAutoPlay(Radio112114.access$4200());
                }
                Radio112114.access$4200();
                // A track index passed in the launch intent wins over the initial play. Both flags
                // are cleared so refreshPlaylistAdapter cannot start playback again.
                if (Radio112114.this.autoPlayIndex >= 0) {
                    Radio112114.this.playTrack(Radio112114.this.autoPlayIndex);
                    Radio112114.this.autoPlayIndex = -1;
                    Radio112114.this.needsInitialPlay = false;
                    return;
                }
                if (Radio112114.this.needsInitialPlay) {
                    // && binds tighter than ||, so this reads "stopped, or paused on a different
                    // playlist". Example: stopped means play track 0; paused on this same list
                    // means leave it paused.
                    if (Radio112114.this.audioService.isStopped() || Radio112114.this.audioService.isPaused()
                            && !Radio112114.this.playlist.isSameAs(Radio112114.this.audioService.getPlaylist())) {
                        Radio112114.this.playTrack(0);
                    }
                    Radio112114.this.needsInitialPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio112114.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the shared audio_cache.dat and merges
     * the per-screen Radio112114_cache.dat into it, so the target cache is chosen before the
     * merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio112114.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio112114.this.cacheBound = true;
            Radio112114.this.audioCacheService.selectCache("audio_cache.dat");
            Radio112114.this.audioCacheService.mergeAndDelete("Radio112114_cache.dat");
            Radio112114.access$4200();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the cached session state, because it belongs to
            // that binding.
            Radio112114.this.cacheBound = false;
            Radio112114.this.cacheServiceState = null;
            Radio112114.access$4200();
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio112114.this.currentTimeView != null) {
                // 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the view's space, so the bar
                // does not shift while the time blinks.
                Radio112114.this.currentTimeView.setVisibility(Radio112114.this.blinkVisible ? 0 : 4);
                Radio112114.this.blinkVisible = !Radio112114.this.blinkVisible;
            }
        }
    });
    /**
     * Repeats every second for as long as the service reports playing; once a run sees it stopped
     * or paused, the chain ends. It updates the seek bar when there is one, otherwise only the
     * time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio112114.this.audioService == null) {
                return;
            }
            if (Radio112114.this.seekBar != null) {
                // A position of -1 means the service has none, so the text shows 0:00 instead of a
                // formatted time.
                int position2 = Radio112114.this.audioService.getPosition();
                if (position2 != -1) {
                    Radio112114.this.seekBar.setProgress(position2);
                    Radio112114.this.setTimeText(Radio112114.formatTime(position2));
                } else {
                    Radio112114.this.seekBar.setProgress(position2);
                    Radio112114.this.setTimeText("0:00");
                }
                if (Radio112114.this.audioService.isPlaying()) {
                    // Reposts through the view that exists in this branch, so onStop's
                    // removeCallbacks on currentTimeView only reaches the chain posted in the
                    // other branch.
                    Radio112114.this.seekBar.postDelayed(Radio112114.this.progressUpdater, 1000L);
                }
                return;
            }
            Radio112114.access$3400();
            int position = Radio112114.this.audioService.getPosition();
            if (position != -1) {
                Radio112114.this.setTimeText(Radio112114.formatTime(position));
            } else {
                Radio112114.this.setTimeText("0:00");
            }
            if (Radio112114.this.audioService.isPlaying()) {
                Radio112114.this.currentTimeView.postDelayed(Radio112114.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Static helpers taking the activity as a parameter reset one field and return the value they
     * stored, so a caller can use them inside an expression.
     */
    static CacheSession clearCacheLoader(Radio112114 radio) {
        radio.cacheServiceState = null;
        return null;
    }

    /**
     * Builds the dialog texts. With real info, the title gets the current song after a blank line;
     * for example, item "Jazz One" and song "Blue" give "Jazz One", a blank line, then "Blue". The
     * shoutcast block is five lines: status, current and unique listeners, peak, max and bitrate.
     * Artist, album and year are always blanked, so onPrepareDialog hides those sections.
     */
    static void fillTrackInfo(Radio112114 radio, AudioItem item, TrackInfo trackInfo) {
        String shoutcast;
        // TrackInfo.empty() is compared by reference; any other instance, even one with empty
        // fields, counts as real info.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String EOL = System.getProperty("line.separator");
            radio.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + EOL + EOL + trackInfo.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcast = radio.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL
                    + radio.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + EOL
                    + radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + EOL
                    + radio.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + EOL
                    + radio.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            radio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        radio.trackInfoShoutcast = shoutcast;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    static boolean access$2600() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps that name to. CacheSyncTask uses it to decide whether cache flags are
     * still valid.
     */
    static boolean isCachedFileOnDisk(Radio112114 radio, String fileName) {
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.audioCacheService.getCachePath(fileName)).exists();
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Static bridge so the fetch callbacks can reach the private instance method.
     */
    static void showTrackInfo(Radio112114 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    // Carries the current track position over to a freshly loaded playlist.
    static void setPlaylistFromManager(Radio112114 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(radio.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the search runs.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem playingItem = radio.audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = playlist.indexOf(playingItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own cursor.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    static boolean access$3400() {
        return true;
    }

    static boolean access$3800() {
        return true;
    }

    static boolean access$4200() {
        return false;
    }

    static int clearPermissionRequestCode(Radio112114 radio) {
        radio.pendingRequestType = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4500() {
        return Playlist.RepeatMode.OFF;
    }

    static int clearPermissionTrackIndex(Radio112114 radio) {
        radio.pendingTrackIndex = -1;
        return -1;
    }

    static int clearTrackInfoScrollY(Radio112114 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112114 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112114 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Stops the blinker and forces the time back to VISIBLE, since a blink may have left it
     * INVISIBLE.
     */
    static void showCurrentTime(Radio112114 radio) {
        if (radio.blinker != null && radio.currentTimeView != null) {
            radio.blinker.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped the reference, then zeroes it and the time
     * text.
     */
    static void resetProgress(Radio112114 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    static void startBlinking(Radio112114 radio) {
        if (radio.blinker != null) {
            radio.blinker.start();
        }
    }

    static int clearAutoPlayTrack(Radio112114 radio) {
        radio.autoPlayIndex = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio112114 radio) {
        radio.needsInitialPlay = false;
        return false;
    }

    /**
     * Formats "title (artist, album, year)" with only the parts that are present. Examples: title
     * "Song", artist "A", year "1999" give "Song (A, 1999)"; only year "1999" gives "Song (1999)".
     * Remote items get " " and their URI appended. With no title the URI alone is used. The result
     * is always wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String description = "";
        if (item != null) {
            String shortText = item.title;
            if (shortText != null && shortText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    description = shortText + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = shortText;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String longText = item.uri;
                if (longText != null && longText.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4,
     * the values soundTypeName accepts. A denial does nothing. The pending pair is cleared after
     * every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair before anything else, because the rationale dialog and the
     * permission callback read it later. There are three outcomes: a rationale dialog, a direct
     * permission request, or an immediate setAsSound when storage access is already granted.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio112114.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Maps request type 3 to sound type 4 here as well, matching the permission callback path.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the playlist manager's LOAD action for Radio112114_playlist.json with a maximum age
     * in milliseconds. The answer comes back as a local broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112114.PlaylistManager.action.LOAD", null, this, Radio112114_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112114_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch fields first so a later save does not record a finished request. The
     * remaining work is posted to the handler so the dialogs change on the UI thread. It removes
     * progress dialog 3, fills the texts, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio112114.this.removeDialog(3);
                    Radio112114.fillTrackInfo(Radio112114.this, item, trackInfo);
                    Radio112114.this.trackInfoScrollY = 0;
                    Radio112114.this.showingTrackInfo = true;
                    Radio112114.this.showDialog(2);
                    Radio112114.this.isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to both the activity's and the service's playlist, since they can be
     * separate objects. It persists the enum name under PLAYLIST_MODE with a synchronous commit,
     * and shows the toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service, the local playlist, then the REPEAT_MODE preference. A
     * null message shows no toast, which the menu handlers rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service is on this
     * playlist; otherwise the play button shows. The buttons are looked up lazily because the bar
     * is inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean playingThisPlaylist = z && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isDifferentBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50.
     * onActivityResult rechecks the grant itself instead of reading the result code.
     */
    private void requestWriteSettingsPermission(int someType, int trackIndex) {
        pendingRequestType = someType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * After the settings screen, a grant resumes the request through setSoundWithPermission, which
     * may still need storage permission. A refusal clears the pending pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queuing
     * several toasts.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means the swatch has no primary color, so the bar background stays as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * -1 asks for the toolbar theme's text color; if the theme attribute is missing, the previous
     * controlColor stays. The tint color is derived from the theme's accent, with controlColor as
     * fallback. The icons and texts are painted with controlColor using SRC_IN, which recolors
     * each icon's opaque pixels.
     */
    private void applyToolbarColors(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.controlColor = controlColor;
        }
        controlTintColor = this.controlColor;
        int toolbarTheme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme2), this.controlColor);
        }
        ImageView playButton2 = (ImageView) findViewById(R.id.play);
        if (playButton2 != null) {
            playButton2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton2 = (ImageView) findViewById(R.id.pause);
        if (pauseButton2 != null) {
            pauseButton2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.controlColor);
        }
        ImageView stopButton2 = (ImageView) findViewById(R.id.stop);
        if (stopButton2 != null) {
            stopButton2.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, item at position, not a live stream,
     * and telephony for ringtones (type 1). Only then is SetRingtoneService started with the item,
     * the playlist folder and the type. Every failure is reported by a long toast.
     */
    private void setAsSound(final int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            final AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else {
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                i.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
                return;
            }
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException, so callers must
     * pass the mapped sound type, not the request type.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112114_activity_title);
    }

    /**
     * Dialog 2 shows each section (artist, album, year, shoutcast, description) with its heading
     * and divider only when its text is non-empty, so a blank field leaves no empty header. Dialog
     * 3 starts the info fetch that fits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        // The scroll is restored in a posted runnable because the new description
                        // has not been laid out yet; scrolling now would be clamped to the old
                        // height.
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
                    return;
                }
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
        } else if (id == 3) {
            AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live streams use the shoutcast fetch, unless the URI equals lastBadHtml; then
                // the dialog opens at once with empty info.
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentBadHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        Radio112114Closure15 shoutcastCallback = new Radio112114Closure15(this, trackItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo.empty());
                    return;
                }
                trackInfoItem = trackItem;
                Radio112114Closure16 defaultInfoReceiver = new Radio112114Closure16(this, trackItem);
                // Asset items are opened from the APK assets, prefixed with the playlist folder
                // when it is set. Example: folder "Radio112114" and URI "a.mp3" open
                // "Radio112114/a.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(defaultInfoReceiver);
                    trackInfoTask = assetTask;
                    try {
                        String assetFileName = trackItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetFileName = audioFolder + "/" + assetFileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio112114Closure17(this, trackItem));
                        }
                        return;
                    }
                }
                // Any other item is fetched by URI with the remote task.
                RemoteInfoTask remoteTask = new RemoteInfoTask(defaultInfoReceiver);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, a closure is posted instead.
            if (handler != null) {
                handler.post(new Radio112114Closure18(this));
            }
        }
    }

    /**
     * Dialog 2 keeps the inflated view in trackInfoView so later calls can fill it. OK and cancel
     * clear showingTrackInfo, so saves and onPrepareDialog treat it as closed. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For expandable lists, coming back to the screen refreshes the ads and resyncs the playlist:
     * a manager status of EXPANDED starts a new expansion, SAVED reloads the saved file with a
     * one-day (86,400,000 ms) limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112114_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback cursor each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate, including the spelling "LastBad7Html". The scroll
     * is measured from the live dialog only while it shows; otherwise no TrackInfoScrollY is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with its START action and player type 3; BIND_AUTO_CREATE creates the
     * service if it is not running. Each local receiver is registered only when its field is null,
     * and onStop nulls them, so each start and stop pair registers once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // localBroadcastManager is set in onCreate, which runs before onStart, so it is
                // available here.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels
     * cache work, unbinds, unregisters all three receivers and stops the progress chain. The view
     * references are dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio112114_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only a completed binding is undone; bindingStarted is reset with it so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Cancels any info fetch so its callback does not run for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each entry's group id picks the action and its item id carries the row position, which
     * onContextItemSelected decodes. Group 6 is track info; groups 1, 2 and 3 are the sound types
     * and 4 is share. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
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

    /**
     * Item id -1 carries no row, so it goes to super. Groups 1 to 3 first need the write-settings
     * grant, then storage permission. Group 4 shares a description. Groups 6 and 11 to 19 are
     * handled in the nested switch; anything else goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Intent intent = null;
        int position = aItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }
        int group = aItem.getGroupId();
        switch (group) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Shares plain text through ACTION_SEND, falling back to the station name when the
            // description is empty.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildTrackDescription(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
                return true;
            default:
                switch (group) {
                    // Stores the item and opens progress dialog 3; onPrepareDialog then starts the
                    // fetch.
                    case 6:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                trackInfoItem = item2;
                                showDialog(3);
                            }
                        }
                        return true;
                    // Download then play: builds a PLAY PendingIntent with the track index,
                    // playlist id, manager prefix, title and a nested PendingIntent that reloads
                    // the playlist. It hands that to the cache service, or sends it in a DOWNLOAD
                    // intent when the service is not bound. Fresh IdGenerator request codes keep
                    // these PendingIntents from being merged with earlier ones, since extras do
                    // not count when Android compares them.
                    case 11:
                        if (playlist != null) {
                            AudioItem item3 = playlist.getItem(position);
                            if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist playlist2 = playlist;
                                String title = item3.title;
                                Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                                if (playlist2 != null) {
                                    playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist2.id);
                                }
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112114_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio112114_PlaylistManager.createLoadIntent(this, "Radio112114_playlist.json");
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent action = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (action != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(item3.uri, false, true, action);
                                    } else {
                                        Intent serviceIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item3.uri);
                                        serviceIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", action);
                                        startService(serviceIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        return true;
                    // Download without playing; when unbound, the DOWNLOAD intent carries AUTOPLAY
                    // false.
                    case 12:
                        if (playlist != null) {
                            AudioItem item3 = playlist.getItem(position);
                            if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item3.uri);
                                    serviceIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.downloadFile(item3.uri);
                                }
                            }
                        }
                        return true;
                    // Cancels a download only when the cache service is bound.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item4 = playlist.getItem(position);
                            if (item4 != null) {
                                audioCacheService.cancelDownload(item4.uri);
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrack(position);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean currentSelection = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (currentSelection) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean currentSelection = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (currentSelection) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        return true;
                    // Resets the track: the current one also gets its playback reset. The cache
                    // entry's number is set to 0 when the cache is bound, and the list redraws
                    // only if something changed.
                    case 18:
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
                    // Deletes the cached file, through the bound service or a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem item5 = playlist.getItem(position);
                            if (item5 != null) {
                                if (audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item5.uri);
                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.deleteFile(item5.uri);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(aItem);
                }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks the time view up lazily, since the controls come from a stub and onStop does not keep
     * it.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets up the local broadcast manager before onStart needs it, inflates the radio controls
     * stub and wires the buttons. It restores dialog and menu state, then either waits for a load
     * already in progress, requests a load of the saved list, or builds the playlist directly from
     * resource arrays and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean fromNotification;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112114_activity_title);
        ViewStub stubPlayer = (ViewStub) findViewById(R.id.music_controls);
        if (stubPlayer != null) {
            stubPlayer.setLayoutResource(R.layout.radio_controls);
            stubPlayer.setInflatedId(View.NO_ID);
            // NO_ID keeps the stub's own id off the inflated layout; a failed inflation hides the
            // stub.
            if (stubPlayer.inflate() == null) {
                stubPlayer.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // A restored item counts as a pending dialog as well, which later forces a load with a
            // maximum age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Examples: first launch gives true; recreation after a rotation gives false; a launch
        // with fromNotification gives false.
        needsInitialPlay = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives as a broadcast. A running expansion shows the refresh progress.
        if (Radio112114_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112114_track_types, R.array.Radio112114_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio112114_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112114_track_types, R.array.Radio112114_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A one-day maximum age normally, but 0 when a track info dialog is being
                // restored.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // Lists that cannot be expanded are built synchronously from the file, title,
                // description and type arrays under a fixed path, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112114/radio_playlist_484517_504518_112114";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio112114_track_files, R.array.Radio112114_track_titles,
                        R.array.Radio112114_track_descriptions, R.array.Radio112114_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getDefaultPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the control color from the toolbar theme.
        applyToolbarColors(-1);
    }

    // Reconciles cache entries with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        Radio112114 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service plays this list is its current item compared;
                    // otherwise an empty item matches no row.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isCached(filename)) {
                                CacheItem cacheData = activity.audioCacheService.getCacheItem(filename);
                                // A cached flag without a readable file, or with caching disabled,
                                // is cleared. A DOWNLOADED entry without the flag gets the flag
                                // when the file exists, otherwise it drops back to NONE.
                                if (cacheData.cached) {
                                    if (!(cacheAvailable && Radio112114.isCachedFileOnDisk(activity, cacheData.fileName))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && Radio112114.isCachedFileOnDisk(activity, cacheData.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState audioStatus = cacheData.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started. A row marked PLAYING or STREAMING that is no longer the
                                // playing track is set to STOPPED.
                                if (prefetchEnabled && audioStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((audioStatus == CacheItem.CacheState.PLAYING || audioStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingTrack)) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves it unchanged.
                            if (isPlayingPlaylist && isPlayingTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(filename, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cache flags are reconciled; playback
                    // states are left alone.
                    int size2 = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size2 && !isCancelled(); i++) {
                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 != null) {
                            String filename2 = item2.uri;
                            if (activity.audioCacheService.isCached(filename2)) {
                                CacheItem cacheData2 = activity.audioCacheService.getCacheItem(filename2);
                                if (cacheData2.cached) {
                                    if (cacheAvailable && Radio112114.isCachedFileOnDisk(activity, cacheData2.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filename2, false);
                                } else {
                                    if (cacheData2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && Radio112114.isCachedFileOnDisk(activity, cacheData2.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename2, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename2, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapterObj = activity.recyclerView.getAdapter();
                if (adapterObj != null) {
                    adapterObj.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter once, passing this activity as context and both listeners; later calls
     * only swap the playlist. It then restores the saved scroll and, if the service is bound,
     * applies the same auto-play rules as onServiceConnected. When the service is not bound yet,
     * the flags are left for the connection callback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112114));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!needsInitialPlay) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            needsInitialPlay = false;
        }
    }

    /**
     * Share is forced into the toolbar, 2 being SHOW_AS_ACTION_ALWAYS. The refresh item is kept
     * only when refreshNeeded; its reference is stored so progress requested earlier through
     * progressPending can show now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist; the shuffle items return false so super also handles them. For
     * share, the service's now-playing text is preferred unless it equals no_track, and remote
     * items append their URI. It falls back to the playlist's current item, then to the station
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        int id = aItem.getItemId();
        boolean result = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                break;
            case R.id.share:
                String description = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        description = buildTrackDescription(audioItem);
                    }
                } else {
                    String playlistName = audioService.getNowPlayingText();
                    if (playlistName != null && playlistName.length() > 0 && !playlistName.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, playlistName);
                    }
                    AudioItem audioItem2 = audioService.getCurrentItem();
                    if (audioItem2 != null && audioItem2.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audioItem2.uri;
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }
        if (result || super.onOptionsItemSelected(aItem)) {
            return true;
        }
        return false;
    }

    /**
     * Publishes a template playlist through the manager's static slot, then sends EXPAND with the
     * resource array ids, the file name and save-after-expanding. Progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galravik.usanycradio.Radio112114.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112114_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112114/radio_playlist_484517_504518_112114";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112114_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112114_track_files);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112114_track_titles);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112114_track_descriptions);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112114_track_types);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112114_playlist.json");
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }

    /**
     * One shared preferences file for shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the saved listIndex, 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index, in one synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * From API 23 on, changing system sounds needs the special write-settings grant checked by
     * Settings.System.canWrite; older versions need no check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows its progress. Without the item, the request
     * waits in progressPending.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        // The menu is not created yet; show the progress once it is.
        progressPending = true;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Records the text even when the view is missing, so it is still saved and restored.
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
     * True only when both exist and the service's list isSameAs the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Acts only when the service is on this playlist. The title is set only while trackTitleView
     * is null, that is, after a start or a new track dropped it. Removing progressUpdater before
     * reposting keeps a single one-second chain.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play hands the service this playlist and the current index. Previous and next go to the
     * service when it plays this list; otherwise only the local cursor moves and the list redraws.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat maps OFF to ONE_TRACK, ONE_TRACK to
     * ALL_TRACKS and ALL_TRACKS to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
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
            } else if (id != R.id.prev) {
                if (id != R.id.next) {
                    if (id == R.id.indicator_shuffle) {
                        if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
                } else if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the cursor first, then reads the item through the adapter, so a missing adapter or
     * index means nothing plays. Dropping trackTitleView lets syncPlayerUi write the new title.
     * Without a binding, the same PLAY intent is used to bind, and onServiceConnected later syncs
     * the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(i);
            trackTitleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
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
     * LOADED and EXPANDED adopt the manager's fresh list with repeat OFF and the default shuffle,
     * carry the service's position over and refresh the list. Only LOADED saves it again, and only
     * EXPANDED hides the progress. NOT_LOADED starts an expansion; an ERROR with status
     * ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isLoaded = "com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean isPlayingList = true;
            if (isLoaded) {
                // isPlayingList is false when there is no service or the service holds another,
                // non-null list; only then is the service left with its own list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingList = false;
                }
                Playlist.RepeatMode copyRepeat = Radio112114.access$4500();
                Playlist.ShuffleMode copyShuffle = getDefaultPlaylistMode();
                Playlist freshPlaylist = Radio112114_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = copyRepeat;
                    playlist.shuffleMode = copyShuffle;
                    Radio112114.setPlaylistFromManager(Radio112114.this, playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio112114.access$2600();
                    Radio112114.access$3400();
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio112114.startBlinking(Radio112114.this);
                    }
                    Radio112114.access$4200();
                }
                return;
            }
            if ("com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingList = false;
                }
                Playlist.RepeatMode copyRepeat = Radio112114.access$4500();
                Playlist.ShuffleMode copyShuffle = getDefaultPlaylistMode();
                Playlist freshPlaylist = Radio112114_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = copyRepeat;
                    playlist.shuffleMode = copyShuffle;
                    Radio112114.setPlaylistFromManager(Radio112114.this, playlist);
                    refreshPlaylistAdapter();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio112114.access$4200();
                }
                hideRefreshMenu();
                return;
            }
            if (!"com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.usanycradio.Radio112114.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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
            Radio112114.access$4200();
        }
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. State changes drive the
     * buttons, time and blinking; position changes move the seek bar; text changes update the
     * title; errors replace it with the message.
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
                // The STATE extra must be present and name a PlaybackState constant, or valueOf
                // throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        Radio112114.showCurrentTime(Radio112114.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio112114.resetProgress(Radio112114.this);
                        updatePlayPauseButtons(false);
                        Radio112114.showCurrentTime(Radio112114.this);
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio112114.access$2600();
                        Radio112114.access$3400();
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        Radio112114.showCurrentTime(Radio112114.this);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        Radio112114.startBlinking(Radio112114.this);
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so the playing row's marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(Radio112114.formatTime(seekPosition));
                    return;
                }
                Radio112114.access$3400();
                int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                setTimeText(Radio112114.formatTime(seekPosition));
                return;
            }
            if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio112114.access$3800();
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while stopped is
                // blanked unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE, so it is in
     * place when the save runs, then saves it to Radio112114_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galravik.usanycradio.Radio112114.PlaylistManager.action.SAVE", null, this, Radio112114_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112114_playlist.json");
        Radio112114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
