/*
 * Runs a radio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * passes play, pause, stop, skip and context-menu actions to a bound AudioService, mostly by
 * starting that service with action intents. A playlist manager service loads, expands and saves
 * the list, then answers with local broadcasts. PlaylistManagerReceiver turns those broadcasts
 * into the playlist field and hands the list to the audio service. AudioServiceReceiver keeps the
 * title, time text, play/pause buttons and a pause blink in step with playback while the service
 * holds this playlist. onStart binds the service and registers receivers, onStop undoes both, and
 * dialog and refresh state survive recreation through the saved-instance bundle.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons. It is also the track-click and
 * context-menu listener that PlaylistAdapter calls back, so row taps reach onTrackClick and long
 * presses reach onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio112118 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * One helper is shared by every instance of this activity. It is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabledByDefault = true;

    /**
     * Lower-cases the fixed word and appends a suffix, so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * These receivers are null while unregistered. onStart creates and registers each one only
     * when it is null, and onStop unregisters it and sets it back to null, so a repeated onStart
     * never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A Handler created with no Looper argument binds to the looper of the thread that builds the
     * activity. showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * onStop cancels this task with interruption allowed and then drops the reference.
     */
    private PlaylistCacheSyncTask metadataTask;
    protected LinearLayoutManager layoutManager;
    /**
     * The list that is shown and controlled here. It is replaced when the manager broadcasts a
     * loaded or expanded list. onServiceConnected also replaces it with the service's own instance
     * when both describe the same list, so later index changes are seen by both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * The value -1 means no pending request. These two fields carry the chosen sound kind (1
     * ringtone, 2 notification, 3 alarm) and the list position through the rationale dialog, the
     * system permission prompt and the write-settings screen. Each outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * cacheServiceBound and audioCacheService are set in
     * cacheServiceConnection.onServiceConnected. The disconnect callback clears the bound flag and
     * cacheListener. While audioCacheService is null, the download and delete menu actions fall
     * back to sending intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheListener;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType mediaSourceType = PlayerType.STREAM;
    /**
     * Holds the display rotation read in onCreate. It stays -1 when no default display is
     * returned.
     */
    private int displayRotation = -1;
    private boolean shareMenuEnabled = true;
    /**
     * These flags gate both the ringtone, notification and alarm context-menu entries and their
     * handlers. While a flag is false, its entry is not added and its group is ignored in
     * onContextItemSelected.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable and is saved in the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True when the list comes through the manager's load/expand path instead of being built
     * straight from resources. Only then do onRestart reload and onStop save the list.
     */
    private boolean playlistExpandable;

    /**
     * refreshItem is null until the options menu exists, or when the refresh item was removed.
     * startProgressWhenReady records a request to show refresh progress that arrived before the
     * menu existed, and onCreateOptionsMenu replays that request.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info text. onPrepareDialog applies it,
     * onSaveInstanceState captures it from the live dialog, and it is reset to 0 for each new
     * item.
     */
    int trackInfoScrollY;

    /**
     * Text for each section of the track-info dialog. showTrackInfo fills these fields,
     * onPrepareDialog shows a section only when its text is non-empty, and they round-trip through
     * the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while a lookup for the progress dialog
     * runs. Saving it lets a recreated activity know a lookup was in progress, and it is cleared
     * once a result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * isNewBadHtml compares a stream uri with this value. A live stream whose uri equals it skips
     * the network lookup and shows empty info. Being volatile makes a write from one thread
     * visible to others.
     */
    volatile String lastBadHtml;
    
    /**
     * True while the track-info dialog is meant to be up. Its OK button and cancel clear it. A
     * saved true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    
    private boolean shareAllowed = true;

    /**
     * Stays -1 until onCreate fills it from StationNames.getAccentColor. The share actions pass it
     * to StationNames.getStationName when they have no other text.
     */
    int stationId = -1;

    /**
     * The last text put in the title view. It is saved and restored, and the stop handling
     * compares it with the no_track string.
     */
    private String statusText;

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Visibility that the next blink tick applies to the time text. Each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Checks external-storage write permission before a sound is set. If permission is already
     * granted, the request type selects the RingtoneManager type straight away. If not, the
     * request goes through the optional rationale dialog and the system prompt, with the pending
     * fields holding the choice until onRequestPermissionsResult runs.
     */
    private void requestAudioPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // This branch is taken when the user denied the permission before. The confirm dialog
            // explains the need first, and only its positive button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio112118.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
            } else {
                // No rationale is needed, so the system prompt is shown at once. requestType
                // doubles as the request code that onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is already held. Codes 1, 2 and 3 map to ringtone, notification and
            // alarm, and any other code does nothing before the pending state is cleared.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the stored JSON file, passing the given max age
     * in milliseconds. Callers pass 86400000 (24 hours) normally and 0 to force a reload. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long milliseconds) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112118.PlaylistManager.action.LOAD", null,
                this, Radio112118_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112118_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * Receives a finished info lookup. It clears the loader state at once, then posts the dialog
     * work to the handler, so removeDialog and showDialog run on the handler's looper whatever
     * thread delivered the result.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoLoader = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dismisses and discards the progress dialog before the info dialog
                            // opens.
                            removeDialog(3);
                            // A null result, or the shared TrackInfo.empty() instance compared by
                            // identity, leaves only the item title and an empty stream section.
                            if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");

                                // For example, item title "Jazz" and song "Blue" give "Jazz", two
                                // line separators, then "Blue". An empty song title leaves the
                                // item title alone.
                                if (trackInfo.getSongTitle().length() > 0) {
                                    final String lineSeparator2 = lineSeparator + lineSeparator;
                                    trackInfoTitle = audioItem.title + lineSeparator2 + trackInfo.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = audioItem.title;
                                }

                                // A non-zero status picks the online label and zero picks offline.
                                String status =
                                    getString((trackInfo.status != 0)? R.string.metadata_status_online:
                                    	R.string.metadata_status_offline);

                                // Builds five lines: status, current and unique listeners, peak
                                // listeners, maximum listeners and bitrate.
                                trackInfoShoutcast =
                                    status + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                            } else {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Emptying these fields makes onPrepareDialog hide the artist, album
                            // and year sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            // The flag is set before showDialog(2) because onPrepareDialog fills
                            // the view only while showingTrackInfo is true.
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(audioItem.uri);
                        }
                    });
        }
    }

    /**
     * Static pass-through that lets code holding a Radio112118 reference call the private
     * showTrackInfo.
     */
    static void showTrackInfo(Radio112118 radio, AudioItem audioItem, TrackInfo trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);
    }

    /**
     * Resets the scroll offset. The return value is always the reset value, 0.
     */
    static int clearTrackInfoScrollY(Radio112118 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending item and always returns null.
     */
    static AudioItem clearPendingItem(Radio112118 radio) {
        radio.pendingTrack = null;
        return null;
    }

    /**
     * Drops the loader reference and always returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio112118 radio) {
        radio.trackInfoLoader = null;
        return null;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, when each exists.
     * It stores the mode name under PLAYLIST_MODE and shows the toast only for non-empty text, so
     * callers passing null get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist mediaPlaylist = null;
        if (audioService != null) {
            mediaPlaylist = audioService.getPlaylist();
        }
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = mode;
        }
        // commit writes the preference synchronously before returning.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode. The service is updated through setRepeatMode, the activity
     * playlist by a direct field write, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a tap outside reaches only the cancel listener, so callers must reset their state in both
     * places.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The button state counts as playing only when the service also holds this playlist. Another
     * list playing therefore shows the play button. The two buttons are looked up lazily and
     * always get opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean audioPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml. For example, with
     * lastBadHtml null, any non-null uri returns true. A null uri returns false.
     */
    private boolean isNewBadHtml(String url) {
        if ((url != null) && (!url.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty name. The service maps the name to a path, and
     * only the file's presence on disk is checked.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Records the pending choice and asks the user to allow system-settings writes. Confirming
     * opens the settings screen, onActivityResult picks up the result, and declining or cancelling
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the manage-write-settings page for this package. Request
                                // code 50 is the value onActivityResult checks.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, 50);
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
     * Request codes 1, 2 and 3 are the ones used in requestAudioPermission. A grant carries on
     * with the stored track index. An empty grantResults counts as a denial, and other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every request code, whether the request was granted,
        // denied or not one of this class's codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * configRetained is true between onRetainCustomNonConfigurationInstance and the next onPause.
     * autoPlayOnStart and autoPlayTrack hold the start-up play request until the playlist and the
     * service are both available.
     */
    private boolean configRetained;
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * toolbarAccentColor tints the control icons and texts. themedColor is the theme's accent,
     * derived from it in applyThemeColors.
     */
    private int toolbarAccentColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;

    /**
     * An iconColor of -1 asks for the toolbar theme's text color. When no toolbar theme is set,
     * the previous toolbarAccentColor is kept. The accent color is then derived from that theme
     * with toolbarAccentColor as fallback, and play, pause, stop, title and time are tinted.
     */
    private void applyThemeColors(int iconColor) {
        int themeRes;
        if (iconColor == -1) {
          themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
          if (themeRes != 0) {
            iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRes));
            toolbarAccentColor = iconColor;
          }
        } else {
          toolbarAccentColor = iconColor;
        }

        themedColor = toolbarAccentColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
          themedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeRes), toolbarAccentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);

        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null) tview.setTextColor(toolbarAccentColor);

        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null) tview.setTextColor(toolbarAccentColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) view.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Runs its checks in order: storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows a toast and stops. Otherwise
     * SetRingtoneService does the work, and its outcome arrives as a broadcast handled by
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio112118.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony. Notification and alarm sounds
                    // continue on devices without it.
                    if ((!hasTelephony()) &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio112118.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist's folder and the RingtoneManager
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use. Until it exists, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;

    private AudioService audioService;

    /**
     * Moves the playlist cursor, reads the row's item from the adapter, and starts the play action
     * with TRACK_INDEX only when both the item and the service are present. recyclerView must
     * already exist, which onCreate ensures.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
            (adapter != null)? (AudioItem) adapter.getItem(trackIndex): null;

        if ((audioItem != null) && (audioService != null)) {
            // The list and its settings are handed over before the play intent, so the index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Starting the service, not just binding to it, keeps it running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);

            // start service and bind to service
            startService(intent);

            // Nulling the cached view makes updatePlaybackUi fetch the title text from the service
            // again.
            trackTitleView = null;
            // When not yet bound, onServiceConnected refreshes the UI once the bind completes.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Also stores the text in statusText, which is saved and compared against no_track by the
     * receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds share text in the form title (artist, album, year), adding only the parts present.
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote items
     * also get their uri appended. Without a title, the uri is used. A null item gives empty text,
     * and every result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item's uri is appended after a space, so shared text carries the stream
                // address.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                titleText = title;
            } else {
                // Without a title, the uri alone is used. An item with neither leaves titleText
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    titleText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Binding callbacks for AudioService. On connect, the activity and the service agree on a
     * single playlist, the UI is refreshed, and a pending start-up play request is carried out
     * once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, which is read through serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service still playing this list resumes the blink, so the paused state
                // shows after rebinding.
                if (isPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    // Start blinking
                    if (blinker != null) {
                        blinker.start();
                    }

                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist mediaPlaylist = audioService.getPlaylist();
                    // A service without a list, or with an empty one, gets this playlist without
                    // autoplay. If the service already holds the same list, the activity adopts
                    // the service's instance so both share the cursor and state. A different list
                    // is left playing.
                    if (mediaPlaylist == null || mediaPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        boolean sameList = playlist.isSameAs(mediaPlaylist);
                        if (sameList) {
                            playlist = mediaPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(mediaPlaylist);
                            }
                        }
                    }
                    // An explicit track from the launch intent wins over the plain start-up flag.
                    // Track 0 plays only if the service is stopped, or paused on another list.
                    // Both flags are cleared, so this happens once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set as soon as a bind is issued, so onStart does not bind again while a connection is
     * pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cache service binding callbacks. On connect, the service selects the shared cache file first
     * and then folds in this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112118_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander
     * configured here is published as the manager's current playlist before the service starts.
     * The manager answers with a PLAYLIST_EXPANDED or ERROR broadcast, both of which hide the
     * refresh progress shown at the end.
     */
    private void expandPlaylist() {
        // Create an intent to expand the playlist
        Intent intent = new Intent("com.galravik.usanycradio.Radio112118.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112118_PlaylistManager.class);

        // Set the path of the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same path string is used by the resource-built list in onCreate.
        expander.path = "Radio112118/radio_playlist_484517_504518_112118";

        // Set options for expansion
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The shuffle mode comes from getShuffleMode, and repeat is forced off, matching the
        // receiver, which also resets repeat to OFF.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        // Set the calling class for the playlist
        expander.ownerClassName = this.getClass().getName();

        // Set the playlist with the current expander
        Radio112118_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set expander parameters
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112118_track_files);
        // The titles, descriptions and track types arrays are passed alongside the files array.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112118_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112118_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112118_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112118_playlist.json");
        // Saving after expanding writes the result to the same JSON file that
        // loadPlaylistWithMaxAge reads.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service to expand the playlist
        startService(intent);

        // Show refresh progress in the action bar
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and later only given the new playlist. The saved
     * scroll position is then restored, and any start-up play request is handled the same way as
     * in onServiceConnected. Whichever of the two runs first with both a playlist and a service
     * consumes the flags.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio112118
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by saveListPosition.
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // An explicit track plays only if the service is stopped, or paused on a different
                // list. The flags are cleared even when nothing plays.
                if (autoPlayTrack >= 0) {
                    boolean is_playlist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !is_playlist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean is_playlist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !is_playlist) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * A named preferences file holds PLAYLIST_MODE and REPEAT_MODE. Any screen opening the same
     * name shares these values.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Supplies the shuffle mode for newly built or loaded playlists and for the shuffle toggle.
     * prefsMode starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefsMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (prefsMode == null) {
            // Get shuffle mode from playlist
            if (playlist != null) {
                prefsMode = playlist.shuffleMode;
            }
            // else if service is playing
            else if (audioService != null) {
                // Get shuffle mode from service
                prefsMode = audioService.getShuffleMode();
            } else {
                // Set shuffle to default
                prefsMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return prefsMode;
    }

    /**
     * Uses this activity's private preferences. The default index 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            int listIndex = playlistPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex, with NO_POSITION stored as 0. When a
     * playlist exists, it also stores the playback state name and the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);

            if (playlistPrefs != null) {
                SharedPreferences.Editor editor = playlistPrefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True when the service's playlist is the same as this one, whatever the playback state, so a
     * paused or stopped service also counts.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M on, writing system settings needs the user's explicit grant, which
     * Settings.System.canWrite reports. Earlier versions always return true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
    	}
    }

    /**
     * A missing TelephonyManager counts as telephony. Only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager tm =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item into its progress view. If the menu is not created yet, the request
     * is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean ready = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            ready = true;
        }
        // Show the progress later if the menu item does not exist yet
        startProgressWhenReady = !ready;
    }

    /**
     * Collapses the progress view and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a loaded track, it sets the title
     * only when the cached title view is null, shows the elapsed time, and starts the progress
     * updater while playing. Finally it matches the play and pause buttons to the service.
     */
    private void updatePlaybackUi() {
        boolean isPlaylist = ((audioService != null) && isPlaylistPlaying());
        if (isPlaylist) {
            // Get track state
            boolean trackLoaded = audioService.hasTrack();

            if (trackLoaded) {
                // Set track status
                if (trackTitleView == null) {
                    String initialTrackTitle = audioService.getNowPlayingText();
                    setTrackTitle(initialTrackTitle);
                }
                // Get time
                int elapsedTime = audioService.getPosition();
                // Set time
                setCurrentTimeText(
                        (elapsedTime != -1)?
                            TimeFormatter.format(elapsedTime): "0:00"
                );
                // If audio is playing or may play after buffering
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Start progress indicator
                    currentTimeView.removeCallbacks(progressUpdater);
                    // Removing the runnable first stops repeated calls from stacking several
                    // updater chains. The first tick comes 1000 ms later.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // A list with no track loaded shows zero time.
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager and starts a save into the shared JSON file.
     * The resulting PLAYLIST_SAVED broadcast triggers nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112118.PlaylistManager.action.SAVE", null,
                this, Radio112118_PlaylistManager.class);

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112118_playlist.json");

        Radio112118_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or list does nothing. When the service has no list, it takes the new one
        // directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match, it is replaced only if it is the same as
                // the new list. Otherwise the method returns early and leaves the service on its
                // other list untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. An item found in neither, or no current item, leaves
                    // index -1, and the cursor then stays unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // Copies the service's playback state into the new list, so the UI sees, for
                // example, Paused instead of a fresh default.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Each tick flips the time view between visible and invisible while the service is paused.
     * Callers that stop the blink set the view visible again, because it may stop in the invisible
     * phase.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // If invisible
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // If visible
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Background color from the toolbar swatch, applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * Lazily looked-up views. onStop nulls the title view and the seek bar, so the next screen
     * refresh looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Updates the time text each second, and the seek bar when one is cached. It re-posts itself
     * only while the service reports playing, so the chain ends once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means unknown. The time then shows "0:00", while the seek
                    // bar is given the raw value.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    // If audio is playing or may play after buffering
                    if (audioService.isPlaying()) {
                        // The Playing broadcast restarts the chain through updatePlaybackUi.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // If audio is playing or may play after buffering
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // AndromoActivity overrides

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string-array resource.
        String[] classNameArr =
                getResources().getStringArray(R.array.activity_000_classes);
        return classNameArr;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Inflates the shared audio layout that holds the recycler and the control stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty body that does not call the superclass method, so leaving through Home adds no extra
     * step here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background color of -1 leaves the controls bar unchanged. The icon color is handed on to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        
            LinearLayout ll =
                (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112118_activity_title);
    }

    /**
     * Inflates the radio controls, wires the buttons and list, and restores dialog, title and
     * refresh state. It reads the autoplay extras, then either asks the manager to load the
     * playlist or builds it from resources at once. Theme colors come last, after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112118_activity_title);

        // The stub swaps in the radio controls layout. A failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID (-1) as the inflated id, the inflated view keeps the id from its own
            // layout instead of taking the stub's id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is optional. Only the buttons present in the inflated layout get this
        // activity as their click listener.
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

        // setHasFixedSize tells the RecyclerView that content changes do not resize it, which
        // avoids extra layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        // Restores the track-info dialog text, its scroll offset and the refresh flags saved in
        // onSaveInstanceState. A saved pending item marks an info lookup as still in progress.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // AutoPlayTrack selects a track to start. A launch from the notification suppresses
        // start-up play.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Start-up play is requested only on a fresh launch, not on recreation or a notification
        // tap.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Loads or builds the list only when the manager is not already busy. A busy manager will
        // send its own broadcast.
        if (!Radio112118_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112118_track_types,
                    R.array.Radio112118_track_files);
            if (playlistExpandable) {
                // The load uses 86400000 ms (24 hours) as max age normally and 0 while the info
                // dialog is showing or a lookup was in progress.
                refreshNeeded = true;
                // Force a reload while track info is pending
                loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in memory from the same resource arrays with no
                // service round trip, then shown directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112118/radio_playlist_484517_504518_112118";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio112118_track_files,
                        R.array.Radio112118_track_titles,
                        R.array.Radio112118_track_descriptions,
                        R.array.Radio112118_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After a fresh launch, the expandable flags are recomputed. After recreation, the
            // restored values stand. An expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112118_track_types,
                        R.array.Radio112118_track_files);
            }
            if (Radio112118_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes the icon color come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Request code 50 is the write-settings screen. With the grant now present and a choice
     * pending, the flow continues into the storage permission check. Without the grant, the choice
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestAudioPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service once, registers the audio, ringtone and playlist receivers on the
     * local broadcast manager, and refreshes the playback UI. onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read each time the screen becomes visible.
        mediaSourceType = PodcastPreferences.getPlayerType(this);

        // Skipped when already bound or when a bind is still pending, for example one issued by
        // playTrack.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the START action and player type 3. onServiceConnected
            // handles the rest.
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers state, now-playing text, position, track and error broadcasts from the
        // audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");

            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register for audio events
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Registers for the SetRingtoneService success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register for ringtone events
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Registers for the five playlist manager outcomes: loaded, not loaded, saved, expanded
        // and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register for playlist events
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current playback state right away when the service is already bound.
        updatePlaybackUi();
    }

    /**
     * Applies only to expandable lists. An expansion that finished while the activity was stopped
     * is run again, and a saved list is reloaded with a max age of 86400000 ms (24 hours). Other
     * states start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112118_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Process the expanded text
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load saved playlist
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It cancels the
     * metadata task, unbinds, unregisters the receivers, stops the progress chain, drops cached
     * views and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // If playlist is not already expanding or saving, start a save
            if (!Radio112118_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // If audio service is bound
        if (serviceBound) {
            // Detach from audio service
            unbindService(serviceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }

        // If audio receiver is registered
        if (audioServiceReceiver != null) {
            // Unregister audio event receiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister ringtone event receiver
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // If playlist receiver is registered
        if (playlistReceiver != null) {
            // Unregister playlist event receiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping these views makes updatePlaybackUi and the Stopped handler look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved whenever the screen loses focus, and restoreListPosition reads
     * it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the dialog text, flags and title under the keys onCreate reads back. The pending item
     * is written only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the info dialog is
        // showing. Otherwise the key is left out and onCreate falls back to 0.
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as action intents. Previous and next go to the
     * service only when it holds this list, and otherwise move the local cursor. Shuffle and
     * repeat flip modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service first, so the index below refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service has another list, only the local cursor moves and the rows are
                // redrawn, and nothing starts playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Same local fallback as previous, with a manual advance of the cursor.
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
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Each case sets a next mode with its toast: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS to OFF. The case taken follows the local repeatMode
                // set just above.
                switch (repeatMode) {
                    case OFF:
                        // Turn repeat one on
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Turn repeat one off and all repeat on
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat all off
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
     * Negative positions, such as a missing adapter position, are ignored. Otherwise the row
     * plays.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, and its item id carries the row position, which is
     * how onContextItemSelected gets both back. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                // The header shows the item's title. A missing item gets a generic header and no
                // track-info entry.
                menu.setHeaderTitle(title);

                // Add option to display track metadata
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (ringtoneAllowed) {
                // If the device has telephony
                if (hasTelephony()) {
                    // Add option to set selected item as the current phone ringtone
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                // Add option to set selected item as the current phone notification sound
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                // Add option to set selected item as the current phone alarm sound
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Group 4 is the share entry that onContextItemSelected handles.
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the row position taken from the item id. Handled groups
     * return true even when nothing could be done. Unknown groups, or an item id of -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Shares the item's now-playing text through an ACTION_SEND chooser. The station
                // name is used only if the text is empty.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);

                                if (shareText.length() == 0) {
                                    String station = StationNames.getStationName(this, stationId);
                                    shareText = getString(R.string.listening_to, station);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Sound-setting groups need the system-settings grant first. With it, the storage
                // permission flow runs. Without it, the user is asked, and onActivityResult
                // resumes the flow.
                case 3:
                    if (alarmAllowed) {
                        // Check for permission to change the sound.
                        if (canWriteSystemSettings()) {
                            // Send ringtone request
                            requestAudioPermission(3, position);
                        } else {
                            // Prompt to request permission to change the sound.
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        // Check for permission to change the sound.
                        if (canWriteSystemSettings()) {
                            // Send ringtone request
                            requestAudioPermission(2, position);
                        } else {
                            // Prompt to request permission to change the sound.
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // Check for permission to change the sound.
                        if (canWriteSystemSettings()) {
                            // Send ringtone request
                            requestAudioPermission(1, position);
                        } else {
                            // Prompt to request permission to change the sound.
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog. onPrepareDialog case 3 then
                // starts the lookup for pendingTrack.
                case 6:
                    // Display track info from audio item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Queues a download that plays the item when done. Only downloadable, non-live
                // items qualify. The play intent carries the track index, the playlist id, the
                // manager prefix, an optional title and a pending load intent.
                case 11:
                    // Download the item and play it when the download completes
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // Matching request codes with equal intents would otherwise return the
                            // same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio112118_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                            }
                            // The nested load intent lets the play request reload the playlist
                            // file when it fires.
                            Intent loadIntent = Radio112118_PlaylistManager.createLoadIntent(this,
                                    "Radio112118_playlist.json");
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent carrying the same autoplay PendingIntent starts
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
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

                // Groups 14 and 15 both just play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service holds this list and the row is the current track.
                // Any other row is ignored.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameList =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (sameList) {
                            boolean isCurrent =
                                playlist.isCurrentIndex(position);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Stops under the same condition as the pause group above.
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameList =
                            playlist.isSameAs(audioService.getPlaylist());
                        if (sameList) {
                            boolean isCurrent =
                                playlist.isCurrentIndex(position);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // For the current track of this list, playback is reset and the cache counter for
                // its uri is set to 0. For other rows, only the counter is reset, and only with a
                // bound cache service. Rows redraw only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            // Reset timer for item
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
                    break;

                // Downloads without autoplay. Only downloadable, non-live items qualify, and
                // without a bound cache service a DOWNLOAD intent is sent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // If audio cache service not active
                            if (audioCacheService == null) {
                                // Send download intent
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service. Without one, nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancel in progress file download
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached file, through the bound service or, without one, a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // If audio cache service not active
                            if (audioCacheService == null) {
                                // Send delete intent
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                // Delete cached file
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps the share item always shown when sharing is enabled, and removes it otherwise. The
     * refresh item is kept only when refreshNeeded is true, and a progress request made before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // refreshItem must be captured here for showRefreshAction and hideRefreshAction to work.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets shuffle and repeat from menu choices with no toast, since toastText stays null. It also
     * handles refresh, share and stop, and the current-track item answers with a toast. Unhandled
     * items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        String toastText = null;

        int id = item.getItemId();
        switch (id)
        {
            // The shuffle items leave handled false, so super.onOptionsItemSelected is also called
            // for them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, toastText);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, toastText);
                break;
            // The repeat items act only when a playlist exists. Without one they are left to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;
            // Saves the scroll position before expanding, so refreshPlaylistView can restore it
            // afterwards.
            case R.id.refresh:
                // Save the playlist state
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Share text uses the service's now-playing text first, unless it is the no_track
            // text, and appends the uri for remote items. Otherwise it uses the playlist's current
            // item. If both give nothing, the station name is used.
            case R.id.share:
                String nowPlaying = "";
                // The service text is used whenever the service has a track, even one from another
                // list.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    String station = StationNames.getStationName(this, stationId);
                    nowPlaying = getString(R.string.listening_to, station);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // This item always shows the no_current_track toast and is reported as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled here is offered to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog for an info lookup. Dialog 2 is the track-info
     * view, kept in trackInfoView so onPrepareDialog can fill it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader, clears the pending item and discards the dialog, so
                // a late result has no loader to match. With no loader running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                /*
                 * Build custom dialog for displaying track info
                 */

                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because AlertDialog hosts the view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag keeps onSaveInstanceState from reopening the
                            // dialog after recreation.
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup that suits the
     * pending item: a stream query for live streams, asset metadata for bundled files, or remote
     * metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is true and the view exists, so a stale show
                // leaves the previous contents.
                if (showingTrackInfo && (trackInfoView != null)) {
                    View headingView;
                    View borderView;
                    TextView textView;

                    TextView trackNameText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackNameText != null) {
                        // An empty title shows the no-title string instead.
                        trackNameText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    borderView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together for non-empty
                    // text and hidden together otherwise. Album, year, stream and description
                    // below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    borderView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    borderView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    borderView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    borderView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out.
                            // Scrolling earlier would be clamped to the old height. The offset is
                            // restored only when a description is present.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // With no pending item, a callback is posted instead. Otherwise the lookup runs as a
            // task whose result ends in showTrackInfo, and pendingTrack and trackInfoLoader are
            // set so a cancel can find it.
            case 3:
                // Get current media item
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    // If is an audio stream
                    if (audioItem.type.isLiveStream()) {
                        // A stream uri equal to lastBadHtml skips the network query and shows
                        // empty info straight away.
                        boolean newBadHtml =
                                isNewBadHtml(audioItem.uri);

                        if (newBadHtml) {
                            pendingTrack = audioItem;
                            // The callback object holds this activity and the item, so the task's
                            // result can reach the activity.
                            Radio112118Closure15 callback = new Radio112118Closure15(this, audioItem);

                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);

                            trackInfoLoader = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        Radio112118Closure16 callback = new Radio112118Closure16(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            trackInfoLoader = task;
                            try {
                                AssetManager assets = getAssets();
                                String assetFilename = audioItem.uri;
                                // Asset paths are made relative to the playlist's folder when it
                                // is set. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3", while an empty folder opens "a.mp3".
                                String assetsFolder = playlist != null ? playlist.folder : null;
                                if ((assetsFolder != null) && (!"".equals(assetsFolder))) {
                                    assetFilename = assetsFolder +
                                            "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = assets.openFd(assetFilename);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // callback is posted instead, so the dialog sequence still ends.
                                e.printStackTrace();

                                trackInfoLoader = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Radio112118Closure17(this, audioItem));
                                }
                            }


                        } else {
                            // All remaining items are looked up by uri.
                            RemoteInfoTask task = new RemoteInfoTask(callback);

                            trackInfoLoader = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio112118Closure18(this));
                    }
                }
                break;
        }
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background task that reads everything through owner, so owner must be set before execute.
     * The result is a Boolean that tells onPostExecute whether to redraw the rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio112118 owner;

        // Brings the cache state of every playlist item in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean hasChanges = false;
            // Nothing is checked without both a playlist and a bound cache service, and the task
            // then reports no change.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueForDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another list in the service, the current item is AudioItem.empty(), so
                    // isMatch is false for every row.
                    AudioItem currentItem =
                            isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int length = owner.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isMatch =
                                    audioItem.isSameAs(currentItem);
                            // A cached flag with no file on disk, or with caching disabled, loses
                            // the flag. A DOWNLOADED entry without the flag gains it if the file
                            // exists, and otherwise drops to NONE.
                            if (owner.audioCacheService.isCached(audioUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                                boolean isMarked = cacheItem.cached;
                                if (isMarked) {
                                    boolean isExisting = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (!isExisting) {
                                        owner.audioCacheService.setItemFlag(audioUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isExisting = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (isExisting) {
                                        owner.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries are downloaded, but only
                                // for downloadable, non-live items. A PLAYING or STREAMING entry
                                // that is not the service's current item is set to STOPPED.
                                if (queueForDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlaylist) || (!isMatch)) {
                                        owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED to match
                            // the player. Any other player state leaves it unchanged.
                            if (isPlaylist && isMatch) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and DOWNLOADED state are reconciled.
                    // The continue statements skip unchanged rows, so hasChanges stays false for
                    // them.
                    int length = owner.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (owner.audioCacheService.isCached(audioUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioUri);
                                boolean isMarked = cacheItem.cached;
                                if (isMarked) {
                                    boolean isExisting = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (!isExisting) {
                                        owner.audioCacheService.setItemFlag(audioUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isExisting = cacheEnabled && owner.cacheFileExists(cacheItem.fileName);
                                    if (isExisting) {
                                        owner.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed into the Boolean that onPostExecute unboxes.
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task, or one with no changes, leaves the rows as they
         * are.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            // Determine whether playlist media items have changed
            boolean hasChanges = (Boolean) obj;

            if (!isCancelled()) {
                // If track status has changed
                if (hasChanges) {
                    // Refresh the playlist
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

    // BroadcastReceivers

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service holds this playlist. State changes update the
         * title, time, buttons and blink, and then redraw the rows. Position and text broadcasts
         * update single views, and errors replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying() == false) {
                // Some async operation completed after user selected
                // another playlist so discard this stuff
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the extra is missing or names no PlaybackState, so the
                // service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateId)) {
                    // Preparing shows the pause button, stops the blink with the time left
                    // visible, and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar if needed, zeroes the progress, shows play and
                    // stops the blink. The title is cleared unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole playback UI, which also restarts the progress
                    // chain, and stops the blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused shows the play button and starts the blink, which keeps running until
                    // another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the per-row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra counts as 0. The seek bar is updated only when cached, and
            // the time text always is.
            if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // The local statusText shadows the field, so the field is read through
            // Radio112118.this. Empty text becomes no_track. While stopped, new text blanks the
            // title unless the title already shows no_track.
            if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio112118.this.statusText != null &&
                        !Radio112118.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
                return;
            }
            // Track changes need no work here, since state and text broadcasts cover them.
            if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A missing message leaves the title unchanged.
            if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts and takes no action on any of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Matches the success and error actions from SetRingtoneService and takes no action on either.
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

    /**
     * Turns manager outcomes into screen state. Loaded and expanded lists become the playlist and
     * reach the service, a missing file triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // sameList is computed before the playlist is replaced. It is false without a
                // service, true when the service has no list, and otherwise true only when the
                // service's list is the same as the current one.
                Playlist newPlaylist;
                // Only hand the list to the service if it has none or already plays this one
                boolean sameList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // A loaded list always gets repeat OFF and the shuffle mode from getShuffleMode,
                // whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Radio112118_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's current list becomes the activity's list, and the other
                    // helpers then read this field.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the view refresh, so autoplay in refreshPlaylistView sees
                    // the service already holding the new list.
                    syncServicePlaylist(playlist);

                    // Refresh playlist view
                    refreshPlaylistView();
                    // Save playlist
                    savePlaylist();

                    // Set again only in the case sameList describes, so a service playing another
                    // list keeps it.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update playback UI
                    updatePlaybackUi();
                    // If audio service is bound
                    if (audioService != null) {
                        // If is playing music from the playlist
                        if (isPlaylistPlaying()) {
                            // If music is paused
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                // Start blinking
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored file could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except the list is not saved again here and the pause
                // blink is not checked. The refresh progress is hidden even when the manager
                // returned no list.
                boolean sameList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio112118_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh playlist view
                    refreshPlaylistView();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the progress started by expandPlaylist or shown in onCreate.
                hideRefreshAction();
            } else if ("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galravik.usanycradio.Radio112118.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING acts, by
                // hiding the refresh progress, and a missing extra is ignored.
                String error =
                    intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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
}
