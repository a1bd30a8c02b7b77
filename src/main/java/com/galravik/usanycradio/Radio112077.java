/*
 * Shows one radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the Radio112077_PlaylistManager
 * service, whose result arrives through PlaylistManagerReceiver and the manager's static
 * getCurrentPlaylist. Local broadcasts from the audio service update the title, time, seek bar and
 * play/pause buttons while that service plays this activity's playlist. Long-pressing a track
 * opens actions for track info, sharing, caching and setting the track as a ringtone, notification
 * or alarm sound, each gated by permission dialogs. onCreate prepares the list, onStart binds the
 * service and registers receivers, the service connection hands the playlist over and starts any
 * auto play, and onStop saves the playlist and undoes the bindings.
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
 * Shows the radio playlist in a list and controls playback through the AudioService.
 *
 * Click on a track to start playing it. Tap and hold a track to get a context menu with
 * track information, sharing and, when allowed, setting the track as a ringtone,
 * notification or alarm sound.
 */

public class Radio112077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
    {
    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * used as the request code to identify the response from the permission request
     */
    private int permissionRequestCode = -1;
    /**
     * the track index to use with a setAsMedia() call after permission is granted.
     */
    private int permissionTrackIndex = -1;
    /**
     * the current player type
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A Toast instance that is reused, so that repeated messages replace each other.
     */
    private Toast toast = null;
    /**
     * The color to use for the control buttons and text.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * The highlight color derived from the toolbar theme and textColor.
     */
    private int highlightColor = 0xDFFFFFFF;
    /**
     * Index passed to AppNames to get the name used when sharing.
     */
    int accentColor = -1;

    /**
     * Flag set to true when the service is connected
     */
    private boolean serviceBound = false;

    /**
     * Flag set to true when a service bind request has been made
     */
    private boolean serviceBindRequested = false;

    /**
     * Flag set to true when the cache service is connected
     */
    private boolean cacheBound;

    /**
     * A flag which allows setting ringtones
     */
    private boolean allowRingtone = false;

    /**
     * A flag which allows setting notification sounds
     */
    private boolean allowNotification = false;

    /**
     * A flag which allows setting alarm sounds
     */
    private boolean allowAlarm = false;

    /**
     * A flag which allows sharing tracks
     */
    private boolean allowShare = true;

    /**
     * A flag which allows showing the share button on the action bar.
     */
    private boolean showShareAction = true;

    /**
     * A flag indicating whether the current time should be shown or hidden.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler provided by the activity for communication with the message loop.
     */
    private final Handler handler = new Handler();

    /**
     * The one and only playlist shown by this activity.
     */
    private Playlist playlist;

    /**
     * The display rotation when this activity was created.
     */
    private int lastRotation = -1;

    /**
     * The track to play when the playlist is ready to play.
     */
    private int autoPlayTrack = -1;

    /**
     * Compared with a stream address before its track info is requested.
     */
    volatile String lastPageHtml;

    /**
     * The audio item used to get the current track info. This is cleared when the task
     * is done or cancelled.
     */
    AudioItem pendingItem;

    /**
     * A task to get audio track information.
     */
    TrackInfoTask infoTask;

    /**
     * A flag that controls refreshing the playlist.
     */
    private boolean playlistExpandable;

    /**
     * A flag that controls playing the playlist when it loads.
     */
    private boolean autoPlayPending;

    /**
     * A flag set true when we tell the system to keep this instance around.
     */
    private boolean retainingInstance;

    /**
     * provides access to the list in which the data is shown
     */
    protected RecyclerView recyclerView;

    /**
     * A LinearLayoutManager for managing the organization of items views in the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item.
     */
    private MenuItem refreshMenuItem;

    /**
     * A flag indicating that the progress indicator should start as soon as
     * the refresh action is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * A flag indicating that the refresh action is wanted.
     */
    private boolean needsRefresh;

    /**
     * True while showing track information in a dialog.
     */
    boolean showingTrackInfo;

    /**
     * A local broadcast manager used to manage local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Provides access to the audio service. Set when playerConnection.onServiceConnected()
     * is called.
     */
    private AudioService audioService;

    /**
     * Provides access to the audio file download cache service. Set when cacheConnection.onServiceConnected()
     * is called.
     */
    private AudioCacheService audioCacheService;

    /**
     * A BroadcastReceiver instance if registered, null otherwise.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A SetRingtoneReceiver instance if registered, null otherwise.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * A PlaylistManagerReceiver instance if registered, null otherwise.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * progress bar if it was visible in the UI
     */
    private SeekBar progressBar;
    /**
     * current time indicator if it was visible in the UI
     */
    private TextView currentTimeView;
    /**
     * Track title view, R.id.track_title.
     */
    private TextView trackTitleView;
    /**
     * play button, defined in the layout
     */
    private ImageButton playButton;
    /**
     * pause button , defined in the layout
     */
    private ImageButton pauseButton;
    /**
     * stop button, defined in the layout
     */
    private ImageButton stopButton;
    /**
     * the player type passed to the AudioService
     */
    private static final int EXTRA_PLAYLIST_PLAYLIST = 3;

    /**
     * A running CacheSyncTask, cancelled when the activity stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cleared by cacheConnection.onServiceDisconnected and by the static clearCacheLoader helper.
     */
    private CacheSession cacheLoader;

    /**
     * A View containing the track info display, which is set when the view is first inflated
     * and retained for use in updating the dialog with new information.
     */
    private View trackInfoView;

    /**
     * The scroll y position to set when showing the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * The toolbar color, set in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The current track title, used in onPrepareDialog to show track info.
     */
    String trackTitle;

    /**
     * The current track album, or "" if not known or not applicable.
     */
    String trackAlbum;

    /**
     * The current track artist, or "" if not known or not applicable.
     */
    String trackArtist;

    /**
     * The current track year, or "" if not known or not applicable.
     */
    String trackYear;

    /**
     * The current shoutcast stream stats, or "" if not known or not applicable.
     */
    String trackShoutcast;

    /**
     * The current track description, or "" if not known or not applicable.
     */
    String trackDescription;

    /**
     * The current text shown in the track title view.
     */
    private String statusText;

    /**
     * Converts the AudioItem into a "listening to" text, for example
     * 'title (album, artist, shoutcast)', followed by the url when the item shows it.
     *
     * @param item AudioItem containing the source data
     * @return the formatted "listening to" text
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so a null item, or one with neither a title nor a uri, still yields the
        // listening_to format filled with an empty string.
        String expanded = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                // The item's year field supplies the third, shoutcast part of the parenthesised
                // text.
                String shoutcast = item.year;
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
                // Parentheses are added only when at least one of album, artist or shoutcast is
                // non-empty; a bare title is used otherwise.
                if (gotAlbum || gotArtist || gotShoutcast) {
                    // Trace: title "Song", album "A", artist "", shoutcast "S" gives "Song (A,
                    // S)"; title "Song", only artist "B" gives "Song (B)".
                    expanded = title + " (";
                    if (gotAlbum) {
                        expanded += album;
                        if (gotArtist) {
                            expanded += ", " + artist;
                        }
                        if (gotShoutcast) {
                            expanded += ", " + shoutcast;
                        }
                    } else if (gotArtist) {
                        expanded += artist;
                        if (gotShoutcast) {
                            expanded += ", " + shoutcast;
                        }
                    } else if (gotShoutcast) {
                        expanded += shoutcast;
                    }
                    expanded += ")";
                } else {
                    expanded = title;
                }
                // Remote items also carry their address, separated by one space, so "Song (A)"
                // with uri u becomes "Song (A) u".
                if (item.isRemote()) {
                    if (expanded.length() > 0) {
                        expanded += " ";
                    }
                    expanded += item.uri;
                }
            } else {
                // Without a title the uri alone is used, provided it is non-empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    expanded = item.uri;
                }
            }
        }
        // The assembled text is always passed through the listening_to string resource as its
        // format argument.
        return getString(R.string.listening_to, expanded);
    }

    /**
     * An OnClickListener which requests external storage permission when the positive button is clicked.
     */
    private final DialogInterface.OnClickListener ringtoneClickHandler = new DialogInterface.OnClickListener() {
        /**
         * Requests external storage permission, or clears the pending request.
         *
         * @param dialog DialogInterface that was clicked
         * @param which  int constant identifying the dialog button that was clicked
         */
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The positive button reuses permissionRequestCode as the request code, so
            // onRequestPermissionsResult can map it back to the chosen sound type.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio112077.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                break;
            // Any other button, which is the negative Cancel button set up in showConfirmDialog,
            // drops the pending request so a later permission result does not act on stale values.
            default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
        }
    };

    /**
     * An OnCancelListener which cancels the permission requests
     */
    private final DialogInterface.OnCancelListener ringtoneCancelHandler = new DialogInterface.OnCancelListener() {
        /**
         * Cancels the permission requests.
         *
         * @param dialog DialogInterface that was canceled
         */
        @Override
        public final void onCancel(DialogInterface dialog) {
            // Back or an outside touch cancels the dialog and also forgets the pending media type
            // and track.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    };

    /**
     * Stores the menu code (1 ringtone, 2 notification, 3 alarm) and the track index first,
     * because both the explanation dialog and the later permission result read them from the
     * fields.
     */
    private void requestSetAsMedia(int mediaType, int track) {
        permissionRequestCode = mediaType;
        permissionTrackIndex = track;
        // The storage permission is checked on every call; setting a sound goes through this check
        // even after the write-settings step was passed.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request first; the dialog asks for the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    ringtoneClickHandler, ringtoneCancelHandler);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, mediaType);
            }
        } else {
            // Menu codes map to sound types used by setAsMedia: 1 to 1, 2 to 2 and 3 to 4, so an
            // alarm chosen from the menu arrives as soundType 4.
            switch (permissionRequestCode) {
                case 1:
                    setAsMedia(track, 1);
                    break;
                case 2:
                    setAsMedia(track, 2);
                    break;
                case 3:
                    setAsMedia(track, 4);
                    break;
            }
            // With permission already held the action runs at once, so the pending values are
            // cleared here instead of in onRequestPermissionsResult.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Positive opens the system screen for the write-settings permission; the answer comes back
     * through onActivityResult with request code 50, which must match the case there.
     */
    private final DialogInterface.OnClickListener writeSettingsClickHandler = new DialogInterface.OnClickListener() {
        /**
         * Opens the system settings for write settings permission, or clears the pending request.
         *
         * @param dialog DialogInterface that was clicked
         * @param which  int constant identifying the dialog button that was clicked
         */
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI limits the settings screen to this application's own entry.
                    intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                    Radio112077.this.startActivityForResult(intent, 50);
                    break;
                default:
                    // Declining keeps nothing pending, so onActivityResult cannot later resume a
                    // request the user turned down.
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
            }
        }
    };

    /**
     * Cancelling the write-settings dialog clears the same pending pair as declining it.
     */
    private final DialogInterface.OnCancelListener writeSettingsCancelHandler = new DialogInterface.OnCancelListener() {
        /**
         * Cancels the permission requests.
         *
         * @param dialog DialogInterface that was canceled
         */
        @Override
        public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    };

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int mediaType, int track) {
        // The pair is kept so onActivityResult can resume the request with requestSetAsMedia once
        // the user returns from the settings screen.
        permissionRequestCode = mediaType;
        permissionTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            writeSettingsClickHandler, writeSettingsCancelHandler);
    }

    /**
     * Shows a confirmation dialog with the given message and listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener and are told apart by the which argument; the cancel
        // listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Accepts sound types 1, 2 and 4, not the menu codes; passing menu code 3 would reach the
     * default branch and throw IllegalArgumentException.
     */
    private String getMediaTypeName(int mediaType) {
        switch (mediaType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                // Callers such as setAsMedia pass soundType directly, so any new sound type needs
                // a case here before it can be used.
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
    }

    /**
     * Starts the SetRingtoneService to set the selected track as a ringtone, notification, or
     * alarm sound.
     *
     * @param position  int index of the playlist item
     * @param soundType the type of sound to be set: 1 ringtone, 2 notification, 4 alarm
     */
    private void setAsMedia(int position, int soundType) {
        // External storage must be mounted; otherwise control falls to the toast at the end, which
        // names the sound type.
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            // A missing playlist ends the request with its own toast before the index is checked.
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item;
            // An invalid index leaves item null, which leads to the could-not-get-selected-item
            // toast instead of an exception.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                item = null;
            }
            if (item != null) {
                // Live streams are rejected because only finite tracks can be handed to
                // SetRingtoneService; the toast names the requested sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getMediaTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the sound type as extras
                // and does the work off this activity.
                Intent svc = new Intent(this, SetRingtoneService.class);
                svc.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                svc.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svc.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(svc);
                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getMediaTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Plays the track that was clicked in the list.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a click not bound to a row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fills the context menu with items for the selected track.
     *
     * @param menu the ContextMenu to fill in
     * @param position the index of the item for which the context menu is to be filled in.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id of every added entry is the track position, which onContextItemSelected
        // reads back as which; the group id selects the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info; it is offered only when the item could be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 (ringtone) also requires a phone service, matching the check in setAsMedia.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Groups 2 (notification), 3 (alarm) and 4 (share) depend only on their allow flags.
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the title of this activity used for analytics.
     *
     * @return the title of this activity used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112077_activity_title);
    }

    /**
     * Returns the activity type used for analytics.
     *
     * @return "Radio"
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns whether the custom window color is handled.
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the class names of the parent activities.
     *
     * @return the parent class names from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns false to indicate that this is not a detail view.
     *
     * @return false to indicate that this is not a detail view.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the parent activity can be reached from this activity.
     *
     * @return true if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against the theme name "material" through the shared
        // ActivityHelper.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Returns true to indicate that the Toolbar is enabled.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // writeSettingsClickHandler.
        switch (requestCode) {
            case 50:
                // If writing settings is now allowed and a request is pending, the flow continues
                // with the storage permission step in requestSetAsMedia.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestSetAsMedia(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    // Returning without the permission forgets the pending request.
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        // The superclass always sees the result as well, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. The ID of the clicked view selects the action.
     *
     * @param v view (button) that was pressed
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored, so the listener can be invoked with no source.
        if (v == null) {
            return;
        }
        int resourceId = v.getId();
        // Play hands this playlist to the service before starting it, so the service plays what
        // the list shows even if it held another playlist.
        if (resourceId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the track index defaults to 0.
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", EXTRA_PLAYLIST_PLAYLIST);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resourceId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (resourceId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (resourceId == R.id.prev) {
            // When the service plays this playlist, previous is delegated to it; otherwise only
            // the local playlist index moves and the list is redrawn to show the new current row.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resourceId == R.id.next) {
            // Next follows the same split as previous, using a MANUAL advance reason for the local
            // playlist.
            if (isPlayingPlaylist()) {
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
        } else if (resourceId == R.id.indicator_shuffle) {
            // getShuffleMode returns SEQUENTIAL here, so this tap selects SHUFFLE and shows the
            // shuffle-on toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resourceId == R.id.indicator_repeat) {
            // The local mode starts at OFF, so a tap takes the OFF case and selects ONE_TRACK with
            // the repeating-current-song toast.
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

    /**
     * Provides actions for the context menu.
     *
     * @param item the selected MenuItem
     * @return true if the action was handled, otherwise the result of the super method.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a track position and goes to the superclass.
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids come from onCreateItemContextMenu (1 to 6) and from the adapter's own menus
        // (11 to 19), each selecting one action below.
        int groupId = item.getGroupId();
        boolean performedAction = false;
        switch (groupId) {
            // Group 6 stores the item and shows dialog 3; onPrepareDialog then starts the task
            // that fetches the track info.
            case 6: {
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(which);
                        if (audio != null) {
                            pendingItem = audio;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Ringtone, notification and alarm first need permission to write system settings,
            // then the storage permission handled by requestSetAsMedia.
            case 1: {
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSetAsMedia(1, which);
                        } else {
                            requestWriteSettingsPermission(1, which);
                        }
                    }
                }
                break;
            case 2: {
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestSetAsMedia(2, which);
                        } else {
                            requestWriteSettingsPermission(2, which);
                       }
                    }
                }
                break;
            case 3: {
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSetAsMedia(3, which);
                        } else {
                            requestWriteSettingsPermission(3, which);
                        }
                    }
                }
                break;
            // Sharing sends plain text; if the track description were empty the station name,
            // chosen by accentColor, is used instead.
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(which);
                        if (audio != null) {
                            String listeningTo = describeTrack(audio);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The chooser is started only when an intent was built; failures have already
                    // shown a toast.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the given position.
            case 14:
            case 15:
                playTrack(which);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the service plays this playlist and the track is its current
            // one; autoplay is switched off first.
            case 16: {
                    if (audioService != null && playlist != null) {
                        performedAction = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which));
                    }
                    if (performedAction) {
                        audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            // Stop uses the same condition as pause and likewise disables autoplay.
            case 17: {
                    if (audioService != null && playlist != null) {
                        performedAction = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which));
                    }
                    if (performedAction) {
                        audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            // Reset restarts playback and zeroes the cache item number for the current track; for
            // other tracks only the cache number is zeroed, which needs the bound cache service.
            case 18: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemNumber(playlist.getUri(which), 0);
                            }
                            performedAction = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(which), 0);
                            performedAction = true;
                        }
                        // The list is redrawn only when something was reset, so its rows show the
                        // new state.
                        if (performedAction) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Download and play builds a PLAY intent for this track, wraps it in a PendingIntent
            // and hands it to the cache service, which can fire it when the file is ready; live
            // streams and non-downloadable items are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(which);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Separate request codes from IdGenerator.next() keep the play and load
                        // PendingIntents distinct, since PendingIntents with equal intents and
                        // codes are matched by the system.
                        int serviceRequestId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audio.title;
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", EXTRA_PLAYLIST_PLAYLIST);
                        if (list != null) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112077_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }
                        // The service also gets a PendingIntent that asks the playlist manager to
                        // load the saved playlist file.
                        Intent loadServiceIntent = Radio112077_PlaylistManager.createLoadIntent(this, "Radio112077_playlist.json");
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audio.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audio.uri);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            performedAction = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (performedAction) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Group 12 downloads without playing, by direct call or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(which);
                    if (audio != null && audio.isDownloadable() && ! audio.type.isLiveStream()) {
                        Intent svc;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audio.uri);
                        } else {
                            svc = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.galravik.usanycradio.extra.FROM_URI", audio.uri);
                            svc.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; no intent fallback exists for
            // it.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audio = this.playlist.getItem(which);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            // Group 19 deletes the cached file, by direct call or by a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(which);
                    if (audio != null) {
                        Intent svc;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audio.uri);
                        } else {
                            svc = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.galravik.usanycradio.extra.FROM_URI", audio.uri);
                            startService(svc);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Any recognised group returns true even when its conditions stopped the action.
        return true;
    }

    /**
     * Creates the layout for the main activity view and sets up event handling.
     *
     * @param savedInstanceState Bundle containing the saved instance state, or null if none
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the views looked up below must exist after it returns.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112077_activity_title);
        // The control bar comes from a ViewStub replaced by radio_controls; NO_ID keeps the
        // inflated layout's own id, and a failed inflation hides the stub.
        ViewStub consoleView = (ViewStub) findViewById(R.id.music_controls);
        if (consoleView != null) {
            consoleView.setLayoutResource(R.layout.radio_controls);
            consoleView.setInflatedId(View.NO_ID);
            View v = consoleView.inflate();
            if (v == null) {
                consoleView.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet known, then gets this activity as click
        // listener.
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
        // Fixed size lets the RecyclerView skip relayout when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor is read once and later passed to StationNames.getStationName for share
        // texts.
        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }
        boolean resuming = false;
        // A saved state restores the track info fields and flags; managed dialogs shown with
        // showDialog are recreated by the framework, and onPrepareDialog refills them from these
        // fields.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resuming = showingTrackInfo;
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info request was running, so the task is
            // restarted when dialog 3 is prepared again.
            if (pendingItem != null) {
                resuming = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean autoPlayByIntent = false;
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the playlist and service are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayByIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play only on a fresh start that did not come from the notification.
        autoPlayPending = savedInstanceState == null && !autoPlayByIntent;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built now.
        if (!Radio112077_PlaylistManager.isLoadingOrExpanding(this)) {
            // No saved playlist yet.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112077_track_types,
                R.array.Radio112077_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info is shown or
                // being fetched, 0 is passed instead.
                long expirationTime = (!showingTrackInfo && !resuming) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(expirationTime);
            } else {
                // A non-expandable playlist is built from the four resource arrays and shown at
                // once, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112077/radio_playlist_484517_504518_112077";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio112077_track_files, R.array.Radio112077_track_titles, R.array.Radio112077_track_descriptions, R.array.Radio112077_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateRecyclerView();
            }
        } else {
            // When the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after a restart the saved value stays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112077_track_types,
                    R.array.Radio112077_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Radio112077_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when the activity is created.
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Returns a Dialog instance for the Dialog ID provided: 2 shows the track info,
     * 3 shows progress while the track info is loaded.
     *
     * @param id the ID of the dialog to be created
     * @return the desired Dialog instance
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info; its view is kept in trackInfoView so onPrepareDialog
            // and onSaveInstanceState can reach its fields and scroll position.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // prepared again after a restart.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // Dialog 3 is an indeterminate progress shown while the info task runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, drops the pending item and removes the
                        // dialog, so the next request creates it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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
     * Creates the options menu with the share and refresh actions.
     *
     * @param menu Menu in which the actions are created
     * @return the result of the super method
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated each time it is built; share and refresh are kept or removed by the
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                // Share is placed on the action bar with its own icon when showShareAction is set.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered only while a refresh action is wanted; a progress start
        // requested earlier is applied now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and false in addition to the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad view.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container used in onCreate.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    /**
     * Stops any background tasks before destroying the activity.
     */
    @Override
    public void onDestroy() {
        // The info task is cancelled so its result is not delivered to a destroyed activity; the
        // service reference is dropped too.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle options menu selections.
     *
     * @param item the MenuItem that was selected
     * @return true if the selection was handled, otherwise the result of the super method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.refresh: {
                    // The list position is saved before expanding, so it can be restored when the
                    // new playlist arrives.
                    saveScrollPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.share: {
                    // The share text prefers the service's now-playing text, skipped when it
                    // equals the no_track text.
                    String status = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            status = getString(R.string.listening_to, title);
                        }
                        AudioItem item1 = audioService.getCurrentItem();
                        // A remote current item adds its uri after one space, as describeTrack
                        // does.
                        if (item1 != null && item1.isRemote()) {
                            if (status.length() > 0) {
                                status += " ";
                            }
                            status += item1.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        status = describeTrack(playlist.getCurrentItem());
                    }
                    // An empty text falls back to the station name for accentColor.
                    if (status.length() == 0) {
                        status = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, status);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                }
                break;
            // Shuffle items do not set handled, so the superclass is also called for them.
            case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;
            case R.id.shuffle_mode_off: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;
            // Repeat items need a playlist and mark the selection handled only then.
            case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                break;
        }
        // Unhandled items, or those not marked handled, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the shuffle mode of the playlist and of the service playlist, and saves it.
     *
     * @param mode   the new shuffle mode
     * @param toastMessage the text of a Toast to show, or null or "" to show nothing
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is set on both this playlist and the service playlist, since they can be
        // separate objects.
        Playlist play = this.playlist;
        if (play != null) {
            play.shuffleMode = mode;
        }
        play = null;
        if (audioService != null) {
            play = audioService.getPlaylist();
        }
        if (play != null) {
            play.shuffleMode = mode;
        }
        // The enum name is stored under PLAYLIST_MODE in the shared player preferences; commit
        // writes it synchronously.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message means no toast, as the menu items pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode of the service and the playlist, and saves it.
     *
     * @param mode   the new repeat mode, one of OFF, ALL_TRACKS, or ONE_TRACK
     * @param toastMessage the text of a Toast to show, or null or "" to show nothing
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through setRepeatMode while this playlist's field is set
        // directly; the name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saves the list position when the activity goes into the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are stored every time the activity leaves the
        // foreground.
        saveScrollPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog (2), or starts loading the track info for the
     * pending item (3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists; each
            // section is hidden when its text is null or empty.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View view;
                    TextView textView;
                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        textView = (TextView) view;
                        // An empty title falls back to the track_has_no_title text.
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    // Heading, line and text are shown or hidden together, so no empty heading
                    // stays visible.
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            textView = (TextView) view;
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            textView = (TextView) view;
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            textView = (TextView) view;
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            textView = (TextView) view;
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            textView = (TextView) view;
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling before
                            // layout would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the fetch matching the pending item's kind: stream stats, asset
            // metadata or remote metadata.
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream is queried only if its address differs from lastPageHtml;
                        // otherwise empty info is shown at once.
                        if (isNewPageHtml(item.uri)) {
                            pendingItem = item;
                            Radio112077Closure15 listener = new Radio112077Closure15(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio112077Closure16 listener = new Radio112077Closure16(this, item);
                        // Asset paths are prefixed with the playlist folder: folder "music" and
                        // uri "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio112077Closure17(this, item));
                                }
                            }
                        } else {
                            // Any other item has its uri fetched by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio112077Closure18(this));
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Called to deliver the permission request results. If the user granted the permission,
     * the pending track is set as a ringtone, notification, or alarm sound.
     *
     * @param requestCode  int request code that was used to request the permission
     * @param permissions  String array of the permissions requested
     * @param grantResults int array of the results of grant or denied, one per entry in the
     *                     permissions array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the menu codes used as request codes; a grant maps them to sound
        // types 1, 2 and 4 for setAsMedia.
        switch (requestCode) {
            case 1: {
                    // An empty results array, as after an interrupted request, counts as a denial.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsMedia(permissionTrackIndex, 1);
                    }
                }
                break;
            case 2: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsMedia(permissionTrackIndex, 2);
                    }
                }
                break;
            case 3: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsMedia(permissionTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Expands or reloads the playlist when the user returns to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart; ads are refreshed first.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112077_PlaylistManager.getStatus(this);
            // EXPANDED triggers a new expansion, while SAVED reloads the saved file with the
            // one-day age of 86,400,000 ms.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

    /**
     * Marks that the instance is being retained.
     *
     * @return the result of the super method.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system asks for the retained instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and UI state.
     *
     * @param savedInstanceState Bundle in which to put any state to be saved
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch runs, so restoring it restarts the fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastPageHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The current title text is saved so onCreate can show it again before the service
        // reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the AudioService and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags prevent a second bind when onStart runs again before the connection arrives;
        // onStop resets them.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", EXTRA_PLAYLIST_PLAYLIST);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop, which sets the
        // field back to null.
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
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects audioService may be null, and the UI update then does
        // nothing.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if needed, stops background tasks, unbinds from the AudioService
     * and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio112077_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The running cache task is cancelled so it does not touch the list after the activity
        // stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again; audioService itself keeps
        // its value until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Pending progress updates posted on the time view are removed.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The view references are dropped, so setTrackTitle and resetProgress look them up again.
        trackTitleView = null;
        progressBar = null;
        // Any refresh progress is collapsed and no deferred start remains.
        hideRefreshProgress();
    }

    /**
     * Applies choices of colors to the UI.
     *
     * @param base Color integer for the background of the music controls.
     * @param text Color integer for the text and buttons.
     */
    @Override
    protected void onToolbarSwatchReady(int base, int text) {
        LinearLayout musicControls;
        // A base of -1 keeps the current background; any other value colours the control bar.
        if (base != -1) {
            this.toolbarColor = base;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(text);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Sets the content view to R.layout.audio_main.
     */
    @Override
    protected void setContentView() {
        // audio_main is the layout set as the content view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts the selected track and updates the player UI.
     *
     * @param index int index of the audio item to play
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before the service is told to play.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = null;
        if (adapter != null) {
            // The item comes from the adapter; a missing adapter or null item stops here without
            // contacting the service.
            audio = (AudioItem) adapter.getItem(index);
        }
        if (audio == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
            // Autoplay is switched off before the play intent is sent.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi fetch the now-playing text again.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBindRequested = true;
                // When not yet bound, the play intent is also used to bind, and the connection
                // callback updates the UI.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge long maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager reads the saved playlist file and reports through PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; maxAge bounds the file age it accepts.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112077.PlaylistManager.action.LOAD", null, this, Radio112077_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112077_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the given text in a reused Toast.
     *
     * @param text the text to show; nothing is shown if it is null or empty
     */
    private void showToast(String text) {
        // One Toast is reused, so a new message replaces the text of the previous one.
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
     * Returns true if the given address differs from lastPageHtml.
     *
     * @param fromUrl The address to check.
     * @return true if the address is not null and differs from lastPageHtml.
     */
    private boolean isNewPageHtml(String fromUrl) {
        // A null address returns false, so a stream without a uri shows empty info.
        return fromUrl != null && !fromUrl.equals(lastPageHtml);
    }

    /**
     * Clears the pending track info request and shows the track info dialog for the item.
     *
     * @param item The AudioItem associated with the information.
     * @param info The track information, or TrackInfo.empty().
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The task and pending item are cleared at once, before the posted runnable shows the
        // dialog.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown; the scroll offset
                    // starts at 0 for new info.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewPageHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the track info shown by the track info dialog.
     *
     * @param item The AudioItem associated with the information.
     * @param info The track information, or null or TrackInfo.empty() if there is none.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastDescription;
        // TrackInfo.empty() is compared by reference, so only that shared instance counts as no
        // info.
        if (info != null && info != TrackInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // With a song title the text becomes item title, two line separators, then the song,
            // for example "Station" + "\n\n" + "Song".
            trackTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            // A nonzero status reads online; listener counts, peak, maximum and bitrate follow,
            // one per line.
            shoutcastDescription = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcastDescription = "";
        }
        trackShoutcast = shoutcastDescription;
        // Artist, album and year are always emptied, so their sections in dialog 2 are hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Returns true if the cached file for the given path exists.
     */
    private boolean isCachedFileOnDisk(String path) {
        // Needs the bound cache service and a non-empty path; the file is then checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Gives the loaded playlist to the AudioService, keeping the current track if the
     * service was playing the same playlist.
     *
     * @param newPlaylist the loaded playlist
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the playlists are compared.
                Playlist.prepare();
                // When the service playlist does not match the old activity playlist and is not
                // the same as the new one, the service keeps its own playlist.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points to its current item, that item is
                    // found in the new playlist by identity, then by uri.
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
                    // Only a valid index is applied; -1 leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is handed
                // over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
        }
    }

    /**
     * Stops the blinking and shows the current time.
     */
    private void showCurrentTime() {
        // Stops the blink timer and forces the time visible, so a blink does not leave it hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the current time blink.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // The seek bar is looked up lazily and reset with the time text to "0:00".
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Sets the UI colors for the current theme.
     *
     * @param color the color to apply, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // With -1 the text color comes from the toolbar theme; if that attribute is missing,
        // textColor keeps its value.
        if (color == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int themeId = ThemeUtils.getThemeStyle(this, attrId);
                color = ThemeUtils.getTextColor(themeId);
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // The highlight defaults to the text color and becomes the theme accent when the toolbar
        // theme exists.
        highlightColor = textColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            int themeId = ThemeUtils.getThemeStyle(this, attrId);
            highlightColor = ThemeUtils.getAccentColor(themeId, textColor);
        }
        ImageView v;
        // Play, pause and stop icons are tinted with SRC_IN, keeping their shape and replacing
        // their colour.
        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(textColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(textColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fills the playlist adapter with the items in the current playlist, if any,
     * and starts any pending auto play.
     */
    private void updateRecyclerView() {
        // The adapter is created once and later only receives the new playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio112077));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list jumps back to the position saved in preferences.
        restoreScrollPosition();
        // Auto play needs both a playlist and a service; before the service connects, the
        // connection callback handles it.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist play = audioService.getPlaylist();
                boolean playingOurPlaylist = playlist.isSameAs(play);
                // The track plays only when the service is stopped, or paused on another playlist,
                // so a paused session of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed after one attempt, whether it was played or not.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto play nothing further happens; the flag is already false.
                if (!autoPlayPending) {
                    return;
                }
                Playlist play = audioService.getPlaylist();
                boolean playingOurPlaylist = playlist.isSameAs(play);
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    // A pending auto play starts the first track under the same stopped or
                    // paused-elsewhere rule.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the SharedPreferences holding the player modes.
     *
     * @return SharedPreferences for the player modes.
     */
    private SharedPreferences getPlayerPreferences() {
        // The preferences file is shared by name, so stored modes persist across launches.
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist shuffle mode, which is always SEQUENTIAL here.
     *
     * @return the current playlist shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Restores the scroll position of the list from the saved preference data.
     */
    private void restoreScrollPosition() {
        // A missing listIndex restores position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the scroll position of the list and the current player state.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state name and current index are stored along with the list
                    // position when a playlist exists.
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
     * Returns true if the AudioService is playing this activity's playlist.
     *
     * @return boolean true if this activity's playlist is the service playlist.
     */
    private boolean isPlayingPlaylist() {
        // False when the service or playlist is missing, so callers need no extra null checks.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns true if the app is allowed to modify system settings.
     *
     * @return boolean true if writing settings is allowed
     */
    private boolean canWriteSettings() {
        // Before Android M no runtime write-settings permission exists, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true if this device has a phone service, allowing ringtones to be set.
     *
     * @return boolean true if this phone supports setting a ringtone
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone
        // service.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts only when the state is exactly MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress, or marks it to start when the refresh action is ready.
     */
    private void showRefreshProgress() {
        // Without the refresh menu item the request is remembered and applied when
        // onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the refresh progress.
     */
    private void hideRefreshProgress() {
        // Collapses the action view when present and always clears the deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up the UI according to the current state of the service: what track is playing,
     * whether it is playing or paused, and so on.
     */
    private void updatePlaybackUi() {
        // The player UI is updated only when the service plays this playlist.
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the view reference was cleared, so a newer
                // broadcast text is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time;
                // -1 means no position is known, shown as "0:00".
                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }
                setTimeText(time);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single progress update chain at
                        // one-second intervals.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the text of the current time view.
     *
     * @param currentTime String time to show.
     */
    private void setTimeText(String currentTime) {
        // The time view is found on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shows the pause button while this playlist is playing, and the play button otherwise.
     *
     * @param playing true if the service is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service plays this playlist; in every other case play is
        // shown.
        boolean currentPlaylist = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the text of the track title view.
     *
     * @param title The text to be shown, or an empty string to clear it.
     */
    private void setTrackTitle(String title) {
        // statusText is kept even if no view exists, so onSaveInstanceState can save it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The playlist is passed through the manager's static setCurrentPlaylist before the save
        // request starts.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112077.PlaylistManager.action.SAVE", null, this, Radio112077_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112077_playlist.json");
        Radio112077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends a request to expand the playlist, then shows a progress
     * indicator while the playlist is being expanded.
     */
    private void expandPlaylist() {
        // The application context is used for the intent; a fresh empty playlist with default
        // modes is passed to the manager to be filled.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112077_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112077/radio_playlist_484517_504518_112077";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112077_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource array ids tell the manager where track files, titles, descriptions and
        // types come from.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112077_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112077_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112077_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112077_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112077_playlist.json");
        // The manager saves the expanded playlist to the file itself, then reports
        // PLAYLIST_EXPANDED.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Keeps the service, updates the UI and hands over the playlist.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the UI is updated as soon as the
            // reference is stored.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused session of this playlist starts the time blinking.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist play = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as this one,
                // its object is adopted so both share state; otherwise the service gets this
                // playlist.
                if (play != null && play.size() != 0) {
                    if (playlist.isSameAs(play)) {
                        playlist = play;
                        audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(play);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent plays unconditionally here and consumes both
                // auto play requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending auto play starts track 0 only when the service is stopped, or
                    // paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Keeps the AudioCacheService and sets its cache files.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service selects the shared cache file and merges this screen's cache file
            // into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112077_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Static helpers used from outside this class.

    static CacheSession clearCacheLoader(Radio112077 radio) {
        // Clears the field and returns null.
        radio.cacheLoader = null;
        return null;
    }

    static void fillTrackInfo(Radio112077 radio, AudioItem item, TrackInfo info) {
        radio.fillTrackInfo(item, info);
    }

    static boolean access$2600() {
        return false;
    }

    static boolean isCachedFileOnDisk(Radio112077 radio, String path) {
        return radio.isCachedFileOnDisk(path);
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    static void showTrackInfo(Radio112077 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static void setPlaylistFromManager(Radio112077 radio, Playlist playlist) {
        radio.setPlaylistFromManager(playlist);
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

    /**
     * Each clear helper resets its field and returns the value it stored.
     */
    static int clearPermissionRequestCode(Radio112077 radio) {
        radio.permissionRequestCode = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4500() {
        return Playlist.RepeatMode.OFF;
    }

    static int clearPermissionTrackIndex(Radio112077 radio) {
        radio.permissionTrackIndex = -1;
        return -1;
    }

    static int clearTrackInfoScrollY(Radio112077 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112077 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112077 radio) {
        radio.infoTask = null;
        return null;
    }

    static void showCurrentTime(Radio112077 radio) {
        radio.showCurrentTime();
    }

    static void resetProgress(Radio112077 radio) {
        radio.resetProgress();
    }

    static void startBlinking(Radio112077 radio) {
        radio.startBlinking();
    }

    static int clearAutoPlayTrack(Radio112077 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayPending(Radio112077 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and
     * the playing track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads activity without a null check, so it must be set before execute.
         */
        Radio112077 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both cache settings are read once per run.
                boolean enabled = CacheSettings.isEnabled();
                boolean downloading = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item for comparisons.
                    AudioItem currentItem = sameAsAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel stops it early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrentItem = item.isSameAs(currentItem);
                            // Only items known to the cache are reconciled with the files on disk.
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag without an enabled cache and an existing file is
                                // cleared.
                                if (cacheItem.cached) {
                                    if (!(enabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Queued downloadable items are started when auto download is on;
                                // live streams are skipped.
                                if (downloading && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING)
                                        && (!sameAsAudioPlaylist || !sameAsCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item receives the live state: STREAMING, PLAYING or
                            // PAUSED.
                            if (sameAsAudioPlaylist && sameAsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // When the service neither plays nor pauses, the item keeps
                                    // its state and changed stays as it was.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled, with the same rules
                    // as above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    if (enabled && activity.isCachedFileOnDisk(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.isCachedFileOnDisk(item.fileName)) {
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
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result is autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object status) {
            Boolean changed = (Boolean) status;
            // The list is redrawn only when a state changed and the task was not cancelled.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcast receiver Intents received from the AudioCacheService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcast receiver Intents received from the AudioService.
         *
         * @param context the Context object providing system services to the receiver.
         * @param intent  the Intent broadcast by the AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist.
            if (!Radio112077.this.isPlayingPlaylist()) {
                return;
            } else if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf rejects null or unknown
                // names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new title, the pause button and a reset time.
                case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                // Stopped resets progress and clears the title unless it already shows the
                // no_track text.
                case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        String title = statusText;
                        if ((title != null) && !title.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                    }
                    break;
                // Paused shows the play button and starts the time blinking.
                case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                default:
                    break;
                }
                // Each state change redraws the list, so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio112077.this.progressBar != null) {
                    // The position updates the seek bar when present, and the time text in either
                    // case.
                    int currentPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    Radio112077.this.progressBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, any other incoming text clears a
                // title that is not no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles broadcast receiver Intents received from the Radio112077_PlaylistManager.
         *
         * @param context the Context object providing system services to the receiver.
         * @param intent  the Intent broadcast by the Radio112077_PlaylistManager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist;
                // Decided before the playlist is replaced: true when the service exists and either
                // has no playlist or holds the same one as this screen.
                boolean playAfterLoading = !(audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio112077.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot, not from the intent.
                playlist = Radio112077_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio112077.this.playlist = playlist;
                    // Repeat is reset to OFF and shuffle set from getShuffleMode before the
                    // playlist is handed on.
                    Radio112077.this.playlist.repeatMode = repeatMode;
                    Radio112077.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(Radio112077.this.playlist);
                    updateRecyclerView();
                    // The loaded playlist is saved again right away.
                    savePlaylist();
                    if (playAfterLoading) {
                        audioService.setPlaylist(Radio112077.this.playlist);
                        audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                    }
                    updatePlaybackUi();
                    // A paused session of this playlist starts the blink again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist leads to a fresh expansion from resources.
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist;
                boolean playAfterLoading = !(audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio112077.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Radio112077_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio112077.this.playlist = playlist;
                    Radio112077.this.playlist.repeatMode = repeatMode;
                    Radio112077.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(Radio112077.this.playlist);
                    updateRecyclerView();
                    if (playAfterLoading) {
                        audioService.setPlaylist(Radio112077.this.playlist);
                        audioService.playerType = EXTRA_PLAYLIST_PLAYLIST;
                    }
                }
                // The refresh progress is hidden even if the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galravik.usanycradio.Radio112077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING changes
                // the UI.
                String message = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles broadcast receiver Intents received from the SetRingtoneService.
         *
         * @param context the Context object providing system services to the receiver.
         * @param intent  the Intent broadcast by the SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the seek bar and the current time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the service position and reschedules itself one second later while
            // the service plays.
            if (audioService != null) {
                int currentPosition;
                if (progressBar != null) {
                    currentPosition = audioService.getPosition();
                    // -1 means no position; the time then shows "0:00".
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the time view carries the next update.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Toggles the visibility of the current time.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the time shows and hides on alternate runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

}
