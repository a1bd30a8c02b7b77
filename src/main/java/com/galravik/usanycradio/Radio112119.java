/*
 * Activity that shows a radio playlist in a RecyclerView and drives playback by sending action
 * intents to AudioService, which it also binds to so it can read player state directly. The
 * playlist is either built at once from resource arrays or, when those arrays are expandable,
 * loaded, expanded and saved in the background by Radio112119_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns player
 * broadcasts into updates of the title, elapsed time, play/pause buttons and a blinking time
 * display while paused. Row context menus lead to cache downloads, ringtone setting behind storage
 * and write-settings permission steps, sharing, and a track-info dialog filled by background
 * tasks. onStart binds the player and registers the receivers; onStop unbinds, unregisters and
 * saves the playlist.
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

/**
 * Implements the click, track-click and item-context-menu interfaces itself, so control buttons,
 * row taps and row long-presses all land in methods of this one instance that share the playlist
 * and service fields below.
 */
public class Radio112119 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state so the title survives
     * recreation, and it is compared with the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Permission step in progress: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It has to
     * outlive the asynchronous permission and settings screens, so it is kept in a field instead
     * of being passed along.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending ringtone action applies to, or -1 when nothing is pending; it
     * is always reset together with pendingPermissionType.
     */
    private int pendingItemIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use checks
     * it for null because calls can arrive before binding finishes.
     */
    private AudioService audioService;
    /**
     * Runs on the UI thread once bindService succeeds; it syncs the controls, reconciles the two
     * playlists and then carries out any auto-play the launch asked for.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /** Called when we've bound to the service and can talk to it. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to be a ServiceBinder; the reference obtained can still
            // be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the controls reflect whatever the service was already doing before
            // this activity bound to it.
            syncPlaybackUi();

            // Set track icon to show the paused state
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (Radio112119.this.blinker != null) {
                    Radio112119.this.blinker.start();
                }
            }

            // Get the playlist we're syncing to the player's playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes over this activity's playlist object;
                // playerType 3 is the value this activity writes on every hand-off and also sends
                // as the PLAYER_TYPE extra.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Player has no playlist: set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, its instance is
                    // adopted so the list rows and the player share one object and one current
                    // index; a different playlist in the service is left untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Playlists are the same, save the player's version
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over plain auto-play; both are
                // cleared afterwards so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    // Start the track that was requested
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {

                    // Start the first track of the playlist
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old service object
            // until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True between onServiceConnected and onStop; playTrack decides between binding and just
     * syncing the UI on it.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind twice while a
     * connection is still pending; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;

    /**
     * True only when both playlists exist and the service's playlist isSameAs this one, so
     * broadcasts and controls belonging to another screen's playlist do not change this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On connect it selects the shared cache file and merges this activity's own cache file into
     * it; on disconnect the cache session callback is dropped as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when we've bound to the service and can talk to it. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112119_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };
    /**
     * Set and cleared only by cacheConnection; the cache-related context-menu branches fall back
     * to service intents when cacheService is null.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared by cacheConnection on disconnect.
     */
    private CacheSession cacheCallback;

    /**
     * Each tick flips the elapsed-time view; blinkVisible starts false, so the first tick hides
     * the text, the second shows it, and so on until the blinker is stopped and the view is forced
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Below API 23 the method returns true without asking; from API 23 on the system setting
     * permission must be granted by the user on a separate settings screen.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Reports false only when a TelephonyManager exists and the device has no phone radio
     * (PHONE_TYPE_NONE); a missing TelephonyManager is treated as able to set ringtones.
     */
    private boolean canSetRingtone() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtone type 1 only, the device has a phone; each failure shows
     * its own toast. On success the item, its folder and the type go to SetRingtoneService, whose
     * outcome is broadcast back to SetRingtoneReceiver.
     */
    private void setRingtone(int menuItemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (canSetRingtone() || (type != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the ringtone type to a display name: 1 ringtone, 2 notification, 4 alarm; any other
     * value such as 3 throws IllegalArgumentException, so callers must translate permission type 3
     * to 4 before calling.
     */
    private String ringtoneTypeName(int type) {
        int nameResId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Stores the request first because the outcome arrives later in onRequestPermissionsResult,
     * where permissionType doubles as the request code. When storage permission is already granted
     * it acts at once, mapping permission type 3 (alarm) to ringtone type 4.
     */
    private void handlePermissionRequest(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the user first sees a confirm dialog; only its OK
            // button leads to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {


                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // showConfirmDialog hands this same listener to both
                                          // buttons, so which decides whether to request or to
                                          // forget the pending action.
                                          switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission. The result will be received in onRequestPermissionsResult().
                            ActivityCompat.requestPermissions(Radio112119.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingPermissionType);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                                      }
                                  }, new DialogInterface.OnCancelListener() {


                                      // Dismissing with back or an outside touch is treated like
                                      // Cancel and drops the pending action.
                                      @Override
                                      public void onCancel(DialogInterface arg0) {
                                          pendingPermissionType = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        } else {
            // We already have permission, do the thing
            switch (pendingPermissionType) {
                case 1:
                    setRingtone(pendingItemIndex, 1);
                    break;

                case 2:
                    setRingtone(pendingItemIndex, 2);
                    break;

                case 3:
                    setRingtone(pendingItemIndex, 4);
                    break;
            }

            // The action is finished, so nothing remains pending for onActivityResult or
            // onRequestPermissionsResult to resume.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Used when write-settings access is missing: after confirmation the system settings screen
     * opens with request code 50, and onActivityResult resumes with the storage permission step if
     * access was granted there.
     */
    private void handleWriteSettingsRequest(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {


                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry instead of a list of apps.
                            Uri uri = Uri.parse("package:com.galravik.usanycradio");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                              }
                          }, new DialogInterface.OnCancelListener() {


                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = -1;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    // Indicate whether the player type can be set by context menu items
    private boolean ringtoneAllowed = false;

    /**
     * Same gating as ringtoneAllowed, for the notification sound item.
     */
    private boolean notificationAllowed = false;

    /**
     * Same gating as ringtoneAllowed, for the alarm sound item.
     */
    private boolean alarmAllowed = false;

    /**
     * Gates both the Share context-menu entry and its handler.
     */
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned visible or removed.
     */
    private boolean shareMenuShown = true;

    /**
     * Request code 50 comes from handleWriteSettingsRequest; the result code is not used because
     * canWriteSettings is asked again to learn what the user actually chose.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set, since a cancel in the confirm dialog or a
                    // finished request resets them to -1.
                    if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                        handlePermissionRequest(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // Always call the superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Next visibility the blinker applies to the time view; see the blinker field.
     */
    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Created in onCreate; saveListPosition and restoreListPosition read and move the scroll
     * position through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the PlaylistAdapter set up in refreshList; several methods redraw rows through its
     * adapter after state changes.
     */
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list; it is replaced when PlaylistManagerReceiver gets a loaded or
     * expanded playlist, and may become the very object the service plays.
     */
    private Playlist playlist;

    // Tracks the current track info dialog
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the info dialog; an empty or null value hides that section's heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is running, and onCreate treats
     * that as a dialog to show after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoLoader;

    // Last bad HTML from remote info task
    volatile String lastBadHtml;
    private View trackInfoView;

    // Handler for sending tasks to the UI thread
    private final Handler handler = new Handler();

    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * how onContextItemSelected learns both from the chosen MenuItem.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires a phone radio, matching the check
            // setRingtone makes for type 1.
            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids matched in onContextItemSelected; they must stay distinct from each other, while
     * dialog ids such as TRACK_INFO_DIALOG live in a separate namespace.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PREPARE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_SHARE = 4;

    private static final int MENU_RINGTONE = 1;

    private static final int MENU_NOTIFICATION = 2;

    private static final int MENU_ALARM = 3;

    private static final int MENU_DELETE = 19;

    /**
     * The row position comes from the item id; most cache actions call the bound cacheService
     * directly, or when it is not bound build cacheIntent to start AudioCacheService, which is
     * sent once after the switch. A position of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent cacheIntent = null;
        boolean updated = false;
        int menuItemIndex = item.getItemId();

        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first; the storage permission step
                        // follows in both branches, immediately here or after the settings screen
                        // returns.
                        if (canWriteSettings()) {
                            handlePermissionRequest(1, menuItemIndex);
                        } else {
                            handleWriteSettingsRequest(1, menuItemIndex);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(2, menuItemIndex);
                        } else {
                            handleWriteSettingsRequest(2, menuItemIndex);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(3, menuItemIndex);
                        } else {
                            handleWriteSettingsRequest(3, menuItemIndex);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareAllowed) {
                        // Share the current track
                        Intent intent = null;
                        if (playlist != null) {
                            // A null item, for example for a position outside the list, ends in an
                            // error toast instead of a share.
                            AudioItem currentItem = playlist.getItem(menuItemIndex);
                            if (currentItem != null) {
                                String shareText = buildShareText(currentItem);

                                if (shareText.length() == 0) {
                                    // Share the station
                                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                case MENU_STREAM:
                case MENU_PLAY:
                    playTrack(menuItemIndex);
                    updated = true;
                    break;

                case MENU_PAUSE:
                    // Pause only applies when the chosen row is the current track of the playlist
                    // the service is playing; otherwise it would pause some other track.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        cacheIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;

                case MENU_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        cacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;

                case MENU_RESET:
                    // The current track is reset in the player as well as in the cache; any other
                    // row only has its stored item number set to 0, which needs a bound cache
                    // service.
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getUri(menuItemIndex), 0);
                            }
                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getUri(menuItemIndex), 0);
                                reset = true;
                            }
                        }
                        // Rows are redrawn only when something was actually reset, so the progress
                        // shown for that row updates.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Builds a PLAY intent wrapped in a PendingIntent that the cache service fires
                // once the download completes, so playback starts from the downloaded file. Live
                // streams and non-downloadable items are skipped.
                case MENU_PREPARE:
                    if (playlist != null) {
                        AudioItem prepareItem = playlist.getItem(menuItemIndex);
                        if ((prepareItem != null) && prepareItem.isDownloadable() && !prepareItem.type.isLiveStream()) {
                            // Create a structured intent for playing the prepared file.
                            int requestCode = IdGenerator.next();
                            Playlist keyPlaylist = playlist;
                            String itemTitle = prepareItem.title;

                            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (keyPlaylist != null) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", keyPlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112119_PlaylistManager.getActionPrefix());
                            // The title extra is only added when it is non-null and non-empty.
                            if ((itemTitle != null) && (itemTitle.isEmpty() == false)) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", itemTitle);
                            }

                            // A second PendingIntent lets the service reload the saved playlist
                            // file when it needs the playlist for the track index.
                            Intent loadIntent = Radio112119_PlaylistManager.createLoadIntent(this, "Radio112119_playlist.json");
                            // Wrap the intent in a pending intent
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            // Wrap the intent in a pending intent
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    // Tell the cache service to play the file when downloaded using this pendingIntent
                                    cacheService.enqueueDownload(prepareItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start the cache service to download and then play the file
                                    cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", prepareItem.uri);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                }
                                updated = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only, with no autoplay; live streams and non-downloadable items are
                // ignored.
                case MENU_DOWNLOAD:
                    if ((this.playlist != null)) {
                        AudioItem downloadItem = playlist.getItem(menuItemIndex);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Tell the cache service to just download the file
                                cacheService.downloadFile(downloadItem.uri);
                            } else {
                                // Create an intent to start the cache service and download the file
                                cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;

                // The cached file is removed directly or through a DELETE intent when the cache
                // service is not bound.
                case MENU_DELETE:
                    if ((this.playlist != null)) {
                        AudioItem removeItem = playlist.getItem(menuItemIndex);
                        if (removeItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(removeItem.uri);
                            } else {
                                cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", removeItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback here.
                case MENU_CANCEL:
                    if ((this.playlist != null) && (cacheService != null)) {
                        AudioItem cancelItem = playlist.getItem(menuItemIndex);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;

                // The item is stored first because onPrepareDialog for TRACK_INFO_DIALOG reads
                // trackInfoItem to pick and start the info task.
                case MENU_TRACK_INFO:
                    if ((this.playlist != null)) {
                        final AudioItem trackItem = playlist.getItem(menuItemIndex);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // At most one service intent results from any single menu choice.
            if (cacheIntent != null) {
                // Start a service to update the cache
                startService(cacheIntent);
            }
            if (updated) {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * One Toast is reused, so quickly repeated mode changes replace the visible text instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise no
     * scroll key is written and onCreate restores 0 as the default.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(ARG_TRACK_INFO_ITEM, trackInfoItem);
        }
        savedInstanceState.putString(ARG_TRACK_INFO_HTML, lastBadHtml);
        savedInstanceState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(ARG_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(ARG_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(ARG_STATUS_TEXT, statusText);
    }

    /**
     * All restoring is done in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Shared by every instance of this activity; used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /*
   * (non-Javadoc)
   *
   * @see
   * com.galravik.usanycradio.AndromoActivity#getParentClassNamesArray()
   */
    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
   * (non-Javadoc)
   *
   * @see
   * com.galravik.usanycradio.AndromoActivity#isParentReachable()
   */
    @Override
    protected boolean isParentReachable() {
        // Asks parentChecker whether this activity can reach its parent, passing the string
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112119_activity_title);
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

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls ViewStub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background set on the controls bar from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * ARGB value: alpha 0xDF over white; replaced by applyColorTheme once the theme or a custom
     * color is known.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * customColor -1 means use the toolbar theme's text color; anything else is taken as the color
     * itself. The color tints the play, pause and stop icons with SRC_IN, so only the icons'
     * opaque pixels change, and colors the title and time texts.
     */
    private void applyColorTheme(int customColor) {
        if (customColor == -1) {
            // Use the theme's text color
            int toolbarThemeStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyleResId != 0) {
                int themeResId = ThemeUtils.getThemeStyle(this, toolbarThemeStyleResId);
                themeColor = ThemeUtils.getTextColor(themeResId);
            }
        } else {
            themeColor = customColor;
        }

        // Starts equal to themeColor and is replaced by the theme's accent color whenever the
        // toolbar theme attribute resolves to a style.
        toolbarTextColor = themeColor;

        int toolbarThemeStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeStyleResId != 0) {
            int themeResId = ThemeUtils.getThemeStyle(this, toolbarThemeStyleResId);
            toolbarTextColor = ThemeUtils.getAccentColor(themeResId, themeColor);
        }

        // Apply tint to track indicators
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * swatchColor -1 means no swatch was produced, so the controls keep their background and only
     * the theme colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int customColor) {
        // Apply toolbar color to the player controls if needed
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // Apply theme colors to custom indicators and icons
        applyColorTheme(customColor);
    }

    /**
     * True only for a fresh launch not coming from a notification; consumed by onServiceConnected
     * or refreshList, whichever finds both the playlist and the service first.
     */
    private boolean autoPlay;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; it takes precedence over
     * autoPlay.
     */
    private int autoPlayTrack = -1;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate; each pair must use the same constant.
     */
    private static final String ARG_STATUS_TEXT = "StatusText";

    private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String ARG_TRACK_INFO_HTML = "LastBad7Html";
    private static final String ARG_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String ARG_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Stream ID
    int stationId = -1;

    /**
     * Managed dialog ids for showDialog; TRACK_INFO_DIALOG is the progress dialog shown while info
     * is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 3;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Id of the dialog that shows the fetched track details.
     */
    private static final int TRACK_INFO_SHOUTCAST_DIALOG = 2;

    /**
     * Records that the busy indicator was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private boolean playlistExpandable;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reads the saved first-visible row from this activity's private preferences; with no saved
     * value the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(ARG_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private static final String ARG_LIST_INDEX = "listIndex";


    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, and that is stored as 0. The playback state name and current index are written too,
     * and commit writes them synchronously before the activity goes further.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(ARG_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(ARG_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(ARG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is tied to this activity class; it
     * holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode is applied to both the local playlist and the service's playlist, which may be the
     * same object, then stored under PLAYLIST_MODE; a null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setRepeatMode and also sets the local playlist, then stores the
     * name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private static final String ARG_PLAYER_STATE = "playerState";

    private static final String ARG_CURRENT_TRACK = "currentTrack";

    /**
     * maxAge is in milliseconds: 0 forces a fresh load, 86,400,000 accepts a saved copy up to a
     * day old. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        // Load or expand the playlist in the background
        Intent loadExpandIntent = new Intent("com.galravik.usanycradio.Radio112119.PlaylistManager.action.LOAD", null, this, Radio112119_PlaylistManager.class);
        loadExpandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112119_playlist.json");
        loadExpandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadExpandIntent);
    }

    /*
   * (non-Javadoc)
   *
   * @see com.galravik.usanycradio.AndromoActivity#onCreate(android.os.Bundle)
   */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean savedShowingTrackInfo = false;

        // Configure the toolbar
        setToolbarTitle(R.string.Radio112119_activity_title);

        ViewStub stub;

        // Inflate the radio controls
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(NO_ID) lets the inflated root keep the id given in its own layout
            // instead of taking a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden so no empty space remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the player controls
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

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which spares it from relayout on item
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved configuration
        if (stationId == -1) {
            stationId = StationNames.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(ARG_TRACK_INFO_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(ARG_TRACK_INFO_ITEM);
            // A saved item means a lookup was in flight, so it counts as showing info and makes
            // the playlist load below use a max age of 0.
            if (trackInfoItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
            // The previous title is shown right away instead of waiting for the service to bind.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
        }

        // Are we being called to start a track?
        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the extra is absent, which disables the specific-track auto-play.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

            // Was the activity called from a notification?
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Recreation after rotation and a tap on the playback notification must not restart
        // playback, so only a fresh normal launch auto-plays.
        autoPlay = (savedInstanceState == null) && !fromNotification;

        // When no load or expansion is running, either an asynchronous load is started for
        // expandable playlists or the playlist is built at once from resource arrays and shown.
        if (Radio112119_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112119_track_types, R.array.Radio112119_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with no info dialog pending, maxAge is 24 × 60 × 60 × 1000 = 86,400,000
                // ms, so a saved playlist from the last day is reused; a pending info dialog
                // forces 0.
                long maxAge = showingTrackInfo || savedShowingTrackInfo ? 0 : 24L * 60 * 60 * 1000;

                loadPlaylist(maxAge);
            } else {
                // Get the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112119/radio_playlist_484517_504518_112119";
                expander = expander.withResources(this,
                                       R.array.Radio112119_track_files,
                                       R.array.Radio112119_track_titles,
                                       R.array.Radio112119_track_descriptions,
                                       R.array.Radio112119_track_types);
                // The synchronous build uses the same path, modes and owner as expandPlaylist so
                // both routes produce comparable playlists.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getDefaultShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // The adapter is created here in this branch; in the asynchronous branch
                // PlaylistManagerReceiver calls refreshList once the playlist arrives.
                refreshList();
            }
        } else {
            // A load is already running, for example after rotation, so none is started; the flags
            // are only recomputed without saved state, otherwise the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112119_track_types, R.array.Radio112119_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the busy indicator again, or defers it until the menu
            // exists.
            if (Radio112119_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad unit
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the starting orientation
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default colors
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
     * refreshes their contents each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_SHOUTCAST_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag keeps the dialog from being shown again after
                        // recreation once the user has closed it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the running task and removes the dialog so the next
                        // request builds a fresh one; with no task running, nothing is done.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the details dialog, each of the artist, album, year, Shoutcast and description sections
     * shows its heading, divider and text only when its value is non-empty, and hides all three
     * otherwise. For the progress dialog, showing it is what starts the info task for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_SHOUTCAST_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == TRACK_INFO_DIALOG) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Radio112119Closure15 callback = new Radio112119Closure15(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                Radio112119Closure16 callback = new Radio112119Closure16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoLoader = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are joined with the playlist folder, e.g. folder "music" and
                        // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri
                        // unchanged.
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio112119Closure17(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoLoader = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // Queued on the handler rather than run inline, so it runs after onPrepareDialog has
            // returned.
            if (handler != null) {
                handler.post(new Radio112119Closure18(this));
            }
        }
    }

    /**
     * Returns SEQUENTIAL as initialised; it supplies the shuffle mode for newly built and newly
     * loaded playlists and for the shuffle button.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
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
     * The same click listener serves OK and Cancel, so it must switch on which; a back press or
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogText).setPositiveButton(android.R.string.ok, onConfirmListener).setNegativeButton(android.R.string.cancel, onConfirmListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False for null and for a value equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {

        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, which cacheService resolves to a full
     * path before the file system is checked.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCachePath(path)).exists();
    }

    // Set the player's playlist, then update the track
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Start playing the position
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Start the play service (handles normal or cache playback)
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Dropping the cached view makes syncPlaybackUi set the title again, because it
                // only writes the title when trackTitleView is null.
                trackTitleView = null;
                if (!serviceBound) {
                    // Bind to the service, kicking off playback when connected
                    serviceBindRequested = true;
                    // Binding with the play intent; onServiceConnected then syncs the controls
                    // once the service is connected.
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title is only rewritten when
     * trackTitleView is null, position -1 shows as "0:00", and while playing one progressUpdater
     * chain is scheduled after clearing any earlier one so ticks do not pile up.
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            int position;
            if (audioService.hasTrack()) {
                // Show the current info
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
     * ends the chain; with no seek bar it posts through timeCurrentView instead.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is stored even when the view cannot be found, so the title can still be saved and
     * restored.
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
     * The view is looked up lazily; onStop does not clear it, so the blinker and progressUpdater
     * keep working with the same reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible; playing counts only when the service plays this
     * playlist, so while another playlist plays this screen shows its play button.
     */
    private void updatePlayControls(boolean trackState) {
        boolean playing = trackState && isPlayingThisPlaylist();

        // Show the play/pause button of the current track
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Builds "title (artist, album, year)" using only the parts present, appends the uri for
     * remote items, and uses the uri alone when there is no title. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". The result is always wrapped in the
     * listening_to format string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                // Include any other useful information reported by the media metadata retriever
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistSet = (artist != null) && (artist.length() > 0);
                boolean albumSet = (album != null) && (album.length() > 0);
                boolean yearSet = (year != null) && (year.length() > 0);

                if (artistSet || albumSet || yearSet) {
                    trackTitle += " (";
                    if (artistSet) {
                        trackTitle += artist;
                        if (albumSet) {
                            trackTitle += ", " + album;
                        }
                        if (yearSet) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (albumSet) {
                            trackTitle += album;
                            if (yearSet) {
                                trackTitle += ", " + year;
                            }
                        } else if (yearSet) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                }

                shareText = trackTitle;
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                // Use the url as the title
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play, pause and stop send action intents to the running service and do nothing while it is
     * not connected. Previous and next move the service when it plays this playlist; otherwise
     * they only move the local current index and redraw rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the track index sent is 0.
                    playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                if (viewId == R.id.prev) {
                    // Playlist requests
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.next) {
                    // Playlist requests
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (viewId == R.id.indicator_shuffle) {
                    // The mode chosen and its toast are passed to setPlaylistMode, which updates
                    // both playlists and saves it.
                    Playlist.ShuffleMode shuffle = getDefaultShuffleMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Select the next repeat state
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    switch (repeat) {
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
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar or removed according to shareMenuShown. The refresh item
     * survives only when refreshNeeded and is remembered for showRefreshMenu and hideRefreshMenu;
     * a busy state requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Unhandled items, including the shuffle items whose handled value stays false, are passed on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter's contents when it arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is preferred unless it is the no_track
                // placeholder; a remote current item's uri is appended after a space, and the
                // station name is the last fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Share the station
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Loads the banner again into the same layout once the delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1 to 3 are the permission types from handlePermissionRequest, with 3 mapped to
     * ringtone type 4. An empty grantResults, which occurs when the request is interrupted, is
     * treated as denied, and the pending action is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED
     * status reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112119_PlaylistManager.getStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressWhenReady
     * and carried out in onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshItem != null) {
            // Show the "busy" menu item
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is always cleared so a later menu creation does not show the indicator
     * again.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            // Hide the progress indicator
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the manager a bare playlist with path, modes and owner, plus the resource array ids to
     * expand it from, and asks it to save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR in PlaylistManagerReceiver, and the busy indicator stays until then.
     */
    private void expandPlaylist() {
        // Expand the playlist in the background
        Intent expandIntent = new Intent("com.galravik.usanycradio.Radio112119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112119_PlaylistManager.class);

        // Create/save the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112119/radio_playlist_484517_504518_112119";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist saveList = expander.build();
        // Passed to the manager before the service starts, because the expand request itself
        // carries only resource ids and the filename.
        Radio112119_PlaylistManager.setCurrentPlaylist(saveList);

        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112119_track_files);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112119_track_titles);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112119_track_descriptions);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112119_track_types);
        String filename = "Radio112119_playlist.json";
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshMenu();
    }

    // Use this method to initialize the list adapter
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,   // Item click listener
                        this,       // Context menu listener
                        playlist,
                        R.layout.audio_list_row_radio112119);      // layout of list

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);      // Assign AudioItems to the adapter
                }
            }
            restoreListPosition();

            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean playerListSame = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playerListSame)) {
                            // Start the track that was requested
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (autoPlay) {
                        boolean playerListSame = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playerListSame)) {
                            // Start playing the first item in the current list
                            playTrack(0);
                        }
                    } else {
                        // Neither a specific track nor auto-play was requested, so nothing remains
                        // to clear.
                        return;
                    }
                    autoPlay = false;
                }
            }
        }
    }

    // Hand the new playlist to the player, keeping the player's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // PlaylistManagerReceiver assigns playlist to the new list before calling, so
                // playlist and newPlaylist are the same object at this point.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track we were playing, if it is in the new list
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the item the
                    // service reports as current; otherwise the index is searched for again.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A track that is not in the new list yields -1, which fails isValidIndex, so
                    // the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Static helpers that let other classes reach this activity's private track-info state; each
     * clearing helper returns the value it just stored, 0 or null.
     */
    static void showTrackInfo(Radio112119 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112119 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112119 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112119 radio) {
        radio.trackInfoLoader = null;
        return null;
    }

    /**
     * Registered in onStart for both ringtone result actions; neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone update complete
            } else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone update error
            }
        }
    }

    /**
     * Ignores every event unless the service plays this playlist. State changes update the title,
     * controls, blink and progress and then redraw rows; position, now-playing text and error
     * events update the time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String eventAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(eventAction)) {
                // Get the state of the audio services and update the UI
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets progress; Stopped resets progress
                // and blanks the title; Playing resyncs; Paused starts the blinker, which the
                // other states stop while forcing the time view visible.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        // Stop the blinker
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);

                        // Stop the blinker
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder, which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        syncPlaybackUi();

                        updatePlayControls(true);

                        // Stop the blinker
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Update the list layout
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(eventAction)) {
                // Update the track progress and time
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as the formatted time for 0.
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventAction)) {
                String trackTitle = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; text arriving while the player is
                // stopped is blanked unless no_track is already shown.
                if ((trackTitle != null) && (trackTitle.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(eventAction)) {

            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(eventAction)) {
                String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                // The error text replaces the title so the failure is visible on the controls.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is passed to the service and list, a failed load starts an expansion, and an expansion
     * error hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String eventAction = intent.getAction();
            if ("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(eventAction)) {
                // Copy the shared playlist to the local playlist
                boolean playlistIsSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist sharedPlaylist = Radio112119_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // A loaded playlist always starts with repeat off and the default shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Put the playlist in the list adapter
                    refreshList();

                    // Save the playlist with any changes we've made during initialization
                    savePlaylist();

                    // The service is pointed at the new instance so it shares the object the rows
                    // display.
                    if (playlistIsSame) {
                        // The player was using the same playlist. Set the audio player to the Playlist view's Playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // Set track icon to show the paused state
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (Radio112119.this.blinker != null) {
                            Radio112119.this.blinker.start();
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(eventAction)) {
                // Generate the playlist from the resources
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(eventAction)) {
                // Copy the shared playlist to the local playlist
                boolean playlistIsSame = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist sharedPlaylist = Radio112119_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // Put the playlist in the list view
                    refreshList();

                    // No separate save here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    if (playlistIsSame) {
                        // The player was using the same playlist. Set the audio player to the Playlist view's Playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, so the busy indicator is hidden whether or not a
                // playlist was available.
                hideRefreshMenu();

            } else if ("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(eventAction)) {

            } else if ("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.ERROR".equals(eventAction)) {
                // This local variable shadows the statusText field; the field is not changed by
                // errors.
                String statusText = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * The playlist is handed to the manager before the service starts, because the SAVE intent
     * carries only the filename.
     */
    private void savePlaylist() {
        // Save the playlist in the background
        Intent playlistIntent = new Intent("com.galravik.usanycradio.Radio112119.PlaylistManager.action.SAVE", null, this, Radio112119_PlaylistManager.class);

        String filename = "Radio112119_playlist.json";
        playlistIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", filename);
        Radio112119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Saving on every pause keeps the scroll position for the next launch.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Binds with a START action only when no bind is active or pending; each receiver is
        // registered only if its field is null, so a repeated onStart does not register it twice.
        // The final sync shows state already known from an earlier binding.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the player service
        if (!serviceBound && !serviceBindRequested) {
            // Ask the audio player service to start, then update the player UI
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register the audio broadcast receiver to catch future background audio player updates.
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

        // Register the set ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            // Configure the intent filter to capture ringtone change notifications
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager receiver
        if (playlistReceiver == null) {
            // Configure the intent filter to capture load, expand and save playlist broadcasts
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the play controls
        syncPlaybackUi();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it;
        // cancels cache sync, unbinds, unregisters all receivers, stops the progress chain and
        // drops cached views, which later calls look up again.
        super.onStop();

        if ((playlistExpandable == true) && (Radio112119_PlaylistManager.isSavingOrExpanding(this) == false)) {
            // Save the playlist in the background
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the player service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
        }
        audioReceiver = null;

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
        }
        ringtoneReceiver = null;

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        playlistReceiver = null;

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cleared so the next setTrackTitle or syncPlaybackUi looks the view up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    @Override
    protected void onUserLeaveHint() {
    }

    /*
   * (non-Javadoc)
   *
   * @see
   * com.galravik.usanycradio.AndromoActivity#onPrepareOptionsMenu(android.
   * view.Menu)
   */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles cache entries with the files on disk and the player's state off the UI thread and
     * returns whether anything changed; the radio field must be set before execute. The loops
     * check isCancelled on every item, so cancelling in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio112119 radio;

        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            boolean updated = false;
            if (radio.playlist != null && radio.cacheService != null) {
                boolean keepDownloaded = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Only the service's current item counts as current, and only when the service
                    // plays this playlist; otherwise an empty item is compared, which matches no
                    // row.
                    boolean currentTrack = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = currentTrack ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = radio.playlist.size();
                    for (int i = 0; ((i < listSize) && !isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String keyUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.cacheService.isCached(keyUrl)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(keyUrl);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only when keeping downloads is enabled
                                    // and the file exists; otherwise the flag is cleared.
                                    if (!(keepDownloaded && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(keyUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(keyUrl, true);
                                    } else {
                                        radio.cacheService.setItemStatus(keyUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto download enabled
                                // and only for downloadable, non-live items.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentTrack || !isCurrent)) {
                                    radio.cacheService.setItemStatus(keyUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (currentTrack && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(keyUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(keyUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(keyUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are reconciled; playback states are
                    // not touched.
                    int listSize = radio.playlist.size();
                    for (int i = 0; ((i < listSize) && !isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String keyUrl = item.uri;
                            if (radio.cacheService.isCached(keyUrl)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(keyUrl);
                                if (cacheItem.cached) {
                                    if (keepDownloaded && radio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemFlag(keyUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloaded && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(keyUrl, true);
                                    } else {
                                        radio.cacheService.setItemStatus(keyUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * doInBackground always returns a boxed boolean, so the cast holds; rows are redrawn only
         * when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object modifiedObject) {
            Boolean paramBoolean = (Boolean) modifiedObject;
            if (!isCancelled() && paramBoolean && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The info task is cancelled so its callback does not act on a destroyed activity, and the
     * service reference is dropped before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Lookup state is cleared at once, and the dialog work is posted to the UI thread so task
     * callbacks on other threads can call this. The progress dialog is removed, the text fields
     * are filled, and showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo result) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {


                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG);
                    // Empty results are recognised by reference to TrackInfo.empty(), so only real
                    // results build the stream details.
                    if ((result != null) && (result != TrackInfo.empty())) {
                        String trackInfoSeparator = System.getProperty("line.separator");
                        String nowPlaying = result.getSongTitle();
                        // Example: item title "Station" and song "Tune" give "Station", a blank
                        // line, then "Tune"; an empty song title leaves just "Station".
                        String trackName = nowPlaying.length() > 0 ? (item.title + trackInfoSeparator + trackInfoSeparator + nowPlaying) : item.title;
                        trackInfoTitle = trackName;
                        // Builds the status block line by line: online or offline from status (0
                        // means offline), current and unique listeners, peak, maximum and bitrate,
                        // each taken from the result.
                        String shoutcastStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + trackInfoSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + trackInfoSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + trackInfoSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + trackInfoSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcastStatus;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_SHOUTCAST_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

}
