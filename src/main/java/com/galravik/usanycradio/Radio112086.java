/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and binds to AudioService,
 * which does the playback. The playlist is loaded, expanded and saved by sending intents to
 * Radio112086_PlaylistManager, and an AudioCacheService is used once its connection supplies one.
 * Results come back as local broadcasts, and the inner receivers turn them into updates of the
 * play/pause buttons, seek bar, elapsed time and title. The activity and the service can share one
 * Playlist object, so most handlers first check isPlayingThisPlaylist before they act on service
 * state. onStart binds and registers the receivers, and onStop unbinds, unregisters and drops
 * cached views. Track context menus lead to an info dialog, sharing, download commands, and
 * setting a track as a system sound after the needed permissions are granted.
 */
package com.galravik.usanycradio;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio112086 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Handles the player service's broadcasts. Every action is ignored unless the service holds a
     * playlist that isSameAs this screen's list, so broadcasts about another screen's playback
     * leave these controls untouched. The receiver runs on the main thread through
     * LocalBroadcastManager, so it may change views directly.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(
                        action)) {
                    // Change of playback state (playing/paused/stopped)
                    String stateName = intent.getStringExtra(
                            "com.galravik.usanycradio.extra.STATE");
                    intent.getIntExtra(
                            "com.galravik.usanycradio.extra.PLAYER_TYPE",
                            0);
                    // The state extra must name an AudioService.PlaybackState constant. valueOf
                    // throws NullPointerException when the extra is missing and
                    // IllegalArgumentException when the name is unknown, so the sender must always
                    // include a valid name.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);

                    switch (state) {
                        // Playing refreshes the title, time and progress through updatePlaybackUi
                        // and shows the pause button. It also stops the paused-state blinker and
                        // forces the time view visible, because stopping the blinker can leave the
                        // view in its hidden half.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView
                                            .setVisibility(
                                                    View.VISIBLE);
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing text and resets the bar and
                        // time to zero. The new track has no position yet, and the old track's
                        // values would otherwise stay on screen until the first tick.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService
                                        .getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView
                                            .setVisibility(
                                                    View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Paused swaps back to the play button and starts the blinker, which
                        // toggles the elapsed-time view on each tick so the frozen time flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast that arrives
                            // after a restart looks the bar up again before resetting it to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(
                                        R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView
                                            .setVisibility(
                                                    View.VISIBLE);
                                }
                            }
                            // The title is blanked only when it isn't already the no-track text. A
                            // stopped player that never had a track therefore keeps showing that
                            // message, and a null statusText leaves the title untouched.
                            if (statusText != null
                                    && !statusText
                                    .equals(
                                            getString(
                                                    R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break; // do nothing
                    }

                    // Notify the list's adapter
                    RecyclerView.Adapter adapter = playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Seek position changed (in the track being
                    // played)
                    if (seekBar != null) {
                        // The position extra defaults to 0 when it is absent. The same number
                        // drives the bar progress and, after TimeFormatter formats it, the
                        // elapsed-time text.
                        int newPosition = intent.getIntExtra(
                                "com.galravik.usanycradio.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter
                                .format(newPosition));
                    } else {
                        // With no seek bar found (for example before the controls were inflated)
                        // only the time text follows the position.
                        int newPosition = intent.getIntExtra(
                                "com.galravik.usanycradio.extra.SEEK_POSITION",
                                0);
                        setCurrentTimeText(TimeFormatter
                                .format(newPosition));
                    }
                } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // The text to show for the currently playing
                    // track
                    String text = intent.getStringExtra(
                            "com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track string. A real text that
                    // arrives while the service is Stopped is blanked, unless the title already
                    // reads no-track (or statusText is null), in which case the new text is shown
                    // as it came.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            &&
                            audioService
                                    .getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // Nothing to update
                } else if ("com.galravik.usanycradio.broadcast.ERROR"
                        .equals(action)) {
                    // Getting error text for the currently playing
                    // track
                    String error = intent
                            .getStringExtra(
                                    "com.galravik.usanycradio.extra.ERROR_MESSAGE");
                    // A null message keeps the current title; otherwise the error replaces the
                    // track title until the next title change.
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Accepts cache-service broadcasts and takes no action on them.
     */
    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            // Consume broadcasts
        }
    }

    public class SetRingtoneReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();

            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this activity's
     * playlist and is offered to the service. A failed load starts an expansion from resources,
     * and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            boolean currentIsPlaylist;

            if ("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it describes the old list. It is true
                // when the service has no list, or has one that isSameAs the old list; in that
                // case the service should switch to the new object as well.
                currentIsPlaylist = audioService != null
                        && (audioService
                        .getPlaylist() == null
                        || audioService
                        .getPlaylist()
                        .isSameAs(
                                playlist));

                // Repeat is reset to OFF and shuffle comes from getPlaylistMode, overwriting
                // whatever modes the loaded object carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes its result through a static current-playlist slot, not
                // through the intent. A null slot means nothing usable came back, and the
                // broadcast then changes nothing.
                Playlist localPlaylist = Radio112086_PlaylistManager
                        .getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view update so that, when the service is playing, the new
                    // list's current index points at the playing track before the rows are drawn.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    // Writing the list back also republishes it as the manager's current playlist
                    // (savePlaylist sets that slot before sending SAVE).
                    savePlaylist();
                    // syncServicePlaylist can return early without giving the service anything,
                    // when the service's list matches neither the old nor the new one. This second
                    // hand-over makes sure a service that had no list, or the old list, now holds
                    // the new object.
                    if (currentIsPlaylist) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // When this list is loaded while its playback is paused, the blinker is
                    // started here. That gives the same visual state a Paused broadcast would have
                    // produced.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState showPlayerState = audioService
                                .getState();
                        if (showPlayerState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Could not load a saved playlist - expand the
                // default playlist
                refreshPlaylist();
            } else if ("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as the loaded case, with two differences. The list isn't saved
                // here, because refreshPlaylist already asks the manager to save after expanding.
                // The refresh animation stops even when no list came back.
                currentIsPlaylist = audioService != null
                        && (audioService
                        .getPlaylist() == null
                        || audioService
                        .getPlaylist()
                        .isSameAs(
                                playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio112086_PlaylistManager
                        .getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    if (currentIsPlaylist) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant, and valueOf throws on any
                // other name. Only ERROR_EXPANDING has an effect: it ends the animation that
                // refreshPlaylist started.
                String status = intent
                        .getStringExtra(
                                "com.galravik.usanycradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);

                    switch (playlistStatus) {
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
     * Background pass that reconciles each track's cache record with the files on disk and with
     * the live player state. It returns true when any record changed, so onPostExecute knows to
     * redraw. host must be set before execute. Every field is read through host from the worker
     * thread, and onStop cancels the task with cancel(true).
     */
    final class CacheSyncTask extends
            AsyncTask<Object, String, Boolean> {
        Radio112086 host;

        @Override
        protected final Boolean doInBackground(
                Object... params) {
            boolean listUpdated = false;
            // With no playlist or no cache service there is nothing to reconcile, and the result
            // stays false.
            if (host.playlist != null
                    && host.cacheService != null) {
                // storeFiles decides whether a cached flag may stay set. cacheQueue decides
                // whether queued tracks start downloading during this pass.
                boolean storeFiles = CacheSettings.isEnabled();
                boolean cacheQueue = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // When the service is playing some other list, matchItem is the empty item, so
                    // no track in this list counts as the playing one.
                    boolean currentIsPlaylist = host.playlist
                            .isSameAs(
                                    host.audioService
                                            .getPlaylist());
                    // Get the currently playing track
                    AudioItem matchItem = currentIsPlaylist
                            ? host.audioService
                            .getCurrentItem()
                            : AudioItem
                                    .empty();
                    int count = host.playlist
                            .size();

                    // The loop checks isCancelled on each track, so a cancel from onStop stops the
                    // pass between tracks instead of running through the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the track from the displayed list
                        AudioItem track = host.playlist
                                .getItem(i);

                        if (track != null) {
                            String playlistFilename = track.uri;
                            boolean itemMatchesPlaying = track
                                    .isSameAs(matchItem);

                            // Only tracks that already have a cache record go through the flag and
                            // state checks. The play-state update further down also covers tracks
                            // without a record.
                            if (host.cacheService
                                    .isCached(
                                            playlistFilename)) {
                                CacheItem cacheItem = host.cacheService
                                        .getCacheItem(
                                                playlistFilename);

                                // A cached flag survives only when caching is enabled and the file
                                // exists. Example: caching turned off with the file still on disk
                                // clears the flag; caching on with the file deleted clears it too.
                                if (cacheItem.cached) {
                                    // The entry is flagged as cached
                                    if (!(storeFiles
                                            && host.isCacheFilePresent(
                                                    cacheItem.fileName))) {
                                        // the cache copy no longer exists - or
                                        // the caching option is off
                                        host.cacheService
                                                .setItemFlag(
                                                        playlistFilename,
                                                        false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The entry is not flagged as cached
                                    if (storeFiles
                                            && host.isCacheFilePresent(
                                                    cacheItem.fileName)) {
                                        // The cache copy exists - and the
                                        // caching option is on
                                        host.cacheService
                                                .setItemFlag(
                                                        playlistFilename,
                                                        true);
                                    } else {
                                        // The cache copy doesn't exist - but the
                                        // status says it does
                                        host.cacheService
                                                .setItemStatus(
                                                        playlistFilename,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    // Both branches for a DOWNLOADED record change it: the flag is
                                    // set when the file is there, or the state goes back to NONE
                                    // when it isn't. So the list is always marked as updated.
                                    listUpdated = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on,
                                // and only if the track can be downloaded and isn't a live stream.
                                if (cacheQueue
                                        &&
                                        itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()
                                            &&
                                            !track.type
                                                    .isLiveStream()) {
                                        host.cacheService
                                                .downloadFile(
                                                        track.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING
                                        ||
                                        itemStatus == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record is stale when the service
                                    // isn't on this list or is on another track, so it is set to
                                    // STOPPED.
                                    if (!currentIsPlaylist
                                            || !itemMatchesPlaying) {
                                        // The player isn't operating on the
                                        // displayed playlist, or it is
                                        // operating on a different track
                                        host.cacheService
                                                .setItemStatus(
                                                        playlistFilename,
                                                        CacheItem.CacheState.STOPPED);
                                        listUpdated = true;
                                    }
                                }

                            }

                            // The track the service is playing from this list takes its state from
                            // the player: STREAMING or PLAYING while playing, and PAUSED while
                            // paused. Any other player state leaves the record as it was.
                            if (currentIsPlaylist
                                    && itemMatchesPlaying) {
                                // The item being played exists in the displayed
                                // playlist
                                CacheItem.CacheState playerStatus = null;

                                if (host.audioService
                                        .isPlaying()) {
                                    if (host.audioService
                                            .isStreaming()) {
                                        playerStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (host.audioService
                                        .isPaused()) {
                                    playerStatus = CacheItem.CacheState.PAUSED;
                                }

                                if (playerStatus != null) {
                                    host.cacheService
                                            .setItemStatus(
                                                    playlistFilename,
                                                    playerStatus);

                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the file and flag checks run. Play-state records
                    // are left alone because there is no player to compare them with.
                    int count = host.playlist
                            .size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the track from the displayed list
                        AudioItem track = host.playlist
                                .getItem(i);

                        if (track != null) {
                            String playlistFilename = track.uri;

                            if (host.cacheService
                                    .isCached(
                                            playlistFilename)) {
                                CacheItem cacheItem = host.cacheService
                                        .getCacheItem(
                                                playlistFilename);

                                if (cacheItem.cached) {
                                    // The entry is flagged as cached
                                    if (!(storeFiles
                                            && host.isCacheFilePresent(
                                                    cacheItem.fileName))) {
                                        host.cacheService
                                                .setItemFlag(
                                                        playlistFilename,
                                                        false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The entry is not flagged as cached
                                    if (storeFiles
                                            && host.isCacheFilePresent(
                                                    cacheItem.fileName)) {
                                        host.cacheService
                                                .setItemFlag(
                                                        playlistFilename,
                                                        true);
                                    } else {
                                        host.cacheService
                                                .setItemStatus(
                                                        playlistFilename,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return listUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(
                Boolean result) {
            // Rows are redrawn only for a pass that finished and changed something. A cancelled
            // task skips the redraw even if it had already updated some records.
            if (!isCancelled() && result) {
                if (host.playlistView != null) {
                    RecyclerView.Adapter adapter = host.playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Builds share text for a track: the title, then the non-empty artist, album and year in
     * parentheses, separated by commas, then the address for remote items, all wrapped in the
     * listening_to string. With no title only the address is used, and with neither listening_to
     * receives an empty argument. Example: title "T", album "B", year "Y", local item gives
     * listening_to("T (B, Y)").
     */
    private String describeTrack(
            AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasYear = year != null && year
                        .length() > 0;

                // The opening parenthesis is added only when at least one of artist, album or year
                // is present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // For a remote item the address follows the decorated title, separated by one
                // space, so the shared text points to where the stream can be found.
                if (audioItem.isRemote()) {
                    // Append the track's address
                    trackDescription = (title.length() > 0 ? title + " " : title)
                            + audioItem.uri;
                } else {
                    trackDescription = title;
                }

            } else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to,
                trackDescription);
    }

    /**
     * Shared helper used here to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not resolved yet. onCreate fills it from StationNames.getAccentColor, and it is
     * passed to StationNames.getStationName when share text falls back to the station name.
     */
    int themeColor = -1;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Set when playerConnection connects and cleared in onDestroy. Clicks and broadcasts can
     * arrive before binding, so almost every path checks it for null.
     */
    private AudioService audioService;
    /**
     * The list shown in the RecyclerView. After onServiceConnected finds the two lists the same,
     * this is the very object the service holds, so the service's index and state changes appear
     * here directly.
     */
    private Playlist playlist;
    private CacheSession pendingTask;
    private CacheSyncTask syncTask;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters and clears it. That keeps a restart from
     * registering the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. serviceBinding
     * marks a bind request already in flight, so onStart and playTrack don't send a second one
     * before the first connects.
     */
    private boolean serviceBound;

    /**
     * Second step of setting a system sound, reached once write-settings access exists: it checks
     * the storage write permission, then either sets the sound at once or asks for the permission.
     * ringtoneType doubles as the permission request code, so onRequestPermissionsResult can tell
     * which sound was meant. The pending fields keep the request across the dialogs and return to
     * -1 on refusal, cancel or completion.
     */
    private void requestSoundPermissionAndSet(int ringtoneType,
                                              int trackPosition) {
        mPendingRingtonePermissionRequest = ringtoneType;
        mPendingTrackPosition = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(
                Radio112086.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, a rationale dialog comes first when the system reports that one
        // should be shown; otherwise the system prompt opens straight away.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            Radio112086.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Warn user why permission is needed
                String message = getString(
                        R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    // The stored pending request is used as the request code. It
                                    // equals ringtoneType, which was stored just above.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio112086
                                                                .this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        mPendingRingtonePermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing drops the pending request, so a
                                        // later activity result can't act on it.
                                        mPendingRingtonePermissionRequest = -1;
                                        mPendingTrackPosition = -1;
                                        break;
                                    default:
                                        mPendingRingtonePermissionRequest = -1;
                                        mPendingTrackPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                mPendingRingtonePermissionRequest = -1;
                                mPendingTrackPosition = -1;
                            }
                        });
            } else {
                // Initiate the request and handle the result in
                // onRequestPermissionsResult
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                ringtoneType);
            }
        } else {
            // Request codes 1, 2 and 3 map to setSystemSound modes 1, 2 and 4 (ringtone,
            // notification, alarm). Any other code sets nothing, but the pending request is still
            // cleared.
            switch (ringtoneType) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setSystemSound(trackPosition, 1);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setSystemSound(trackPosition, 2);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setSystemSound(trackPosition, 4);
                    break;
                default:
                    break;
            }
            mPendingRingtonePermissionRequest = -1;
            mPendingTrackPosition = -1;
        }
    }

    /**
     * The info dialog's content is kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill dialog 2 after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched. It is saved in the bundle, and onCreate
     * takes a saved item as a sign that track info is being restored.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Address that hasNewHtml treats as not new. A live stream at this address skips the metadata
     * request and goes straight to the empty-info dialog.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the playlist manager (loaded or expanded) instead of being
     * built directly from resource arrays. It gates saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that didn't come from a notification. At the first moment both the
     * playlist and the service exist, track 0 plays if the player is stopped, or paused on another
     * list, and then the flag clears.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    boolean showingTrackInfo;
    private static final int TRACK_INFO = 6;
    /**
     * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * starts it once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private View trackInfoView;

    // Playlist
    private void startPlaylistLoad(long maxExpirationAgeMillisecs) {
        // Asks the playlist manager to load the saved JSON file. maxExpirationAgeMillisecs goes
        // along as the maximum age of a saved copy to accept, and the outcome comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent(
                "com.galravik.usanycradio.Radio112086.PlaylistManager.action.LOAD",
                null, this,
                Radio112086_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112086_playlist.json");
        serviceIntent.putExtra(
                "com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxExpirationAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Called when a track-info fetch ends. It clears the fetch state, then on the main thread
     * swaps the progress dialog for the info dialog. A real TrackInfo adds the stream's current
     * song under the title, after a blank line, and fills the stream-info text with online status,
     * current and unique listeners, peak, maximum and bitrate. Otherwise only the title and
     * description are shown.
     */
    private void showTrackInfo(
            final AudioItem audioItem,
            final TrackInfo info) {
        // Fetch state is cleared first, so a save that happens now no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog destroys the progress dialog (id 3) instead of just hiding it,
                    // so the next fetch builds a fresh one and onPrepareDialog starts a new task.
                    removeDialog(3);
                    String description = "";
                    // empty() is compared by reference, so only the object that empty() returns
                    // counts as no info; any other TrackInfo is formatted.
                    if (info != null
                            && info != TrackInfo.empty()) {
                        String newline = System.getProperty(
                                "line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    audioItem.title
                                            +
                                            newline
                                            + newline +
                                            info.getSongTitle();
                        } else {
                            trackInfoTitle =
                                    audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        description = getString(
                                info.status != 0
                                        ? R.string
                                        .metadata_status_online
                                        : R.string
                                        .metadata_status_offline)
                                + newline
                                + getString(
                                R.string
                                        .metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + newline
                                + getString(
                                R.string
                                        .metadata_peak_listeners,
                                info.peakListeners)
                                + newline
                                + getString(
                                R.string
                                        .metadata_max_listeners,
                                info.maxListeners)
                                + newline
                                + getString(
                                R.string
                                        .metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are cleared so values from an earlier info dialog
                    // don't reappear under this track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use only. onPrepareDialog refills
                    // it from these fields every time it is shown.
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static entry points that act on a given activity instance. Each clear method resets its
     * field and returns the cleared value, so a caller can reset a field and take its new value in
     * one expression.
     */
    static void showTrackInfo(Radio112086 radio, AudioItem audioItem, TrackInfo info) {
        radio.showTrackInfo(audioItem, info);
    }

    static int clearTrackInfoScrollY(Radio112086 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112086 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112086 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the path resolved by the
     * service exists. A null or empty name returns false without touching the file system.
     */
    private boolean isCacheFilePresent(String cacheFilename) {
        return cacheService != null
                && cacheFilename != null
                && cacheFilename.length() > 0
                && new File(cacheService.getCachePath(cacheFilename)).exists();
    }

    /**
     * Gives the service a freshly loaded list while keeping its current index on the track the
     * service is playing. If the service's list neither matches the shown playlist nor isSameAs
     * the new one, it returns and gives the service nothing. Otherwise the index is realigned when
     * needed, the playback state is copied, and the service takes the new list.
     */
    private void syncServicePlaylist(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();
                // Callers set playlist to localPlaylist before this call, so both tests look at
                // the new list. A match means no realignment is needed.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(localPlaylist)) {
                        return;
                    }
                    // The order of items in the list may have changed
                    int index = serviceList.getCurrentIndex();

                    // The service's own index is kept only when the item at that index is the one
                    // it is playing. Otherwise the playing item is searched for in the new list,
                    // first by value and then by uri. A failed search gives -1, which isValidIndex
                    // rejects, so the new list keeps the index it came with.
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // search for the current item by value or Uri
                            index = localPlaylist.indexOf(
                                    currentItem);

                            if (index == -1) {
                                index = localPlaylist.indexOfUri(
                                        currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (localPlaylist.isValidIndex(index)) {
                        localPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and saveListPosition
                // report what the player is doing.
                localPlaylist.playbackState = audioService
                        .getState();
            }
            // Update the service with the new playlist
            audioService.setPlaylist(
                    localPlaylist);
            audioService.playerType = 3;
        }
    }

    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * -1 means no sound-setting request is pending. These two fields carry the sound type and the
     * track index across the permission dialog, the system prompt and the settings screen.
     */
    private int mPendingRingtonePermissionRequest = -1;
    private int mPendingTrackPosition = -1;

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * with back or a touch outside reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new
                android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder
                .create();

        dialog.show();
    }

    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this list, so playback of another screen's list shows play here. The buttons
     * are looked up lazily because they can be missing before the controls are inflated.
     */
    private void updatePlayPauseButtons(
            boolean isPlaying) {
        boolean showPause = isPlaying
                && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(
                        View.GONE);
            } else {
                playButton.setVisibility(
                        View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if(pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(
                        View.VISIBLE);
            } else {
                pauseButton.setVisibility(
                        View.GONE);
            }
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null address counts as new.
     */
    private boolean hasNewHtml(String url) {
        return url != null
                && !url.equals(lastBadHtml);
    }

    // Provide user feedback - usually a toast
    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        Radio112086.this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is played and reset as
     * soon as both the service and the playlist are ready, and it takes precedence over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * The binder holds the service through serviceRef. On connect, the controls are refreshed, a
     * paused shared list restarts the blinker, the two playlists are reconciled, and any pending
     * auto-play is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // This activity is attaching to a service that is playing
                    // this playlist
                    AudioService.PlaybackState showPlayerState = audioService
                            .getState();
                    if (showPlayerState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Synchronize this activity's playlist with the service
                Playlist serviceList = audioService
                        .getPlaylist();

                // An empty service takes this activity's list. If the service already holds the
                // same list, this activity adopts the service's object and hands it to the
                // adapter, so the service's index and state changes show here. A different list is
                // left alone.
                if (serviceList == null
                        || serviceList.size() == 0) {
                    audioService
                            .setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(
                            false);
                } else {
                    if (playlist.isSameAs(
                            serviceList)) {
                        // The playlists are the same
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(
                                false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView
                                        .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(
                                    serviceList);
                        }
                    }
                }

                // Auto-play runs here when the service connects after the playlist was ready;
                // updatePlaylistView covers the opposite order. An explicit autoPlayTrack plays
                // here whatever the player's state, and both flags are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean currentIsPlaylist = playlist
                            .isSameAs(audioService.getPlaylist());
                    // Track 0 starts only when the player is stopped, or paused on a different
                    // list. A stream that is already running, or paused on this list, is not
                    // restarted.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !currentIsPlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(
                ComponentName arg0) {
            // Only serviceBound changes on disconnect; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the service at the shared cache data file, then passes this screen's own
            // cache file name to mergeAndDelete.
            cacheService.selectCache(
                    "audio_cache.dat");
            cacheService.mergeAndDelete(
                    "Radio112086_cache.dat");
        }

        @Override
        public void onServiceDisconnected(
                ComponentName arg0) {
            // Disconnecting clears the bound flag and pendingTask; cacheService itself keeps its
            // reference.
            cacheBound = false;
            pendingTask = null;
        }
    };

    private AudioCacheService cacheService;

    /**
     * Each tick flips currentTimeView between visible and invisible, and blinkVisible holds the
     * state for the next tick, so the time flashes while paused. Code that stops the blinker sets
     * the view visible itself, because stopping can leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView
                            .setVisibility(
                                    View.VISIBLE);
                } else {
                    currentTimeView
                            .setVisibility(
                                    View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * These flags decide which sound and share entries the track context menu offers, and
     * onContextItemSelected checks them again. With these values only share and track info appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being built on the main thread, so runnables posted to it run
     * there and may touch views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Updates the controls once a second while playing: it reads the service position, sets the
     * bar and time, and reposts itself only while the service is still playing, so a pause or stop
     * ends the loop on its own. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seekbar position
                    int currentPosition = audioService
                            .getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(
                                currentPosition);
                        String formattedDuration = TimeFormatter
                                .format(currentPosition);
                        setCurrentTimeText(
                                formattedDuration);
                    } else {
                        seekBar.setProgress(
                                currentPosition);
                        setCurrentTimeText(
                                "0:00");
                    }
                    if (audioService
                            .isPlaying()) {
                        seekBar.postDelayed(
                                progressRunnable,
                                1000);
                    }
                } else {
                    int currentPosition = audioService
                            .getPosition();

                    if (currentPosition != -1) {
                        String formattedDuration = TimeFormatter
                                .format(currentPosition);
                        setCurrentTimeText(
                                formattedDuration);
                    } else {
                        setCurrentTimeText(
                                "0:00");
                    }
                    if (audioService
                            .isPlaying()) {
                        currentTimeView.postDelayed(
                                progressRunnable,
                                1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use, and does nothing when the layout has none.
     */
    private void setCurrentTimeText(
            String formattedDuration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(
                    formattedDuration);
        }
    }

    private int lastRotation = -1;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with no_track
     * to decide whether a stop should blank the title.
     */
    private String statusText;

    private int controlColor = 0xdfffffff;
    private int toolbarControlColor = 0xdfffffff;
    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
     * From M on, Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A device that reports PHONE_TYPE_NONE has no telephony for a ringtone to ring on. A missing
     * TelephonyManager is treated as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting sounds needs external storage in the MEDIA_MOUNTED state; read-only or removed media
     * don't count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * True when the service holds a list that isSameAs the shown one. This test gates broadcast
     * handling, prev/next routing, pause visibility and UI refreshes.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * First step when system settings can't be written yet. It explains why, then on OK opens the
     * system write-settings screen for this package. onActivityResult continues the stored request
     * when the user returns.
     */
    private void requestWriteSettingsPermission(
            int ringtoneType,
            int trackPosition) {
        mPendingRingtonePermissionRequest = ringtoneType;
        mPendingTrackPosition = trackPosition;
        String message = getString(
                R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse(
                                                "package:com.galravik.usanycradio"));
                                startActivityForResult(
                                        intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingRingtonePermissionRequest = -1;
                                mPendingTrackPosition = -1;
                                break;
                            default:
                                mPendingRingtonePermissionRequest = -1;
                                mPendingTrackPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        mPendingRingtonePermissionRequest = -1;
                        mPendingTrackPosition = -1;
                    }
                });
    }
    /**
     * Picks the control tint: -1 means the toolbar theme's text colour (the default stays if the
     * theme attribute is absent), and any other value is used as given. toolbarControlColor
     * becomes the theme's accent colour, with controlColor as fallback. The tint then goes to
     * play, pause, stop, title and time, each looked up fresh by id.
     */
    private void applyToolbarColor(
            int actionbarColor) {
        if (actionbarColor == -1) {
            int playbackTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (playbackTheme != 0) {
                this.controlColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemeStyle(this, playbackTheme));
            }
        } else {
            this.controlColor = actionbarColor;
        }
        toolbarControlColor = this.controlColor;
        int playbackTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (playbackTheme != 0) {
            toolbarControlColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemeStyle(this, playbackTheme), this.controlColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * mode is 1 for ringtone, 2 for notification and 4 for alarm, matching getSoundTypeLabel,
     * which throws for any other value. Live streams can't become sounds, and a ringtone needs a
     * phone. The work itself is done by SetRingtoneService, which receives the item, the playlist
     * folder and the mode. Each failure shows a long toast.
     */
    private void setSystemSound(int trackPosition,
                                int mode) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(
                                                mode)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneAvailable()
                            &&
                            mode == 1) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent serviceIntent = new Intent(
                                this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra(
                                "com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE",
                                mode);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(
                                    mode)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved across
     * recreation.
     */
    private void setTrackTitle(
            String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Marks index as current, hands the service this playlist and sends its play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the service isn't
     * connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                .getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the service that controls audio playback
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            serviceIntent.putExtra(
                    "com.galravik.usanycradio.extra.TRACK_INDEX",
                    index);
            startService(serviceIntent);

            // Dropping the view reference makes updatePlaybackUi reload the title from the
            // service's now-playing text.
            trackTitleView = null;

            // When not bound, the same play intent is used for binding, and onServiceConnected
            // refreshes the controls once the connection is made.
            if (!serviceBound) {
                serviceBinding = true;
                // Bind player to the service
                bindService(serviceIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Any mode other than 1, 2 or 4 throws IllegalArgumentException, so callers may only pass one
     * of those three values.
     */
    private String getSoundTypeLabel(int mode) {
        int itemLabel;

        switch (mode) {
            case 1:
                itemLabel = R.string.ringtone;
                break;
            case 2:
                itemLabel = R.string.notification_sound;
                break;
            case 4:
                itemLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + mode);
        }

        return getString(itemLabel);
    }

    private static String getEventPrefix() {
        return "Radio".toLowerCase()
                + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that is no longer bound, are
     * ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Places a playlist built for this screen's path, without the resource arrays, in the
     * manager's current slot. Then it asks the manager to expand the file, title, description and
     * type arrays and save the result under the JSON name. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void refreshPlaylist() {
        Intent serviceIntent = new Intent(
                "com.galravik.usanycradio.Radio112086.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio112086_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112086/radio_playlist_484517_504518_112086";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio112086_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra(
                "com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112086_track_files);
        serviceIntent.putExtra(
                "com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112086_track_titles);
        serviceIntent
                .putExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio112086_track_descriptions);
        serviceIntent
                .putExtra(
                        "com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio112086_track_types);
        serviceIntent.putExtra(
                "com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112086_playlist.json");
        serviceIntent.putExtra(
                "com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current playlist, then
     * restores the saved scroll row. If the service is already bound, it also settles pending
     * auto-play: autoPlayTrack first, else track 0, each only when the player is stopped or paused
     * on another list. Both flags are cleared either way.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    Radio112086.this,
                    Radio112086.this,
                    playlist,
                    R.layout.audio_list_row_radio112086);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter currentAdapter = (PlaylistAdapter) playlistView
                    .getAdapter();
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean currentIsPlaylist = playlist
                            .isSameAs(
                                    audioService
                                            .getPlaylist());

                    if (audioService.isStopped()
                            ||
                            audioService
                                    .isPaused()
                                    &&
                                    !currentIsPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean currentIsPlaylist = playlist
                            .isSameAs(
                                    audioService
                                            .getPlaylist());

                    if (audioService.isStopped()
                            ||
                            audioService
                                    .isPaused()
                                    &&
                                    !currentIsPlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist object, then stores its name
     * under PLAYLIST_MODE with a synchronous commit. A non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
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
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Repeat goes through the service's setter and onto this playlist, and its name is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Preferences file looked up by this name, so any screen using the same name reads the same
     * stored modes.
     */
    private static final String PLAYER_PREFERENCES =
            "com.galravik.usanycradio.AudioActivity";

    private PlayerType playerMode = PlayerType.STREAM;

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES,
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the row saved by saveListPosition from this activity's private preferences (default 0)
     * and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(
                MODE_PRIVATE);

        if (preferences != null) {
            int mListIndex = preferences
                    .getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager
                        .scrollToPosition(mListIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing NO_POSITION (for example an empty list) as 0,
     * along with the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        // Persist the scroll position between sessions
        if (layoutManager != null) {
            int mListIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (mListIndex == RecyclerView.NO_POSITION) {
                mListIndex = 0;
            }
            SharedPreferences settings = getPreferences(
                    MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", mListIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit(); // Go ahead and commit the changes
                }
            }
        }
    }

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * The group id names the action and the item id carries the row index, which
     * onContextItemSelected reads back. An invalid index builds no menu. Sound entries depend on
     * the allowed flags, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu, int index) {
        if (playlist == null
                || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; without one the header falls
            // back to a generic title.
            menu.add(TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(
                    1,
                    index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(
                    2,
                    index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(
                    3,
                    index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112086_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * still pending, the flow moves on to the storage permission step; otherwise the pending
     * request is dropped. The base class still receives every result.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // The user granted this permission
                    if (mPendingRingtonePermissionRequest != -1
                            &&
                            mPendingTrackPosition != -1) {
                        requestSoundPermissionAndSet(
                                mPendingRingtonePermissionRequest,
                                mPendingTrackPosition);
                    }
                } else {
                    mPendingRingtonePermissionRequest = -1;
                    mPendingTrackPosition = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode,
                data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Handles the control buttons. Play sends the service this list's current index (0 with no
     * list). Prev and next go to the service only when it is playing this list; otherwise they
     * move this list's own index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Handing over the playlist first means pressing play after another screen was playing
            // switches the service to this list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start the service that controls audio playback
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    serviceIntent
                            .putExtra(
                                    "com.galravik.usanycradio.extra.TRACK_INDEX",
                                    playlist != null ?
                                            playlist.getCurrentIndex()
                                                    : 0);
                    serviceIntent
                            .putExtra(
                                    "com.galravik.usanycradio.extra.PLAYER_TYPE",
                                    3);
                    startService(serviceIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                playlistView
                                        .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Radio112086.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(
                                Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                playlistView
                                        .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Radio112086.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode next;

                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE based on
                // getPlaylistMode and toasts the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    next = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(next,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    next = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(next,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode next = Playlist.RepeatMode.OFF;

                switch (next) {
                    case OFF:
                        next = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(next, getString(
                                R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        next = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(next, getString(
                                R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        next = Playlist.RepeatMode.OFF;
                        setRepeatMode(next,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break; // do nothing
                }
            }
        }
    }

    /**
     * The item id is the row index set when the menu was built, and the group id picks the action.
     * Groups this switch doesn't list go to the base class. Handled groups return true even when
     * their checks stop them from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound takes two permission steps: write-settings access through
                    // the system screen first, then the storage write permission. Each step stores
                    // the pending type and row.
                    if (ringtoneAllowed) {
                        // Setting a system sound needs the WRITE_SETTINGS
                        // permission first
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(
                                    1,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(
                                    2,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(
                                    3,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    3,
                                    index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Share item context menu
                        Intent shareIntent =
                                null;
                        if (playlist != null) {
                            AudioItem currentItem =
                                    playlist
                                            .getItem(index);

                            if (currentItem != null) {
                                String text =
                                        describeTrack(
                                                currentItem);
                                String message =
                                        text.length() == 0
                                                ? getString(
                                                R.string.listening_to,
                                                StationNames
                                                        .getStationName(
                                                                this,
                                                                themeColor))
                                                : text;
                                // The text goes out as plain text through ACTION_SEND, and the
                                // system picks the receiving app.
                                shareIntent =
                                        new Intent(
                                                Intent.ACTION_SEND);
                                shareIntent
                                        .setType(
                                                "text/plain");
                                shareIntent
                                        .putExtra(
                                                Intent.EXTRA_TEXT,
                                                message);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(
                                    shareIntent);
                        }
                    }
                    break;
                // Stores the item, then shows the progress dialog. onPrepareDialog for id 3 starts
                // the fetch from trackInfoItem, so the item must be set before showDialog.
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist
                                        .getItem(index);
                        if (audioItem != null) {
                            trackInfoItem =
                                    audioItem;
                            showDialog(
                                    3);
                        }
                    }

                    break;
                // Queues a download that starts playback when it completes. The autoplay
                // PendingIntent targets AudioService's play action with this row, the player type,
                // the playlist id, the manager prefix and the title. It also carries a second
                // PendingIntent that sends the manager's load intent for the saved file. Each
                // PendingIntent gets its own IdGenerator request code, so neither reuses the
                // other's extras.
                case 11:
                    // Download the track and play it when ready
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist
                                        .getItem(index);

                        if (audioItem != null &&
                                audioItem
                                        .isDownloadable()
                                &&
                                !audioItem.type
                                        .isLiveStream()) {
                            int requestCode = IdGenerator
                                    .next();
                            Playlist currentPlaylist
                                    =
                                    playlist;
                            String itemTitle =
                                    audioItem
                                            .title;
                            // get a pending intent to start
                            // playing the audio
                            Intent playIntent = new Intent(
                                    "com.galravik.usanycradio.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra(
                                    "com.galravik.usanycradio.extra.TRACK_INDEX",
                                    index);
                            playIntent
                                    .putExtra(
                                            "com.galravik.usanycradio.extra.PLAYER_TYPE",
                                            3);
                            if (currentPlaylist != null) {
                                // Specify the playlist
                                playIntent
                                        .putExtra(
                                                "com.galravik.usanycradio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                            }
                            playIntent
                                    .putExtra(
                                            "com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio112086_PlaylistManager
                                                    .getActionPrefix());

                            if (itemTitle != null &&
                                    !itemTitle
                                            .isEmpty()) {
                                playIntent
                                        .putExtra(
                                                "com.galravik.usanycradio.extra.TITLE",
                                                itemTitle);
                            }

                            Intent loadPlaylistIntent = Radio112086_PlaylistManager
                                    .createLoadIntent(
                                            this,
                                            "Radio112086_playlist.json");

                            playIntent
                                    .putExtra(
                                            "com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent
                                                    .getService(
                                                            this,
                                                            IdGenerator
                                                                    .next(),
                                                            loadPlaylistIntent,
                                                            0));

                            PendingIntent autoplayIntent =
                                    PendingIntent
                                            .getService(
                                                    this,
                                                    requestCode,
                                                    playIntent,
                                                    0);

                            // Autoplay intent that needs to be executed when the
                            // cache operation completes
                            if (autoplayIntent != null) {
                                // With a bound cache service the download is enqueued directly.
                                // Otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the same uri and autoplay intent.
                                if (cacheService != null) {
                                    cacheService
                                            .enqueueDownload(
                                                    audioItem.uri,
                                                    false,
                                                    true,
                                                    autoplayIntent);
                                } else {
                                    // Cache service is not bound - start the
                                    // service
                                    Intent cacheIntent = new Intent(
                                            "com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.galravik.usanycradio.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent
                                            .putExtra(
                                                    "com.galravik.usanycradio.extra.AUTOPLAY",
                                                    true);
                                    cacheIntent
                                            .putExtra(
                                                    "com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                    startService(
                                            cacheIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Plain download with no autoplay, only for downloadable tracks that aren't live
                // streams. It goes to the bound service, or to a started one when none is bound.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist
                                        .getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                // Pass the request
                                Intent downloadIntent = new Intent(
                                        "com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.galravik.usanycradio.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.galravik.usanycradio.extra.AUTOPLAY",
                                        false);
                                startService(
                                        downloadIntent);
                            } else {
                                cacheService
                                        .downloadFile(
                                                audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this choice does nothing.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem =
                                    playlist
                                            .getItem(index);
                            if (audioItem != null) {
                                cacheService
                                        .cancelDownload(
                                                audioItem.uri);
                            }
                        }

                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; on any other row they do nothing.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist
                            .isSameAs(audioService
                                    .getPlaylist())
                            && playlist
                            .isCurrentIndex(index)) {
                        audioService
                                .playerType = 3;
                        audioService
                                .setAutoPlay(
                                        false);
                        Intent serviceIntent =
                                new Intent(
                                        audioService
                                                .getPauseAction(),
                                        null,
                                        this,
                                        audioService
                                                .getClass());
                        startService(
                                serviceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist
                            .isSameAs(audioService
                                    .getPlaylist())
                            && playlist
                            .isCurrentIndex(index)) {
                        audioService
                                .playerType = 3;
                        audioService
                                .setAutoPlay(
                                        false);
                        Intent serviceIntent =
                                new Intent(
                                        audioService
                                                .getStopAction(),
                                        null,
                                        this,
                                        audioService
                                                .getClass());
                        startService(
                                serviceIntent);
                    }
                    break;
                // Sets the cache service's item number for the row's uri to 0. When the row is the
                // current track of the playing list, the service also resets its playback. Rows
                // are redrawn only when something was reset.
                case 18:
                    if (audioService != null
                            && playlist != null) {
                        boolean reset = false;
                        if (playlist
                                .isSameAs(audioService
                                        .getPlaylist())
                                && playlist
                                .isCurrentIndex(index)) {
                            audioService
                                    .playerType = 3;
                            audioService
                                    .setAutoPlay(
                                            false);
                            audioService
                                    .resetPlayback();
                            if (cacheService != null) {
                                cacheService
                                        .setItemNumber(
                                                playlist
                                                        .getUri(index),
                                                0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemNumber(
                                    playlist
                                            .getUri(
                                                    index),
                                    0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter =
                                    playlistView
                                            .getAdapter();
                            if (adapter != null) {
                                adapter
                                        .notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached copy, either through the bound service or by starting
                // the service with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist
                                        .getItem(index);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                // Pass the request
                                Intent deleteIntent = new Intent(
                                        "com.galravik.usanycradio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.galravik.usanycradio.extra.FROM_URI",
                                        audioItem.uri);
                                startService(
                                        deleteIntent);
                            } else {
                                cacheService
                                        .deleteFile(
                                                audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // The base class will handle it
                    return super
                            .onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(
                R.string.Radio112086_activity_title);

        // Inflate the music controls layout
        ViewStub controlsStub = (ViewStub) findViewById(
                R.id.music_controls);

        if (controlsStub != null) {
            // The stub inflates the radio controls layout. setInflatedId(NO_ID) keeps the inflated
            // root's own id instead of giving it a new one.
            controlsStub.setLayoutResource(
                    R.layout.radio_controls);
            controlsStub.setInflatedId(
                    View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(
                        View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(
                    R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(
                R.id.recycler);

        // Row changes don't alter the RecyclerView's own size, so it can skip a full relayout when
        // items change.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the dialog and refresh state. A saved trackInfoItem means a fetch was in
        // flight, which also counts as restoring track info and affects the load age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            trackInfoItem = savedInstanceState
                    .getParcelable(
                            "GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString(
                            "TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState
                            .getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState
                            .getString(
                                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState
                            .getBoolean(
                                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState
                    .getBoolean(
                            "NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean(
                            "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // A launch from the notification, or any recreation with saved state, never sets
            // autoPlayPending, so reopening the screen doesn't restart track 0.
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            fromNotification = intent
                    .getBooleanExtra(
                            "fromNotification", false);
        }
        if (savedInstanceState == null
                && !fromNotification) {
            autoPlayPending = true;
        }

        // When the manager isn't busy, expandability is decided from the resource arrays.
        // Expandable lists load the saved JSON, accepting a copy up to one day old, or passing 0
        // while track info is shown or restored. Other lists are built at once from the arrays.
        // While the manager is busy, its broadcasts will deliver the list, so only the refresh
        // state is set here.
        if (!Radio112086_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio112086_track_types,
                            R.array.Radio112086_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track
                // info is being shown or restored
                startPlaylistLoad(!showingTrackInfo
                        && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Initialize static playlist
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path =
                        "Radio112086/radio_playlist_484517_504518_112086";
                Playlist.PlaylistExpander trackBuilder = builder
                        .withResources(
                                this,
                                R.array.Radio112086_track_files,
                                R.array.Radio112086_track_titles,
                                R.array.Radio112086_track_descriptions,
                                R.array.Radio112086_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Radio112086_track_types,
                                R.array.Radio112086_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps its animation. The request is remembered until
            // the menu exists.
            if (Radio112086_PlaylistManager
                    .isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to use the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the fetch progress dialog. OK and cancel on dialog 2
     * both clear showingTrackInfo, so a recreated activity doesn't reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater
                        .from(this);
                trackInfoView =
                        factory.inflate(
                                R.layout
                                        .audio_track_info,
                                null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo =
                                                false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface
                                .OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog)
                            {
                                showingTrackInfo =
                                        false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog fetchDialog =
                        new ProgressDialog(this);

                result = fetchDialog;

                fetchDialog
                        .setMessage(getString(
                                R.string
                                        .getting_track_info));
                fetchDialog.setIndeterminate(true);
                fetchDialog
                        .setOnCancelListener(
                                new DialogInterface
                                        .OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog)
                                    {
                                        // Cancelling the progress dialog cancels the running task
                                        // and drops the fetch state, and removeDialog makes the
                                        // next fetch build a fresh dialog. With no task running,
                                        // the dialog closes and nothing else changes.
                                        if (trackInfoTask != null) {
                                            trackInfoTask
                                                    .cancel(true);
                                            trackInfoTask =
                                                    null;
                                            trackInfoItem
                                                    =
                                                    null;
                                            removeDialog(
                                                    3);
                                        }
                                    }
                                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu,
                menu);

        // When enabled, share is forced into the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(
                    R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem
                            .setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem
                            .setIcon(R
                                    .drawable
                                    .ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu item
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists, and an animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(
                    R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task so it can't report into a finished activity, and drops the service
     * reference. Unbinding already happened in onStop.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                result = true;
                break;
            case R.id.share:
                String currentPlayingTrack = "";

                // The share text prefers the service's now-playing text (unless it is the no-track
                // string) plus a remote track's address. Next comes this list's current track
                // through describeTrack, and last the station name.
                if (audioService != null &&
                        audioService
                                .hasTrack()
                ) {
                    String text = audioService
                            .getNowPlayingText();

                    // Get the message from the current track
                    if (text != null && text.length() > 0 && !text
                            .equals(
                                    getString(
                                            R.string
                                                    .no_track))
                    ) {
                        currentPlayingTrack =
                                getString(
                                        R.string.listening_to,
                                        text);
                    }
                    AudioItem currentItem =
                            audioService
                                    .getCurrentItem();

                    if (currentItem != null
                            &&
                            currentItem
                                    .isRemote()
                    ) {
                        // append the currently playing track's Uri
                        if (currentPlayingTrack
                                .length() > 0) {
                            // add a space
                            currentPlayingTrack
                                    +=
                                    " ";
                        }
                        currentPlayingTrack
                                +=
                                currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist
                                .getCurrentIndex() !=
                        -1) {
                    currentPlayingTrack = describeTrack(
                            playlist.getCurrentItem());
                }

                String message = currentPlayingTrack
                        .length() == 0
                        ? getString(
                        R.string
                                .listening_to,
                        StationNames.getStationName(
                                this,
                                themeColor))
                        : currentPlayingTrack;

                Intent shareIntent =
                        new Intent(
                                Intent.ACTION_SEND);
                shareIntent
                        .setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        message);
                startActivity(shareIntent);

                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        Radio112086.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            // The scroll row is saved before the list is replaced, so updatePlaylistView can
            // scroll back to it.
            case R.id.refresh: {
                saveListPosition();
                refreshPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state on every pause. It also clears retainingInstance,
     * which onRetainCustomNonConfigurationInstance sets during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info view: the title (or a
     * no-title string), then artist, album, year, stream info and description. Each of these is
     * shown with its heading and divider when its text is non-empty, and all three views are
     * hidden otherwise. For id 3 it starts the fetch task that matches the item.
     */
    @Override
    protected void onPrepareDialog(
            int index, Dialog dialog) {
        super.onPrepareDialog(index, dialog);

        if (index ==
                2) {
            if (showingTrackInfo &&
                    trackInfoView !=
                            null) {
                TextView titleText = (TextView)
                        trackInfoView
                                .findViewById(
                                        R.id.title_text);
                if (titleText != null) {
                    String title;

                    if (trackInfoTitle != null &&
                            trackInfoTitle
                                    .length() >
                                    0) {
                        title =
                                trackInfoTitle;
                    } else {
                        title = getString(
                                R.string
                                        .track_has_no_title);
                    }
                    titleText
                            .setText(title);
                }

                // Artist
                View metadataWrapperView =
                        trackInfoView
                                .findViewById(
                                        R.id
                                                .artist_heading);
                View labelView = trackInfoView
                        .findViewById(
                                R.id.artist_line);
                TextView textView = (TextView)
                        trackInfoView
                                .findViewById(
                                        R.id.artist_text);

                // The heading, divider and text share one condition, so an empty field leaves no
                // orphaned heading in the dialog.
                if (trackInfoArtist != null &&
                        trackInfoArtist
                                .length() > 0) {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }

                    if (labelView !=
                            null) {
                        labelView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(
                                trackInfoArtist);
                        textView.setVisibility(
                                View
                                        .VISIBLE);
                    }
                } else {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .GONE);
                    }

                    if (labelView != null) {
                        labelView
                                .setVisibility(
                                        View
                                                .GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(
                                View
                                        .GONE);
                    }
                }

                // Album
                metadataWrapperView =
                        trackInfoView
                                .findViewById(
                                        R.id
                                                .album_heading);
                labelView = trackInfoView
                        .findViewById(
                                R.id.album_line);
                textView = (TextView)
                        trackInfoView.findViewById(
                                R.id.album_text);

                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() >
                                0) {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }

                    if (labelView !=
                            null) {
                        labelView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(
                                trackInfoAlbum);
                        textView.setVisibility(
                                View
                                        .VISIBLE);
                    }
                } else {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .GONE);
                    }

                    if (labelView != null) {
                        labelView
                                .setVisibility(
                                        View
                                                .GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(
                                View
                                        .GONE);
                    }
                }

                // Year
                metadataWrapperView =
                        trackInfoView
                                .findViewById(
                                        R.id
                                                .year_heading);
                labelView = trackInfoView
                        .findViewById(
                                R.id.year_line);
                textView = (TextView)
                        trackInfoView.findViewById(
                                R.id.year_text);

                if (trackInfoYear != null &&
                        trackInfoYear.length() >
                                0) {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }

                    if (labelView !=
                            null) {
                        labelView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(
                                trackInfoYear);
                        textView.setVisibility(
                                View
                                        .VISIBLE);
                    }
                } else {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .GONE);
                    }

                    if (labelView != null) {
                        labelView
                                .setVisibility(
                                        View
                                                .GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(
                                View
                                        .GONE);
                    }
                }

                // Shoutcast
                metadataWrapperView =
                        trackInfoView
                                .findViewById(
                                        R.id
                                                .shoutcast_heading);
                labelView = trackInfoView
                        .findViewById(
                                R.id.shoutcast_line);
                textView = (TextView)
                        trackInfoView.findViewById(
                                R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        &&
                        trackInfoShoutcast
                                .length() > 0) {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }

                    if (labelView !=
                            null) {
                        labelView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(
                                trackInfoShoutcast);
                        textView.setVisibility(
                                View
                                        .VISIBLE);
                    }
                } else {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .GONE);
                    }

                    if (labelView != null) {
                        labelView
                                .setVisibility(
                                        View
                                                .GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(
                                View
                                        .GONE);
                    }
                }

                // Description
                metadataWrapperView =
                        trackInfoView
                                .findViewById(
                                        R.id
                                                .description_heading);
                labelView = trackInfoView
                        .findViewById(
                                R.id.description_line);
                textView = (TextView)
                        trackInfoView.findViewById(
                                R.id.description_text);

                if (trackInfoDescription !=
                        null &&
                        trackInfoDescription
                                .length() > 0) {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }

                    if (labelView !=
                            null) {
                        labelView
                                .setVisibility(
                                        View
                                                .VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(
                                trackInfoDescription);
                        textView.setVisibility(
                                View
                                        .VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)
                                        trackInfoView
                                                .findViewById(
                                                        R.id
                                                                .scrollview);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be clamped to the old content height.
                        if (scrollView !=
                                null) {
                            // Restore the saved scroll position
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void
                                        run() {
                                            scrollView
                                                    .scrollTo(
                                                            0,
                                                            trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (metadataWrapperView !=
                            null) {
                        metadataWrapperView
                                .setVisibility(
                                        View
                                                .GONE);
                    }

                    if (labelView != null) {
                        labelView
                                .setVisibility(
                                        View
                                                .GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(
                                View
                                        .GONE);
                    }
                }
            }
        } else if (index ==
                3) {
            // Live streams fetch stream metadata unless their address equals lastBadHtml, in which
            // case the dialog goes straight to empty info. Asset items are opened from the app's
            // assets, and other items are fetched by address. Each task reports to a listener
            // built for this activity and item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type
                        .isLiveStream()) {
                    if (hasNewHtml(
                            item.uri)) {
                        // Read the stream's metadata
                        trackInfoItem =
                                item;
                        Radio112086Closure15 listener =
                                new Radio112086Closure15(this, item);
                        ShoutcastInfoTask streamTask =
                                new ShoutcastInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask
                                .execute(
                                        item.uri);
                        return;
                    }
                    // no track info available
                    showTrackInfo(
                            item,
                            TrackInfo
                                    .empty());
                    return;
                }
                this.trackInfoItem =
                        item;

                Radio112086Closure16 listener =
                        new Radio112086Closure16(this, item);

                // playlist items may be located in the assets
                if (item.isAsset()) {
                    AssetInfoTask assetTask =
                            new AssetInfoTask(
                                    listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileUri = item.uri;

                        String folder = playlist != null
                                ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "F" and uri "a.mp3" open "F/a.mp3".
                        if (folder != null &&
                                !""
                                        .equals(
                                                folder)) {
                            fileUri = folder
                                    + "/"
                                    + fileUri;
                        }
                        AssetFileDescriptor fileDescriptor =
                                getAssets()
                                        .openFd(
                                                fileUri);

                        assetTask
                                .execute(
                                        fileDescriptor);
                    } catch (IOException e) {
                        // openFd throws for a missing asset, or for one stored compressed. The
                        // fetch state is then cleared, and a runnable built for the item is posted
                        // to the main thread.
                        e.printStackTrace();
                        trackInfoTask =
                                null;
                        trackInfoItem =
                                null;
                        if (mainHandler !=
                                null) {
                            mainHandler
                                    .post(
                                            new Radio112086Closure17(this, item));
                        }
                    }
                    return;
                }
                // http call
                RemoteInfoTask urlTask =
                        new RemoteInfoTask(
                                listener);
                trackInfoTask = urlTask;
                urlTask
                        .execute(
                                item.uri);
                return;
            }
            // With no item to fetch, a runnable built for this activity is posted to the main
            // thread.
            if (mainHandler != null) {
                mainHandler.post(
                        new Radio112086Closure18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestSoundPermissionAndSet. A grant sets
     * the stored track as ringtone, notification or alarm sound (modes 1, 2, 4), and an empty
     * result array means the prompt was cancelled. The pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        &&
                        grantResults[0] ==
                                PackageManager
                                        .PERMISSION_GRANTED) {
                    setSystemSound(
                            mPendingTrackPosition,
                            1);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        &&
                        grantResults[0] ==
                                PackageManager
                                        .PERMISSION_GRANTED) {
                    setSystemSound(
                            mPendingTrackPosition,
                            2);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        &&
                        grantResults[0] ==
                                PackageManager
                                        .PERMISSION_GRANTED) {
                    setSystemSound(
                            mPendingTrackPosition,
                            4);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions,
                        grantResults);
                break;
        }

        mPendingRingtonePermissionRequest = -1;
        mPendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, coming back to the screen refreshes ads and checks the manager's
        // status. EXPANDED starts a fresh expansion, and SAVED reloads the saved file, accepting a
        // copy up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112086_PlaylistManager
                    .getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
        super.onRestoreInstanceState(
                savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; the next onPause
        // clears it.
        retainingInstance = true;
        return super
                .onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores track-info state and refresh flags under the keys that onCreate reads. The info
     * dialog's scroll offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView
                        .getScrollY();
                bundle.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle",
                trackInfoTitle);
        bundle.putString("TrackInfoAlbum",
                trackInfoAlbum);
        bundle.putString("TrackInfoArtist",
                trackInfoArtist);
        bundle.putString("TrackInfoYear",
                trackInfoYear);
        bundle.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        bundle.putString("TrackInfoDescription",
                trackInfoDescription);

        bundle.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction",
                needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made on another
        // screen applies here.
        playerMode =
                PodcastPreferences.getPlayerType(this);

        // Bind a service connection if the audio service is not bound
        if (!serviceBound
                &&
                !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.galravik.usanycradio.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent
                    .putExtra(
                            "com.galravik.usanycradio.extra.PLAYER_TYPE",
                            3);
            bindService(serviceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered only while the activity is started, so broadcasts
        // sent while it is stopped never reach these views.
        if (audioReceiver == null) {
            // Subscribe to notifications from the audio service
            IntentFilter playbackFilter = new IntentFilter(
                    "com.galravik.usanycradio.broadcast.STATE_CHANGED");

            playbackFilter
                    .addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");

            playbackFilter
                    .addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            playbackFilter
                    .addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");

            //Add ERROR action to the filter.
            playbackFilter
                    .addAction("com.galravik.usanycradio.broadcast.ERROR");

            //Add DEFAULT category to the filter.
            playbackFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioReceiver,
                                playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Subscribe to notifications from the SetRingtone
            // service
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");

            // Add ERROR action to the filter.
            setRingtoneFilter.addAction(
                    "com.galravik.usanycradio.SetRingtoneService.ERROR");

            // Add DEFAULT category to the filter.
            setRingtoneFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Subscribe to notifications from the playlist
            // manager
            IntentFilter playlistFilter = new IntentFilter(
                    "com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter
                    .addAction("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            //Add SAVED action to the filter.
            playlistFilter
                    .addAction("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_SAVED");

            //Add EXPANDED action to the filter.
            playlistFilter
                    .addAction("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            //Add ERROR action to the filter.
            playlistFilter
                    .addAction("com.galravik.usanycradio.Radio112086.PlaylistManager.broadcast.ERROR");

            //Add DEFAULT category to the filter.
            playlistFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        playlistFilter);
            }
        }

        // Brings the controls up to date right away when the service is already bound from before.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. Then it
     * cancels the sync task, unbinds, unregisters the receivers and stops the progress ticks.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Radio112086_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the active playlist
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that isn't bound, so it
        // is called only while bound.
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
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
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Cached view references are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu isn't built yet, the
     * request is kept in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item is available
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this list. With a track, it sets the title only if the
     * view reference was dropped and shows the position (-1 as 0:00). While playing, it restarts
     * the one-second tick, removing any queued tick first so ticks don't stack. Without a track
     * the time reads 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null
                && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the current position and display it
                int seconds = audioService.getPosition();

                if (seconds != -1) {
                    String formattedDuration = TimeFormatter
                            .format(seconds);
                    setCurrentTimeText(
                            formattedDuration);
                } else {
                    setCurrentTimeText(
                            "0:00");
                }

                // Update the current time display with the
                // new position
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Update the playing position in 1 second
                        // (1000 msecs)
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(
                                progressRunnable, 1000);
                    }
                }

            } else {
                setCurrentTimeText(
                        "0:00");
            }

            updatePlayPauseButtons(audioService
                    .isPlaying());

        }
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is filled
     * before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.galravik.usanycradio.Radio112086.PlaylistManager.action.SAVE",
                null,
                this,
                Radio112086_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112086_playlist.json");

        Radio112086_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(serviceIntent);
    }

    /**
     * A swatch of -1 means none, and the controls keep their background. The text colour is
     * applied either way, and there too -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
