/*
 * Shows a station playlist in a RecyclerView and drives its playback through a bound AudioService.
 * How the playlist is obtained depends on the track resource arrays. An expandable one is
 * requested from the Radio112080_PlaylistManager service, either as a load of the saved JSON file
 * or as an expansion from the arrays, and the result arrives as a local broadcast on
 * PlaylistManagerReceiver. Otherwise it is built directly in onCreate. onStart binds the audio
 * service and registers three local receivers, and onStop saves, unbinds and unregisters them
 * again. playbackConnection reconciles the local playlist with the service's copy and handles
 * auto-play. Service broadcasts update the title, elapsed time, play/pause buttons and blinking,
 * while context menu entries set ringtones through a permission chain, share, manage cached files
 * and show a track-info dialog filled by background tasks.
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
 * The activity is its own click listener for the transport buttons. It is also the track-click and
 * context-menu listener that refreshList hands to PlaylistAdapter, so all three callbacks arrive
 * on this instance.
 */
public class Radio112080 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.TrackClickListener,
                                    PlaylistAdapter.ItemContextMenuListener {
    private static boolean controlsVisible = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist the list shows. It is replaced wholesale in several places: when
     * playbackConnection adopts the service's equal copy, when the manager delivers a loaded or
     * expanded playlist, or when onCreate builds one from resources. It is null until one of those
     * paths runs, so every user checks it first.
     */
    private Playlist playlist;

    /**
     * The local broadcast manager registers this receiver in onStart and removes it in onStop. A
     * result that arrives while the activity is stopped is therefore not seen here, and onRestart
     * makes up for that by asking the manager for its status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is true when the service holds no
                // playlist or holds one equal to the old local playlist, meaning the newly loaded
                // copy should become the service's playlist as well.
                boolean wasPlaying = (audioService != null) &&
                                     ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist gets repeat OFF and the shuffle mode from getPlaylistMode,
                // overriding any modes stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands back the playlist through its static current-playlist slot,
                // not through intent extras, so a null here means no result is available and the
                // broadcast is otherwise ignored.
                Playlist p = Radio112080_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList. If the service was on a matching playlist,
                    // assignNewPlaylist moves the service's current track index into the new
                    // object, so the adapter highlights the right row when it first shows the
                    // list.
                    assignNewPlaylist(playlist);

                    refreshList();
                    // Writes the freshly loaded playlist back through the manager under the same
                    // file name that startPlaylistLoad read.
                    savePlaylist();

                    // Hands the playlist to the service again when the service was following this
                    // screen's playlist, so both refer to the same object.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the elapsed time starts blinking,
                    // as in the Paused branch of onAudioServiceBroadcast.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from the bundled
                // resource arrays. That result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, including the wasPlaying check made before the
                // replacement.
                boolean wasPlaying = (audioService != null) &&
                                     ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio112080_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignNewPlaylist(playlist);

                    // No savePlaylist call here, because expandPlaylist already asked the manager
                    // to save after expanding.
                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the refresh indicator that expandPlaylist started. This runs even when no
                // playlist came back, so the indicator does not keep running after a failed
                // expansion.
                hideRefreshMenu();
            }
            else if ("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant's name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for any non-null string that is not one of its names.
                String statusString = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    // Only an expansion failure needs UI work (stopping the refresh indicator);
                    // other error statuses are ignored here.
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
     * The refresh menu item, or null when the menu has not been inflated yet or the refresh entry
     * was removed. showRefreshMenu and hideRefreshMenu check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-indicator request made before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resource arrays describe a playlist that has to go through the manager
     * service. It drives the asynchronous load in onCreate, the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track index,
     * waiting on the storage permission or the system settings screen. -1 means nothing is
     * pending; both are reset to -1 once a request is answered or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // An empty result array counts as a denial, so nothing is set.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every request code, including those forwarded to the superclass, so a
        // later request starts without stale values.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // The outcome is read from canWriteSettings rather than from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // With settings access granted, the flow continues to the storage-permission
                    // step with the stored action and track. If either value is already -1,
                    // nothing further happens.
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Supplies the shuffle mode for playlists built in onCreate and expandPlaylist, for loaded
     * playlists, and for the shuffle toggle in onClick.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The playlist itself is not put in the intent. It is placed in the manager's static slot
     * before the SAVE action starts, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112080.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio112080_PlaylistManager.class);

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112080_playlist.json");
        Radio112080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a load of the saved JSON file and passes ageLimitMillisecs as the maximum-age
     * extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long ageLimitMillisecs) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112080.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio112080_PlaylistManager.class);

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112080_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
        startService(intent);
    }

    /**
     * Builds a playlist shell with the path, AUTOMATIC load mode, current shuffle mode, repeat OFF
     * and this class as owner, and parks it in the manager's static slot. It then sends the ids of
     * the four track resource arrays and the file name with SAVE_AFTER_EXPANDING set. The refresh
     * indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Context context = this;
        String id = "Radio112080/radio_playlist_484517_504518_112080";
        Intent intent = new Intent("com.galravik.usanycradio.Radio112080.PlaylistManager.action.EXPAND",
                                   null,
                                   context.getApplicationContext(),
                                   Radio112080_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);

        builder.path = id;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio112080_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112080_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112080_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112080_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112080_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112080_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, so restoreListPosition can return to it when
            // refreshList shows the expanded playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                {
                    // Text is chosen in priority order. First comes the service's now-playing
                    // text, skipped when it equals the no-track placeholder, followed by the URI
                    // when the current item is remote. Next is the local current track through
                    // describeTrack. Last is a listening-to message with the station name.
                    // Example: now-playing "Song A" with a remote item at uri u gives
                    // listening_to("Song A") + " " + u.
                    String text = "";

                    if ((audioService != null) && audioService.hasTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();

                        if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, nowPlayingText);
                            }
                        }

                        AudioItem item1 = audioService.getCurrentItem();

                        if ((item1 != null) && item1.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += item1.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = describeTrack(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationNames.getStationName(this, stationColor));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                }

                break;

            // Stopping is sent as an intent for the service's own stop action, the same way the
            // stop button does it in onClick.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }

                handled = true;
                break;

            default:
                break;
            }

            return handled || super.onOptionsItemSelected(item);
        }

    /**
     * Applies the mode to the local playlist and to the service's playlist (the same object once
     * adopted in playbackConnection). It stores the mode's name under PLAYLIST_MODE in the
     * preferences from getPrefs, and shows message only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
     * playlist. The mode's name is stored under REPEAT_MODE in the same preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the pending action before showing the dialog, so onActivityResult can resume it after
     * the system settings screen closes. OK opens the write-settings screen for this package with
     * request code 50; Cancel or dismissing the dialog clears the pending values.
     */
    private void requestWriteSettings(final int actionId, final int trackIndex) {
        pendingRequestCode = actionId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI has to name this app so the settings screen
                                // opens this app's own toggle.
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, 50);
                            }

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone flow, needing WRITE_EXTERNAL_STORAGE. If the permission is held,
     * the action runs at once. If not, the user is asked to confirm first when the system reports
     * that a rationale should be shown, or the permission is requested straight away. The action
     * id doubles as the request code, so onRequestPermissionsResult knows which ringtone type to
     * set.
     */
    private void saveWithPermission(final int actionId, final int trackIndex) {
        pendingRequestCode = actionId;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingRequestCode when OK is pressed. At that point
                                    // it equals actionId unless the pending values were changed in
                                    // between.
                                    ActivityCompat.requestPermissions(Radio112080.this,
                                                                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Radio112080.this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  actionId);
            }
        }
        else {
            // 1, 2 and 3 are the ids chosen in onContextItemSelected for ringtone, notification
            // and alarm; any other id does nothing except clear the pending values.
            switch (actionId) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart with the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid and
     * yields an item, the item is not a live stream, and, for the phone ringtone type only, the
     * device has telephony. Each failure shows its own toast. Only after all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     * SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR actions.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist != null) {
            AudioItem item;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG)
                        .show();
                }
                else if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG)
                        .show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display word used in the error toasts. Any other value
     * throws, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int msgId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            msgId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            msgId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            msgId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(msgId);
    }

    /**
     * A missing TelephonyManager counts as a phone, so the ringtone check passes. Only
     * PHONE_TYPE_NONE makes this false.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the returned name is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view while a load or expansion runs. Before the menu
     * exists the request is remembered in progressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also cancels a deferred request, so a menu created later does not start the indicator again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112080_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Toggles the elapsed time view on each tick while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // blinkOn flips on every tick, so the time view alternates between VISIBLE and
                // INVISIBLE. stopBlinking forces it back to VISIBLE so the time is not left
                // hidden.
                blinkOn = ! blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    @Override
    public void onTrackClick(int configIndex) {
        if (configIndex < 0) {
            return;
        }

        playTrack(configIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Finds the view on first use and keeps it. If the layout has no such view, the call does
     * nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restoring visibility needs timeCurrentView. If the view was never found, the timer is not
     * stopped either.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0 and the time to 0:00; the Stopped branch of onAudioServiceBroadcast
     * calls it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Cached control views. onStop nulls seekBar and trackTitleView so they are looked up again. A
     * null trackTitleView also tells updatePlaybackUi to rewrite the title from the service, which
     * playTrack relies on.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * One Toast is reused, so quick shuffle or repeat toggles replace its text instead of queueing
     * separate toasts.
     */
    private Toast toast = null;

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

    /**
     * With color -1 the text color is read from the toolbar theme attribute; if that attribute is
     * missing, themeColor keeps its previous value. themeColorAlt starts as themeColor and becomes
     * the theme's accent color when the theme exists. The chosen color tints the play, pause and
     * stop icons with SRC_IN, which keeps each icon's shape but replaces its color, and colors the
     * title and time text.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRes));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        themeColorAlt = themeColor;

        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes),
                                                       themeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView)findViewById(R.id.track_title);

        if (trackView != null) {
            trackView.setTextColor(themeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When no cache service is connected, the context menu actions start AudioCacheService with
     * intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binder2 = (ServiceBinder)binder;
            cacheService = (AudioCacheService)binder2.serviceRef.get();

            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112080_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flags change here; cacheService keeps its last reference.
            cacheBound = false;
            helperRef = null;
        }
    };

    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    private CacheSession helperRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112080_activity_title);

        // The stub is pointed at the radio_controls layout. With NO_ID the inflated view keeps the
        // id given in its own layout file. If inflation returns nothing, the stub is hidden.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means no color was chosen yet. The accent color from StationNames then fills it, and
        // the share text passes it to getStationName.
        if (stationColor == -1) {
            stationColor = StationNames.getAccentColor(this);
        }

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restore the playlist and track info states, if possible
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(StateKeys.SHOWING_TRACK_INFO);
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(StateKeys.LAST_BAD_HTML);
            // A non-null pending item means a track-info lookup was running. gettingTrackInfo then
            // forces a load age of 0 below.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(StateKeys.GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(StateKeys.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(StateKeys.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(StateKeys.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(StateKeys.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(StateKeys.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(StateKeys.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(StateKeys.TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(StateKeys.STATUS_TEXT);

            // Puts the last title text back, so the controls show it before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(StateKeys.START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(StateKeys.NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // -1 when the launching intent names no track; otherwise playbackConnection or
            // refreshList plays that index once.
            autoPlayTrack = intent.getIntExtra(StateKeys.AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is considered only on a fresh launch, not after recreation
        // and not when opened from the playback notification.
        autoPlayPending = ((savedInstanceState == null) && ! fromNotification);

        // If the manager is already loading or expanding, no new request starts and the receiver
        // picks up the result. Expandability is computed only on a fresh start, because after
        // recreation it was restored from the bundle.
        if (Radio112080_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112080_track_types, R.array.Radio112080_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio112080_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        else {
            // An expandable playlist is loaded asynchronously through the manager; otherwise the
            // playlist is built synchronously from the resource arrays below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112080_track_types, R.array.Radio112080_track_files);
            if (playlistExpandable) {
                long ageLimitMillisecs;

                refreshNeeded = true;

                // Age 0 when track info was showing or loading. Otherwise 86400000 ms, which is 24
                // × 60 × 60 × 1000, one day.
                if (trackInfoShowing || gettingTrackInfo) {
                    ageLimitMillisecs = 0L;
                }
                else {
                    ageLimitMillisecs = 86400000L;
                }

                startPlaylistLoad(ageLimitMillisecs);
                // Here it waits for playlist to load or not load
            }
            else {
                // Non-expandable case: the builder reads the four resource arrays directly, sets
                // repeat OFF and the current shuffle mode, and the list is shown at once.
                String id = "Radio112080/radio_playlist_484517_504518_112080";
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = id;

                Playlist.PlaylistExpander loaded = builder.withResources(this,
                                                                        R.array.Radio112080_track_files,
                                                                        R.array.Radio112080_track_titles,
                                                                        R.array.Radio112080_track_descriptions,
                                                                        R.array.Radio112080_track_types);

                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the toolbar theme's text color until onToolbarSwatchReady supplies another one.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private AudioServiceReceiver audioReceiver;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.galravik.usanycradio.audio.action.START",
                                              null,
                                              this,
                                              AudioService.class);

            // The same player type value, 3, is assigned to audioService.playerType wherever this
            // class hands over a playlist.
            serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112080.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls if the service is already bound; otherwise playbackConnection
        // does it on connect.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio112080_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long ageLimitMillisecs = 86400000L;

                startPlaylistLoad(ageLimitMillisecs);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(StateKeys.GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(StateKeys.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(StateKeys.SHOWING_TRACK_INFO, trackInfoShowing);

        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(StateKeys.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(StateKeys.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(StateKeys.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(StateKeys.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(StateKeys.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(StateKeys.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(StateKeys.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(StateKeys.START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(StateKeys.NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(StateKeys.STATUS_TEXT, statusText);
    }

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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Created on the main thread during construction, so posted closures and result runnables run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
            ! Radio112080_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Clearing both flags lets the next onStart or playTrack bind again.
            unbindService(playbackConnection);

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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String statusText;
    private boolean bindRequested = false;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binder2 = (ServiceBinder)binder;
            audioService = (AudioService)binder2.serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) &&
                isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopt the service's copy of this playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter a = (PlaylistAdapter)adapter;

                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes priority and is played
                // whatever the service's state; the request is then consumed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        // First-track auto-play starts only when the service is stopped, or paused
                        // on a different playlist, so playback already running is not interrupted.
                        // It is tried once either way.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int configIndex) {
        if ((playlist != null) && playlist.isValidIndex(configIndex)) {
            AudioItem item = playlist.getItem(configIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_DETAILS, configIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(CONTEXT_GROUP_RING, configIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, configIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM, configIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, configIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * With these defaults only the details and share entries are offered.
     */
    private boolean ringtoneAllowed = false;
    private static final int CONTEXT_GROUP_RING = 1;
    /**
     * Derived group ids: notification 2, alarm 3, share 4, details 6. The context handler also
     * accepts groups 11 to 19, which this menu does not add.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = CONTEXT_GROUP_RING + 1;
    private static final int CONTEXT_GROUP_ALARM = CONTEXT_GROUP_RING + 2;
    private static final int CONTEXT_GROUP_SHARE = CONTEXT_GROUP_RING + 3;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private static final int CONTEXT_GROUP_DETAILS = CONTEXT_GROUP_RING + 5;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextItemId = item.getItemId();

        if (contextItemId != -1) {
            int group = item.getGroupId();

            if (group == CONTEXT_GROUP_DETAILS) {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(contextItemId);

                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }

                return true;
            }

            Intent intent = null;

            switch (group) {
            // Ringtone-type actions check write-settings access first. With access they go
            // straight to the storage-permission step; without it they go to the settings screen,
            // which resumes through onActivityResult.
            case CONTEXT_GROUP_RING:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, contextItemId);
                    }
                    else {
                        requestWriteSettings(1, contextItemId);
                    }
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, contextItemId);
                    }
                    else {
                        requestWriteSettings(2, contextItemId);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, contextItemId);
                    }
                    else {
                        requestWriteSettings(3, contextItemId);
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(contextItemId);

                        if (item2 != null) {
                            String text = describeTrack(item2);

                            // Falls back to the station-name message when describeTrack yields an
                            // empty string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getStationName(this, stationColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                            .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case 11:
                // Download the track, then play it once it is cached
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(contextItemId);

                    if ((item1 != null) &&
                        item1.isDownloadable() &&
                        !item1.type.isLiveStream()) {
                        // A fresh id gives each play PendingIntent its own request code, so one
                        // download's play action does not replace another's.
                        int taskId = IdGenerator.next();

                        PendingIntent playAction = buildPlayIntent(playlist, item1, contextItemId, taskId);

                        if (playAction != null) {
                            // Uses the connected cache service directly when it is there;
                            // otherwise starts AudioCacheService with a DOWNLOAD intent carrying
                            // the same play action and AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item1.uri, false, true, playAction);
                            }
                            else {
                                Intent intent1 = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);

                                intent1.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                intent1.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playAction);
                                startService(intent1);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(contextItemId);

                    // Same guards as group 11, but the download is queued without any follow-up
                    // play action.
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent1 = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                            intent1.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                            intent1.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                        else {
                            cacheService.downloadFile(item1.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling needs a connected cache service; without one nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item1 = playlist.getItem(contextItemId);

                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }

                break;

            case 14:
            case 15:
                playTrack(contextItemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause is sent only when the service is on this playlist and this index is its
                // current track.
                if ((audioService != null) && (playlist != null)) {
                    boolean play_this = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(contextItemId);

                    if (play_this) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                }

                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean play_this = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(contextItemId);

                    if (play_this) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                }

                break;

            case 18:
                // Passes 0 to setItemNumber for the track's URI. When it is the current track, the
                // service's playback is also reset. The list is redrawn whenever either change was
                // made.
                if ((audioService != null) && (playlist != null)) {
                    boolean updateList = false;
                    boolean play_this = playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(contextItemId);

                    if (play_this) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setItemNumber(playlist.getUri(contextItemId), 0);
                        }

                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemNumber(playlist.getUri(contextItemId), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(contextItemId);

                    // Deletes the cached file, either directly or by a DELETE intent when no cache
                    // service is connected.
                    if (item1 != null) {
                        if (cacheService == null) {
                            Intent intent1 = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                            intent1.putExtra("com.galravik.usanycradio.extra.FROM_URI", item1.uri);
                            startService(intent1);
                        }
                        else {
                            cacheService.deleteFile(item1.uri);
                        }
                    }
                }

                break;

            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its guard conditions failed and nothing was done.
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles relative to getPlaylistMode, and the toast names the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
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
     * Builds "title (album, artist, year) uri" from the non-empty parts, adding the URI only for
     * remote items. With no title it falls back to the URI alone. Example: title "Song", empty
     * album, artist "Band", year "1999" and remote uri u give "Song (Band, 1999) u". The result is
     * always wrapped in the listening_to string, even when it is empty.
     */
    private String describeTrack(final AudioItem item) {
        String trackType = "";

        if (item != null) {
            String desc = item.title;

            if ((desc != null) && (desc.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean moreDetails = false;

                if ((album != null) && (album.length() > 0)) {
                    moreDetails = true;
                }

                if ((artist != null) && (artist.length() > 0)) {
                    moreDetails = true;
                }

                if ((year != null) && (year.length() > 0)) {
                    moreDetails = true;
                }

                if (moreDetails) {
                    String sep = "";

                    // sep stays empty until a first part is written, so the parenthesis never
                    // starts with ", ".
                    desc += " (";

                    if ((album != null) && (album.length() > 0)) {
                        desc += album;
                        sep = ", ";
                    }

                    if ((artist != null) && (artist.length() > 0)) {
                        desc += sep + artist;
                        sep = ", ";
                    }

                    if ((year != null) && (year.length() > 0)) {
                        desc += sep + year;
                    }

                    desc += ")";
                }

                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }

                    desc += item.uri;
                }

                trackType = desc;
            }
            else {
                desc = item.uri;

                if ((desc != null) && (desc.length() > 0)) {
                    trackType = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackType);
    }

    /**
     * Sets the local current index first, so the list highlights the track even if the service is
     * not bound. The item is fetched from the adapter, so the index must be valid for the
     * adapter's playlist. With an item and a service, the playlist is handed over and a PLAY
     * intent with TRACK_INDEX is sent.
     */
    private void playTrack(final int configIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(configIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter a = (PlaylistAdapter)adapter;
        AudioItem item = (a != null) ? (AudioItem)a.getItem(configIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", configIndex);

            startService(intent);

            // A null title view makes updatePlaybackUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;

            // If not yet bound, binds with the same PLAY intent, and playbackConnection refreshes
            // the UI when it connects.
            if ( ! serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;

    /**
     * Does nothing unless the service is on this playlist. A position of -1 shows 0:00. While
     * playing, progressUpdater is scheduled one second later on the time view after removing any
     * run pending there.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    setTrackTitle(nowPlayingText);
                }

                int seekMsec = audioService.getPosition();
                String timeText = (seekMsec != -1) ? TimeFormatter.format(seekMsec) : "0:00";

                setTimeText(timeText);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Uses isSameAs, so a different Playlist object describing the same list still counts as this
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Play and pause are shown one at a time: pause when updatePause is true and the service is on
     * this playlist, play otherwise.
     */
    private void updatePlayButtons(boolean updatePause) {
        boolean updatePauseButton = updatePause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (updatePauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (updatePauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private CacheSyncTask cacheTask;

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState can keep the
     * text and onCreate can put it back.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Without a service playlist, the new one is handed over directly. If the service playlist
     * matches the old local playlist, the new one replaces it with the service's playback state
     * copied. If it matches neither the old nor the new playlist, the method returns without
     * handing anything over. Otherwise the service's current item is located in the new playlist,
     * made current, and the new playlist is handed over.
     */
    private void assignNewPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The stored index is trusted only if its item is the service's current item.
                    // Otherwise the current item is searched for, first with indexOf and then by
                    // URI with indexOfUri; for example, index 3 no longer holding the playing
                    // track leads to both searches.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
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
     * Walks the playlist in the background and aligns each item's cache record with the files on
     * disk and with what the service is playing. It returns whether any record changed, so
     * onPostExecute knows whether to redraw the list. The loops stop early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112080 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] array) {
            boolean updateList = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean checkExternalCache = CacheSettings.isEnabled();
                boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
                AudioItem playingItem = null;

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (isPlayingThisPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service is on a different playlist, a placeholder item is
                        // compared instead of the service's current item.
                        playingItem = AudioItem.empty();
                    }

                    int childCount = activity.playlist.size();

                    for (int i = 0; (i < childCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String shortUrl = item.uri;
                            boolean isThisCurrentItem = item.isSameAs(playingItem);

                            if (activity.cacheService.isCached(shortUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(shortUrl);
                                boolean fileExists;

                                // A record flagged as cached keeps its flag only when external
                                // cache checking is on and its file exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    fileExists = false;

                                    if (checkExternalCache &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));

                                        fileExists = file.exists();
                                    }

                                    if (! fileExists) {
                                        activity.cacheService.setItemFlag(shortUrl, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;

                                    if (checkExternalCache &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));

                                        fileExists = file.exists();
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(shortUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(shortUrl, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (downloadAll && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                         (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !isThisCurrentItem) {
                                        activity.cacheService.setItemStatus(shortUrl, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isPlayingThisPlaylist &&
                                isThisCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(shortUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(shortUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(shortUrl, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback marks stay as they are.
                    int childCount = activity.playlist.size();

                    for (int i = 0; (i < childCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String shortUrl = item.uri;

                            if (activity.cacheService.isCached(shortUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(shortUrl);
                                boolean fileExists;

                                if (cacheItem.cached) {
                                    fileExists = false;

                                    if (checkExternalCache &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));

                                        fileExists = file.exists();
                                    }

                                    if (! fileExists) {
                                        activity.cacheService.setItemFlag(shortUrl, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;

                                    if (checkExternalCache &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.getCachePath(cacheItem.fileName));

                                        fileExists = file.exists();
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(shortUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(shortUrl, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return updateList;
        }

        @Override
        protected final void onPostExecute(Object updateList) {
            Boolean result = (Boolean)updateList;

            if (!isCancelled() &&
                result &&
                (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Track-info dialog text is kept in fields so onSaveInstanceState can store it and onCreate
     * can rebuild the dialog after recreation.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    private View trackInfoView;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running lookup task. The loading dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a live stream's URI against this value to decide whether a new stream
     * lookup runs.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. onPrepareDialog reads it to start the lookup, and it
     * is saved across recreation.
     */
    AudioItem pendingItem;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. AUTO_PLAY_TRACK is instead the
     * intent extra name that onCreate reads from the launching intent.
     */
    final class StateKeys {
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
        static final String STATUS_TEXT = "StatusText";
        static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String LAST_BAD_HTML = "LastBad7Html";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();

            break;

        case DIALOG_LOADING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    int stationColor = -1;

    /**
     * True for a non-null value that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String badHtml) {
        return (badHtml != null) && !badHtml.equals(lastBadHtml);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position. After that it applies the same auto-play rules as playbackConnection,
     * but only when both a playlist and a service exist. An explicit track plays only if the
     * service is stopped or paused elsewhere, and each request is consumed once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112080));
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter)adapter;

            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        boolean play_this = false;

        if (autoPlayTrack >= 0) {
            play_this = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !play_this)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else {
            // Without a pending first-track auto-play, nothing further happens and autoPlayPending
            // stays false.
            if (! autoPlayPending) {
                return;
            }

            play_this = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !play_this)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * A named preferences file rather than this activity's own preferences, so the shuffle and
     * repeat choices persist under a fixed name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the index that saveListPosition stored in this activity's own preferences; the default
     * 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, returned when no row is fully visible (for example
     * an empty list), becomes 0. The playlist's playback state name and current index are stored
     * alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
               index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (trackInfoShowing &&
                (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) &&
                                          (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                              getString(R.string.track_has_no_title));
                }

                View artistHeaderTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);

                if (hasArtist) {
                    if (artistHeaderTextView != null) {
                        artistHeaderTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeaderTextView != null) {
                        artistHeaderTextView.setVisibility(View.GONE);
                    }

                    if (artistLineTextView != null) {
                        artistLineTextView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);

                if (hasAlbum) {
                    if (albumHeaderTextView != null) {
                        albumHeaderTextView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeaderTextView != null) {
                        albumHeaderTextView.setVisibility(View.GONE);
                    }

                    if (albumLineTextView != null) {
                        albumLineTextView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);

                if (hasYear) {
                    if (yearHeaderTextView != null) {
                        yearHeaderTextView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeaderTextView != null) {
                        yearHeaderTextView.setVisibility(View.GONE);
                    }

                    if (yearLineTextView != null) {
                        yearLineTextView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcastInfo = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);

                if (hasShoutcastInfo) {
                    if (shoutcastHeaderTextView != null) {
                        shoutcastHeaderTextView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeaderTextView != null) {
                        shoutcastHeaderTextView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineTextView != null) {
                        shoutcastLineTextView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderTextView =
                            trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

                if (hasDescription) {
                    if (descriptionHeaderTextView != null) {
                        descriptionHeaderTextView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeaderTextView != null) {
                        descriptionHeaderTextView.setVisibility(View.GONE);
                    }

                    if (descriptionLineTextView != null) {
                        descriptionLineTextView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (dialogId == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem item = pendingItem;

            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio112080Closure18(this));
                }
            }
            else if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    pendingItem = item;

                    Radio112080Closure15 notifiable = new Radio112080Closure15(this, item);
                    ShoutcastInfoTask task = new ShoutcastInfoTask(notifiable);

                    pendingTask = task;
                    task.execute(new String[] {item.uri});
                }
                else {
                    showTrackInfo(item, TrackInfo.empty());
                }
            }
            else {
                pendingItem = item;

                Radio112080Closure16 notifiable = new Radio112080Closure16(this, item);

                // Bundled assets are opened here on the UI thread and the descriptor is passed to
                // the task. A non-empty playlist folder prefixes the asset path; for example
                // folder "music" and uri "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(notifiable);

                    pendingTask = task;

                    try {
                        String resourceKey = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;

                        if ((folder != null) && ! "".equals(folder)) {
                            resourceKey = folder + "/" + resourceKey;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(resourceKey);

                        task.execute(new AssetFileDescriptor[] {afd});
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Radio112080Closure17(this, item));
                        }
                    }
                }
                else {
                    RemoteInfoTask task = new RemoteInfoTask(notifiable);

                    pendingTask = task;
                    task.execute(new String[] {item.uri});
                }
            }
        }
    }

    /**
     * Clears the pending state at once, then on the UI thread removes the loading dialog and shows
     * the info dialog. With real TrackInfo the title gets the song title appended after a blank
     * line, and the stream section lists status, current, unique, peak and maximum listeners and
     * bitrate. Artist, album and year are blanked, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String nl;

                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        nl = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline text; any other value selects online.
                        if (trackInfo.status != 0) {
                            trackInfoShoutcast = getString(R.string.metadata_status_online) + nl +
                                                  getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                                  getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                                  getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                                  getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                        else {
                            trackInfoShoutcast = getString(R.string.metadata_status_offline) + nl +
                                                  getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                                  getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                                  getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                                  getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static accessors that take the activity explicitly. Each clearing method returns the value
     * it stored, null or 0.
     */
    static void showTrackInfo(Radio112080 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112080 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112080 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112080 radio) {
        radio.pendingTask = null;
        return null;
    }

    private boolean retainingConfig;

    /**
     * Builds the service PLAY PendingIntent that group 11 gives to the cache service as the
     * after-download action. It carries the track index, player type, playlist id, the manager's
     * action prefix, the title when non-empty, and a nested PendingIntent for loading the saved
     * playlist file. taskId is the request code of the outer intent, and the load action gets its
     * own fresh id.
     */
    private PendingIntent buildPlayIntent(Playlist playlist, AudioItem item, int trackIndex, int taskId) {
        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY",
                                       null,
                                       this,
                                       AudioService.class);

        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

        if (playlist != null) {
            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112080_PlaylistManager.getActionPrefix());

        String title = item.title;

        if ((title != null) && !title.isEmpty()) {
            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
        }

        String filename = "Radio112080_playlist.json";
        Intent loadIntent = Radio112080_PlaylistManager.createLoadIntent(this, filename);
        PendingIntent loadAction = PendingIntent.getService(this,
                                                            IdGenerator.next(),
                                                            loadIntent,
                                                            0);

        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", loadAction);

        return PendingIntent.getService(this,
                                        taskId,
                                        playIntent,
                                        0);
    }

    /**
     * Ticks once a second while the service plays, updating the seek bar (when present) and the
     * time text. It reschedules itself only while isPlaying is true, so a pause or stop ends the
     * chain. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekPos;

                if (seekBar != null) {
                    seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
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
     * Registered in onStart for the ringtone service's two result actions; neither changes the UI
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAudioServiceBroadcast(context, intent);
        }
    }

    /**
     * Ignores each broadcast unless the service is on this playlist, so playback of another
     * playlist does not change these controls.
     */
    private void onAudioServiceBroadcast(Context context, Intent intent) {
        String action = intent.getAction();

        if (! isPlayingThisPlaylist()) {
            return;
        }

        if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
            intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
            // STATE carries the enum constant's name. valueOf throws IllegalArgumentException for
            // an unknown name and NullPointerException when the extra is missing.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

            switch (playbackState) {
            // While a track is preparing, the title comes from the service, pause is shown and the
            // time is reset to 0:00.
            case Preparing:
                if (audioService != null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                updatePlayButtons(true);
                stopBlinking();

                if (seekBar != null) {
                    seekBar.setProgress(0);
                }

                setTimeText("0:00");
                break;

            // Clears the title unless it already shows the no-track text.
            case Stopped:
                resetProgress();
                updatePlayButtons(false);
                stopBlinking();

                if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }

                break;

            case Playing:
                updatePlaybackUi();
                updatePlayButtons(true);
                stopBlinking();
                break;

            // Shows the play button and blinks the frozen elapsed time.
            case Paused:
                updatePlayButtons(false);
                startBlinking();
                break;

            default:
                break;
            }

            // Each state change redraws the list so the rows' state marks follow playback.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);

                seekBar.setProgress(position);

                String timeText = TimeFormatter.format(position);

                setTimeText(timeText);
            }
            else {
                int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                String timeText = TimeFormatter.format(position);

                setTimeText(timeText);
            }
        }
        else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");

            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                nowPlayingText = getString(R.string.no_track);
            }
            else if ((audioService != null) &&
                     (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                     (statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
            }

            setTrackTitle(nowPlayingText);
        }
        else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");

            if (msg != null) {
                setTrackTitle(msg);
            }
        }
    }

    private PlayerType playbackSource = PlayerType.STREAM;
}
