/*
 * Drives a radio station screen: it shows a playlist in a RecyclerView, sends play, pause, stop
 * and skip commands to AudioService as intents, and mirrors the service's state back into the
 * toolbar controls. onCreate either builds the playlist straight from resource arrays or asks
 * Radio112079_PlaylistManager to load or expand it, and PlaylistManagerReceiver later swaps the
 * result in through applyPlaylistTarget and setupPlaylistView. onStart binds AudioService and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the two must stay paired. The playlist field, the bound audioService and
 * the auto-play fields are shared by the service connection, the receivers and setupPlaylistView,
 * and whichever of them first sees both a playlist and a service consumes the pending auto-play.
 * Per-item actions from the context menu run through permission prompts, the track info dialogs (3
 * while fetching, then 2), or the cache and ringtone services.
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
 * Acts as its own click listener for the control buttons and as the track click and context menu
 * listener for PlaylistAdapter, so setupPlaylistView passes this activity to the adapter in
 * several roles.
 */
public class Radio112079 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Toolbar background color taken from onToolbarSwatchReady and also painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing, so it can be
     * saved in the bundle, restored in onCreate and compared against the no-track string by the
     * audio receiver.
     */
    private String statusText;

    /**
     * Set when AudioService connects and cleared in onDestroy; most playback paths check it for
     * null and do nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean audioCacheBound;
    /**
     * While null, cache actions fall back to sending intents to AudioCacheService instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Cancelled and cleared in onStop so a reconcile pass does not outlive the visible activity.
     */
    private Radio112079.CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for dialog 2 and filled again by onPrepareDialog each time
     * that dialog is shown.
     */
    private View infoView;
    /**
     * Scroll offset of the track info description, saved in the bundle so a recreated dialog
     * reopens at the same place; showTrackInfo resets it to 0 for a new item.
     */
    int infoScrollY;
    /**
     * The info* strings hold the text shown by dialog 2; an empty or null value hides that section
     * in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched; non-null from the moment dialog 3 is requested until the
     * fetch ends, fails or is cancelled, and saved in the bundle so a recreated activity can
     * restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this value is not queried again; dialog 3 shows an empty result for it
     * straight away. Volatile because it is read across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list is expanded through Radio112079_PlaylistManager instead of built
     * directly from resource arrays; it decides whether the playlist is loaded, refreshed and
     * saved through that service.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or setupPlaylistView that has both a playlist and a service clears it,
     * after starting track 0 when nothing else is playing.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;

    /**
     * refreshPending records that the refresh animation was requested before the options menu
     * existed; onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh menu item
     * is kept at all.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is showing; cleared by its OK and cancel handlers and saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen; it may be the very same object the service holds, which
     * onServiceConnected arranges when both describe the same playlist.
     */
    private Playlist playlist;

    private CacheSession cacheSession;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet assigned; onCreate fills it once, and it feeds the station name used as the
     * fallback share text.
     */
    int stationId = -1;

    /**
     * Pending ringtone-style request: pendingRequest holds the request type (1, 2 or 3) and
     * doubles as the permission request code, pendingItemIndex the playlist position; both go back
     * to -1 when the flow ends, is cancelled or is refused.
     */
    private int pendingRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart by the stored preference, so this initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast so a rapid series of messages replaces the text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

    private int textColor = 0xdfffffff;

    private int accentColor = 0xdfffffff;

    /**
     * serviceBinding marks a bind that is in flight, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so work posted to it from the track info
     * callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding for AudioService; on connect it reconciles the screen's playlist with the service's
     * and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder service) {
            // The binder only carries a reference, so get() may yield null; the code below keeps
            // checking audioService for that reason.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh controls first so they reflect the service state even when no playlist has
            // been loaded yet.
            updatePlaybackUi();

            // A service already paused on this playlist gets the blinking time display, as it
            // would after a Paused broadcast.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist describing the same list, the
            // screen adopts the service's instance so both share one current index; if the service
            // holds nothing or an empty list, it is given ours; a different non-empty playlist in
            // the service is left alone so other playback is not replaced.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track request wins and is played unconditionally; both auto-play
                // fields are then cleared so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // playlist, so running playback is never interrupted by opening the screen.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            // audioService is kept here; only onDestroy clears it, so calls made after a
            // disconnect still use the last instance.
            serviceBound = false;
        }
    };

    /**
     * Binding for AudioCacheService; while bound, cache actions call the service directly instead
     * of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName component, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is selected first, then the per-activity cache file is merged
            // into it and deleted, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112079_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            audioCacheBound = false;
            // A lost cache connection also drops the cache session, so nothing keeps using it
            // after disconnect.
            cacheSession = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time text and flips blinkVisible, so consecutive ticks
     * alternate; it is started on pause and stopped on play, prepare and stop, where the text is
     * forced visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position display once a second and reposts itself only while the service
     * reports playing, so the chain ends by itself on pause or stop; a position of -1 shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repost goes to the seek bar when one exists and to the time text
                        // otherwise, matching the view used by updatePlaybackUi and onStop.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Forwards a finished track info lookup to showTrackInfo
    static void showTrackInfo(Radio112079 radio, AudioItem item, TrackInfo result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Static helpers that clear one field on the given activity and return the cleared value (0 or
     * null), so callers outside the instance can reset it inside an expression.
     */
    static int clearTrackInfoScrollY(Radio112079 radio) {
        radio.infoScrollY = 0;
        return 0;
    }

    /**
     * Clears the item whose info was being fetched.
     */
    static AudioItem clearPendingItem(Radio112079 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Drops the reference to the finished or abandoned info task.
     */
    static TrackInfoTask clearTrackInfoTask(Radio112079 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the share text for one item. With title "Song", no album, artist "Band" and year
     * "1999" the text is "Song (Band, 1999)"; a remote item then gets a space and its uri
     * appended. Without a title the uri alone is used, and with neither the empty string is passed
     * on. The result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the parts that exist, separated by ", ", and
                // is omitted entirely when all three are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                nowPlayingText = track;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Entry point after write-settings access is known to be available: it records the request,
     * then either acts at once when storage permission is held or starts the storage permission
     * flow. Request type 3 is turned into sound type 4, the only form getSoundTypeName accepts for
     * the alarm.
     */
    private void saveTrackAs(int ringtoneType, int itemIndex) {
        pendingRequest = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setItemAs(itemIndex, 1);
                    break;
                case 2:
                    setItemAs(itemIndex, 2);
                    break;
                case 3:
                    setItemAs(itemIndex, 4);
                    break;
            }

            // The request was fulfilled synchronously, so the pending state is cleared right away.
            pendingRequest = -1;
            pendingItemIndex = -1;
        }
        else {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explanation dialog first; only its positive button sends the real permission
                // request, using pendingRequest as the request code so onRequestPermissionsResult
                // can tell which sound type was wanted.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // show the permission request here
                                    ActivityCompat.requestPermissions(
                                        Radio112079.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    pendingRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequest = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }
        }
    }

    /**
     * Shown when the system denies writing settings; the positive button opens that app's
     * manage-write-settings screen with request code 50, and onActivityResult restarts saveTrackAs
     * with the recorded request if access was granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequest = ringtoneType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequest = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, which may be separate
     * objects, then persists its name under PLAYLIST_MODE. A null or empty message skips the
     * toast, which is how the options menu applies the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is updated through setRepeatMode and the name is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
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
     * The value 0xffffffff is treated as "no text color given" and replaced by the toolbar theme's
     * text color; if the theme attribute is absent, the previous textColor stays. The accent color
     * is then derived from that text color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == 0xffffffff) {
            int toolbarDarkTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarDarkTheme != 0) {
                int color = ThemeUtils.getThemeStyle(this, toolbarDarkTheme);
                this.textColor = ThemeUtils.getTextColor(color);
            }
        }
        else {
            this.textColor = textColor;
        }

        this.accentColor = this.textColor;
        int toolbarDarkTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarDarkTheme != 0) {
            int color = ThemeUtils.getThemeStyle(this, toolbarDarkTheme);
            this.accentColor = ThemeUtils.getAccentColor(color, this.textColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape but replaces its pixels with the text color, so the
            // same drawables match light and dark toolbars.
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back press and outside touch.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onAction,
            DialogInterface.OnCancelListener onCancel) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onAction)
                .setNegativeButton(android.R.string.cancel, onAction).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and phone capability when a ringtone (type 1) is asked for. Only after all pass
     * is the work handed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setItemAs(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundType = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundType),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio cannot use a ringtone, so type 1 is refused
                    // there while notification and alarm sounds still go through.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundType = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundType),
                Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Accepts sound types 1, 2 and 4 only; 3 throws, so every caller must map request type 3 to 4
     * before calling it, as saveTrackAs and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundType;

        switch (ringtoneType) {
            case 1:
                soundType = R.string.ringtone;
                break;

            case 2:
                soundType = R.string.notification_sound;
                break;

            case 4:
                soundType = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(soundType);
    }

    /**
     * Looks up the time view lazily and caches it; if the layout has no such view the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Marks the position as current, fetches the item through the adapter, and only when both an
     * item and a service exist hands the playlist to the service and sends a play intent carrying
     * the index. No adapter or no item means nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

                playIntent.putExtra(
                    "com.galravik.usanycradio.extra.TRACK_INDEX",
                    position);

                startService(playIntent);

                // Clearing the cached title view makes the next updatePlaybackUi rewrite the
                // title, since it only sets the title when this field is null.
                trackTitle = null;

                // If the connection was lost, the same play intent is used to bind again, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                        playIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup so the text survives in the saved state even
     * when the view is absent.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Yields "radio_event" on every call.
     */
    private static String getEventName(){
        String name = "Radio";
        name = name.toLowerCase();
        name += "_event";
        return name;
    }

    /**
     * Background pass that reconciles cache records for every playlist item with the current cache
     * settings, the files on disk and the live playback state, returning whether anything changed
     * so onPostExecute can redraw the list. It reads everything through its activity field, which
     * has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio112079 activity;

        @Override
        protected final Object doInBackground(final Object[] parms) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Both settings are read once per pass, so a change during the pass only takes
                // effect on the next run.
                boolean wantsStorage = CacheSettings.isEnabled();
                boolean wantsDownloadAll = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Live state matters only when the service is playing this playlist; otherwise
                    // an empty placeholder item stands in for the current item.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only URIs the cache already has a record for are reconciled; unknown
                            // ones are skipped here.
                            if (activity.audioCacheService.isCached(uri)) { // that is, if we know about this URI
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A locked item loses its flag when storage is switched off, it
                                // has no file name, or its file no longer exists under the cache
                                // path.
                                if (cacheItem.cached) { // locked down
                                    if (!wantsStorage
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                            || !new File(
                                                activity.audioCacheService.getCachePath(cacheItem.fileName))
                                                .exists()) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wantsStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                                    .getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that cannot be downloaded.
                                if (wantsDownloadAll && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                            .downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the current item of this playlist, so at most
                                    // that one row shows as active.
                                    if (!playing || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record is overwritten from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while paused; a stopped service
                            // leaves the record as reconciled above.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the lock flags are reconciled; continue skips the
                    // change flag for records that needed nothing.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) { // that is, if we know about this URI
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) { // locked down
                                    if (!wantsStorage
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                                            || !new File(
                                                activity.audioCacheService.getCachePath(cacheItem.fileName))
                                                .exists()) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wantsStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService
                                                    .getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The task's result is the Boolean from doInBackground; a cancelled task or an
            // unchanged cache leaves the list as it is.
            boolean changed = Boolean.valueOf((Boolean)result);

            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key to decide whether the parent can
        // be navigated to.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
     * through unchanged. onCreate passes 0 when track info was showing or being fetched and 1000 *
     * 60 * 60 * 24 = 86,400,000 ms (one day) otherwise. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeMillisecs) {
        Intent intent = new Intent(
            "com.galravik.usanycradio.Radio112079.PlaylistManager.action.LOAD",
            null,
            this,
            Radio112079_PlaylistManager.class);

        intent.putExtra(
            "com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
            "Radio112079_playlist.json");

        intent.putExtra(
            "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAgeMillisecs);

        startService(intent);
    }

    /**
     * Updates title, elapsed time and buttons, but only while the service is playing this screen's
     * playlist; for any other playlist the controls are left as they are.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                // Pending progress updates are removed before one is posted, so repeated calls do
                // not start parallel update chains.
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        timeCurrent.removeCallbacks(progressUpdater);
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * screen's playlist, play in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean reallyPlaying = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (reallyPlaying) {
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
            if (reallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist reaches the manager service through its static current-playlist slot rather
     * than the intent, and is placed there before the SAVE intent is sent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
            "com.galravik.usanycradio.Radio112079.PlaylistManager.action.SAVE",
            null,
            this,
            Radio112079_PlaylistManager.class);

        intent.putExtra(
            "com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
            "Radio112079_playlist.json");

        Radio112079_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            }
            else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentShuffleMode;
    }

    /**
     * Fills dialog 2 from the info* fields before each display; every section (heading, underline,
     * text) is shown only when its text is non-empty, so the same layout serves streams and files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && infoView != null) {
                    TextView titleTextView = (TextView)infoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleString = infoTitle != null && infoTitle.length() > 0
                            ? infoTitle
                            : getString(R.string.track_has_no_title);
                        titleTextView.setText(titleString);
                    }

                    // Artist section; the album, year, stream-details and description sections
                    // below repeat the same show-or-hide pattern.
                    View artistBar = infoView.findViewById(R.id.artist_heading);
                    View artistUnderline = infoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistBar != null) {
                            artistBar.setVisibility(View.VISIBLE);
                        }
                        if (artistUnderline != null) {
                            artistUnderline.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistBar != null) {
                            artistBar.setVisibility(View.GONE);
                        }
                        if (artistUnderline != null) {
                            artistUnderline.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumBar = infoView.findViewById(R.id.album_heading);
                    View albumUnderline = infoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumBar != null) {
                            albumBar.setVisibility(View.VISIBLE);
                        }
                        if (albumUnderline != null) {
                            albumUnderline.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumBar != null) {
                            albumBar.setVisibility(View.GONE);
                        }
                        if (albumUnderline != null) {
                            albumUnderline.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearBar = infoView.findViewById(R.id.year_heading);
                    View yearUnderline = infoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearBar != null) {
                            yearBar.setVisibility(View.VISIBLE);
                        }
                        if (yearUnderline != null) {
                            yearUnderline.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearBar != null) {
                            yearBar.setVisibility(View.GONE);
                        }
                        if (yearUnderline != null) {
                            yearUnderline.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastBar = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderline = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.GONE);
                        }
                        if (shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionBar = infoView.findViewById(R.id.description_heading);
                    View descriptionUnderline = infoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.VISIBLE);
                        }
                        if (descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the new description
                            // text has been laid out; scrolling earlier would have nothing to
                            // scroll.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.GONE);
                        }
                        if (descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Showing dialog 3 starts the lookup for pendingItem. Live streams are queried by uri
            // unless that uri equals lastBadHtml, in which case info is shown at once with an
            // empty result; assets are read through a file descriptor and other items fetched
            // remotely. Each path ends in showTrackInfo through the callback.
            case 3: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            Radio112079Closure15 callback = new Radio112079Closure15(this, trackItem);
                            ShoutcastInfoTask getInfo = new ShoutcastInfoTask(callback);
                            trackInfoTask = getInfo;
                            getInfo.execute(new String[]{trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = trackItem;

                        Radio112079Closure16 callback = new Radio112079Closure16(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetInfoTask getInfo = new AssetInfoTask(callback);
                            trackInfoTask = getInfo;
                            try {
                                // Assets sit under the playlist folder when one is set: folder
                                // "music" with uri "a.mp3" opens "music/a.mp3"; with no folder the
                                // uri is used as is.
                                String path = trackItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                getInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio112079Closure17(this, trackItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask getInfo = new RemoteInfoTask(callback);
                            trackInfoTask = getInfo;
                            getInfo.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to look up, so a follow-up is posted
                    // to the handler instead.
                    if (handler != null) {
                        handler.post(new Radio112079Closure18(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Dialog 2 displays track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3
                        // entirely, so the next showDialog(3) builds it again and onPrepareDialog
                        // starts a fresh lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * True for a non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called when a lookup finishes, possibly off the UI thread, so the task and pending item are
     * cleared at once and all dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        String shoutcastInfoText;
                        // With a result, the title becomes the item title, two line breaks and the
                        // song title (or just the item title when the song title is empty), and
                        // the stream summary lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line; status 0 counts as offline.
                        if (result != null && result != TrackInfo.empty()) {
                            String newline = System.getProperty("line.separator");

                            String trackText;
                            if (result.getSongTitle().length() > 0) {
                                 trackText = item.title + newline + newline + result.getSongTitle();
                            }
                            else {
                                trackText = item.title;
                            }

                            infoTitle = trackText;

                            String onlineStatus = getString(result.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline);

                            shoutcastInfoText = onlineStatus + newline
                                + getString(
                                    R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners)
                                + newline
                                + getString(
                                    R.string.metadata_peak_listeners,
                                    result.peakListeners) + newline
                                + getString(
                                    R.string.metadata_max_listeners,
                                    result.maxListeners)
                                + newline
                                + getString(
                                    R.string.metadata_bitrate,
                                    result.bitrate);
                        }
                        else {
                            infoTitle = item.title;

                            shoutcastInfoText = "";
                        }

                        infoShoutcast = shoutcastInfoText;

                        // Artist, album and year are cleared so values from a previously shown
                        // item do not reappear, and the description comes from the item itself.
                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoDescription = item.description;
                        infoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * True only when a service is bound and holds a playlist describing the same list as the
     * screen; most UI updates and broadcasts are ignored otherwise.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing telephony service counts as having phone service; only a reported phone type of
     * NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager;
        telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setup order: inflate the controls into the stub, wire the buttons, set up the list, restore
     * saved fields, read auto-play extras, then obtain the playlist and apply colors. The playlist
     * comes either synchronously from resources or later through the playlist manager, unless that
     * service is already busy loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112079_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated controls' own id rather than replacing it, so findViewById
            // for the controls still works.
            controlStub.setInflatedId(View.NO_ID);
            View container = controlStub.inflate();
            if (container == null) {
                controlStub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getAccentColor(this);
        }

        // Set when the track info dialog was showing or being fetched
        boolean autoPlay = false;

        // The local autoPlay flag ends up true when track info was showing or being fetched before
        // recreation; it forces an immediate playlist load instead of accepting a day-old saved
        // copy.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autoPlay;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                autoPlay = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is only armed for a fresh launch; recreation and launches from a notification
        // leave current playback untouched.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // With the manager idle, an expandable list is loaded through it and a fixed list is built
        // here from the resource arrays, with repeat OFF and the current shuffle mode.
        if (!Radio112079_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio112079_track_types,
                R.array.Radio112079_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxPlaylistAgeMillisecs = showingTrackInfo || autoPlay
                                ? 0 : (1000 * 60 * 60 * 24);

                requestPlaylistLoad(maxPlaylistAgeMillisecs);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112079/radio_playlist_484517_504518_112079";
                builder = builder.withResources(
                    this,
                    R.array.Radio112079_track_files,
                    R.array.Radio112079_track_titles,
                    R.array.Radio112079_track_descriptions,
                    R.array.Radio112079_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        }
        else {
            // While the manager is busy, no new request is sent; the refresh flags are recomputed
            // on a fresh launch and the animation resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112079_track_types,
                        R.array.Radio112079_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio112079_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainerLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // The sentinel value asks applyToolbarColors to take its text color from the toolbar
        // theme.
        applyToolbarColors(0xffffffff);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists; an animation requested before the
        // menu was built is started now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Returns handled || super, so items that leave handled false, including both shuffle choices,
     * are still passed to the superclass after being applied.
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
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            // Share text prefers the service's now-playing text, ignoring the no-track placeholder
            // and appending the uri for remote items; without a service track it uses the
            // playlist's current item, and with nothing at all it falls back to the station name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getStationName(this, stationId))
                        : nowPlayingText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state, the fetch in progress and the refresh flags under the
     * same keys onCreate reads; the scroll offset is captured from the live view only while dialog
     * 2 is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Menu items carry the playlist position as their item id and the action as their group id,
     * matching how onCreateItemContextMenu adds them; an id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        switch (group) {
            // Track info: the item becomes the pending lookup and dialog 3 starts fetching it.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone, notification and alarm entries (groups 1 to 3) need write-settings access
            // first; once it is held saveTrackAs continues with the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAs(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the chosen item's text; a missing playlist or item shows an error toast
            // instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    String nowPlayingText;
                    int errorMessageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                    R.string.listening_to,
                                    StationNames.getStationName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {
                        Toast.makeText(
                                this,
                                errorMessageId,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download then play: a play PendingIntent is built for the cache service to fire when
            // the download finishes. Separate request codes from IdGenerator keep the load and
            // play PendingIntents from being merged with each other or with earlier ones that
            // differ only in extras.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playRequestCode = IdGenerator.next();

                        Intent playIntent = new Intent(
                            "com.galravik.usanycradio.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra(
                            "com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio112079_PlaylistManager.getActionPrefix());

                        final String audioItemCaption = audioItem.title;
                        if (audioItemCaption != null && !audioItemCaption.isEmpty()) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", audioItemCaption);
                        }

                        // The load intent travels inside the play intent so the playlist can be
                        // reloaded from its JSON file when playback starts.
                        Intent loadIntent = Radio112079_PlaylistManager.createLoadIntent(
                            this,
                            "Radio112079_playlist.json");

                        PendingIntent load = PendingIntent.getService(
                            this,
                            IdGenerator.next(),
                            loadIntent,
                            0);

                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", load);

                        PendingIntent play = PendingIntent.getService(
                            this,
                            playRequestCode,
                            playIntent,
                            0);

                        if (play != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with auto-play enabled.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, play);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra(
                                    "com.galravik.usanycradio.extra.FROM_URI",
                                    audioItem.uri);

                                intent.putExtra(
                                    "com.galravik.usanycradio.extra.AUTOPLAY",
                                    true);

                                intent.putExtra(
                                    "com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
                                    play);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;

            // Download only: same routing as above, but with auto-play off and no play intent.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                "com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra(
                                "com.galravik.usanycradio.extra.FROM_URI",
                                audioItem.uri);

                            intent.putExtra(
                                "com.galravik.usanycradio.extra.AUTOPLAY",
                                false);

                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups start playback of the chosen position.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (groups 16 and 17) only act when the chosen row is the current track
            // of the playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(playIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(playIntent);
                }
                break;

            // Reset: for the current track of the active playlist the service's playback is reset
            // too; in both branches the cached item number for that uri goes to 0 when the cache
            // service is bound, and the list is redrawn if anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the cached file, directly through the bound service or by a DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                "com.galravik.usanycradio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra(
                                "com.galravik.usanycradio.extra.FROM_URI",
                                audioItem.uri);

                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Binds AudioService unless a bind is done or in flight, and registers the audio, ringtone and
     * playlist manager receivers; each is created only when null, mirroring onStop, which
     * unregisters it and sets it back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.galravik.usanycradio.audio.action.START", null,
                    this, AudioService.class);

            startIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register the broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register the broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio112079.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register the broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio112079.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called here as well as on connect, so a connection that is still live shows current
        // state immediately.
        updatePlaybackUi();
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

    /**
     * When returning to an expandable list, an expanded but unsaved list is expanded again and a
     * saved one is reloaded if older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio112079_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position is stored on every pause so setupPlaylistView can restore it later.
        saveListScroll();

        retainingInstance = false;
    }

    /**
     * Tears down in reverse of onStart: saves the list unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters the receivers and stops the progress
     * chain. Cached title and seek bar views are dropped so they are looked up again after
     * restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio112079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }

        trackTitle = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info lookup and forgets the service before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 come from saveTrackAs; a grant carries out the save for
     * pendingItemIndex, code 3 again becoming sound type 4. The pending state is cleared for every
     * result, granted, refused or unrelated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen; if access is now held the recorded request
     * resumes through saveTrackAs, which then checks storage permission, otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingItemIndex != -1) {
                        saveTrackAs(pendingRequest, pendingItemIndex);
                    }
                }
                else {
                    pendingRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the screen's playlist to the service and starts it at the playlist's current
     * index. Previous and next go through the service while its playlist is active; otherwise they
     * only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        Intent playIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent playIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(playIntent);
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent playIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(playIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent playIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(playIntent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between sequential and shuffled order and confirms the new mode with a
                // toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public void onTrackClick(final int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the action as its group id and the row position as its item id, the pair
     * onContextItemSelected decodes. An invalid position yields an empty menu, and the ringtone
     * entry also requires phone capability.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The sentinel background value leaves the controls bar color unchanged; the text color is
     * passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int textColor) {
        if (toolbarBackgroundColor != 0xffffffff) {
            toolbarColor = toolbarBackgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Starts a rebuild of the list by the playlist manager: a template playlist with path, modes
     * and owner goes through the static slot, the resource array ids and target file go in the
     * intent, and the manager saves after expanding. The animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.galravik.usanycradio.Radio112079.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio112079_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112079/radio_playlist_484517_504518_112079";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio112079_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112079_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112079_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112079_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112079_track_types);

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112079_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is remembered in
     * refreshPending and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean needPendingStart = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            needPendingStart = true;
        }

        refreshPending = needPendingStart;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Attaches a new adapter or swaps the playlist into the existing one, restores the saved
     * scroll position, then consumes any pending auto-play in the same way as onServiceConnected.
     * Without a bound service the auto-play fields are left for onServiceConnected.
     */
    private void setupPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio112079));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                boolean playlistIsEmpty = !playlistMatches;
                // playlistIsEmpty is true when the service holds a different playlist, and playing
                // is true when the service is stopped or paused on that other playlist; only then
                // is the track started. autoPlayTrack is cleared either way.
                boolean playingStream = audioService.isPaused() && playlistIsEmpty;
                boolean playing = audioService.isStopped() || playingStream;
                if (playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending) {
                return;
            }
            else {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                boolean playlistIsEmpty = !playlistMatches;
                boolean playingStream = audioService.isPaused() && playlistIsEmpty;
                boolean playing = audioService.isStopped() || playingStream;
                if (playing) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the activity's own preferences
     * used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Missing saved state scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(
                "listIndex",
                0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, ignoring all of them unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateText = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioStateText);
                // Paused starts the blinking time; Playing and Preparing stop it and force the
                // time visible. Preparing also shows pause early and resets the position, and
                // Stopped resets it and clears the title unless it already reads no-track.
                switch (state) {
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }

                // Every state change redraws the rows, since they display per-track playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder; when the service is stopped and
                // the title shows real text, the title is blanked instead.
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            }
            else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a missing message leaves it unchanged.
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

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

    /**
     * Applies results from the playlist manager service to the screen and to AudioService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, from the old playlist: the new list is handed to the
                // service only when it has none or was playing the old one.
                boolean autoPlay = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlistTarget = Radio112079_PlaylistManager.getCurrentPlaylist();
                if (playlistTarget != null) {
                    // The loaded playlist takes over with repeat OFF and the current shuffle mode,
                    // is reconciled with the service, shown and saved again.
                    playlist = playlistTarget;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistTarget(playlist);
                    setupPlaylistView();
                    savePlaylistState();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on the new playlist gets the blinking time display right
                    // away.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is built again through expansion.
                expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED but without saving, since expansion was asked
                // to save its own result; the refresh animation ends whether or not a playlist
                // arrived.
                boolean autoPlay = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlistTarget = Radio112079_PlaylistManager.getCurrentPlaylist();
                if (playlistTarget != null) {
                    playlist = playlistTarget;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistTarget(playlist);
                    setupPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galravik.usanycradio.Radio112079.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure ends the refresh animation; other error statuses are
                // ignored here.
                String statusName = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Carries the service's playback position over to a newly loaded playlist before handing that
     * playlist to the service. A service playlist that neither matches the screen's playlist nor
     * describes the same list as the target makes it return early, leaving the service untouched.
     * A service with no playlist simply receives the target.
     */
    private void applyPlaylistTarget(Playlist playlistTarget) {
        if (audioService != null && playlistTarget != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                boolean isCurrentPlaylist = audioPlaylist.matches(playlist);
                if (!isCurrentPlaylist) {
                    if (!audioPlaylist.isSameAs(playlistTarget)) {
                        return;
                    }

                    // The service playlist's index is trusted only if it points at the item the
                    // service is playing; otherwise the target is searched for that item, then for
                    // its uri. Example: index 2 in the old list but the playing item is found at 5
                    // in the target, so the target's current index becomes 5.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = playlistTarget.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = playlistTarget.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (playlistTarget.isValidIndex(trackIndex)) {
                        playlistTarget.setCurrentIndex(trackIndex);
                    }
                }
                // The target takes over the service's playback state so rows show playing or
                // paused without waiting for a broadcast.
                playlistTarget.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlistTarget);
            audioService.playerType = 3;
        }
    }
}
