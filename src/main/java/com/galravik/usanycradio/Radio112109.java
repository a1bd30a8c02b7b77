/*
 * Runs the radio station list screen. The station list is shown in a RecyclerView, and the screen
 * binds to AudioService, turning button taps, row taps and context-menu choices into service
 * intents. Loading, expanding and saving the playlist go through Radio112109_PlaylistManager,
 * whose results come back as local broadcasts that PlaylistManagerReceiver applies to the
 * `playlist` field. AudioServiceReceiver turns playback broadcasts into title, time and play/pause
 * updates. The service binding and all three receivers are set up in onStart and undone in onStop.
 * Track info is fetched by background tasks behind a progress dialog, and the permission flow for
 * setting sounds carries its request type and row position through two fields.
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
 * Row taps and row context menus come back here through PlaylistAdapter's two listener interfaces.
 * The on-screen transport and mode buttons arrive through View.OnClickListener. Context menu
 * entries use the row position as their item id and the action as their group id, and
 * onContextItemSelected decodes that pair.
 */
public class Radio112109 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Obtained in onCreate. It registers and unregisters the three receivers, so only broadcasts
     * sent through the local broadcast manager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A value of -1 means the accent color has not been read yet, so onCreate loads it from
     * StationNames once. It is also passed to StationNames.getStationName when a share message
     * falls back to the station name.
     */
    int accentColor = -1;
    /**
     * Holds the pending sound-setting request type (1 ringtone, 2 notification, 3 alarm), paired
     * with the row position in permissionRequestItem. Both fields are -1 when nothing is pending.
     * Every path that finishes or abandons the permission flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Both its OK button and
     * cancel clear it. It is saved in the instance state so a recreated activity knows the dialog
     * was up.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view and onPrepareDialog reapplies it with a posted scrollTo. showTrackInfo
     * resets it to 0 for every new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewHtml compares a uri against this value. It round-trips through the saved instance
     * state, and is volatile because background task callbacks may read it off the main thread.
     */
    volatile String lastHtml;
    /**
     * The item whose info is being fetched. While it is non-null, preparing dialog 3 starts a
     * lookup for it. It is saved as a parcelable, so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it with cancel(true).
     */
    TrackInfoTask pendingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set from the binder in playbackConnection and nulled only in onDestroy, so the reference
     * outlives an unbind in onStop. Most actions check it for null and do nothing without it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called. onStart uses it with serviceBound to avoid
     * issuing a second bind while one is in flight. onStop clears both.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. When it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with explicit action intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * The last text written to the title view, kept even when the view is missing. It is saved
     * across recreation, and the receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Each flag gates both the matching context menu entry and its handler. With these three
     * false, the ringtone, notification and alarm entries are not added to row menus.
     */
    private boolean canSetRingtone = false, canSetNotificationSound = false, canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Toggled by the blinkTimer runnable on each tick, so the time display alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the main thread,
     * where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    private static boolean firstRun = true;
    private int displayRotation = -1;
    /**
     * A row index from the launching intent's "AutoPlayTrack" extra, or -1 when none.
     * refreshAdapter or onServiceConnected consumes it once, whichever first sees both a playlist
     * and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It lets the first track
     * start automatically once, under the same stopped-or-paused-elsewhere test used for
     * autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Static and shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    // Playlist expanding
    private boolean retainingConfig;
    /**
     * True when the resource arrays say the playlist must be built by the playlist manager service
     * rather than directly. It decides whether onCreate loads in the background, whether onRestart
     * reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu entry, whose expanded action view serves as the loading indicator. It is
     * null when the menu has not been built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu starts
     * the indicator once the item is available. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private CacheSession cacheSession;
    /**
     * Cancelled and cleared in onStop so a running cache reconciliation stops when the screen
     * leaves view.
     */
    private CacheSyncTask cacheTask;
    /**
     * Default tint is white with alpha 0xDF out of 0xFF. applyThemeColor replaces it with the
     * toolbar theme's text color or the swatch foreground color.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarTintAlt = 0xDFFFFFFF;
    /**
     * Background color from the toolbar swatch, also painted behind the music controls.
     */
    private int toolbarColor;
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics identify this screen by its localized title string.
        return getString(R.string.Radio112109_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
        // Reachability is decided by the shared static helper, given this activity and the
        // "material" key.
        boolean isParentReachable = parentChecker.isReachable(this, "material");
        return isParentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A static entry point to the private showTrackInfo, so code outside this class that holds an
     * instance can deliver a lookup result.
     */
    static void showTrackInfo(Radio112109 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    /**
     * Each of these static helpers clears one field on the given instance and returns the cleared
     * value, so a caller can use the call as an expression.
     */
    static int clearTrackInfoScrollY(Radio112109 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112109 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112109 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * Fixed feature switch: this screen has no seek bar.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    /**
     * Fixed feature switch: this screen shows the elapsed time text.
     */
    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * Fixed feature switch: this screen shows the track title text.
     */
    private static boolean hasTitleDisplay() {
        return true;
    }

    /**
     * Fixed feature switch: returns false. Its result is also passed to setAutoPlay in
     * onServiceConnected.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is held before setting a sound.
     * Without the permission, it either explains and asks, or asks directly, using requestType as
     * the request code so onRequestPermissionsResult can map codes 1 to 3 back to a sound type.
     * With the permission, it calls setAsSound at once.
     */
    private void checkStoragePermission(int requestType, int item) {
        permissionRequestCode = requestType;
        permissionRequestItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system suggests an explanation, so a confirm dialog is shown first. Because
            // showConfirmDialog attaches this one listener to both buttons, the switch on which
            // separates OK, which asks for the permission, from Cancel, which drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112109.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Request types match the context menu groups: 1 ringtone, 2 notification, 3 alarm.
            // Any other value sets nothing, but the pending fields are still cleared below.
            switch (requestType) {
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * an extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. onCreate passes 0 when track info is showing, and 24 hours
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent
                = new Intent("com.galravik.usanycradio.Radio112109.PlaylistManager.action.LOAD",
                null,
                this,
                Radio112109_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112109_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text from an item. The title comes first, then any non-empty year, artist and
     * album in parentheses separated by ", ", then the uri after a space when the item is remote.
     * Example: title "Morning", year "1999", artist "Ann", empty album and remote uri U gives
     * "Morning (1999, Ann) U". An empty title uses only the uri. The result is always wrapped in
     * the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String composer = item.year;
                String performer = item.artist;
                String album = item.album;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasComposer || hasPerformer || hasAlbum) {
                    title += " (";
                    if (hasComposer) {
                        title += composer;
                        if (hasPerformer) {
                            title += ", " + performer;
                        }
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasPerformer) {
                        title += performer;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                    } else if (hasAlbum) {
                        title += album;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                String resourceName = item.uri;
                if (resourceName != null && resourceName.length() > 0) {
                    message = item.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, message);
        return listeningTo;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is pending, the flow continues to the storage
     * check with the saved type and row. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                // Came back from WRITE_SETTINGS permission dialog
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestItem != -1) {
                        checkStoragePermission(permissionRequestCode, permissionRequestItem);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestItem = -1;
                }
                break;
            }
            default:
                break;
        }
        // Every result is passed on to the superclass as well, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each button works only through the bound service and does nothing while audioService is
        // null. Play hands the service this playlist and player type 3, then asks it to play the
        // playlist's current index, or 0 when there is no playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent
                            = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next become service actions.
                // Otherwise only the local cursor moves, and every row is redrawn so the highlight
                // follows without starting playback.
                if (isPlaylistActive()) {
                    Intent intent
                            = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent
                            = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Switches between the two shuffle modes based on getPlaylistMode's answer, and
                // shows a toast naming the new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The mode is fixed to OFF here, so the OFF case runs and each tap sets ONE_TRACK
                // with its toast.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action. Id -1 and unknown groups
     * go to the superclass. Every handled group returns true, even when a guard skips its work.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1: {
                // Set ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermission(item.getGroupId(), id);
                    } else {
                        requestWriteSettingsPermission(item.getGroupId(), id);
                    }
                }
                break;
            }
            case 2: {
                // Set notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(item.getGroupId(), id);
                    } else {
                        requestWriteSettingsPermission(item.getGroupId(), id);
                    }
                }
                break;
            }
            case 3: {
                // Set alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermission(item.getGroupId(), id);
                    } else {
                        requestWriteSettingsPermission(item.getGroupId(), id);
                    }
                }
                break;
            }
            // Shares the row's description as a text/plain ACTION_SEND. When the description is
            // empty, it falls back to the station name. A missing playlist or row gives a toast
            // instead.
            case 4: {
                // Share item
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String message = describeItem(selectedItem);
                            if (message.length() == 0) {
                                String url = StationNames.getStationName(this, accentColor);
                                message = getString(R.string.listening_to, url);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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
            // Group 6 stores the row as pendingItem and opens progress dialog 3. onPrepareDialog
            // for id 3 then starts the actual info lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);     // Getting track info dialog
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. Only downloadable items that are not
            // live streams qualify. A service PendingIntent is built that asks AudioService to
            // play this row with player type 3, the playlist id, the manager action prefix, an
            // optional title, and a nested PendingIntent that reloads the playlist JSON.
            case 11: {
                // Download to cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Construct PendingIntent to play audio when the download is done
                        int requestCode = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playAudio = new Intent("com.galravik.usanycradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playAudio.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", id);
                        playAudio.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE",
                                3);
                        if (tempPlaylist != null) {
                            playAudio.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID",
                                    tempPlaylist.id);
                        }
                        playAudio.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112109_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playAudio.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Radio112109_PlaylistManager.createLoadIntent(this,
                                "Radio112109_playlist.json");
                        PendingIntent loadPlaylistAction = PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadPlaylist,
                                0);
                        playAudio.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistAction);
                        PendingIntent pendingIntent
                                = PendingIntent.getService(this,
                                requestCode,
                                playAudio,
                                0);
                        // A bound cache service takes the download directly. Otherwise
                        // AudioCacheService is started with a DOWNLOAD intent that carries the
                        // uri, AUTOPLAY true and the play PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same eligibility test as group 11, but the file is only downloaded. The intent
            // fallback sends AUTOPLAY false and no PendingIntent.
            case 12: {
                // Download to cache without playing
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it, the choice does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback at the selected row through playTrackAt.
            case 14: {
                // Play
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the service is playing this playlist and the selected row is
            // its current index, so pausing another row cannot pause an unrelated track. Auto-play
            // is switched off before the pause is sent.
            case 16: {
                // Pause (when selected item is the current item)
                if (audioService != null && playlist != null) {
                    boolean isNew = (!playlist.isSameAs(audioService.getPlaylist())
                            || !playlist.isCurrentIndex(id));
                    if (!isNew) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent
                                = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Same guard as pause. Stop reaches the service only for the row it is currently on.
            case 17: {
                // Stop (when selected item is the current item)
                if (audioService != null && playlist != null) {
                    boolean isNew = (!playlist.isSameAs(audioService.getPlaylist())
                            || !playlist.isCurrentIndex(id));
                    if (!isNew) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent
                                = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the service's current row, playback is reset and auto-play turned off. For any
            // row, the cache item number for its uri is set to 0 when the cache service is bound.
            // Rows are redrawn only when something changed, so a non-current row with no cache
            // service redraws nothing.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id));
                    boolean refreshList = false;
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(id), 0);
                        }
                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(id), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // The cached copy of the row's uri is deleted, either directly through the bound cache
            // service or through a DELETE intent when it is not bound.
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(selectedItem.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in order: controls are inflated into the stub, the buttons and list are
        // wired, saved state is restored, launch extras are read, and then the playlist is either
        // requested from the manager or built from resources.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112109_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which makes the inflated layout keep the id of its own root
            // instead of taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        // The local copy also becomes true when a lookup was pending at save time, so the playlist
        // load below treats that case like a visible dialog.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch. Recreation and notification taps keep whatever
        // the service is doing.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is loaded in the background and the
        // result arrives as a broadcast. A fixed playlist is instead built synchronously from the
        // resource arrays and attached to the list at once. When the manager is busy, its pending
        // broadcast supplies the playlist later.
        if (!Radio112109_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean canGetFromRes
                    = Playlist.isExpandable(this,
                    R.array.Radio112109_track_types,
                    R.array.Radio112109_track_files);
            this.playlistExpandable = canGetFromRes;
            if (canGetFromRes) {
                // Playlist can be expanded, so loading takes place in the background
                this.needRefreshAction = true;
                long age = 0;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. The age is 0 instead when either
                // showing flag is set.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    age = 86400000L;
                }
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112109/radio_playlist_484517_504518_112109";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio112109_track_files,
                        R.array.Radio112109_track_titles,
                        R.array.Radio112109_track_descriptions,
                        R.array.Radio112109_track_types);
                // The resource-built playlist loads automatically, takes shuffle from
                // getPlaylistMode, starts with repeat OFF, and records this class as its owner.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // Fresh start while the manager is busy: the flags are recomputed from the resources,
            // because no saved state exists to restore them.
            if (savedInstanceState == null) {
                this.playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Radio112109_track_types,
                        R.array.Radio112109_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Expanding can take a while, so the refresh progress is shown, or queued until the
            // menu exists.
            if (Radio112109_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take the control tint from the toolbar theme.
        // onToolbarSwatchReady may apply a swatch color later.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it each time it is shown. Dialog 3 is an indeterminate progress dialog shown while a
     * lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {   // Track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder b
                        = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonClick)
                        .setOnCancelListener(cancelListener);
                dialog = b.create();
                break;
            }
            case 3: {   // Getting track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog acts only while a task runs. It cancels the task,
                // clears the pending item, and removes the dialog so the next showDialog(3) builds
                // a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is forced onto the action bar, or removed when sharing is off. The refresh
     * item is kept only when the playlist is expandable. When a progress start was postponed, it
     * begins now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy() {
        // cancel(true) stops the lookup so its result is not delivered after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items this screen handles return true without reaching the superclass. The two shuffle items
     * set the mode and still pass to the superclass. Repeat items fall through to it when no
     * playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // Refresh playlist
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            handled = false;
        } else if (id == R.id.share) {
            // The share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the uri of a remote current item. Without a track in the
            // service, the playlist's current row is described instead. If nothing was found, the
            // station name is used.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    message = describeItem(selectedItem);
                }
            }
            if (message.length() == 0) {
                String url = StationNames.getStationName(this, accentColor);
                message = getString(R.string.listening_to, url);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent
                        = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }
        boolean superHandled = handled;
        if (!handled) {
            superHandled = super.onOptionsItemSelected(item);
        }
        return superHandled;
    }

    @Override
    public void onPause() {
        // Saves the list scroll position and playback cursor each time the screen leaves the
        // foreground.
        super.onPause();
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs pass through here on every showDialog call, so the track info fields and
        // lookups are refreshed each time.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {   // Track info dialog
            // Each of the five info sections has a heading, a separator line and a text view. A
            // section is shown only when its string is non-empty, and hidden entirely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText
                        = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText
                        = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText
                        = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText
                        = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText
                        = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText
                        = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scroll
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Scrolling earlier would be clamped to the old content
                            // height.
                            scroll.post(new Runnable() {
                                @Override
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {    // Getting track info dialog
            // Live streams are looked up only when isNewHtml finds a non-null uri that differs
            // from lastHtml. Otherwise the dialog opens with empty stream info.
            if (pendingItem != null) {
                AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // Get shoutcast info
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Radio112109Closure15 listener = new Radio112109Closure15(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio112109Closure16 loadListener = new Radio112109Closure16(this, item);
                    // Asset paths are relative to the playlist folder when one is set. Example:
                    // folder "a" and uri "b.mp3" open "a/b.mp3". If opening fails, the pending
                    // state is cleared and a runnable is posted with the item.
                    if (item.isAsset()) {
                        // Get asset info
                        AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                        pendingTask = assetTask;
                        String assetPath = item.uri;
                        try {
                            String folderPath = playlist != null ? playlist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio112109Closure17(this, item));
                            }
                        }
                    } else {
                        // Get http file info
                        RemoteInfoTask remoteTask = new RemoteInfoTask(loadListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dialog 3 was shown with no item to look up, so a runnable is posted to the
                // handler instead of starting a task.
                if (handler != null) {
                    handler.post(new Radio112109Closure18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 come from checkStoragePermission and set the matching sound for the stored row
     * when the first result is granted. A denial does nothing, and other codes go to the
     * superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                // Notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-synced from the manager's saved status. EXPANDED
        // triggers a new expansion, SAVED triggers a load with a one-day age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112109_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);   // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads back. The scroll offset is captured only
     * while the info dialog is showing; otherwise the key is absent and onCreate defaults it to 0.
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
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE starts the service if needed. serviceBinding stops a second bind from
        // being issued before onServiceConnected fires.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Establish a connection with the service.
            Intent intent
                    = new Intent("com.galravik.usanycradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for audio broadcasts
        if (audioReceiver == null) {
            IntentFilter broadcastFilter;
            broadcastFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter;
            broadcastFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter;
            broadcastFilter
                    = new IntentFilter("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // Brings the controls up to date with the service reference kept from an earlier binding,
        // before the new connection reports in.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved through the manager only when it is expandable and the manager is
        // not already saving or expanding.
        if (playlistExpandable && !Radio112109_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if ((cacheTask != null)) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeCurrentView != null) {
            // Stops the once-a-second time updates posted through this view while the screen is
            // not visible.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped, so the next title update looks the view up again and
        // syncPlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 means the swatch has no background color, so only the foreground is
        // applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsContainer
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        // The foreground color, or -1 for the theme's color, tints the control icons and text.
        applyThemeColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and a group id that
        // onContextItemSelected decodes. The ringtone entry also needs a phone radio. Nothing is
        // added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastHtml; it does not store the value.
     * Example: lastHtml null with uri "x" gives true, and a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastHtml));
        return isNew;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system screen for managing
     * write-settings access for this package, with request code 50, and the answer returns in
     * onActivityResult. Cancel, any other button, or dismissing the dialog clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int item) {
        permissionRequestCode = requestType;
        permissionRequestItem = item;
        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    /**
     * The same click listener serves both buttons, so the listener must tell them apart by the
     * which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okButtonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okButtonListener);
        builder.setNegativeButton(android.R.string.cancel, okButtonListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, which can be
     * different objects. The mode name is then saved under PLAYLIST_MODE with a synchronous
     * commit, and a toast is shown when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode, the local playlist field is set directly, and the
     * name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * With -1, the tint comes from the text color of the toolbar theme. If that theme attribute is
     * missing, the tint keeps its previous value. toolbarTintAlt is the theme accent, falling back
     * to the tint. SRC_IN recolors the play, pause and stop icons while keeping their shapes.
     */
    private void applyThemeColor(int toolbarForeground) {
        if (toolbarForeground == -1) {
            int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                toolbarForeground = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, style));
                toolbarTint = toolbarForeground;
            }
        } else {
            toolbarTint = toolbarForeground;
        }
        toolbarTintAlt = toolbarTint;
        int style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            toolbarTintAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, style),
                    toolbarTint);
        }
        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarTint);
        }
        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarTint);
        }
        final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, row valid, item not a
     * live stream, and, for ringtones, a phone radio. Each failure shows a long toast naming the
     * reason. Success starts SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int item, int type) {
        if (isExternalStorageMounted()) {
            AudioItem target = null;
            if (playlist != null) {
                if (playlist.isValidIndex(item)) {
                    target = playlist.getItem(item);
                }
                if (target != null) {
                    if (!target.type.isLiveStream()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", target);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String soundTypeName = soundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream,
                                soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int stringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
            } else {
                int stringId = R.string.error_no_playlist;
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = soundTypeName(type);
            String message
                    = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and then reused. onStop does not clear it.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter. Without an adapter, item
     * or bound service, nothing plays. The service gets this playlist with auto-play off and a
     * play intent for the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent
                        = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes syncPlaybackUi write the new now-playing
                // text.
                trackTitleView = null;
                // When unbound, the same play intent is used to bind again, and onServiceConnected
                // then syncs the UI. When bound, the UI is synced at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String titleText) {
        // Recorded even when the view is missing, so the text survives into saved state and later
        // comparisons.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The pending lookup is cleared at once. The dialog work is posted to the handler so it runs
     * on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);  // Getting track info dialog
                    String description;
                    // Anything other than the TrackInfo.empty() instance, compared by reference,
                    // counts as real stream data. A non-empty song title is appended after two
                    // line separators. The description lists online or offline status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        description = getString((trackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);  // Track info dialog
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The local starts as SEQUENTIAL and is never null, so the method returns SEQUENTIAL and the
     * fallbacks below are not reached.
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
     * Pause is shown only while playing and the service is on this playlist, and play is shown
     * otherwise. Each button's visibility is always the opposite of the other's.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The adapter is created the first time and otherwise given the new playlist. The scroll
     * position is then restored. Auto-play runs once: the requested row, or row 0, plays only when
     * the service is stopped, or paused on a different playlist. Example: autoPlayTrack 3 with the
     * service paused on this playlist plays nothing. The flags are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter
                        = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio112109);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter
                        = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListIndex();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * This app-wide preference file holds the shuffle and repeat modes. The list position uses the
     * activity's own preference file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A base playlist with the resource path and modes is published through the manager's static
     * slot before the EXPAND intent starts. The intent passes the four resource array ids and asks
     * for a save afterwards. PLAYLIST_EXPANDED later picks up the result through
     * getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent
                = new Intent("com.galravik.usanycradio.Radio112109.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio112109_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112109/radio_playlist_484517_504518_112109";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist values = expander.build();
        Radio112109_PlaylistManager.setCurrentPlaylist(values);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112109_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112109_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112109_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112109_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112109_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to the first row.
            int topPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }
    }

    private void saveListIndex() {
        int top = 0;
        if (layoutManager != null) {
            // NO_POSITION (-1), as with an empty list, is stored as 0. The playback state name and
            // current index are saved as well. Nothing is written when layoutManager is null.
            top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", top);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm constants are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Used as the gate for every UI update driven by the service: updates apply only when the
     * service is on a playlist that isSameAs this one.
     */
    private boolean isPlaylistActive() {
        boolean isSamePlaylist = (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
        return isSamePlaylist;
    }

    /**
     * Returns false whenever the cache service is unbound or the name is null or empty, without
     * touching the file system.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist dst) {
        // Without a service or a destination, nothing happens. A service with no playlist simply
        // receives dst.
        if ((audioService != null) && (dst != null)) {
            Playlist src = audioService.getPlaylist();
            if (src != null) {
                Playlist.prepare();
                // When the service's playlist does not match the screen's playlist, the handover
                // continues only if it is the same playlist as dst. The service's index is kept
                // when it still points at the current item. Otherwise the item is searched for in
                // dst, by item and then by uri. Example: the service is on uri U at index 5, and
                // dst holds U at index 2, so dst's cursor becomes 2.
                if (!src.matches(playlist)) {
                    if (!src.isSameAs(dst)) {
                        return;
                    }
                    int srcTrack = src.getCurrentIndex();
                    if ((srcTrack == -1)
                            || !AudioItem.areSame(src.getItem(srcTrack),
                            audioService.getCurrentItem())) {
                        AudioItem srcItem = audioService.getCurrentItem();
                        if (srcItem != null) {
                            srcTrack = dst.indexOf(srcItem);
                            if (srcTrack == -1) {
                                srcTrack = dst.indexOfUri(srcItem.uri);
                            }
                        } else {
                            srcTrack = -1;
                        }
                    }
                    if (dst.isValidIndex(srcTrack)) {
                        dst.setCurrentIndex(srcTrack);
                    }
                }
                // The service's playback state is copied so dst reports the same state the service
                // is in.
                dst.playbackState = audioService.getState();
            }
            audioService.setPlaylist(dst);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts. Both branches
     * are empty, so neither broadcast changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Settings.System.canWrite exists only from API 23. Before that, the permission is granted
        // at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager manager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
        // device with no phone radio, gives false.
        boolean hasTelephony
                = ((manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasTelephony;
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    private static boolean isExternalStorageMounted() {
        // True only when shared storage is mounted read-write, which SetRingtoneService is started
        // only after.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist = isPlaylistActive();
            if (!isSamePlaylist) {
                return;
            }
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws on any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, shows pause, stops the blink with the time
                    // made visible, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing restarts the once-a-second time updates through syncPlaybackUi and
                    // makes sure the time stays visible.
                    case Playing: {
                        hasSeekBar();
                        hasTimeDisplay();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped resets progress and time and shows play. The title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing-row markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleDisplay();
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is stopped is blanked, unless the title already shows
                // no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text. A missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean changed = false;
            String action = intent.getAction();
            // changed is computed before the playlist is swapped: it is true when the service has
            // no playlist or is on the old one. The manager's loaded playlist then replaces the
            // field, with repeat reset to OFF and shuffle from getPlaylistMode. It is then synced
            // to the service, shown, and saved.
            if ("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    changed = true;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode pm = getPlaylistMode();
                Playlist load = Radio112109_PlaylistManager.getCurrentPlaylist();
                if (load != null) {
                    playlist = load;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = pm;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // The service gets the new playlist again, so it follows the reload even when
                    // syncServicePlaylist returned early.
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    syncPlaybackUi();
                    // Handle pause blinking
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the resources.
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no save here, because the
                // EXPAND intent already asked the manager to save after expanding.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    changed = true;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode pm = getPlaylistMode();
                Playlist load = Radio112109_PlaylistManager.getCurrentPlaylist();
                if (load != null) {
                    playlist = load;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = pm;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The progress indicator is hidden even when the manager supplied no playlist.
                hideRefreshAction();
            } else if ("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usanycradio.Radio112109.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws
                // otherwise. Only ERROR_EXPANDING hides the progress indicator.
                String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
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

    /**
     * The playlist is published through the manager's static slot before the SAVE intent starts,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent
                = new Intent("com.galravik.usanycradio.Radio112109.PlaylistManager.action.SAVE",
                null,
                this,
                Radio112109_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112109_playlist.json");
        Radio112109_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu built, the refresh item's action view expands at once. Otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        boolean postponeAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            postponeAnimation = false;
        }
        startProgressWhenReady = postponeAnimation;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each tick flips the time text between visible and invisible. Started on Paused, and stopped
     * on Preparing, Playing and Stopped, which also force the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While the service reports playing, this runnable reposts itself every 1000 ms, so pausing or
     * stopping ends the chain on the next tick. A position of -1 shows 0:00. Without a seek bar,
     * only the time text is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);   // 1 second
                    }
                } else {
                    hasTimeDisplay();
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);   // 1 second
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache records for each row of the playlist with the files on disk and with
     * playback state. It returns a Boolean saying whether any record changed. The activity field
     * must be set before execute, because doInBackground dereferences it. The loops stop early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio112109 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheSyncEnabled = CacheSettings.isEnabled();
                boolean cacheQueueWhileStreamingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for no current item, so no row matches as
                    // playing when the service is on another playlist.
                    AudioItem updateItem = (isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int len = activity.playlist.size();
                    for (int i = 0; (!isCancelled()) && (i < len); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingItem = item.isSameAs(updateItem);
                            // Update cache item
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A record flagged as cached whose file is missing, or cannot be
                                // checked because sync is disabled, loses the flag. Example: sync
                                // off gives cacheFile null, so the flag becomes false.
                                if (cacheItem.cached) {
                                    File cacheFile = null;
                                    if (cacheSyncEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    }
                                    if (cacheFile == null || (!cacheFile.exists())) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File cacheFile = null;
                                    if (cacheSyncEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    }
                                    if (cacheFile != null && cacheFile.exists()) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued downloads are restarted for
                                // downloadable, non-live items. PLAYING or STREAMING records that
                                // are not the service's current item on this playlist are set to
                                // STOPPED.
                                if (cacheQueueWhileStreamingEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    // Restart a queued download
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylistPlaying) || (!isPlayingItem)) {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run. Playback states are
                    // left as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; (!isCancelled()) && (i < len); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // Update cache item
                            if (activity.audioCacheService.isCached(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    File cacheFile = null;
                                    if (cacheSyncEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    }
                                    if (cacheFile == null || (!cacheFile.exists())) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File cacheFile = null;
                                    if (cacheSyncEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        cacheFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    }
                                    if (cacheFile != null && cacheFile.exists()) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a finished, uncancelled run that changed something.
            if ((!isCancelled()) && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void syncPlaybackUi() {
        // The controls are touched only when the service is on this playlist. The title is
        // rewritten only when the cached title view was cleared, as after playTrackAt or onStop.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing the runnable before posting keeps a single once-a-second chain
                        // running instead of stacking several.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);   // 1 second
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef. Binding is marked
            // complete, the UI is synced, and a paused service on this playlist starts the blink.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            syncPlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if ((playlist == null) || (audioService == null)) {
                return;
            }
            // When the service already holds a non-empty copy of this playlist, the screen adopts
            // the service's instance, which carries its cursor and state, and gives it to the
            // adapter. When the service holds none or an empty one, it receives the screen's
            // playlist.
            Playlist src = audioService.getPlaylist();
            if ((src != null) && (src.size() != 0)) {
                if (playlist.isSameAs(src)) {
                    playlist = src;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                    isCachingEnabled();
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(src);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(isCachingEnabled());
            }
            isCachingEnabled();
            // The one-shot auto-play is consumed here if refreshAdapter has not already used it. A
            // requested row plays unconditionally, while row 0 needs the service stopped, or
            // paused on another playlist.
            if (autoPlayTrack >= 0) {
                playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connection, the cache service switches to the shared cache file, and this
            // screen's own cache file is merged into it and removed.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112109_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache session is dropped along with the bound flag. audioCacheService itself
            // keeps its reference.
            cacheServiceBound = false;
            cacheSession = null;
            isCachingEnabled();
        }
    };
}
