/*
 * Activity that shows a fixed radio station playlist in a list and controls playback through a
 * bound AudioService. onCreate either builds the playlist directly from resource arrays or asks
 * Radio112105_PlaylistManager, a service, to load or expand it; the results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. Button, list and menu actions become
 * intents sent with startService to AudioService, the cache service, SetRingtoneService or the
 * playlist manager. Player broadcasts then update the title, time, play and pause buttons and the
 * list rows. UI and pending-action state is kept across recreation in the saved Bundle, and list
 * position and shuffle and repeat choices are kept in SharedPreferences.
 */
package com.galravik.usanycradio;

import android.app.Activity;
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
 * Acts as its own click listener for the transport buttons and as the adapter's callback for row
 * taps and row context menus. Its own playlist and the one inside AudioService may be the same
 * instance once the two are reconciled.
 */
public class Radio112105 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Playlist file name passed to every load, save and expand request, and to the reload intent
     * attached to download-then-play requests, so they all refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio112105_playlist.json";
    private static boolean defaultEnabled = true;

    /**
     * Shared static helper that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Runs after bindService succeeds. It takes the service from the binder, refreshes the UI,
     * reconciles the activity's playlist with whatever the service already holds, and then
     * performs any auto-play that is still pending from the launch intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. If its serviceRef no longer yields the service,
            // audioService stays null and the null checks below skip the playlist work.
            Radio112105.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio112105.this.serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so the title, time and
            // buttons first show whatever the service is already doing.
            updatePlaybackUi();

            // When the service is paused on this activity's playlist, the elapsed-time text starts
            // blinking, as it would after a Paused broadcast.
            if (Radio112105.this.audioService != null &&
                isCurrentPlaylistPlaying() &&
                Radio112105.this.audioService.getState() ==
                AudioService.PlaybackState.Paused) {

                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // The service holds nothing, so it takes this activity's playlist with auto-play
                // off. A later press of play then starts from this list instead of an empty one.
                if ((playingPlaylist == null) || (playingPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // An explicit track from the launch intent's AutoPlayTrack extra takes priority.
                // Both markers are cleared so that refreshAdapter does not start playback a second
                // time. Example: launched with AutoPlayTrack 2, this plays track 2 and sets
                // autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A plain fresh launch plays the first track only when the player is idle, or
                    // paused on a different playlist. A player paused on this same list is left
                    // paused.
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
            // Only the bound flag is cleared. The audioService reference is kept until onDestroy,
            // so later code may still call into it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. Once connected it selects the shared
     * "audio_cache.dat" cache and merges this station's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio112105.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio112105.this.cacheBound = true;
            Radio112105.this.cacheService.selectCache("audio_cache.dat");
            Radio112105.this.cacheService.mergeAndDelete("Radio112105_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cacheService reference is not cleared here, only the bound flag and
            // pendingLoader.
            Radio112105.this.cacheBound = false;
            Radio112105.this.pendingLoader = null;
        }
    };

    /**
     * Foreground color used for the control icons and texts. applyToolbarColors replaces it with
     * the theme's toolbar text color or with the color reported by onToolbarSwatchReady.
     */
    private int currentTextColor = -536870913;

    private int toolbarColor;

    /**
     * Computed in applyToolbarColors from the toolbar theme's accent, with currentTextColor passed
     * in as the second argument.
     */
    private int toolbarTintColor = -536870913;

    /**
     * Cached lookup of the title view. playTrack and onStop set it to null so that the next
     * updatePlaybackUi, which sets the title only while this is null, reloads the now-playing
     * text.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Visibility that the next blink tick applies to the time view. It flips on every tick.
     */
    private boolean blinkVisible = false;

    private AudioService audioService;

    private AudioCacheService cacheService;

    /**
     * Whether the options menu keeps its refresh item. It is true whenever the playlist comes from
     * the playlist manager, and it is saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed by whichever of onServiceConnected or refreshAdapter first has both a playlist and
     * a service.
     */
    private boolean autoPlayPending;

    /**
     * Result of Playlist.isExpandable over this station's track type and file arrays. When false,
     * the playlist is built in memory from resources. When true, it goes through the playlist
     * manager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Background cache reconciliation task. onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound and bindRequested together stop onStart from issuing a second bindService while
     * a bind is already pending or active. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean cacheBound;

    private boolean bindRequested = false;

    private final Handler uiHandler = new Handler();

    /**
     * Track index requested by the launch intent. -1 means none is pending.
     */
    private int autoPlayTrack = -1;

    private int rotation = -1;

    /**
     * Last text written to the title view. It is saved in the instance state, and the Stopped and
     * now-playing handlers compare it against the no_track string.
     */
    private String statusText;

    /**
     * True when a refresh animation was requested before the menu's refresh item existed.
     * onCreateOptionsMenu starts the animation once the item is found. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;

    private boolean retainingInstance;

    /**
     * A live stream whose uri equals this value skips the network metadata fetch and shows empty
     * track info. It is saved and restored under "LastBad7Html", and a null value lets every
     * non-null uri through isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * The activity's playlist. After reconciliation it may be the very instance the audio service
     * is playing.
     */
    private Playlist playlist;

    private MenuItem refreshItem;

    private CacheSession pendingLoader;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog, dialog id 2, is on screen. It is restored from the saved
     * state and makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * The track info strings below are filled by showTrackInfo, read by onPrepareDialog to fill
     * dialog 2, and written to the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Running metadata task started by onPrepareDialog for dialog 3. It is cancelled when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so a fetch in progress
     * survives recreation.
     */
    AudioItem pendingItem;

    /**
     * Per-feature switches. The ringtone, notification and alarm entries are added to the context
     * menu, and acted on, only when their switch is true. Share is on for both the context menu
     * and the options menu.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareContextEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) of a permission flow in progress, with
     * -1 meaning none. Together with pendingTrackIndex it carries the request across the settings
     * screen and the runtime permission prompt.
     */
    private int permissionRequestCode = -1;

    private int pendingTrackIndex = -1;

    int stationId = -1;

    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Blink tick: sets the time view visible or invisible from blinkVisible, then flips the flag.
     * Example: with blinkVisible false the view is hidden and the flag becomes true, so the next
     * tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Static bridge that forwards to the private showTrackInfo for code that holds only an
     * activity reference.
     */
    static void showTrackInfo(Radio112105 radio, AudioItem item, TrackInfo result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Static helper that resets the dialog scroll offset and returns the new value, 0.
     */
    static int clearTrackInfoScrollY(Radio112105 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112105 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112105 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Builds the share text for an item. The title is followed by the non-empty parts among
     * artist, album and year in parentheses, and remote items get their uri appended. Untitled
     * items use the uri alone. Example: title "Song", album "A", year "1999" and no artist gives
     * "Song (A, 1999)".
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Each part is joined with ", " only after an earlier part. This keeps leading
                // commas out: artist and year alone give "(Artist, Year)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                result = trackTitle;

                // Remote items also carry their uri after a single space, so shared text points at
                // the stream.
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, even when the built text
        // is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Before a ringtone kind is set, checks write access to external storage. If access is missing
     * it shows the rationale dialog or requests the permission directly, using the ringtone kind
     * as the request code so that onRequestPermissionsResult can tell the kinds apart. If access
     * is granted it sets the sound at once and clears the pending pair.
     */
    private void ensureStoragePermission(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;

        boolean hasPermission = (ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            // The rationale dialog asks the user first. Only its OK button goes on to the system
            // prompt, and Cancel, other buttons or dismissing clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored ringtone kind doubles as the permission
                                        // request code. This is what makes the 1, 2 and 3 cases in
                                        // onRequestPermissionsResult line up.
                                        ActivityCompat.requestPermissions(Radio112105.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);

                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                                return;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }

            // Returns without clearing the pending pair, because the permission result callback
            // still needs the index.
            return;
        }

        // Maps the internal kinds 1, 2 and 3 to RingtoneManager types. Any other value sets
        // nothing, but the pending pair is still cleared.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        return;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file no older than maxAge
     * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112105.PlaylistManager.action.LOAD", null,
                this, Radio112105_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);

        return;
    }

    /**
     * Delivers fetched metadata. It clears the task and pending item, then on uiHandler's thread
     * closes the progress dialog, fills the dialog fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo results) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public final void run() {
                                   // The progress dialog is removed rather than dismissed, so
                                   // onCreateDialog builds a fresh one for the next fetch.
                                   removeDialog(3);

                                   // The empty sentinel is compared by identity, so only the
                                   // TrackInfo.empty() instance, or null, counts as having no
                                   // metadata.
                                   if ((results != null) && (results != TrackInfo.empty())) {
                                       String sep = System.getProperty("line.separator");

                                       trackInfoTitle = results.getSongTitle();
                                       if (trackInfoTitle.length() > 0) {
                                           // The stream's current song goes under the item title
                                           // after a blank line. Example: item "Jazz FM" with song
                                           // "Tune" gives "Jazz FM", an empty line, then "Tune".
                                           trackInfoTitle = item.title + sep + sep + trackInfoTitle;
                                       } else {
                                           trackInfoTitle = item.title;
                                       }

                                       // Stream status text, one line each: online or offline from
                                       // status, current and unique listeners, peak listeners,
                                       // maximum listeners and bitrate.
                                       trackInfoShoutcast = getString(results.status != 0 ?
                                               R.string.metadata_status_online :
                                               R.string.metadata_status_offline) +
                                               sep + getString(R.string.metadata_current_listeners,
                                               results.currentListeners, results.uniqueListeners) +
                                               sep + getString(R.string.metadata_peak_listeners, results.peakListeners) +
                                               sep + getString(R.string.metadata_max_listeners, results.maxListeners) +
                                               sep + getString(R.string.metadata_bitrate, results.bitrate);
                                   } else {
                                       trackInfoTitle = item.title;
                                       trackInfoShoutcast = "";
                                   }

                                   // Artist, album and year are always blanked here, so
                                   // onPrepareDialog hides those sections for radio items.
                                   trackInfoArtist = "";
                                   trackInfoAlbum = "";
                                   trackInfoYear = "";
                                   trackInfoDescription = item.description;
                                   // Scroll is reset so newly fetched info opens at the top.
                                   trackInfoScrollY = 0;
                                   showingTrackInfo = true;

                                   showDialog(2);

                                   String newHtml = item.uri;
                                   isNewHtml(newHtml);
                                   return;
                               }
                           }
            );
        }

        return;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object. The mode is stored by name under PLAYLIST_MODE in the shared preferences
     * file, and the optional text is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playingPlaylist = null;

        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

        return;
    }

    /**
     * Same pattern as setShuffleMode for repeat. The service is told through setRepeatMode, and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

        return;
    }

    private void fillTrackInfoPlaceholder() {
    }

    /**
     * Builds a confirmation dialog that uses one click listener for both OK and Cancel, so the
     * listener must branch on the button id. Back or an outside tap reaches cancelListener
     * instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        return;
    }

    /**
     * Shows the pause button only when the flag passed in is true and this activity's playlist is
     * the service's. In every other case the play button is shown. Both buttons are looked up
     * lazily and skipped if absent from the layout.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean paused = false;

        if ((playing) && (isCurrentPlaylistPlaying())) {
            paused = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

        return;
    }

    /**
     * False when no cache service is connected or the name is null or empty. Otherwise it checks
     * that a file exists at the cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String sentHtml) {
        boolean result = ((sentHtml != null) && (!sentHtml.equals(lastBadHtml)));

        return result;
    }

    /**
     * Asks the user to allow system settings writes. OK opens the system's manage-write-settings
     * screen for this package with request code 50, and onActivityResult then continues to the
     * storage permission check. Cancel or dismissing clears the pending request.
     */
    private void ensureWriteSettings(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                        return;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;

                        return;
                    }
                });

        return;
    }

    /**
     * Updates the playing playlist in the audio service with a freshly loaded one,
     * keeping the current track position where possible.
     */
    private void syncPlayingPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null) {
                // Playlist.prepare() is called before the playlists are compared.
                Playlist.prepare();

                // This branch runs only when the service's playlist is not the activity's current
                // one. It carries over the playing position only if the service's list describes
                // the same playlist as the new one; otherwise it leaves the service's list
                // untouched.
                if (!playingPlaylist.matches((Object) playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int audioIndex = playingPlaylist.getCurrentIndex();

                    // The service's index is trusted only if it is set and points at the item the
                    // service reports as current. Otherwise the current item is searched for in
                    // the new list, first by equality and then by uri.
                    if ((audioIndex == -1) ||
                            !AudioItem.areSame(playingPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            audioIndex = newPlaylist.indexOf(currentItem);

                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }

                // The service's playback state is copied onto the new list so row rendering
                // matches the player.
                newPlaylist.playbackState = audioService.getState();
            }

            // The new list is installed in the service even when the service held no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    private Toast toast = null;

    /**
     * Reuses a single Toast and replaces its text, so quick successive messages replace one
     * another instead of queuing up.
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

        return;
    }

    /**
     * Colors the inline player controls. A value of -1 means the theme's toolbar text color is
     * used, when the theme provides one; any other value is used directly. The tint then comes
     * from the theme accent, and a SRC_IN filter recolors the icons while the two text views get
     * the text color.
     */
    private void applyToolbarColors(int foregroundColor) {
        int theme;

        if (foregroundColor == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                currentTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            currentTextColor = foregroundColor;
        }

        toolbarTintColor = currentTextColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), currentTextColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(currentTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(currentTextColor);
        }

        ImageView indicatorStop = (ImageView) findViewById(R.id.stop);
        if (indicatorStop != null) {
            indicatorStop.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }

        return;
    }

    /**
     * Validates and dispatches a request to make playlist item index the ringtone, notification or
     * alarm sound. It needs mounted external storage, a playlist, a valid index and an item that
     * is not a live stream. The ringtone type also needs a phone. Each failure shows a long toast,
     * and success hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

        return;
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }

        return;
    }

    /**
     * Starts playing track index of the activity's playlist. It moves the playlist's current
     * index, installs the playlist in the service with auto-play off and sends the play action
     * with TRACK_INDEX. Nothing happens while no service is connected or the adapter has no item
     * at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi reload the now-playing text
            // for the new track.
            trackTitleView = null;

            // If the connection was lost, it is bound again with the same play intent, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

        return;
    }

    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }

        return;
    }

    /**
     * Turns a RingtoneManager type into its user-facing label. Any other value throws
     * IllegalArgumentException, so callers must pass only the three types handled in
     * setRingtoneFromItem.
     */
    private String ringtoneTypeLabel(int type) {
        int result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(result);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices, such as the one the adapter may give for a row it cannot resolve, are
        // ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventPrefix = getEventPrefix();
        String activityTitle = getActivityTitleForAnalytics();

        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112105_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity treats as its parents come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the one ensureWriteSettings uses for the system write-settings
        // screen. If the user granted the access, the pending ringtone request continues to the
        // storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play, pause and stop become service intents. Previous and
     * next go to the service when it is playing this playlist, and otherwise only move the local
     * playlist's index and redraw the list. The shuffle indicator toggles between SHUFFLE and
     * SEQUENTIAL.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always installs the activity's playlist first and sends the current
                    // index, or 0 when there is no playlist, so the button restarts this station's
                    // list even if the service was on another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventPrefix = getEventPrefix();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isCurrentPlaylistPlaying can only be true when audioService is non-null, so the
                // service calls below it cannot meet a null reference.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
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
                }
            }
        }

        return;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, index, 0,
                         R.string.audio_context_menu_share);
            }
        }

        return;
    }

    /**
     * Dispatches context menu actions by group id, with the item id used as the track index. An
     * item id of -1 and any unknown group go to the base class. Every handled group returns true,
     * even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean invokeSuperMethod = true;
        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Setting a sound may take two grants. If write-settings access is missing, the
                // system screen comes first and onActivityResult continues. Then
                // ensureStoragePermission runs and may prompt, after which
                // onRequestPermissionsResult finishes the job.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        ensureWriteSettings(1, itemId);
                    }
                }
                invokeSuperMethod = false;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        ensureWriteSettings(2, itemId);
                    }
                }
                invokeSuperMethod = false;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        ensureWriteSettings(3, itemId);
                    }
                }
                invokeSuperMethod = false;
                break;
            case 4:
                if (shareContextEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText;

                            String trackName = describeTrack(audioItem);
                            // The track description is preferred, and the station name in the
                            // listening_to format is used when that text is empty.
                            shareText = trackName;
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getStationName(this, Radio112105.this.stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                invokeSuperMethod = false;
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Remembering the item and opening the progress dialog starts the fetch,
                        // because onPrepareDialog for id 3 launches the right metadata task for
                        // pendingItem.
                        this.pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                invokeSuperMethod = false;
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Download-then-play is allowed only for an existing, downloadable item that
                    // is not a live stream.
                    if (!((audioItem == null) || (!audioItem.isDownloadable()) || (audioItem.type.isLiveStream()))) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // platform reuses an existing PendingIntent when the request code and
                        // intent match and extras are not compared, so distinct codes keep
                        // different tracks' play requests from replacing one another.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112105_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }

                        // A nested PendingIntent that reloads this station's playlist file travels
                        // with the play request under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Radio112105_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // With a connected cache service the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the play
                            // request to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                invokeSuperMethod = false;
                break;
            case 12:
                if (!(this.playlist == null)) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (!((audioItem == null) || (!audioItem.isDownloadable()) || (audioItem.type.isLiveStream()))) {
                        Intent intent;
                        // Download only, no playback afterwards. A direct call is used when the
                        // cache service is connected, and otherwise an intent with AUTOPLAY false.
                        if (this.cacheService == null) {
                            intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                invokeSuperMethod = false;
                break;
            case 13:
                // Cancelling needs a connected cache service, so without one this does nothing.
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                invokeSuperMethod = false;
                break;
            case 14:
            case 15:
                playTrack(itemId);

                getEventPrefix();
                getActivityTitleForAnalytics();
                invokeSuperMethod = false;
                break;
            case 16:
                // Pause and stop act only on the row that is the service's current item on this
                // same playlist. Other rows are ignored.
                if (!(this.audioService == null || this.playlist == null
                        || !this.playlist.isSameAs(this.audioService.getPlaylist())
                        || !this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent2);
                }
                invokeSuperMethod = false;
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null
                        || !this.playlist.isSameAs(this.audioService.getPlaylist())
                        || !this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent2 = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent2);
                }
                invokeSuperMethod = false;
                break;
            case 18:
                // Reset. For the row that is currently playing, the service's playback is reset
                // too. For any row, with a cache service connected, the cache service's item
                // number for that uri is set to 0. The list is redrawn only when something was
                // changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshNeeded = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemNumber(this.playlist.getUri(itemId), 0);
                        }
                        refreshNeeded = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemNumber(this.playlist.getUri(itemId), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                invokeSuperMethod = false;
                break;
            case 19:
                if (!(this.playlist == null)) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        Intent intent;
                        // Delete uses the connected cache service when there is one, and otherwise
                        // sends a DELETE intent carrying the item's uri.
                        if (this.cacheService == null) {
                            intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                invokeSuperMethod = false;
                break;
        }

        if (invokeSuperMethod) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112105_activity_title);

        // The player controls are inflated into the music_controls stub. NO_ID leaves the inflated
        // root with the id declared in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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

        // recyclerView is assumed present in audio_main. Later code such as playTrack and the
        // broadcast handlers calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getAccentColor(this);
        }

        boolean trackInfoPending = false;

        // Restores the fields written by onSaveInstanceState. trackInfoPending becomes true when
        // the info dialog was showing or a fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // The restored title is written back at once, so the last status shows before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // A notification launch turns off the automatic first-track playback, and an explicit
            // AutoPlayTrack index can still request a given track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification =
                    intent.getBooleanExtra("fromNotification",
                            false);
        }

        autoPlayPending = ((savedInstanceState == null) && (!startedFromNotification));

        // While the playlist manager is already loading or expanding, no new request is sent; the
        // result will arrive as a broadcast. On a fresh start expandability is worked out here,
        // and an expansion already running restarts the refresh animation.
        if (Radio112105_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112105_track_types,
                        R.array.Radio112105_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio112105_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (!(playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio112105_track_types,
                R.array.Radio112105_track_files))) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio112105/radio_playlist_484517_504518_112105";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Radio112105_track_files,
                    R.array.Radio112105_track_titles,
                    R.array.Radio112105_track_descriptions,
                    R.array.Radio112105_track_types);
            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.ownerClassName = this.getClass().getName();
            playlist = resourceExpander.build();

            refreshAdapter();
        } else {
            long maxAge;

            needRefreshAction = true;

            // With the info dialog involved a max age of 0 is passed. Otherwise 86400000 ms, that
            // is 24 hours, is passed.
            if ((showingTrackInfo) || (trackInfoPending)) {
                maxAge = 0L;
            } else {
                maxAge = 86400000L;
            }

            loadPlaylist(maxAge);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);

        return;
    }

    /**
     * Builds the two managed dialogs. Id 2 inflates the track info view once and keeps it in
     * trackInfoView for onPrepareDialog to fill, and its OK and cancel both clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new
                        android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                         int which) {
                                Radio112105.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio112105.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running metadata task and removes the dialog so the
                        // next fetch builds a new one. With no task running, cancelling leaves the
                        // fields as they are.
                        if (Radio112105.this.infoTask != null) {
                            Radio112105.this.infoTask.cancel(true);
                            Radio112105.this.infoTask = null;
                            Radio112105.this.pendingItem = null;
                            Radio112105.this.removeDialog(3);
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
     * Inflates the options menu. Share is pinned to the action bar with its icon or removed.
     * Refresh is kept only when needRefreshAction is set, and a deferred refresh animation starts
     * as soon as the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;

        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        return;
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so it does not deliver results into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean invokeSuperOptionsMethod = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Before expanding, the list position and playback state are stored so the
                // refreshed list can return to the same place.
                savePlaybackState();
                expandPlaylist();

                String eventPrefix = getEventPrefix();
                String activityTitle = getActivityTitleForAnalytics();

                invokeSuperOptionsMethod = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                invokeSuperOptionsMethod = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    invokeSuperOptionsMethod = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    invokeSuperOptionsMethod = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    invokeSuperOptionsMethod = false;
                }
                break;
            }
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text when the service has a
                // track, with the stream uri appended for remote items. Otherwise the playlist's
                // current item is described. If both are empty, the station name is used.
                if ((this.audioService == null) || !this.audioService.hasTrack()) {
                    AudioItem audioItem;

                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        audioItem = this.playlist.getCurrentItem();
                        String trackName = describeTrack(audioItem);
                        if (trackName.length() > 0) {
                            shareText = trackName;
                        }
                    }
                } else {
                    String trackName = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (!(trackName == null || trackName.length() <= 0 ||
                            trackName.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getStationName(this, Radio112105.this.stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                invokeSuperOptionsMethod = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                invokeSuperOptionsMethod = false;
                break;
        }

        return (!invokeSuperOptionsMethod ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list position, playback state and current index each time the activity leaves
        // the foreground.
        savePlaybackState();

        retainingInstance = false;
        return;
    }

    /**
     * Fills the managed dialogs just before they appear. For id 2 each section (title, artist,
     * album, year, stream status, description) is hidden when its text is empty. For id 3 a
     * metadata task matching the pending item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            String urlString;
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView view2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (view2 != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the section.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        urlString = getString(R.string.track_has_no_title);
                    } else {
                        urlString = this.trackInfoTitle;
                    }
                    view2.setText(urlString);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                View heading2 = this.trackInfoView.findViewById(R.id.description_heading);
                View line2 = this.trackInfoView.findViewById(R.id.description_line);
                TextView view3 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setText(this.trackInfoDescription);
                        view3.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after
                            // layout, because scrolling before the text is measured would have no
                            // effect.
                            scrollView.post(new Runnable() {
                                               @Override
                                               public final void run() {
                                                   scrollView.scrollTo(0, Radio112105.this.trackInfoScrollY);
                                               }
                                           }
                            );
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingItem != null) {
                AudioItem selectedItem = this.pendingItem;
                // Live streams fetch stream metadata from their uri, unless the uri matches
                // lastBadHtml. In that case empty info is shown at once without a network request.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewHtml(selectedItem.uri)) {
                        this.pendingItem = selectedItem;
                        Radio112105Closure15 callback = new Radio112105Closure15(this, selectedItem);
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{selectedItem.uri});
                        return;
                    }

                    showTrackInfo(selectedItem, TrackInfo.empty());
                } else {
                    this.pendingItem = selectedItem;
                    Radio112105Closure16 callback = new Radio112105Closure16(this, selectedItem);
                    // Bundled assets are read through a file descriptor from the app's assets, and
                    // any other item is read from its uri by RemoteInfoTask.
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;
                        try {
                            String fileName = selectedItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                // The playlist folder, when set, prefixes the asset path. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Radio112105Closure17(this, selectedItem));
                            }
                        }
                    } else {
                        RemoteInfoTask fileTask = new RemoteInfoTask(callback);
                        this.infoTask = fileTask;
                        fileTask.execute(new String[]{selectedItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                // With no pending item, for example a dialog restored without a fetch, a follow-up
                // runnable is posted to the UI handler.
                this.uiHandler.post(new Radio112105Closure18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds passed in ensureStoragePermission. A granted
     * first result sets the matching sound for pendingTrackIndex. The pending pair is cleared
     * afterwards in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;

        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion and a SAVED status reloads the file with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio112105_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is under way. onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running, matching the null check
        // onCreate applies when restoring it.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The key must stay identical to the one read in onCreate, or the stream exclusion would
        // be lost after recreation.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is captured only while the info dialog is shown and its view exists.
        // Otherwise the previous value is not rewritten.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View trackInfoViewScrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoViewScrollView != null) {
                    this.trackInfoScrollY = trackInfoViewScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

        return;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on every start, so changes made elsewhere take effect
        // when the activity returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 3. onServiceConnected later does the
        // playlist reconciliation and any pending auto-play.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its reference is null. onStop unregisters the
        // receivers and nulls them, so a start/stop cycle never registers a receiver twice.
        if (Radio112105.this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            Radio112105.this.audioReceiver = new AudioServiceReceiver();
            if (Radio112105.this.audioReceiver != null) {
                localBroadcastManager.registerReceiver(Radio112105.this.audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The UI is refreshed in case the service is already connected from an earlier start.
        updatePlaybackUi();

        return;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not itself
        // saving or expanding, so two writes to the file do not overlap.
        if ((playlistExpandable) &&
            (!Radio112105_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound in onStop, and both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (Radio112105.this.audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(Radio112105.this.audioReceiver);
            Radio112105.this.audioReceiver = null;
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
            // Pending progress ticks are removed so the updater stops rescheduling while the
            // activity is not visible.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        return;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged. The text color is applied in
        // every case, and -1 there falls back to the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);

        return;
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist later, then restores the saved scroll position. Like onServiceConnected it then
     * consumes any pending auto-play, here only once both playlist and service exist.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter wrappedAdapter = this.recyclerView.getAdapter();
        if (wrappedAdapter == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio112105));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) wrappedAdapter;

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying;
                boolean playerIdle;

                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                playerIdle = audioService.isStopped();

                // The requested track plays only when the player is idle, or paused on another
                // playlist. Example: autoPlayTrack 3 with the service paused on this same list
                // plays nothing, yet the request is still cleared.
                if (playerIdle ||
                    ((!playerIdle) && (audioService.isPaused()) && (!isPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying;
                boolean playerIdle;

                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                playerIdle = audioService.isStopped();

                if (playerIdle ||
                    (((!playerIdle) && (audioService.isPaused()) && (!isPlaying)))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        return;
    }

    /**
     * Shared preference file for shuffle and repeat choices. It is separate from getPreferences,
     * the activity's own file, which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity",
                Activity.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Scrolls to the position stored under "listIndex", which is 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences activityPrefs = getPreferences(Activity.MODE_PRIVATE);

        if (activityPrefs != null) {
            int listIndex = activityPrefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        return;
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, -1 becomes 0. The
     * playlist's playback state name and current index go into the same commit.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

        return;
    }

    /**
     * True whenever a service is connected and its playlist isSameAs this activity's, whether the
     * audio is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));

        return isPlaying;
    }

    /**
     * Write-settings access needs a runtime grant only from Android M on. Earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A device counts as having phone service unless the telephony manager reports
     * PHONE_TYPE_NONE. A missing telephony service also counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyService == null) ||
                (telephonyService.getPhoneType() !=
                 TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshAnimating so that onCreateOptionsMenu starts the animation later. Example: called
     * from onCreate before the menu is built, the flag stays true until the menu appears.
     */
    private void startRefreshAnimation() {
        boolean postpone = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            postpone = false;
        }

        refreshAnimating = postpone;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and leaves the time text visible. It does nothing until the time view
     * has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the controls with the service, but only when the service is playing this activity's
     * playlist. Without a track the time shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // The title is reloaded only when the view reference was cleared, such as
                    // after playTrack or onStop, so a title set by broadcasts is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                        currentText = TimeFormatter.format(position);
                    } else {
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Existing callbacks are removed before a new one is posted, so repeated
                        // refreshes keep a single one-second progress loop instead of stacking
                        // several.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }

        return;
    }

    /**
     * The playlist itself goes to the manager through its static current-playlist slot, and the
     * SAVE intent carries only the file name. The PLAYLIST_SAVED broadcast that follows is
     * ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112105.PlaylistManager.action.SAVE", null,
                Radio112105.this, Radio112105_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio112105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

        return;
    }

    /**
     * One-second progress tick. It writes the service position to the seek bar when one has been
     * looked up, and to the time text. It reposts itself only while the service is playing, so the
     * loop ends by itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int progress = audioService.getPosition();
                    String currentText;

                    if (progress != -1) {
                        currentText = TimeFormatter.format(progress);
                    } else {
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            return;
        }
    };

    /**
     * Starts a manager-side expansion of the resource track arrays into this station's playlist
     * file, with saving afterwards. A base playlist carrying path, modes and owner class is passed
     * through the manager's static slot. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112105.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112105_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112105/radio_playlist_484517_504518_112105";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio112105_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112105_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112105_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112105_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112105_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();

        return;
    }

    /**
     * Background pass that brings the cache service's records for each playlist item in line with
     * what is on disk and what the player is doing. The activity field must be set before execute,
     * because it is read throughout. The Boolean result tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio112105 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean didSomething = false;

            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cacheAutodownload = CacheSettings.isEnabled();
                boolean cacheAutoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentListIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the one playing, the playing item is
                    // AudioItem.empty(), the value matchesPlayingTrack is compared against for
                    // every row.
                    AudioItem playingItem = currentListIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Each loop checks isCancelled, so cancelling in onStop ends the pass between
                    // items.
                    for (int i = 0; (i < trackCount) && !(isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean matchesPlayingTrack = audioItem.isSameAs(playingItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // An entry flagged as cached loses the flag when caching is
                                    // disabled or its file is gone.
                                    if (!(cacheAutodownload && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download gets its cached flag only when caching
                                    // is enabled and the file exists.
                                    if (cacheAutodownload && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {//the track is marked as having been downloaded but the user changed or lost the ability to save the downloads
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic downloads enabled, queued entries start
                                // downloading, except for entries that are not downloadable or are
                                // live streams.
                                if (cacheAutoQueue &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) &&
                                        (!(audioItem.type.isLiveStream()))) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            ((!(currentListIsPlaying)) ||
                                                (!(matchesPlayingTrack)))) {
                                    //the track is marked as playing or streaming but it's not the current track
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped player leaves the entry as it is.
                            if ((currentListIsPlaying) &&
                                    (matchesPlayingTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    didSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the cached-flag and downloaded-state
                    // checks run, and playback states are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !(isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheAutodownload && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAutodownload && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            }

            return didSomething;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only for a run that was not cancelled and actually changed an
            // entry.
            if (!(isCancelled()) && result &&
                (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            return;
        }

        @Override
        protected final void onCancelled() {
            return;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's,
     * gets the current repeat and shuffle modes, is reconciled with the service and shown. A
     * missing stored playlist triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, against the old one. The service
                // takes the new list when it had none or was on the same playlist. Example: a
                // service on another station keeps its list.
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112105_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayingPlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded list is saved straight away through the manager, and the
                    // expanded case does not save here.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null &&
                        isCurrentPlaylistPlaying() &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Paused) {

                        startBlinking();
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio112105_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayingPlaylist(playlist);

                    refreshAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.galravik.usanycradio.Radio112105.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name PlaylistStatus does not define.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

                    switch (plStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring every broadcast unless the
     * service is playing this activity's playlist. STATE_CHANGED switches button, blink and
     * progress state; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED and
     * ERROR rewrite the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String nowPlaying;

            if (!(isCurrentPlaylistPlaying())) {
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState, so the
                // sender must always include a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                switch (newState) {
                    case Preparing:
                        if (Radio112105.this.audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and clears the progress, before
                        // any Playing broadcast.
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        // Paused shows play and starts the time blink, and Playing and Stopped
                        // both stop it again.
                        startBlinking();

                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seek bar is looked up only here, and progressUpdater uses it once
                        // found.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        nowPlaying = statusText;
                        // A stopped player clears the title unless it already shows the no_track
                        // placeholder.
                        if (!(nowPlaying == null) &&
                                (!nowPlaying.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-item playing marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                String currentText;

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    currentText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentText);
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);

                    currentText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentText);
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. While the player is stopped and
                // a real title is shown, the new text is blanked so a stale track name does not
                // come back.
                if ((nowPlaying == null) ||
                        (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() ==
                            AudioService.PlaybackState.Stopped) &&
                    (!(statusText == null)) &&
                    (!(statusText.equals(getString(R.string.no_track))))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");

                // Errors without a message leave the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

            return;
        }
    }
}
