/*
 * Drives a radio-station list screen: it gets a playlist, shows it in a RecyclerView, and turns
 * taps, buttons and menu choices into intents for AudioService, which it also binds to so it can
 * read playback state directly. The playlist comes from one of two paths. It is built directly
 * from resource arrays, or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio112096_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver, and both
 * receivers swap the shared playlist field and refresh the adapter. Context-menu actions start
 * cache downloads, show a track-info dialog, share text, or set a track as a system sound after
 * the write-settings and storage permission steps. onStart binds the playback service and
 * registers three receivers, and onStop unbinds and unregisters them.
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
 * Activity that is its own click listener for the player buttons, and its own track-click and
 * context-menu listener for the playlist adapter, so rows and buttons call straight back into the
 * methods below.
 */
@SuppressWarnings("ConstantConditions")
public class Radio112096 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    //
    // The track whose metadata is being retrieved
    //
    AudioItem pendingTrackItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private transient String statusText;

    @SuppressWarnings("unused")
    private transient int toolbarColor;
    /**
     * Default toolbar colours are white with alpha 0xDF; applyToolbarTheme replaces both once a
     * theme colour or swatch colour is known.
     */
    private transient int toolbarTextColor = 0xDFFFFFFF, toolbarAccentColor = 0xDFFFFFFF;

    //
    // These values are used to persist the info panel state (contents, scroll pos)
    // across activity re-creations.
    //
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog (id 2) is up. showTrackInfo sets it, and the dialog's OK
     * and cancel handlers clear it. It is saved across re-creation, and a true value makes
     * onCreate pass 0 instead of 86400000 as the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState and reapplied by a posted scrollTo
     * in onPrepareDialog, so the dialog reopens at the same place after rotation.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track-info dialog, filled by showTrackInfo and persisted with the instance
     * state; onPrepareDialog hides the heading, divider and text of any field that is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * -1 means not yet read. onCreate fills it from StationNames, and the share handlers pass it
     * to StationNames.getStationName for their fallback text.
     */
    int accentColor = -1;

    //
    // Values used to pass the user's choices through a permission request
    //
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending sound request; always set and cleared together with
     * pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound flips on in onServiceConnected; serviceBinding is set before bindService so a
     * second onStart does not bind again while the first bind is still pending. onStop clears both
     * after unbinding.
     */
    private transient boolean serviceBound = false;
    private transient boolean serviceBinding = false;

    /**
     * Compared with a live stream's uri by isNewHtml to decide whether to fetch stream info again;
     * volatile because it may be touched from task threads, and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Reused by showToast so a new message replaces the text of the visible toast instead of
     * queuing another one.
     */
    private Toast toast = null;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching handlers
     * in onContextItemSelected; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private transient AudioService audioService;
    private transient TextView currentTimeView;
    private transient TextView trackTitleView;
    private transient ImageButton playButton;
    private transient ImageButton pauseButton;
    private transient ImageButton stopButton;
    /**
     * True when the track list must go through the playlist manager; it decides between loading
     * and building in onCreate, saving in onStop, and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter first sees both a service and a
     * playlist, and then starts track 0.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * across re-creation.
     */
    private boolean needRefreshAction;
    private transient AudioServiceReceiver audioStateReceiver;
    private transient SetRingtoneReceiver ringtoneReceiver;

    private transient Playlist playlist;

    /**
     * On connect it takes the service from the binder, reconciles the service's playlist with this
     * screen's, and then runs any pending auto-play. The reconcile must come first so the
     * auto-play uses the final playlist.
     */
    private transient ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes through a reference held by the binder, so audioService may still
            // be null here; the checks below allow for that.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // updateNowPlaying returns early unless the service is playing this screen's playlist,
            // so this only refreshes the title and time for our own tracks.
            updateNowPlaying();

            // A paused service on our playlist starts the blinking time display, as the Paused
            // broadcast does, so the screen looks the same after binding.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {

                //
                // If the audio service has a playlist, copy it into our playlist
                // field. But if the service has no playlist, then set its playlist
                // to our playlist (but don't start playing).
                //
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks adopts ours, but setAutoPlay(false) keeps the hand-over
                // from starting playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both lists hold the same tracks, the service's instance replaces ours,
                    // so the current index and state are shared and the rows show the service's
                    // current track. A different service playlist is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit "AutoPlayTrack" extra wins over autoPlayOnStart. For example, a
                // launch with AutoPlayTrack=2 plays row 2 here, and both the index and the flag
                // are reset so a later reconnect does not play it again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Track 0 starts only if the service is stopped, or paused on a different
                    // playlist; a paused service already on this playlist stays paused for the
                    // user to resume.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, and onDestroy drops it.
            serviceBound = false;
        }
    };

    /**
     * Binds the audio cache service. On connect it keeps the service, calls selectCache with the
     * shared cache file, and then calls mergeAndDelete with this screen's own cache file.
     */
    private transient ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112096_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The playback monitor is dropped with the cache binding.
            playbackMonitor = null;

        }
    };

    private transient boolean cacheBound;
    private transient AudioCacheService audioCacheService;
    private transient CacheSyncTask cacheSyncTask;
    private transient LocalBroadcastManager localBroadcastManager;
    private transient PlaylistManagerReceiver playlistReceiver;
    private transient CacheSession playbackMonitor;
    private transient View trackInfoView;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible. It is started while paused and
     * stopped on Preparing, Playing and Stopped, which also force the view back to visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;

    /**
     * Created in the constructor, which the framework runs on the main thread, so posted runnables
     * run on the UI thread even when posted from a task thread.
     */
    private transient final Handler handler;
    private int screenRotation;
    private int autoPlayTrackIndex;

    /**
     * screenRotation and autoPlayTrackIndex start at -1, meaning none; onCreate overwrites them
     * from the display and the launch intent.
     */
    public Radio112096() {
        handler = new Handler();
        screenRotation = -1;
        autoPlayTrackIndex = -1;
    }

    /**
     * Returns "radio_event"; the name is lowercased at run time.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    //**********************************************************************************************
    //
    // Context Menu Listener
    //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each added item uses the action as its group id and the playlist row as its item id,
        // which onContextItemSelected reads back. For example, a long press on row 5 with
        // ringtones allowed adds an item with group 1 and id 5.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        // A row without an item gets a generic header and no track-info entry, but the permitted
        // sound and share entries are still added.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasPhone also counts a missing TelephonyManager as a phone, so the ringtone entry is
        // hidden only on devices that report no phone type.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row that was long-pressed; -1 is handed to the
        // superclass unchanged.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        // The group id selects the action. Handled cases break to the final return true, while
        // unknown groups go to the superclass through default.
        switch (item.getGroupId()) {
            // Play now after caching
            case 11: {
                // Play after caching needs a downloadable, non-live item; anything else falls
                // through to return true and does nothing.
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // A fresh request code makes this PendingIntent distinct. PendingIntents with the
                // same request code and matching intent resolve to the same token, and with flags
                // 0 the existing token keeps its old extras, so a reused code could replay an
                // earlier track.
                int requestCode = IdGenerator.next();

                Playlist itemList = playlist;
                String itemTitle = audioItem.title;
                // This play intent is not sent now. It is wrapped in a PendingIntent that the
                // cache service fires once the download completes, and it names the row, the
                // player type, the playlist id and the manager prefix so the service can resolve
                // the track.
                Intent serviceIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);

                serviceIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                if (itemList != null) {
                    serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", itemList.id);
                }
                serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112096_PlaylistManager.getActionPrefix());

                if (itemTitle != null && !itemTitle.isEmpty()) {
                    serviceIntent.putExtra("com.galravik.usanycradio.extra.TITLE", itemTitle);
                }

                intent = Radio112096_PlaylistManager.createLoadIntent(this, "Radio112096_playlist.json");
                // A second PendingIntent with its own request code asks the playlist manager to
                // load the saved playlist file; it rides inside the play intent as an extra.
                serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                // A null PendingIntent means the play request cannot be handed over, so the user
                // is told and nothing is queued.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // With the cache service bound, the download is queued directly. Otherwise the
                // service is started with a DOWNLOAD intent carrying the same PendingIntent as its
                // auto-play intent, so both paths end in the same play request.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                // Returns at once; this case does not reach the shared return at the end of the
                // switch.
                return true;
            }

            // Download now
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(index);
                // Same eligibility rule as play-after-caching, but the download is not tied to any
                // play request.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    // The bound service downloads directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY false starts the cache service.
                    audioCacheService.downloadFile(audioItem.uri);
                } else {
                    intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;
            }

            //
            // Cancel download (when it's still in the download queue)
            //
            case 13: {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            //
            // Play a track
            //
            case 14:
            // Groups 14 and 15 both play the row through playTrack, which also points the service
            // at this playlist.
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            //
            // Pause
            //
            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // Pause acts only on the service's current track and only when the service holds
                // this screen's playlist; a pause on any other row does nothing.
                boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (ok) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The action string comes from the live service and the intent targets its
                    // class, so startService reaches the running instance.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            //
            // Stop
            //
            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // Stop uses the same current-track rule as pause.
                boolean ok = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (ok) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            //
            // Create Ringtone
            //
            case 1: {
                // The allowed flag is checked again because the group id alone reaches this
                // handler. Writing system settings is needed first; if it is missing, the settings
                // screen is shown and onActivityResult resumes the request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            //
            // Create NotificationSound
            //
            case 2: {
                // Notification sound follows the ringtone path with group 2.
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            //
            // Create Alarm
            //
            case 3: {
                // Alarm sound follows the same path with group 3, which setAsSoundWithPermission
                // turns into ringtone type 4.
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            //
            // Delete from cache menu
            //
            case 19: {
                // Deleting from the cache needs only a playlist item. With no bound cache service,
                // a DELETE intent starts the service instead.
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteFile(audioItem.uri);
                } else {
                    intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);

                    startService(intent);
                }
                break;
            }

            // For the service's current track on this playlist, playback is reset and the cache
            // entry's number is set to 0. For any other row, only the cache entry is zeroed, and
            // only when the cache service is bound. The rows are redrawn only if one of these ran.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean ok = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getUri(index), 0);
                    }
                    ok = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemNumber(playlist.getUri(index), 0);
                    ok = true;
                }

                if (ok) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Only stores the item and shows the progress dialog (id 3); onPrepareDialog for id 3
            // starts the fetch that ends in showTrackInfo.
            case 6: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                pendingTrackItem = audioItem;
                showDialog(3);
                break;
            }

            case 4: {
                // Returns true without sharing, so the superclass never sees a disallowed share.
                if (!shareAllowed) {
                    return true;
                }

                intent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                } else {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        String text = describeTrack(audioItem);
                        // An empty description falls back to a "listening to" line naming the
                        // station from accentColor.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    private void setAsSoundWithPermission(int requestCode, int index) {
        // Both values are stored first so the rationale dialog's callback and
        // onRequestPermissionsResult can still find the request after this method returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (checkResult != PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown only when the system says the user has already declined once.
            // OK sends the real request with the pending code as its request code, while Cancel,
            // any other button, or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio112096.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // The group is used as the request code, so onRequestPermissionsResult can recover
                // the action from it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Storage is already granted, so the group is mapped straight to a ringtone type: 1 to
            // 1, 2 to 2, and 3 to 4. An alarm request on row 7 therefore becomes setAsSound(7, 4).
            switch(requestCode) {
                case 1: {
                    setAsSound(pendingItemIndex, 1);
                    break;
                }

                case 2: {
                    setAsSound(pendingItemIndex, 2);
                    break;
                }

                case 3: {
                    setAsSound(pendingItemIndex, 4);
                    break;
                }
            }
            // Cleared only on this path; the request paths above keep the values until the answer
            // arrives.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same group-to-type mapping as setAsSoundWithPermission, applied only when the first
        // result is granted. An empty grantResults array, as when the request is interrupted,
        // counts as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including codes handed to the superclass, so a stale pending
        // request cannot run later.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112096_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when opening the write-settings screen. On return the
            // permission is checked again: if granted and a request is still pending, the storage
            // step runs next; otherwise the pending request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the caller's
     * maximum age; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.galravik.usanycradio.Radio112096.PlaylistManager.action.LOAD", null, this, Radio112096_PlaylistManager.class);
        managerIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112096_playlist.json");
        managerIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Static helpers that take the activity explicitly, so other classes in the package can reach
     * the private showTrackInfo and these fields. Each clear helper returns the value it stores.
     */
    static void showTrackInfo(Radio112096 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112096 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112096 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112096 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Called when a fetch ends. The task and pending item are cleared at once, and the dialog work
     * is posted to the main-thread handler so it is safe from a task thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String status, shoutcast;

                    // The progress dialog is removed, not just hidden, so the next request
                    // recreates it and its cancel listener.
                    removeDialog(3);
                    // An empty result is matched by identity with TrackInfo.empty(), and null is
                    // treated the same way; both show only the title and description.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // With item title "Jazz" and song title "Blue", the title becomes "Jazz",
                        // two line breaks, then "Blue".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status counts as online. Listener counts and bitrate follow,
                        // one per line, without a trailing separator.
                        status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        StringBuilder sb = new StringBuilder();
                        sb.append(status).append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(eol);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        shoutcast = sb.toString();
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always blanked on this path, so those dialog rows
                    // are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The fields above must be set before this, because onPrepareDialog for id 2
                    // reads them to fill the view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value; dismissing
     * without a button goes to cancelCallback.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listenerCallback, DialogInterface.OnCancelListener cancelCallback) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listenerCallback)
                .setNegativeButton(android.R.string.cancel, listenerCallback)
                .setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null uri counts as new.
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so only newer
        // versions need the runtime check.
        boolean permit = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permit = Settings.System.canWrite(this);
        }
        return permit;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult picks up from there. Cancel, any other button, or dismissal drops the
        // pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having a phone; only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes, so read-only media counts as not mounted.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as a row that no longer has a position, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar and given its icon; when sharing is off it is
        // removed entirely.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when needed. A progress request made before the menu
        // existed is shown now; otherwise refreshMenuItem is nulled so the show and hide helpers
        // skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Finishes through the superclass's three-argument overload with this inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void savePlaylist() {
        // The manager reads the playlist from the static current-playlist slot, so it is stored
        // before the service is started.
        Intent managerIntent = new Intent("com.galravik.usanycradio.Radio112096.PlaylistManager.action.SAVE", null, this, Radio112096_PlaylistManager.class);
        managerIntent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112096_playlist.json");

        Radio112096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        switch (itemId) {
            case R.id.goto_current_track: {
                // This item only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            //
            // Set repeat mode
            //
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist; with none, the result is false and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }

            //
            // Set shuffle mode
            //
            case R.id.shuffle_mode_off: {
                // Shuffle choices apply at once but return false, so the superclass also handles
                // the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            //
            // Refresh Playlist
            //
            case R.id.refresh: {
                // The list position is saved first, so refreshPlaylistAdapter scrolls back to it
                // after the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            //
            // Share
            //
            case R.id.share: {
                String text = "";

                // When the service has a track, its now-playing text is used unless it is empty or
                // the no_track string, and a remote item's uri is appended after a space.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current row is described instead; if
                    // that also gives nothing, the station-name line is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default: {
                result = false;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        Intent intent;

        // Play gives the service this screen's playlist and asks it to play the current row, or
        // row 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist. Otherwise only
            // the local current row moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle alternates between sequential and shuffle and confirms each change with a
            // toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

            switch(repeatMode) {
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
            }
        }
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch colour, so the controls keep their background; the text colours are
        // applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    private void applyToolbarTheme(int bodyTextColor) {
        // A body text colour of -1 means use the text colour of the toolbar theme attribute; if
        // that attribute is not set, the current colour stays.
        if (bodyTextColor == -1) {
            int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeResourceId != 0) {
                int theme = ThemeUtils.getThemeStyle(this, toolbarThemeResourceId);
                toolbarTextColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            toolbarTextColor = bodyTextColor;
        }

        toolbarAccentColor = toolbarTextColor;

        // The accent colour comes from the toolbar theme with the text colour as fallback; without
        // a theme it equals the text colour.
        int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            int theme = ThemeUtils.getThemeStyle(this, toolbarThemeResourceId);
            toolbarAccentColor = ThemeUtils.getAccentColor(theme, toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only the icon shapes take the
        // colour; the title and time text get the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding blocks a
        // second bind before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered through the local broadcast manager, so only broadcasts sent
        // inside this app reach them. onCreate sets localBroadcastManager before onStart runs.
        if (audioStateReceiver == null) {
            // Playback events from the audio service: state, now-playing text, position, track
            // change and error.
            IntentFilter audioFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                localBroadcastManager.registerReceiver(audioStateReceiver, audioFilter);
            }
        }

        // Results from the ringtone service: success or error.
        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }

        // Brings the title, time and buttons up to date right away when the service is already
        // bound from before.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it, so two writes do not overlap.
        if (playlistExpandable && !Radio112096_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only if bound; both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a new one; registering and
        // unregistering stay paired within one start and stop.
        if (audioStateReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the per-second progress loop posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping the title view makes the next updateNowPlaying set the title again, because it
        // writes the title only when this reference is null; the seek bar is looked up again on
        // the next Stopped state.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    private void updateNowPlaying() {
        String timeText;

        // Nothing is shown for a service that plays another screen's playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is written only when the view reference is null, which happens after
            // onStop and playTrack.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int time = audioService.getPosition();
            // A position of -1 means unknown and shows "0:00".
            timeText = time != -1 ? TimeFormatter.format(time) : "0:00";
            setTimeText(timeText);

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing pending callbacks first keeps a single progress loop running even when
                // this method runs several times.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }

        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onDestroy() {
        // The running track-info task is cancelled so it does not post results to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position, play state and current row are written each time the screen leaves
        // the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers another
        // expansion, and a SAVED status reloads the file with a maximum age of 86400000 ms, which
        // is 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio112096_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112096_activity_title);

        // Add player buttons to the content layout. The ViewStub will be replaced by the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls replace the stub. With the inflated id set to NO_ID, the inflated
        // root keeps its own id; if nothing is inflated, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; a layout without one of them is
        // tolerated.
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
        // Row changes do not resize the list, so the RecyclerView can skip relayout on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only read when unset, so an existing value is kept.
        if (accentColor == -1) {
            accentColor = StationNames.getAccentColor(this);
        }

        // A saved pending track item means a track-info fetch was in progress at save time; it is
        // tracked for the playlist age choice below.
        boolean savedLaterVersion = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedLaterVersion = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A restored status is shown at once so the title survives rotation before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        boolean fromShortcut = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromShortcut = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh creation that did not come from a notification. After
        // rotation savedInstanceState is non-null, so it stays false.
        autoPlayOnStart = (savedInstanceState == null && fromShortcut == false);

        // If the manager is idle, an expandable playlist is loaded through it (result by
        // broadcast), while a fixed one is built at once from the resource arrays and bound to the
        // adapter.
        if (!Radio112096_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112096_track_types, R.array.Radio112096_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when the track-info dialog was showing or a fetch was in
                // progress, and 86400000 otherwise.
                loadPlaylist(showingTrackInfo || savedLaterVersion ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112096/radio_playlist_484517_504518_112096";
                expander = expander.withResources(this, R.array.Radio112096_track_files, R.array.Radio112096_track_titles, R.array.Radio112096_track_descriptions, R.array.Radio112096_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }

        } else {
            // When the manager is already busy, as after a rotation during a load, only a fresh
            // start works out the expandable and refresh flags again; the pending broadcast
            // delivers the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112096_track_types, R.array.Radio112096_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress gets its refresh progress shown again.
            if (Radio112096_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) (getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Applies the theme text colour now; onToolbarSwatchReady applies it again if a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    private void setTrackTitle(String text) {
        // The text is stored before the view lookup so it is kept for the instance state even when
        // the view is missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running on this screen's playlist; in every
        // other case play shows, so exactly one of the two is visible.
        boolean active = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when present; its presence on restore is what marks an
        // interrupted fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status text is saved last; onCreate restores it and shows it at once.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored; -1, when none is fully visible or the list is
        // empty, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", listIndex);
        // Playback state name and current row are stored as well when a playlist exists; commit
        // writes synchronously before onPause returns.
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the stored row, or to row 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the repeat and shuffle modes, separate from the
        // per-activity file that holds the list position.
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    private void showRefreshMenu() {
        // Without a menu item yet, the request is remembered for onCreateOptionsMenu; with one,
        // its action view is expanded.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any deferred request so a later menu creation does not show progress.
        startProgressWhenReady = false;
    }

    /**
     * Shows the playback position once and posts itself again after 1000 ms while the service is
     * playing, so the loop ends when playback stops. A position of -1 shows "0:00". It posts on
     * the seek bar when one exists, otherwise on the time view.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112096.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112096_PlaylistManager.class);

        // The expander gets no resource arrays here; they travel as resource ids in the intent so
        // the manager service can read them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112096/radio_playlist_484517_504518_112096";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager reads this built playlist from the static slot, so it is stored before the
        // service starts.
        Radio112096_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112096_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112096_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112096_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112096_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112096_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING calls
        // hideRefreshMenu.
        showRefreshMenu();
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever either side is missing; otherwise it relies on Playlist.isSameAs to
        // compare the two lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent result) {
            String action = result.getAction();

            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String confirmationMsg) {
        // The mode goes to the service, to the local playlist and to preferences under
        // "REPEAT_MODE"; a toast follows only when a message is given, so menu choices, which pass
        // null, are silent.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (confirmationMsg != null && confirmationMsg.length() > 0) {
            showToast(confirmationMsg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Both the local playlist and the service's own playlist object are updated, because the
        // two can be different instances.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted under "PLAYLIST_MODE"; a toast follows only when a message is given.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Hands the given playlist to the audio service, carrying over the current
     * track and playback state when the service already plays the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // When the service has no playlist, the new one is handed over as it is, with no index or
        // state copied.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match the playlist field but holds the same tracks
            // as newPlaylist, the service's current track is found in newPlaylist. A service list
            // with different tracks returns here untouched.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's index is kept if it still points at the service's current item.
                // Otherwise the item is found by identity and then by uri; for example, a stale
                // index 3 with the current item at row 5 of the new list gives index 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or one past the end leaves newPlaylist's current row unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied so rows show playing or paused correctly.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with repeat off and the stored shuffle mode; NOT_LOADED falls back to
     * expanding; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistLoaded = "com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                boolean syncIt = true;

                // Checked before the playlist field changes. && binds tighter than ||, so the test
                // is true when there is no service, or when the service has a playlist that
                // differs from the old one; a service with no playlist, or with the same one, gets
                // the new list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncIt = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio112096_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh so the current row copied from the service
                    // is the one drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Writes the loaded list back through the manager.
                    savePlaylist();

                    if (syncIt) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restarts the blinking time display when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            boolean playlistNotLoaded = "com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            if (playlistNotLoaded) {
                // A playlist that could not be loaded is rebuilt through the manager, which then
                // saves it and broadcasts EXPANDED.
                expandPlaylist();
                return;
            }

            boolean playlistExpanded = "com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            if (playlistExpanded) {
                boolean syncIt = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncIt = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio112096_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (syncIt) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden whether or not a playlist came with the broadcast.
                hideRefreshMenu();
                return;
            }

            boolean playlistSaved = "com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            if (playlistSaved) {

                return;
            }

            boolean playlistError = "com.galravik.usanycradio.Radio112096.PlaylistManager.broadcast.ERROR".equals(action);
            if (playlistError) {
                String statusName = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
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

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112096));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list position is restored before any auto-play, even when no service is bound yet.
        restoreListPosition();

        // Auto-play waits for both a playlist and a service; whichever of this method or
        // onServiceConnected finds both first performs it.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Here an auto-play index also plays only when the service is stopped, or paused on
            // another list; the service-connection path plays it without that check. The index is
            // cleared either way.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;

        } else if (autoPlayOnStart) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached after either auto-play branch, so autoPlayOnStart is consumed once even when
        // nothing played.
        autoPlayOnStart = false;
    }

    private String describeTrack(AudioItem mediaItem) {
        // Always wraps the description in the listening_to string, even when the description is
        // empty.
        String trackTitle = getTrackDescription(mediaItem);
        String information = getString(R.string.listening_to, trackTitle);

       return information;
    }

    private String getTrackDescription(AudioItem audioItem) {

        String trackTitle = null;

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Extras go in parentheses in artist, album, year order, comma-separated and
                // skipping any that are missing. For example, title "Song" with artist "A", no
                // album and year "1999" gives "Song (A, 1999)".
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else if (haveYear){
                            title += year;
                        }
                    }
                    title = title + ")";
                }

                // A remote item also has its uri appended after a space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                trackTitle = title;
            } else {
                // With no title, the uri is used, and with no uri either, the result is "".
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        if (trackTitle == null) {
            trackTitle = "";
        }
        return trackTitle;
    }

    private String ringtoneTypeName(int type) {
        int id;
        // Accepts the ringtone types setAsSound receives (1, 2 and 4); any other value throws
        // IllegalArgumentException.
        switch(type) {
            case 1: id = R.string.ringtone; break;
            case 2: id = R.string.notification_sound; break;
            case 4: id = R.string.alarm_sound; break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    private void setAsSound(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and a phone for ringtones. Each failure shows its own toast, and only a full pass starts
        // SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // The toast names the sound type through ringtoneTypeName; for example,
                        // type 4 uses the alarm_sound string.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {

                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The row is set as current on the local playlist before the hand-over, so the service
            // and the adapter agree on it.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; with no adapter or no service nothing is
        // sent.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            // setAutoPlay(false) before the explicit play intent, so only that intent starts
            // playback.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateNowPlaying to write the new track's title.
            trackTitleView = null;

            // Binds with the same play intent if not bound yet; when already bound, the display
            // updates at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the single toast is created lazily with empty text
        // and then reused.
        if (message != null && message.length() > 0) {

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
     * Receives the audio service's local broadcasts and applies them to the title, time, seek bar,
     * buttons and rows. It handles them only while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent result) {
            AudioService.PlaybackState playbackState;
            String action = result.getAction();
            String trackTitle;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            boolean stateChanged = "com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action);
            if (stateChanged) {
                String state = result.getStringExtra("com.galravik.usanycradio.extra.STATE");
                result.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is not a PlaybackState name.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // the blink with the time visible, and resets progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up again here because onStop drops it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing refreshes everything through updateNowPlaying, which also restarts
                    // the progress loop, and stops any blinking.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused switches back to the play button and starts the blinking time
                    // display.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                boolean positionChanged = "com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action);
                if (positionChanged) {

                    if (seekBar != null) {
                        // A missing position extra counts as 0, so the time shows the formatted
                        // zero position.
                        int seekPosition = result.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = result.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    boolean nowPlayingTextChanged = "com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                    if (nowPlayingTextChanged) {
                        trackTitle = result.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                        // An empty now-playing text becomes the no_track string. A non-empty text
                        // arriving while the service is stopped is blanked unless the title
                        // already shows no_track.
                        if (trackTitle == null || trackTitle.length() == 0) {
                            trackTitle = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                        setTrackTitle(trackTitle);
                    } else {
                        boolean trackChanged = "com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action);
                        if (!trackChanged) {
                            boolean errorReceived = "com.galravik.usanycradio.broadcast.ERROR".equals(action);
                            if (errorReceived) {
                                // An error message, when present, replaces the track title.
                                trackTitle = result.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                                if (trackTitle != null) {
                                    setTrackTitle(trackTitle);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent result) {
        }
    }

    //**********************************************************************************************
    //
    // Menu creation for track info and other dialogs
    //

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, while onCreateDialog runs only when no dialog
        // with that id exists. That is why the track-info contents are filled here and why the
        // fetch for id 3 starts here each time.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        ScrollView scrollView;

        switch(id) {
            // Track info
            case 2: {
                // Skipped if the dialog is no longer meant to show or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View heading, line;
                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows one rule: when its value is non-empty, its heading,
                // divider and text show with the value; otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored by a posted runnable so it runs after layout,
                        // when the scroll view knows its content height.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView _sv = scrollView;

                            _sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    _sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Getting track info
            case 3: {
                // The item was stored by the track-info menu action; with none, a runnable is
                // posted instead of starting a task.
                AudioItem item = pendingTrackItem;

                if (item != null) {
                    // A live stream is queried through ShoutcastInfoTask only when isNewHtml
                    // allows it; otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;

                            Radio112096Closure15 callback = new Radio112096Closure15(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            // The running task is kept so the progress dialog's cancel and
                            // onDestroy can cancel it.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                        break;
                    }

                    pendingTrackItem = item;

                    Radio112096Closure16 callback = new Radio112096Closure16(this, item);

                    // Asset tracks are read through an asset file descriptor and remote tracks by
                    // uri; both paths report to the same callback.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String assetUri = item.uri;

                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed to the uri: folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3", and an empty or missing folder leaves
                            // "a.mp3".
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + assetUri : assetUri;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and a main-thread runnable is posted.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // Update the UI from the main thread
                                handler.post(new Radio112096Closure17(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }

                } else {
                    if (handler != null) {
                        handler.post(new Radio112096Closure18(this));
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Track info
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after re-creation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Getting track info
            case 3: {
                // Indeterminate because the fetch reports no progress; cancelling stops the task
                // and removes the dialog so the next request builds a new one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active task is cancelled; the dialog is removed in the same
                        // step.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Background pass that brings the cache service's records in line with the files on storage
     * and with the service's current playback. It returns Boolean true when any record changed,
     * and onPostExecute then redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio112096 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean uiRefreshNeeded = false;
            Playlist currentList = activity.playlist;

            // Nothing is checked without both a playlist and the cache service; the result is then
            // false.
            if (currentList != null && activity.audioCacheService != null) {
                //
                // Check the state of every track, removing downloads
                // that no longer exist on storage.
                //
                boolean checkSDCard = CacheSettings.isEnabled();
                boolean processDownloadQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // run is true only when the service plays this playlist; otherwise runningItem
                    // is AudioItem.empty(), so no row counts as playing.
                    boolean run = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem runningItem = run ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount; ++index) {
                        // Cancellation is checked before each row, so onStop's cancel ends the
                        // loop after the current row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)  {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isPlaying = item.isSameAs(runningItem);

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached record whose file is gone loses its cached flag.
                            if (cacheItem.cached) {
                                boolean hasCloudFile = false;

                                if (checkSDCard) { // Check local storage
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasCloudFile = true;
                                        }
                                    }
                                }
                                if (!hasCloudFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    uiRefreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                //
                                // Check if the file still exists in the download folder
                                //
                                boolean hasCloudFile = false;
                                if (checkSDCard) { // Check local storage
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasCloudFile = true;
                                        }
                                    }
                                }

                                // A DOWNLOADED record is flagged when its file exists and reset to
                                // NONE when it is missing; either way the rows are redrawn.
                                if (hasCloudFile) { // Flag downloaded file
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    //
                                    // File does not exist -- clear download status.
                                    //
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                uiRefreshNeeded = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;

                            // With auto-download on, a queued, downloadable, non-live row starts
                            // downloading. A row marked playing or streaming that is not the
                            // service's current track becomes STOPPED.
                            if (processDownloadQueue && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!run || !isPlaying)) {
                                // This item is marked as playing, but it isn't
                                // the current track. So set its playback state
                                // to "stopped".
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                uiRefreshNeeded = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in other states its record is left unchanged.
                        if (run && isPlaying) {
                            CacheItem.CacheState newState = null;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            if (newState != null) {
                                activity.audioCacheService.setItemStatus(uri, newState);
                                uiRefreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // With no audio service and thus no player thread, we only need to check
                    // the existence of downloaded files.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean hasCloudFile = false;

                                if (checkSDCard) { // Check local storage
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasCloudFile = true;
                                        }
                                    }
                                }
                                if (!hasCloudFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    uiRefreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                //
                                // Check if a Local Storage file still exists in the download folder
                                //
                                boolean hasCloudFile = false;
                                if (checkSDCard) { // Check local storage
                                    if (activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasCloudFile = true;
                                        }
                                    }
                                }

                                if (hasCloudFile) { // Flag downloaded file
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    //
                                    // Local Storage file does not exist -- clear download status.
                                    //
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                uiRefreshNeeded = true;
                            }
                        }
                    }
                }
            }

            return uiRefreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            boolean uiRefreshNeeded = (Boolean) param;
            // Runs on the main thread, and a cancelled run never redraws the rows.
            if (!isCancelled() && uiRefreshNeeded) {

                //
                // At least one entry in the cache list has changed,
                // so refresh the adapter.
                //
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
