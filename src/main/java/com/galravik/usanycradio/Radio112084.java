/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. A separately started playlist manager service loads, expands and
 * saves the playlist as JSON. onCreate builds or requests the playlist. onStart binds the audio
 * service and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so UI updates arrive only between those two calls. When the service already holds a matching
 * non-empty playlist the activity adopts the service's object; otherwise it hands its own over.
 * Context-menu actions reach the cache service, the ringtone service and a track-info dialog whose
 * contents survive recreation through the saved-instance bundle.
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

public class Radio112084 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism. DIALOG_TRACK_INFO
     * displays the collected fields. DIALOG_GETTING_TRACK_INFO is the progress dialog, and
     * preparing it starts the metadata load.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One static helper shared by every instance of this activity; isParentReachable delegates to
     * it with the tag "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Compared against an item URI by isDifferentFromLast; a live stream whose URI equals it opens
     * the dialog with empty info instead of starting a load. Here it only round-trips through the
     * saved bundle under the key "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * The trackInfo fields hold the dialog contents. showTrackInfo fills them, onPrepareDialog
     * reads them and onSaveInstanceState stores them, so the dialog can be rebuilt after
     * recreation. trackInfoScrollY is the description's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata load, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getAccentColor, and it is later
     * passed to StationNames.getStationName when share text would otherwise be empty.
     */
    int themeColor = -1;
    /**
     * True from the moment showTrackInfo opens the dialog until the dialog is confirmed or
     * cancelled. It gates the filling in onPrepareDialog and is saved, so a recreated activity
     * loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, which
     * onSaveInstanceState records so that onCreate treats the track info as still loading.
     */
    AudioItem trackInfoItem;
    /**
     * Palette color that onToolbarSwatchReady paints onto the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not available yet and
     * restored from the bundle; the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    private int pendingType = -1;  // The ringtone request type to apply if permission is granted
    private int pendingTrackIndex = -1;  // The track index to set if permission is granted
    private boolean playlistExpandable;         // Can the pending playlist be expanded?
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; nearly every playback
     * path checks it for null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * together with serviceBindRequested it keeps bindService from being called twice.
     */
    private boolean serviceBound;
    /**
     * Set on a fresh start that was not launched from the notification. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
     * resets it, so track 0 is started at most once.
     */
    private boolean autoPlayOnStart;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
     * and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh progress view should be expanded once the menu item exists.
     * showRefreshAction sets it while refreshMenuItem is still null, and onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * The list shown by the adapter. It is replaced wholesale when the playlist manager broadcasts
     * a load or expansion, and it can be swapped for the service's matching copy on connect.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheSession pendingCacheLoad;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView timeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Packed ARGB color used for the control icons and texts until applyThemeColors replaces it.
     */
    private int textColor = (int) 0xDFFFFFFF;
    /**
     * Accent color that applyThemeColors computes against textColor.
     */
    private int toolbarTextColor = (int) 0xDFFFFFFF;

    /**
     * Set before each bindService call so that onStart does not bind again while a connection is
     * pending; onStop resets it after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Feature switches for the context menu: each allow flag decides both whether its menu entry
     * is added and whether selecting it acts. shareVisible controls the share item in the toolbar
     * menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Toggled by each blink tick: the time view is shown when the flag was true and hidden when it
     * was false, so consecutive ticks alternate.
     */
    private boolean titleBlinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so Runnables posted by load
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated layout of the track-info dialog, created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * If this is {@code >= 0} during activity startup
     * the track at that index in the playlist will be played as soon as the service connects.
     * It must be reset to -1 after it is used.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the activity_000_classes string array on every call; the result is not cached.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; // Do not apply a custom window color
    }
    @Override protected boolean isDetailActivity() {return false;}
    /**
     * Delegates to the shared static helper with the tag "material".
     */
    @Override protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title reuses the activity's toolbar title string.
        return getString(R.string.Radio112084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Connect the audio player service to this activity

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Unwraps the service from the binder's reference, refreshes the controls, and then
        // reconciles the playlists. A matching non-empty service playlist replaces ours so that
        // both sides share one object, and an empty or null one receives ours. Autoplay then runs
        // only when the service is stopped, or paused on another playlist, so a session in
        // progress is not restarted. Example: with the service paused on this playlist and
        // autoPlayTrack 2, canStart is false, nothing plays, and both autoplay flags are still
        // cleared.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Paused on this playlist: the time text blinks, just as when the Paused broadcast
            // arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    if (playlist.isSameAs(sp)) {  // Same as current in service
                        // Use the service's copy of the playlist
                        playlist = sp;
                        // Every hand-off to the service sets playerType to 3 and turns off the
                        // service's own autoplay before any command is sent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sp);
                    }
                } else {
                    // Copy the playlist to the service if it is empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after the reconciliation, so a service that is paused and now holds our
                // playlist counts as playing this playlist and is not restarted.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {  // Autoplay requested for a specific track index
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;  // Clear it so that subsequent service connects do not restart it
                    autoPlayOnStart = false;
                    // Returning here keeps the track-0 autoplay below from also firing.
                    return;
                }

                if (autoPlayOnStart) {  // Simple autoplay of track 0
                    if (canStart)
                        playTrack(0);  // Play first track
                    autoPlayOnStart = false;  // Make sure it only happens once
                }
            }

        }

        // called when the service is disconnected, not on unbinding
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    // Connect the audio cache service to this activity

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared audio_cache.dat is selected before the per-activity Radio112084_cache.dat
            // is merged into it and deleted.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112084_cache.dat");
        }

        // called when the service is disconnected, not on unbinding
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheLoad = null;  // Can't get it until this service is bound again
        }

    };

    /**
     * Each tick flips timeView's visibility. Blinking starts when playback pauses; on Stopped,
     * Preparing and Playing it is stopped and the view is forced visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeView != null) {
                timeView.setVisibility(titleBlinkOn?View.VISIBLE:View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // There are two branches. With a seek bar, both the bar and the text update and the
            // repost goes through the bar; without one, only the text updates and the repost goes
            // through timeView. The Runnable is rescheduled only while playing, so pausing or
            // stopping ends the loop. Example: position 65000 with a seek bar sets progress 65000,
            // shows TimeFormatter's text, and runs again a second later.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position is written to the bar as is, while the text shows 0:00.
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. On return the permission is checked directly. If it is now granted and a request is
     * pending, applySoundWithPermission continues to the storage permission step; otherwise the
     * pending pair is discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Returning from the WRITE_SETTINGS screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    // Describe the audio item to be shared

    private String describeTrack(AudioItem track) {


        // Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for
        // remote items. Without a title it uses the bare URI. The result is wrapped in the
        // listening_to string, so even a null track returns that string formatted with an empty
        // argument.
        String text = "";

        if (track != null) {  // Describe the pending audio item

            String title = track.title;
            if (title != null && title.length() > 0) {  // there is a loaded title

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Generate the label and the subtitle
                if (hasArtist || hasAlbum || hasYear) {  // there is a loaded album or artist or year
                    // Only the first present part has no comma before it: title "Song", artist
                    // "A", year "1999" and no album give "Song (A, 1999)".
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;

                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear)
                            text += ", " + year;

                    } else if (hasYear)
                        text += year;

                    text += ")";
                } else {
                    text = title;
                }

                // Append the URL if the item shows it
                if (track.isRemote()) {
                    // A space separates the URI from the text before it; text is non-empty here
                    // because the title was non-empty.
                    if (text.length() > 0) text += " ";
                    text += track.uri;
                }

            } else {  // there is no track title, use the URL
                String name = track.uri;
                if (name != null && name.length() > 0)
                    text = track.uri;
            }

        }

        return getString(R.string.listening_to, text);

    }

    /**
     * Stores type and index first, because the permission callbacks read the pending fields rather
     * than their arguments. Without storage permission it either explains through a confirm dialog
     * or requests directly, using type 1, 2 or 3 as the request code that
     * onRequestPermissionsResult switches on, and returns without applying anything. With
     * permission it maps the type to a RingtoneManager type and clears the pending pair; any other
     * type is ignored.
     */
    private void applySoundWithPermission(int type, int index) {
        pendingType = type;  // Store these for the permission result callback
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingType is the request code here, holding the same
                                        // value as type.
                                        ActivityCompat.requestPermissions(Radio112084.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    // Negative falls through to default, so both buttons other
                                    // than OK clear the pending request.
                                    case Dialog.BUTTON_NEGATIVE:

                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // User canceled it, just clean up
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // A callback to onRequestPermissionsResult() will be made with the result.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);  // The type is the request code
            }

            return;
        }


        // Start the ringtone copy service
        switch (type) {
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

        pendingType = -1;  // Clear the request type for the next call that will set it
        pendingTrackIndex = -1;  // Clear the track index
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum
     * acceptable age in milliseconds. Callers pass 86400000, one day, normally, and 0 when track
     * info was being shown or fetched. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.galravik.usanycradio.Radio112084.PlaylistManager.action.LOAD", null,
                this, Radio112084_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112084_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Show the track info dialog

    private void showTrackInfo(final AudioItem trackInfo, final TrackInfo result) {
        // Clears the task and pending item at once, then does the UI work through the handler, so
        // a load callback running on another thread can call it. A result other than the shared
        // empty instance adds its song title below the item title and builds the status block;
        // otherwise only the item title is shown.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress message
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title;
                    String shoutcast;

                    // The comparison is by identity with TrackInfo.empty(), so any other result
                    // object, even one with blank fields, takes this branch.
                    if (result != null && result != TrackInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        title = (result.getSongTitle().length() > 0) ? (trackInfo.title + lf + lf + result.getSongTitle()) : trackInfo.title;

                        // A status of 0 selects the offline text and any other value the online
                        // text. Each listener figure goes on its own line.
                        shoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lf +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lf +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {

                        title = trackInfo.title;
                        shoutcast = "";
                    }


                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked for every result shown this way, so
                    // onPrepareDialog hides those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;
                    // The description scroll starts at the top for each newly shown result.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(trackInfo.uri);
                }
            });
        }
    }

    /**
     * Static entry points through which code outside this class can call the private showTrackInfo
     * or reset fields on a given instance.
     */
    static void showTrackInfo(Radio112084 radio, AudioItem item, TrackInfo result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Each clear helper returns the value it just stored.
     */
    static int clearTrackInfoScrollY(Radio112084 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112084 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112084 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    // Show a yes/no dialog with a question and callbacks

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        // One listener handles both buttons and tells them apart by the which argument;
        // cancellation goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Update the play/pause buttons based on the state of the service

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and the playlist it plays is
        // this one; otherwise the play button shows, so once both are found exactly one of them is
        // visible. Both are looked up lazily and cached in their fields.
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Check if the pending URL is different from the last one

    private boolean isDifferentFromLast(String pending) {
        // A null URI never counts as different; any non-null URI differs from a null lastHtml.
        return (pending != null && !pending.equals(lastHtml));
    }

    // Request the WRITE_SETTINGS permission

    private void requestWriteSettingsPermission(int type, int index) {
        // Stores the pending request, then asks for confirmation before opening the system
        // write-settings page for this package with request code 50, from which onActivityResult
        // resumes. Declining or cancelling clears the pending pair.
        pendingType = type;  // Store these for the permission result callback
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User canceled it, just clean up
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Show a message in a reused toast

    private void showToast(String message) {
        // One Toast is created lazily and reused, with its text updated on each call; null or
        // empty messages are ignored.
        if (message != null && message.length() > 0) {
            // Show the toast
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Using the given color, apply the appropriate colors to the layout views
    // and compute the toolbar text color

    private void applyThemeColors(int swatch) {

        // A swatch of -1 means no palette color. The text color then comes from the toolbar theme
        // style, and it stays unchanged if the theme attribute does not resolve. Any other swatch
        // becomes the text color directly. toolbarTextColor starts as the text color and is
        // replaced by the theme's accent computed against it. The result tints play, pause and
        // stop and colors the title and time texts.
        if (swatch == -1) {
            int ref = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (ref != 0) {
                int style = ThemeUtils.getThemeStyle(this, ref);
                textColor = swatch = ThemeUtils.getTextColor(style);
            }
        } else {
            textColor = swatch;
        }

        // Compute the contrast color against the proposed text color.
        toolbarTextColor = textColor;
        int ref = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (ref != 0) {
            int style = ThemeUtils.getThemeStyle(this, ref);
            toolbarTextColor = ThemeUtils.getAccentColor(style, textColor);
        }

        // Apply colors to radio control buttons and text in the radio_controls layout
        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if(button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if(text != null) text.setTextColor(textColor);

        text = (TextView) findViewById(R.id.time_current);
        if(text != null) text.setTextColor(textColor);

        button = (ImageView)findViewById(R.id.stop);
        if(button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and the device has telephony when the type is a ringtone;
     * each failure shows its own long toast. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type. Example: an alarm request on a device without
     * telephony passes, because the telephony check applies only to TYPE_RINGTONE.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            // Make sure we have a playlist and the selected item
            if (playlist != null) {

                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager ones, so only those may reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Set the time text

    private void setTimeText(String text) {
        // Looks up the time view lazily and caches it; if no view is found, the text is dropped.
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    // Test if the service is playing the same playlist we are showing
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, or when the service's playlist
        // does not match ours by isSameAs.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Starts a track by handing the playlist to the service and sending it the play action.
    private void playTrack(int trackIndex) {

        // Marks the index as current on the playlist, then reads the item through the adapter, so
        // nothing plays before refreshList has set one. With a service it hands over the playlist,
        // sends the play action with the track index, and binds if not yet bound. trackTitleView
        // is cleared so that updatePlaybackUi refills the title from the service. Without a
        // service only the index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;  // Force it to be reloaded

                // The play intent doubles as the bind intent.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }

        }
    }

    // Convenience function to set the title

    private void setTrackTitle(String text) {
        statusText = text;  // in case the text view has not been created yet
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Get the string name of the sound type

    private String getRingtoneTypeName(int type) {

        // Any other type throws IllegalArgumentException.
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);

    }

    /**
     * Lower-cases the literal and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase()  + "_event";
    }

    /**
     * Builds a fresh description of the playlist and publishes it through
     * Radio112084_PlaylistManager.setCurrentPlaylist before starting the service. The intent
     * carries the resource ids of the four track arrays and the JSON file name, with
     * SAVE_AFTER_EXPANDING set. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress stays shown until one of those hides it.
     */
    private void expandPlaylist() {

        // Set the id and all properties of the playlist that will be expanded.
        // The expanded playlist is saved to a JSON file and sent back in a broadcast.

        Intent intent = new Intent("com.galravik.usanycradio.Radio112084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112084_PlaylistManager.class);

        final Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112084/radio_playlist_484517_504518_112084";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();  // Always make the playlist ID the same as the activity

        Radio112084_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112084_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112084_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112084_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112084_track_types);

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112084_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll position; nothing happens without a RecyclerView. When both a playlist and a
     * service exist, it consumes the pending autoplay the same way onServiceConnected does,
     * starting only when the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        // Make sure we have a recycler view
        if (recyclerView == null)
            return;

        // Set the adapter with the pending playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112084));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Reload the saved scrolling position
        restoreScrollPosition();


        // Start the player if needed
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isRunningPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isRunningPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;

            } else if (autoPlayOnStart) {  // Simple autoplay of track 0

                boolean isRunningPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isRunningPlaylist)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }

    }

    // Get this activity's Shared Preferences object

    private SharedPreferences getPrefs() {
        // Named preferences file that holds the shuffle and repeat modes, separate from the
        // per-activity getPreferences file that holds the list position.
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL, since mode holds that value when the null check runs.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // If the mode is not set, use the playlist's mode, then the service's mode,
        // and SEQUENTIAL if there is neither.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else {

                if(audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to both our playlist and the service's, which may be different objects. It
     * then stores the mode's name under PLAYLIST_MODE with a synchronous commit and toasts the
     * message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode reaches the service through setRepeatMode and our playlist directly; its name is
     * stored under REPEAT_MODE.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scroll the list to the position saved by saveListState().
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, so the first run starts at the top.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Save current scroll position so it can be reloaded later.
     */
    private void saveListState() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
            // is stored as 0.
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The playback state name and current index are stored beside the scroll
                    // position. Without a layout manager, none of these is saved.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * in refreshPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;  // Show it when the menu item is ready
        }
        refreshPending = pending;
    }

    /**
     * Collapses the view if the item exists and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings permission, so it reports true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Update the title, time text and buttons from the service if it is playing this playlist
    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is taken from the service
        // only if the title view is not cached yet, which is why playTrack clears that field. When
        // playing, the one-second progress loop is restarted, removing any pending run first so
        // that two loops never stack.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the save action;
     * the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112084.PlaylistManager.action.SAVE", null,
                this, Radio112084_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112084_playlist.json");
        Radio112084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that does not match ours but isSameAs the new one, the
        // service's current track is carried over. If the service's index does not point at its
        // current item, the new list is searched by item and then by URI. Example: the service's
        // index is 3 but its item X is elsewhere, and X sits at 5 in the new list, so index 5
        // becomes current. If the service's playlist is unrelated to the new one, the method
        // returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                if (!sp.matches((Object) playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }
                    int cx = sp.getCurrentIndex();
                    if (cx == -1 || !AudioItem.areSame(sp.getItem(cx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            cx = newPlaylist.indexOf(currentItem);
                            if (cx == -1)
                                cx = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            cx = -1;
                    }
                    if (newPlaylist.isValidIndex(cx))
                        newPlaylist.setCurrentIndex(cx);
                }
                // Whenever the service already held a playlist, the new list takes on the
                // service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and its item id carries the row position, both of which
        // onContextItemSelected reads back. The ringtone entry also needs telephony. Nothing is
        // added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Dispatches on the group id and uses the item id as the track index. Item id -1 and
        // unknown groups go to the base class; every handled group returns true, even when its
        // action was skipped.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 14:  // Play
            case 15:  // Select, treated like a play request
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:  // Pause
                // Pause and stop act only if the service plays this playlist and the row is its
                // current track, so the same command on any other row does nothing.
                if (audioService != null && playlist != null) {
                    boolean myPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (myPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:  // Stop
                if (audioService != null && playlist != null) {
                    boolean myPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (myPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Deletes through the bound cache service when there is one, otherwise through a
            // DELETE intent to AudioCacheService.
            case 19:  // Delete from cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent( "com.galravik.usanycradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.galravik.usanycradio.extra.FROM_URI", item2.uri);

                            startService( intent );
                        } else {
                            cacheService.deleteFile( item2.uri );
                        }
                    }
                }
                break;

            case 18:  // Reset play status
                // For the current track of the playing playlist, the service's playback is reset
                // too; any other row only has its cache item number set to 0, and only if the
                // cache service is bound. Nothing happens at all without the audio service. The
                // list is redrawn when something was reset.
                int numReset = 0;
                if (audioService != null && playlist != null) {
                    boolean myPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (myPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if( cacheService != null )
                            cacheService.setItemNumber( playlist.getUri(itemId), 0 );
                        numReset = 1;
                    } else if( cacheService != null ) {
                        cacheService.setItemNumber( playlist.getUri(itemId), 0 );
                        numReset = 1;
                    }

                    if( numReset != 0 ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                }
                break;

            // Builds a PLAY intent for AudioService with the index, player type, playlist id,
            // manager prefix and title, plus a PendingIntent that reloads the saved playlist. This
            // is wrapped in another PendingIntent that the cache service fires after the download.
            // Live streams and items that cannot be downloaded are skipped.
            case 11:  // Download and play
                if(playlist != null) {
                    final int trackIndex = itemId;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own IdGenerator request code, so intents
                        // with the same target do not replace one another.
                        final int requestCode = IdGenerator.next();

                        final Playlist playCopy = playlist;
                        final String statusMessage = audioItem.title;

                        // Create the intent to execute the player when the downloader is done
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                        if (playCopy != null)
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playCopy.id);

                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112084_PlaylistManager.getActionPrefix());

                        if (statusMessage != null && !statusMessage.isEmpty())
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", statusMessage);

                        // The intent to load the playlist from the file to which it was saved.
                        Intent playlistLoad = Radio112084_PlaylistManager.createLoadIntent(this, "Radio112084_playlist.json");
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoad, 0));

                        // The pending intent to start playback once the item is downloaded
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if(cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {

                                Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }

                break;

            case 12:  // Download
                // Without a bound cache service, the same download goes through a DOWNLOAD intent
                // with AUTOPLAY false.
                if(playlist != null) {

                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {

                        if(cacheService == null) {

                            Intent intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            cacheService.downloadFile( item2.uri );
                        }

                    }

                }

                break;

            case 13:  // Cancel download
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if(playlist != null && cacheService != null) {

                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        cacheService.cancelDownload( item2.uri );
                    }
                }

                break;


            case 1:  // Ringtone
                // Each sound type first needs write-settings access. With it, the flow continues
                // to the storage permission; without it, the system settings detour runs first.
                // The group number also serves as the pending type.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        applySoundWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:  // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        applySoundWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:  // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        applySoundWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:  // Share
                // If the description comes out empty, the share text falls back to the station
                // name.
                if (shareAllowed) {
                    // Start the share chooser
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {

                            // Create the message
                            String text = describeTrack(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:  // Track info
                // Stores the item and shows the progress dialog; the actual load starts when
                // onPrepareDialog prepares that dialog.
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {

                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play hands our playlist to the service and starts the playlist's current index.
            // Pause and stop send their actions whatever playlist the service is on.
            if (id == R.id.play) {
                // Starts the player service with the playlist.

                if (audioService != null) {

                    // Set the service's playlist to ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist, index 0 is requested.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);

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
                // Prev and next go to the service only while it plays this playlist. Otherwise
                // they move the playlist's own index and rebind the rows, without starting
                // playback.
                if( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        // Use the playlist's methods, because the index is saved with the playlist
                        playlist.previous();

                        // Rebind the rows so the selection changes
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        // Use the playlist's methods, because the index is saved with the playlist
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Rebind the rows so the selection changes
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                switch (Playlist.RepeatMode.OFF) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the controls, wires the buttons and list, restores the dialog and refresh
        // state, reads the autoplay extras, and then either requests the playlist from the manager
        // service or builds it directly from resources.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle(R.string.Radio112084_activity_title);

        // Inflate the radio controls into the stub
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if( inflated == null )
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true); // improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A color already set is kept; only the -1 default is replaced.
        if (themeColor == -1) themeColor = StationNames.getAccentColor(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // ACTIVITY IS BEING RESTORED

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was on screen is treated like one still being fetched, so the playlist
            // below is loaded with a maximum age of 0.
            gettingTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Get the track info item if there was a load in progress.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");  // Re-apply this
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady"); // must be started later
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // See if we should auto-play, and which track.

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            int index = intent.getIntExtra("AutoPlayTrack", -1);  // set to an index to play a specific track
            autoPlayTrack = index;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from the notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the playlist to PlaylistManagerReceiver.
        boolean isLoading = Radio112084_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading) {  // If not currently loading or expanding

            // If the playlist is expandable then load the saved file.
            // Otherwise just build the list from the current resources.

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112084_track_types, R.array.Radio112084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when the track info was shown or being fetched, and one day
                // otherwise.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {  // Otherwise build it now
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112084/radio_playlist_484517_504518_112084";
                expander = expander.withResources(this, R.array.Radio112084_track_files, R.array.Radio112084_track_titles,
                        R.array.Radio112084_track_descriptions, R.array.Radio112084_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();  // Always make the playlist ID the same as the activity

                // Built synchronously from the resource arrays, so refreshList can set the adapter
                // right away.
                playlist = expander.build();
                refreshList();
            }

        } else {
            if (savedInstanceState == null) {  // See if we need to enable the full refresh option
                // A restored activity keeps the flags it read from the bundle instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112084_track_types, R.array.Radio112084_track_files);
            }

            if (Radio112084_PlaylistManager.isExpanding(this)) {  // Restore the expanding state
                showRefreshAction();
            }
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);  // always adjust music volume

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded once; it stays -1 if there is no display.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's text color.
        applyThemeColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so that onPrepareDialog, which runs before
                // each show, can fill it. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the load and forgets the item, so a later
                // save does not record a pending fetch. With no task running, cancelling leaves
                // the state alone.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set, and a refresh requested
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }



        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        // Display an ad
        super.onDelayedAdLoad();
        // Reloads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata load and drops the service reference before the base class
        // tears down.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.refresh) {

            // Saves the scroll position before the expansion replaces the list, so refreshList can
            // restore it afterwards.
            saveListState();
            expandPlaylist();

            handled = true;
            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.share) {
            // Start the share chooser
            Intent shareIntent = null;

            String text = "";
            // The share text comes first from the service's now-playing text when it has a track,
            // skipping the no_track placeholder and appending the URI for remote items. Otherwise
            // it comes from the playlist's current item, and last from the station name.
            if (audioService != null && audioService.hasTrack()) {
                // Create the message
                String t = audioService.getNowPlayingText();
                if( t != null && t.length() > 0 ) {
                    String trackTitle = getString(R.string.no_track);
                    if( !t.equals(trackTitle) ) {
                        text = getString(R.string.listening_to, t);
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if( audioItem != null && audioItem.isRemote() ) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }

            } else if(playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            if (shareIntent != null) {
                startActivity(shareIntent);
                handled = true;
            }

        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle changes leave handled false, so the base class also receives the item.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes need a playlist; without one the item goes to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if(id == R.id.stop) {  // Stop button in options menu
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // Only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onPause() {
        // Saves the scroll position and playback state on every pause.
        super.onPause();

        // Save the list position and playlist state
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        // For the info dialog, each optional section (artist, album, year, status, description)
        // shows its heading, divider and text only when its value is non-empty, and hides all
        // three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                View view;
                String name;

                // An empty or null title falls back to track_has_no_title.
                name = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(name);

                // ARTIST
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                name = trackInfoArtist;
                if (name != null && name.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(name);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // ALBUM
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                name = trackInfoAlbum;
                if (name != null && name.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(name);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // YEAR
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                name = trackInfoYear;
                if (name != null && name.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(name);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // SHOUTCAST
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                name = trackInfoShoutcast;
                if (name != null && name.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(name);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // DESCRIPTION
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                name = trackInfoDescription;
                if (name != null && name.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(name);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the dialog's layout pass,
                            // restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio112084.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start loading the track info
            AudioItem audioItem = trackInfoItem;
            // For the progress dialog, preparation starts the load. Live streams use
            // ShoutcastInfoTask unless their URI equals lastHtml. Assets are opened relative to
            // the playlist folder and read by AssetInfoTask, and other items use RemoteInfoTask.
            // With no pending item, a Radio112084Closure18 is posted instead.
            if (audioItem != null) {

                if( audioItem.type.isLiveStream() ) {

                    if (isDifferentFromLast(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        Radio112084Closure15 loadProc = new Radio112084Closure15(this, audioItem);

                        ShoutcastInfoTask loadTask = new ShoutcastInfoTask(loadProc);
                        trackInfoTask = loadTask;

                        loadTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Same URI as last time: the dialog opens with empty info, which
                        // showTrackInfo renders as the item title alone.
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }

                } else {  // Non-stream audio item

                    trackInfoItem = audioItem;

                    Radio112084Closure16 loadProc = new Radio112084Closure16(this, audioItem);

                    if( audioItem.isAsset() ) {

                        AssetInfoTask loadTask = new AssetInfoTask(loadProc);
                        trackInfoTask = loadTask;

                        try {
                            // Get the asset, either from inside the folder if a folder is specified, or from the root
                            String assetPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + '/' + assetPath : assetPath;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            loadTask.execute(new AssetFileDescriptor[]{fd});

                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the pending state is cleared before
                            // a Radio112084Closure17 is posted to the handler.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio112084Closure17(this, audioItem));
                            }
                        }

                    } else {
                        RemoteInfoTask loadTask = new RemoteInfoTask( loadProc );
                        trackInfoTask = loadTask;

                        loadTask.execute(new String[]{audioItem.uri});
                    }
                }

            } else {
                if (handler != null) {
                    handler.post(new Radio112084Closure18(this));
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by applySoundWithPermission; on a grant,
        // the matching sound is set for pendingTrackIndex. Whatever the outcome, the pending pair
        // is cleared afterwards, so a denied request cannot be applied later.
        switch (requestCode) {

            case 1:  // Permission to save the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:  // Permission to save the notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:  // Permission to save the alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Make sure these are cleared in all cases
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    // =================================================================================================================
    // LIFECYCLE

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status reruns the expansion, a SAVED status
        // reloads the file with a one-day maximum age, and any other status changes nothing.
        if (playlistExpandable) {  // The playlist is expandable

            AdManager.refresh();

            // See if a new playlist is available since we went away.
            PlaylistStatus status = Radio112084_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);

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
        // Set here; onPause clears it.
        retainingInstance = true;
        final Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info item in case there was a load task, so the progress dialog can be re-displayed.

        AudioItem trackInfo = trackInfoItem;
        // A pending item is saved so that onCreate knows a fetch was in progress.
        if (trackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfo);

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is captured only while the dialog is showing; otherwise no offset
        // is written and restoring falls back to 0.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null ) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
        // Binds the audio service once, registers each of the three local receivers if it is
        // absent, and refreshes the controls. onStop undoes each of these steps, so a change to
        // one side needs a matching change to the other.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {  // Request a bind only if bind is not pending

            serviceBindRequested = true;  // Make sure we only request a bind once

            // Bind to the player service
            Intent startIntent = new Intent("com.galravik.usanycradio.audio.action.START",
                    null, this, AudioService.class);
            // The START intent carries player type 3, the same value that every hand-off writes
            // into playerType.
            startIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive track start/stop/pause actions

        if (this.audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);

        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter2 = new IntentFilter( "com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET" );
            filter2.addAction( "com.galravik.usanycradio.SetRingtoneService.ERROR" );
            filter2.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);

        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter3 = new IntentFilter( "com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction( "com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction( "com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction( "com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction( "com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.ERROR");
            filter3.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter3);

        }

        // Updates the controls from a service that is already bound; after a fresh bind,
        // onServiceConnected updates them again.
        updatePlaybackUi();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio112084_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Disconnect this activity from the service.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;  // Allow onStart() to re-bind this activity to the service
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

        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart; timeView stays cached.
        trackTitleView = null;
        progressBar = null;

        // Collapses the refresh action and clears refreshPending.
        hideRefreshAction();

    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor) {

        // A paletteColor of -1 leaves the controls background alone; the text color is still
        // applied, and a -1 textColor makes applyThemeColors fall back to the theme.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;

            // Set the toolbar color on the layout that is holding the buttons.
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);

        }

        // The toolbar's text color is reused for the control icons and texts.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the completion of the ringtone-set intent
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals( action )) {
            } else if("com.galravik.usanycradio.SetRingtoneService.ERROR".equals( action )) {
            }
        }

    }

    /**
     * Handles the broadcasts of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before the field is replaced, so it compares against the
                // old playlist. The new playlist gets repeat OFF and the current shuffle mode. It
                // is then synced into the service, displayed and saved back. It is handed to the
                // service again when the service had no playlist or held the old one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist2 = Radio112084_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList(); // Creates the adapter

                    savePlaylist();

                    if( isPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the list instead
                expandPlaylist();

            } else if ("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, except that nothing is saved, since the expansion request
                // set SAVE_AFTER_EXPANDING. The refresh action is hidden even when no playlist was
                // published.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist2 = Radio112084_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList(); // Creates the adapter

                    if( isPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                hideRefreshAction();

            } else if ("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.galravik.usanycradio.Radio112084.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra( "com.galravik.usanycradio.PlaylistManager.extra.STATUS" );
                if( status != null ) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus s = PlaylistStatus.valueOf( status );
                    switch( s ) {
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
     * Receives update notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so events from
            // another playlist never touch these controls.
            boolean isThisPlaylist = isPlayingThisPlaylist();

            if( !isThisPlaylist ) return;

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                // New state is provided to update the progress bar and play/pause buttons
                String stateText = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unrecognized state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                // Switch on the state
                switch (state) {

                    case Stopped:
                        // Stopped resets the bar and time, shows the play button, stops blinking
                        // with the time made visible, and clears the title unless it is the
                        // no_track text.
                        if(progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);

                        if(progressBar != null)
                            progressBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkController != null) {
                            if(timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the title unless it is the "no track" text
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing takes the new title from the service, shows the pause button and
                    // resets the progress to 0.
                    case Preparing:
                        // Title is the new track's title
                        if( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons(true);
                        if(blinkController != null) {
                            if(timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the progress loop through updatePlaybackUi and stops
                        // any blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(blinkController != null) {
                            if(timeView!=null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Paused:
                        // Paused keeps the shown position and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if(blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // All rows are rebound after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {

                if(progressBar != null) {

                    // A missing extra shows position 0; without a seek bar only the text changes.
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);

                    // Update the time text
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }  else {
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);

                    // Update the time text
                    String text = TimeFormatter.format(position);
                    setTimeText(text);
                }

            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra( "com.galravik.usanycradio.extra.NOW_PLAYING_TEXT" );
                // An empty text becomes no_track. While the service is stopped, a real title is
                // blanked unless the current status text is already no_track.
                if( title == null || title.length() == 0 ) {
                    title=getString(R.string.no_track);
                } else if(audioService != null) {
                    if( audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        // Clear the title when stopped, unless it is the "no track" text
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);

            } else if("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if( "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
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

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Set by the creator before execution; doInBackground reads it directly.
         */
        Radio112084 activity;

        @Override protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Walks the playlist off the main thread, stopping early when cancelled. For each
            // cached item it clears the cached flag when the file is gone or caching is disabled.
            // It marks a DOWNLOADED item as cached when its file exists and resets it to NONE
            // otherwise. It retries QUEUED downloads when auto-download is on, and sets PLAYING or
            // STREAMING items other than the current track to STOPPED. The return value reports
            // whether anything changed.
            boolean dataChanged = false;

            if(activity.playlist != null && activity.cacheService != null) {

                final boolean keepCachedFiles = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {

                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist?activity.audioService.getCurrentItem():AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // Only check items that have been cached at some time in the past
                            if(activity.cacheService.isCached(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                final String cachedPath = cacheItem.fileName;

                                // The state used further down was read before these flag updates.
                                if (cacheItem.cached) {
                                    boolean found = keepCachedFiles && activity.cacheService != null && cachedPath != null && cachedPath.length() > 0 && new File(activity.cacheService.getCachePath(cachedPath)).exists();
                                    if (!found) {
                                        activity.cacheService.setItemFlag(itemId, false);
                                        dataChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean found = keepCachedFiles && activity.cacheService != null && cachedPath != null && cachedPath.length() > 0 && new File(activity.cacheService.getCachePath(cachedPath)).exists();
                                    if(found) {
                                        activity.cacheService.setItemFlag(itemId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state=cacheItem.state;
                                // A retry is issued only for items that can be downloaded and are
                                // not live streams.
                                if(autoQueue && state == CacheItem.CacheState.QUEUED ){
                                    // Retry the queued download
                                    if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                        activity.cacheService.downloadFile( audioItem.uri );
                                } else if(	(state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING )&&
                                        (!playingThisPlaylist ||
                                                !isCurrent)) {
                                    activity.cacheService.setItemStatus( itemId, CacheItem.CacheState.STOPPED );
                                    dataChanged = true;
                                }

                            } // isCached(itemId)

                            // Runs for the current item whether or not it was cached, giving it
                            // PLAYING, STREAMING or PAUSED from the service.
                            if( playingThisPlaylist && isCurrent ) {
                                if(activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus( itemId, activity.audioService.isStreaming()?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING );
                                    dataChanged = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus( itemId, CacheItem.CacheState.PAUSED );
                                    dataChanged = true;
                                }
                            }

                        } // audioItem != null
                    } // for

                } else {  // Just clean up the pinned and downloaded files

                    // Without the audio service, only the file checks run; no play status changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;

                            if (activity.cacheService.isCached(itemId)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId );
                                final String cachedPath = cacheItem.fileName;

                                if (cacheItem.cached) {

                                    boolean found = keepCachedFiles && activity.cacheService != null && cachedPath != null && cachedPath.length() > 0 && new File(activity.cacheService.getCachePath(cachedPath)).exists();
                                    if (!found) {
                                        activity.cacheService.setItemFlag(itemId, false);
                                        dataChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean found = keepCachedFiles && activity.cacheService != null && cachedPath != null && cachedPath.length() > 0 && new File(activity.cacheService.getCachePath(cachedPath)).exists();
                                    if(found) {
                                        activity.cacheService.setItemFlag(itemId, true);
                                    } else
                                        activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                            }}
                    }
                }
            } else if( activity.playlist != null ) {

                final AudioCacheService cacheService = activity.cacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object value) {

            // Runs on the main thread; if the cache data changed and the task was not cancelled,
            // all rows are redrawn.
            Boolean update = (Boolean)value;

            if(!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
