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
 * Serves as click listener for the transport buttons and, through the two PlaylistAdapter
 * interfaces, receives row taps and row context-menu creation from the adapter built in
 * refreshPlaylistView.
 */
public class Radio112113 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Turns AudioService broadcasts into control updates. It is registered in onStart for
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     * TRACK_CHANGED matches none of the branches below, so it has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Drops every broadcast while the service holds some other playlist, or while it is
            // unbound, so playback started from another screen cannot change this screen's buttons
            // or title.
            if (!isPlayingThisPlaylist()) return;

            AudioService.PlaybackState state;
            String message;
            int position;

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is absent or names no PlaybackState constant,
                // so the service must send an exact constant name such as "Paused".
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is loading: take the title from the service, show the pause
                    // button, and reset the seek bar and the time to zero before any
                    // POSITION_CHANGED arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // resetProgress looks the seek bar up again when onStop has cleared the cached
                    // reference, then zeroes it and the time text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // keep an error or status message, only clear a track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // setTrackTitle also stores "" in statusText, so a second Stopped
                            // broadcast finds an empty status and clears it again with no visible
                            // change.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Pause is the only state that starts the blinking time text; every other
                    // state stops it and forces the text visible again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rebinding every row lets the adapter redraw each row's playing or paused marker
                // for the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches read the same extra, with 0 as the default; the split only avoids
                // touching a seek bar that is not present in the layout.
                if (progressBar != null) {
                    position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An absent or empty text shows the "no track" string. Example: an empty extra
                // leads to setTrackTitle(getString(R.string.no_track)).
                message = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // if the player has stopped and the status does not say "no track", clear the status
                            message = "";
                        }
                    }
                }
                // Besides the view, this updates statusText, which the Stopped branch and
                // onSaveInstanceState read later.
                setTrackTitle(message);
            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only; buttons and progress stay as the last state
                // broadcast left them.
                message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Receives the results of LOAD, EXPAND and SAVE requests sent to Radio112113_PlaylistManager.
     * NOT_LOADED leads straight to an expand request, which in turn ends in PLAYLIST_EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            PlaylistStatus status;
            String statusText;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            boolean playing;

            if ("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // save whether or not the loaded playlist matches the service's playlist
                playing = (audioService != null &&
                        (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))));

                // the repeat/shuffle modes applied to the new playlist
                repeatMode = Playlist.RepeatMode.OFF;
                // Here playing is true when the service has no playlist or holds one that isSameAs
                // the playlist shown before this broadcast. It is computed before the field is
                // replaced just below.
                shuffleMode = getPlaylistMode();

                // The manager leaves its result in a static slot; null means no usable playlist,
                // and then nothing on screen changes.
                loadedPlaylist = Radio112113_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The screen adopts the loaded object itself, with repeat forced OFF and the
                    // stored shuffle mode, before the service is synchronised with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state into the new list so
                    // the highlighted row and the service agree, then hands the list to the
                    // service.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the adopted playlist back through the manager; savePlaylist also
                    // resets the manager's static slot to this object.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // No state broadcast follows a playlist load, so a paused track in the new
                    // list would otherwise not blink.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, expand one from the resources
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // save whether or not the loaded playlist matches the service's playlist
                playing = (audioService != null &&
                        (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))));

                // the repeat/shuffle modes applied to the new playlist
                repeatMode = Playlist.RepeatMode.OFF;
                // The expanded branch matches the loaded branch except that it does not save here,
                // because expandPlaylist already asked the manager to save after expanding.
                shuffleMode = getPlaylistMode();

                loadedPlaylist = Radio112113_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist arrived, so a null result does not
                // leave it running.
                stopRefreshSpinner();
            } else if ("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING is acted on, by
                // stopping the spinner that expandPlaylist started.
                statusText = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop the refresh spinner
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services this task reads. It must be set before
         * execute(), since doInBackground dereferences it without a check.
         */
        Radio112113 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheNeedsUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made during the walk takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                int n;
                AudioItem trackItem;
                String uri;
                if (activity.audioService != null) {
                    // When this list is not the service's, a placeholder from AudioItem.empty() is
                    // compared against each row instead of the service's current item, so no row
                    // is taken for the playing one.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    n = activity.playlist.size();
                    // The loop checks isCancelled() before each item; onStop cancels the task so
                    // it stops part way and does not touch a stopped screen.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            uri = trackItem.uri;
                            boolean isPlaying = trackItem.isSameAs(audioItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // if the cached file flag is set, but the cache file does not exist, clear the flag
                                if (cacheItem.cached) {
                                    // The flag is cleared both when caching is turned off and when
                                    // the file has gone. Example: cacheEnabled false and the file
                                    // present still clears it.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if the cache file status is "downloaded", restore the cached file flag
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheNeedsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED record is downloaded again, but
                                // only for downloadable items that are not live streams.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // requeue the download
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlaying)) {
                                    // the item is no longer playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheNeedsUpdate = true;
                                }
                            }
                            // For the service's current item the record follows the player:
                            // playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, paused gives PAUSED. Any other player state leaves the
                            // record unchanged through the continue.
                            if (isCurrent && isPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                cacheNeedsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file consistency is checked; no playing,
                    // streaming or queue states are changed.
                    n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            uri = trackItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Flagged with the file present and caching on: nothing to do.
                                // Otherwise the flag is cleared and the pass reports a change.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged records other than DOWNLOADED are skipped; a
                                    // DOWNLOADED one gets either its flag back or the NONE state,
                                    // as in the bound loop.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheNeedsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because AsyncTask is used raw here; onPostExecute casts the result back.
            return Boolean.valueOf(cacheNeedsUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task, or a pass with no changes, leaves the list
            // as it is.
            Boolean cacheModified = (Boolean) result;
            if (!isCancelled() && cacheModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Static entry points that take the activity as a parameter, so code holding only a reference
     * can show results or reset the track-info fields. Each clear method returns the value it
     * stored.
     */
    static void showTrackInfo(Radio112113 radio, AudioItem audioItem, TrackInfo trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112113 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112113 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112113 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS check, so true is assumed; from API 23 on
     * the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
     * manager it assumes a phone. The result gates the ringtone menu entry and ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps statusText equal to the last shown title so receivers can compare it with "no track"
     * and onSaveInstanceState can keep it. The view is looked up lazily because onStop clears
     * titleView.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist isSameAs
     * this one; most control updates check it first.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Brings the controls in line with the bound service. The title is refreshed only when
     * titleView is null, which happens after onStop or playTrack clears it; otherwise the
     * receivers keep it current.
     */
    private void updateNowPlaying() {
        // if the service is paused or playing with a matching playlist, update the player controls
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and "0:00" is shown instead.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single one-second progress loop, however
                    // many times this method runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // updatePlayPauseButtons also checks the playlist match, so play stays visible while
            // another playlist plays.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Narrowed to this playlist: playback of another list shows the play button. Exactly one
        // of play and pause is visible after the call when both views exist.
        playing = playing && isPlayingThisPlaylist();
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
     * Stopping may leave the time text in its hidden blink phase, so it is forced visible. Nothing
     * happens while currentTimeView has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False for a null or empty name or without the cache service; otherwise it checks that the
     * file at getCachePath(path) exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // Moves the playback state of the service's playlist into the given playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Returns early, without handing the list over, when the service already holds a playlist
        // that neither matches the current one nor isSameAs the new one, so unrelated playback is
        // kept. When the service has no playlist, the new one is handed over without copying any
        // state.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // confirm that the current index is valid
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is its current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by URI. Example: an item that moved from row 5 to row 3
                    // after a refresh is found at 3.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, is not applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so
                // savePlaybackState later writes the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds share text from an item's tags. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A remote item gets a space and its URI appended. With no
     * title the URI alone is used, and with neither the text is empty. The result is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // In this branch title is non-empty, so a remote item always yields title, one
                // space, then the URI.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112113_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * Delegates to the shared static helper, which checks this activity against the "material"
     * parent setting.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts the banner into contentAdLayout after the base class's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds entries only for a valid row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), and the item id holds the row position that
     * onContextItemSelected reads back. Track info needs a non-null item; ringtone needs telephony
     * as well as ringtoneAllowed.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    /**
     * Decodes the action from the group id and the row from the item id. Item id -1 and unknown
     * groups go to the base class; every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;

        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need WRITE_SETTINGS; without it the system settings screen is
            // requested, and the choice resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Shares the row's tag text. If that text is empty, a "listening to" line
                    // naming the station, looked up with defaultColor, is sent instead.
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only records the row and opens the progress dialog; onPrepareDialog
                        // starts the lookup task for pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
            // that the cache service fires after the download. It carries the row index, playlist
            // id, manager prefix and a PendingIntent that reloads the saved playlist file.
            // IdGenerator gives each PendingIntent its own request code, so the two do not
            // collapse into one.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // play the file once it is downloaded
                        intent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112113_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio112113_PlaylistManager.createLoadIntent(this, "Radio112113_playlist.json");
                        intent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntentPending != null) {
                            if (audioCacheService != null) {
                                // A bound cache service gets the request directly; otherwise the
                                // service is started with a DOWNLOAD intent that carries the same
                                // auto-play PendingIntent.
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntentPending);
                            } else {
                                // if the service is not running, start it to download the file and auto-play it
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playIntentPending);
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
            // Download only, with no auto-play. Live streams and items that are not downloadable
            // are ignored.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; when it is unbound the selection does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups start the row's track exactly as a row tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the service's playlist,
            // so selecting another row cannot interrupt what is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // send the pause intent to the audio service
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // send the stop intent to the audio service
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Reset: for the current row, playback is reset as well. For any row the cache
            // service's number for that URI is set to 0, then the list is redrawn if anything was
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateNeeded = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(position), 0);
                        }
                        updateNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(position), 0);
                            updateNeeded = true;
                        }
                    }
                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by starting the service with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A colour of -1 means no swatch, and the control bar keeps its background; text colours are
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * A textColor of -1 means the text colour is taken from the toolbar theme; if that theme
     * attribute resolves to 0, the field keeps its previous value. tintColor starts from the text
     * colour and becomes the theme's accent colour when the theme resolves.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeAttr));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        this.tintColor = this.textColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeAttr), this.textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The order matters: the controls stub must be inflated before the buttons are looked up,
     * saved state must be restored before the playlist is loaded, and the auto-play flags must be
     * set before any playlist reaches refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112113_activity_title);

        // Replaces the music_controls stub with the radio_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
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
        // The layout must contain the recycler view, since it is configured without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the colour as not yet chosen, so it is read from StationNames only once per
        // instance.
        if (defaultColor == -1) {
            defaultColor = StationNames.getAccentColor(this);
        }

        // restore the dialog state, if necessary
        boolean showingErrorDialogs = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when either track-info dialog was up at save time; the playlist load below then
            // asks with a maximum age of 0.
            showingErrorDialogs = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto play the current track, if requested
        boolean notificationStarted = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A launch intent may name a track to play; -1 means none. refreshPlaylistView or
            // onServiceConnected consumes it and resets it to -1.
            autoPlayTrack = startIntent.getIntExtra(AutoPlayTrackKey, -1);
            notificationStarted = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track happens only on a fresh launch that did not come from the
        // notification, so rotation never starts playback again.
        autoPlayOnStart = savedInstanceState == null && !notificationStarted;

        // When the manager is idle, an expandable playlist is loaded asynchronously with a maximum
        // age of 86,400,000 ms (1000*60*60*24); a fixed playlist is built synchronously from
        // resources instead.
        if (!Radio112113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112113_track_types, R.array.Radio112113_track_files);
            if (playlistExpandable) {
                // mark the refresh action visible
                needRefreshAction = true;
                // load a saved playlist, expanding it if it is too old or there is no saved playlist
                loadPlaylistIfStale(showingTrackInfo || showingErrorDialogs ? 0L : 1000 * 60 * 60 * 24 /* 24 hours */);
            } else {
                // Resource-only path: the list is built and shown at once, with no broadcast round
                // trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112113/radio_playlist_484517_504518_112113";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio112113_track_files, R.array.Radio112113_track_titles, R.array.Radio112113_track_descriptions, R.array.Radio112113_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // populate the playlist
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast delivers the playlist. Only a fresh
            // launch recomputes the flags, since a restore brought them back from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio112113_track_types, R.array.Radio112113_track_files);
            }
            if (Radio112113_PlaylistManager.isExpanding(this)) {
                // the refresh spinner is stopped when the expanded playlist arrives in the receiver
                startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs. The track-info view is inflated once and kept in trackInfoView for
     * onPrepareDialog to fill. OK and cancel both clear showingTrackInfo, so the dialog is not
     * reopened after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The refresh item is kept only when needRefreshAction is set. startProgressWhenReady replays
     * a spinner start that was requested before this menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // The spinner helpers read refreshMenuItem, so a removed refresh entry leaves it null and
        // they then only record the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Repeat entries need a playlist and are unhandled without one. Shuffle entries return false,
     * so the base class also sees them after the mode is stored.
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
                // The scroll and playback state are saved before the expand request, which
                // replaces the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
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
            // Prefers the service's now-playing text when it is not the "no track" string, then
            // appends the URI of a remote current item. Without a service track, the playlist's
            // current item is described, and an empty result falls back to the station name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getStationName(this, defaultColor)) : text;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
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

    /**
     * Called on every showDialog. For track info it fills the five sections, hiding heading, line
     * and text wherever the value is empty. For the progress dialog it starts the lookup that
     * suits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling earlier would be clamped to a height that is not known yet.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams are queried with ShoutcastInfoTask only when the URI differs from
                // lastFailedUrl; otherwise empty info is shown at once, with no network call.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        Radio112113Closure15 listener = new Radio112113Closure15(this, audioItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                Radio112113Closure16 listener = new Radio112113Closure16(this, audioItem);
                // An asset is opened through AssetManager under the playlist folder. Example:
                // folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null folder uses
                // the uri alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String resourcePath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(resourcePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio112113Closure17(this, audioItem));
                        }
                        return;
                    }
                }
                // Every other item is queried through RemoteInfoTask with its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, as after a cancelled lookup: Radio112113Closure18 is posted for
            // this screen.
            if (handler != null) {
                handler.post(new Radio112113Closure18(this));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list scroll and playback state are saved on every pause; retainingInstance is reset
     * because onRetainCustomNonConfigurationInstance sets it only during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // get the player type setting
        playerType = PodcastPreferences.getPlayerType(this);

        // start/restart the service and bind to it
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bind while one is pending. onServiceConnected sets
            // serviceBound, and onStop clears both.
            serviceBinding = true;
            Intent startIntent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.galravik.usanycradio.Radio112113.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Updates the controls at once from an already bound service; a new binding repeats this
        // in onServiceConnected.
        updateNowPlaying();
    }

    /**
     * The first fully visible row is stored, with -1 (an empty or unlaid-out list) stored as 0,
     * for restoreListScroll to read. The playback state name and current index are written only
     * when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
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
     * The playlist is saved unless the manager is saving or expanding, so this save cannot race
     * one already running. Then the sync task is cancelled, the service unbound, the receivers
     * removed and the progress loop stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio112113_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so the next lookup finds them again; updateNowPlaying also
        // refreshes the title when titleView is null.
        titleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    /**
     * The manager takes the playlist from its static slot, so setCurrentPlaylist must come before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112113.PlaylistManager.action.SAVE", null, this, Radio112113_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112113_playlist.json");
        Radio112113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs only for expandable playlists: an EXPANDED status triggers a new expand, and a SAVED
     * one reloads if the file is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio112113_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24 /* 24 hours */);
            }
        }
    }

    /**
     * The keys match the reads in onCreate. The scroll offset is captured only while the info
     * dialog is showing; otherwise no offset is written and a restore reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * A lookup still running is cancelled so it cannot post a dialog to a destroyed activity; the
     * service reference is dropped too.
     */
    @Override
    public void onDestroy() {
        // Cancel any in progress async task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent playIntent, pauseIntent, stopIntent, prevIntent, nextIntent;
            Playlist.RepeatMode repeatMode;
            int playIndex;

            switch (v.getId()) {
                case R.id.play:
                    // send a play intent to the audio service
                    if (audioService != null) {
                        // The service receives this screen's playlist before the play intent, so
                        // TRACK_INDEX refers to this list. Without a playlist, index 0 is sent.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // play the current track of the playlist
                        playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playIndex);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // send a pause intent to the audio service
                    if (audioService != null) {
                        pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    // send a stop intent to the audio service
                    if (audioService != null) {
                        stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // While this playlist is playing, previous and next are sent to the service;
                    // otherwise only the local current index moves, and the list is redrawn to
                    // show it.
                    if (isPlayingThisPlaylist()) {
                        // send the "Play Previous" intent to the service
                        prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        // send the "Play Next" intent to the service
                        nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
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
                    break;
                case R.id.indicator_shuffle:
                    // toggle the shuffle mode
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // toggle the repeat mode
                    repeatMode = Playlist.RepeatMode.OFF;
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
     * Asks the manager to load the saved JSON file if it is younger than the given age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeInMillis) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112113.PlaylistManager.action.LOAD", null,
                Radio112113.this, Radio112113_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112113_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Puts an empty template playlist in the manager's static slot and passes the resource array
     * ids, so the manager fills the template, saves it, and answers with PLAYLIST_EXPANDED. The
     * application context keeps the request independent of this activity instance.
     */
    private void expandPlaylist() {
        // Update the playlist items that come with the app.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112113.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112113_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112113/radio_playlist_484517_504518_112113";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112113_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112113_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112113_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112113_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112113_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112113_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshSpinner();
    }

    /**
     * The playlist's current index moves even when nothing can play. Playback needs both an
     * adapter item at that index and a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = myAdapter != null ? (AudioItem) myAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // play the file
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes updateNowPlaying take the title from the service
            // again.
            titleView = null;  // make sure the title is refreshed
            // If the service is not bound, binding with the same intent lets onServiceConnected
            // refresh the controls once the service is up.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Stores the pending action and row, then asks for confirmation. Confirming opens the system
     * write-settings screen with request code 50, which onActivityResult resumes; declining or
     * cancelling clears both pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // prompt the user for the Settings.Write permission
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show Android's WRITE_SETTINGS permission activity
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Needs external storage write permission. The action type (1 ringtone, 2 notification, 3
     * alarm) doubles as the permission request code, so onRequestPermissionsResult can tell which
     * sound to set.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // save the parameters for the permission request callback
        permissionRequestCode = type;
        pendingTrackIndex = index;
        // if not yet granted, request permission from user
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // The rationale is shown first. Confirming requests the permission with the stored
                // code, and declining or cancelling forgets the pending row.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio112113.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);

                                // the result is handled by the onRequestPermissionsResult() callback
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending values
            // are cleared.
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only code 50, the write-settings screen, is handled here. If the setting was granted, the
     * stored action is retried, which goes on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission. The pending row is cleared whatever the
     * result, so a denied request is not retried later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int type) {
        int msg;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msg = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msg = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(msg);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for ringtones, that the device has telephony. Each failure shows its
     * own toast; if all pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int index, int type) {
        AudioItem audioItem;
        Intent intent;

        if (Radio112113.isExternalStorageMounted()) {
            if (playlist != null) {
                audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred start request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshSpinner() {
        // Before onCreateOptionsMenu has stored the item, the start is only recorded;
        // onCreateOptionsMenu then starts the spinner.
        boolean startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Scrolls to the row stored by savePlaybackState, or row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use and swaps the playlist afterwards, then restores the
     * scroll. With a bound service it also handles auto-play; without one, onServiceConnected
     * applies the same rules later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112113));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // An explicit track plays once, and autoPlayTrack is reset so it does not play again.
            // Playback starts only when the service is stopped, or is paused on a different
            // playlist.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track, the first track plays only on a fresh launch, and
                // autoPlayOnStart is then cleared.
                if (!autoPlayOnStart) {
                    return;
                }
                // auto-play the first track
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the repeat mode in the service, the playlist and the shared preferences file, then
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on both this playlist and the service's playlist, which can be a
     * different object, and stores the mode's name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing new toasts.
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
     * A named preferences file for shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list scroll.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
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
     * May be called off the main thread by a lookup task, so the dialog work is posted to the
     * handler. The pending state is cleared at once so a cancel no longer finds a task.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;  // reset the scroll position when a new track is selected
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gets a blank line and the song title when that is non-empty, and
     * the status block holds five lines: online or offline (online when status is non-zero),
     * listeners, peak, maximum and bitrate. Artist, album and year are emptied so onPrepareDialog
     * hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcastText;
        // The comparison uses reference equality, so only the instance that TrackInfo.empty()
        // returns selects the plain branch.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSep + lineSep + trackInfo.getSongTitle() : audioItem.title;
            // show either "Online" or "Offline" based on the status
            shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; null returns false.
     */
    private boolean isNewBadUrl(String badUrl) {
        return badUrl != null && !badUrl.equals(lastFailedUrl);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Launch-intent extra that names a row to play when the screen opens.
     */
    private static final String AutoPlayTrackKey = "AutoPlayTrack";

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * The ringtone action and the row waiting for a permission answer; -1 in either means no
     * request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar progressBar;
    private TextView titleView;
    private TextView currentTimeView;

    private boolean autoPlayOnStart;
    /**
     * -1 means no explicit auto-play track is waiting.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh entry is removed; the spinner
     * helpers check it.
     */
    private MenuItem refreshMenuItem;

    private boolean blinkVisible = false;

    private Playlist playlist;

    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Records a spinner start requested before the menu existed; it is saved in the instance state
     * so it survives rotation.
     */
    private boolean startProgressWhenReady;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSession cacheBindingHolder;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, selects the shared audio_cache.dat file and merges this screen's older cache
     * file into it. Disconnect clears the bound flag and the session holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112113_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBindingHolder = null;
        }
    };

    /**
     * Gate the context-menu entries and their handlers; only sharing is allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Created with the activity, so its posts run on that thread, the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time text between visible and invisible; stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time every second while the service plays, and stops
     * rescheduling itself once playback ends. onStop and updateNowPlaying remove pending runs from
     * currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (progressBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(formatTime(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The lookup behind the progress dialog; null when none is running.
     */
    TrackInfoTask trackInfoTask;
    private boolean retainingInstance;

    private String statusText;
    private Toast toast = null;
    private View trackInfoView;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The row whose info is being fetched; it is saved as a Parcelable so the lookup can restart
     * after rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewBadUrl, and volatile because lookup code on other threads may read or write
     * it.
     */
    volatile String lastFailedUrl;
    boolean showingTrackInfo;

    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    int defaultColor = -1;

    /**
     * On connect, if the service's non-empty playlist isSameAs this one, the screen adopts the
     * service's object, so index and state come from the service. If the service has no playlist
     * or an empty one, it receives this screen's list. A different non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over first-track auto-play, and both flags are cleared so
                // neither fires again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    // auto-play the first track
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
}
