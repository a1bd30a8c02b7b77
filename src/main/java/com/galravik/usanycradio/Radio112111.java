/*
 * Runs a playlist screen for radio streams: it shows the tracks in a RecyclerView, sends play,
 * pause, stop and skip commands to AudioService as service intents, and updates its controls from
 * the service's local broadcasts. The playlist is either built at once from resource arrays or,
 * when those arrays need expanding, loaded or expanded by Radio112111_PlaylistManager, which hands
 * the result back through a static holder plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * onStart binds AudioService and registers the three receivers, and onStop saves, unbinds and
 * unregisters them, so service calls only take effect between those two. Once both a playlist and
 * a bound service exist, one pending auto-play request from the launch intent is carried out.
 * Long-press menus drive track info dialogs, sharing, downloads and setting a track as a system
 * sound, with a pending request code and track index kept across permission prompts.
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
 * The activity is its own click listener for the transport buttons and its own adapter callback
 * for taps and long presses. All state lives in instance fields that the UI callbacks, both
 * service connections, the receivers and the posted runnables read and write, so each of them must
 * cope with a service or playlist that is still null.
 */
public class Radio112111 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    /**
     * Fixed feature switches. The seek bar is off, the time display is on, the now-playing text is
     * on and cache sync is off. Calls that discard these values change nothing, but
     * isCacheSyncEnabled also feeds setAutoPlay in onServiceConnected, which turns service
     * auto-play off when this activity binds.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Repeat mode given to every playlist that arrives from the playlist manager, before it is
     * handed to the service.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Static bridge to the private showTrackInfo, taking the activity as an explicit argument so
     * code that holds only an activity reference can report fetched track info.
     */
    static void showTrackInfo(Radio112111 activity, AudioItem item, TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Resets the saved scroll offset of the track info dialog and returns the new value, 0, so the
     * call can be used inside an expression.
     */
    static int clearTrackInfoScrollY(Radio112111 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Forgets the item whose info is being fetched and returns the new value, null.
     */
    static AudioItem clearPendingItem(Radio112111 activity) {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Forgets the running track info task without cancelling it and returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio112111 activity) {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * in PlaylistManagerReceiver; the second case falls back to expandPlaylist. Callers pass
     * 86400000 (24 hours), or 0 when a track info dialog must survive recreation.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.galravik.usanycradio.Radio112111.PlaylistManager.action.LOAD", null, this, Radio112111_PlaylistManager.class);
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112111_playlist.json");
        i.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Background pass that brings each playlist item's cache record into line with the files on
     * disk and, when the audio service is bound, with the current playback state. doInBackground
     * returns a Boolean telling whether any record changed, and onPostExecute then redraws the
     * list. The activity field must be set before execute, because the background thread
     * dereferences it at once and keeps reading the activity's fields from there.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112111 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The null test below uses this snapshot; the loop bodies read activity.playlist
            // again.
            Playlist currentPlaylistRef = activity.playlist;
            boolean changed = false;

            if ((currentPlaylistRef != null) && (activity.audioCacheService != null)) {
                // The two cache settings are read once per run, so a change made during the pass
                // takes effect on the next run.
                boolean keepDownloads = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, the pass also marks the playing item and clears stale
                // playing marks.
                if (activity.audioService != null) {
                    // When the service is not playing this list, currentItem is AudioItem.empty(),
                    // so matches is decided against the empty item for every entry.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The cancel check stops the walk early; onStop cancels the task with
                    // interrupt set.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A local item whose file is gone or not kept loses its flag
                                    if (!(keepDownloads && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is flagged if its file is kept, otherwise reset
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream. An item marked
                                // PLAYING or STREAMING that is not the service's current item from
                                // this same list is set back to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!currentPlaylist || !matches)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is currently on gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused. In any other state continue leaves
                            // its record and the changed flag as they are.
                            if (currentPlaylist && matches) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file flags are reconciled. A flagged item
                    // whose file is kept and present is skipped, while a flagged item without one
                    // loses the flag. An unflagged item counts only in DOWNLOADED state, where it
                    // is flagged if the file is kept and present and reset to NONE if not. Every
                    // update made here sets changed.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed into a Boolean; false when no playlist or no cache service was available.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {}
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list view still exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dispatches on the clicked view's id. Every command to the service is a startService intent
     * built from the service's own action string and class, so it is delivered through
     * onStartCommand and not through a direct call.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                // The service gets this playlist before the play intent, so TRACK_INDEX refers to
                // this list. The index is the playlist's current index, or 0 when there is no
                // playlist. Player type 3 is set both on the service field and in the extra.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // When the service is playing this list, the service steps back itself. Otherwise
                // only the local playlist cursor moves and the list is redrawn, and no playback
                // starts. With no playlist the user gets an error toast.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same split as previous: the service advances when it holds this list, otherwise
                // the local cursor advances with reason MANUAL and only the list is redrawn.
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles the order: SEQUENTIAL goes to SHUFFLE and anything else goes back to
                // SEQUENTIAL. setShuffleMode applies the change to both playlist copies, stores it
                // and shows the matching toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaybackOrder();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                // The cycle is OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
                // each with its own toast. The starting value is the local mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    switch (mode) {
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
                break;
            }
        }
    }

    /**
     * Moves the local cursor, then looks the item up through the adapter and not the playlist;
     * playlistView must already exist because it is dereferenced without a check. Playback starts
     * only when the adapter returns an item and a service reference is held. The service then gets
     * this list with auto-play off, followed by a PLAY intent for the position.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
        AudioItem i = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if ((i != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi look the view up
            // again and fill in the service's now-playing text, because that method sets the title
            // only while this field is null.
            trackTitleView = null;

            // A service reference can remain after a disconnect. In that case the play intent is
            // also used to bind again, and the UI is refreshed when onServiceConnected runs.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative positions are ignored; RecyclerView reports a missing position as -1.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112111_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    /**
     * The three receivers are each non-null only while registered: onStart creates and registers
     * them, and onStop unregisters and clears them.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Pending request for setting a sound (1 ringtone, 2 notification, 3 alarm) and the track it
     * targets. -1 means none. Both are set before any permission prompt and reset once the prompt
     * is answered or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * The shown playlist. It can be replaced by the service's copy on connect or by the manager's
     * copy on a load or expand broadcast.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayout;
    /**
     * Refreshed from stored preferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private AudioService audioService;
    private SeekBar seekBar;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect.
     * serviceBindRequested keeps onStart from binding a second time while a bind is pending.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Receives the bound AudioService, syncs playlists in either direction and carries out any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef, and get() may yield null; the
            // code below checks audioService before calling it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // A service paused on this list makes the elapsed time start blinking.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // When the service already holds a non-empty copy of the same list, that copy is
            // adopted and the adapter switched to it, so the screen reflects the service's cursor
            // and state. A missing or empty service list is replaced with this one.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The service may hold a more up-to-date copy of the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The playlist hasn't been sent to the AudioService yet, send it now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // An explicit track from the launch intent wins over the generic auto-play. Both
                // are cleared, so each fires once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Track 0 starts only when the service is stopped or paused on another list, so
                // playback already running on this list is not restarted.
                if (autoPlayOnStart) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Each tick of the blink timer flips the elapsed-time view between visible and invisible. It
     * runs while the service is paused, and stopBlinking stops it and forces the view visible
     * again.
     */
    private boolean timeBlinkVisible = false;
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect the shared cache file is selected and the per-activity cache file is merged into
     * it, after which the per-activity file is handed to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio112111_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            statusHolder = null;
            isCacheSyncEnabled();
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet read. onCreate fills it from StationNames.getAccentColor, and the share
     * actions pass it to getStationName for their fallback text.
     */
    int defaultColor = -1;
    private CacheSession statusHolder;

    /**
     * Contents of the track info dialog: filled by setTrackInfo, written by onSaveInstanceState
     * and read back in onCreate, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * pendingTask is the running info fetch and pendingItem the item it is for; both are null when
     * no fetch is in progress. The progress dialog's cancel action and onDestroy cancel the task.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * Compared with an item's uri by isNewHtml. It is saved and restored under the key
     * "LastBad7Html", and volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * True when the track arrays need expanding by the playlist manager. It controls loading in
     * onCreate, reloading in onRestart and saving in onStop, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first creation not started from a notification. It is cleared once auto-play
     * has been handled.
     */
    private boolean autoPlayOnStart;

    private boolean retainingConfig;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * Which long-press actions are offered and honoured. shareVisible decides whether the toolbar
     * keeps its share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Last text put in the title area. It is saved and restored, and compared with the no-track
     * placeholder when deciding whether to blank the title.
     */
    private String statusText;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_SETTINGS = 50;

    // Analytics event key for this activity type
    private static String getEventKey()
    {
        // Yields "radio_event".
        return ("Radio".toLowerCase() + "_" + "event");
    }

    /**
     * Builds the share text for an item. With a title it gives title, then artist, album and year
     * in brackets, skipping blanks, and for a remote item the uri after a space. For example,
     * title "Jazz", artist "Ann" and year "1999" with no album give "Jazz (Ann, 1999)". Without a
     * title it uses the uri alone. The result is always passed through the listening_to format, so
     * it is not empty even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String q = "";

        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    q = item.uri;
                }
            }
            else {
                q = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    q += " (";
                    if (hasArtist) {
                        q += artist;
                        if (hasAlbum) {
                            q += ", " + album;
                        }
                        if (hasYear) {
                            q += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        q += album;
                        if (hasYear) {
                            q += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        q += year;
                    }
                    q += ")";
                }
                if (item.isRemote()) {
                    q = (q.length() > 0) ? (q + " ") : q;
                    q += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, q);
    }

    /**
     * True whenever the service holds a playlist equal by isSameAs to this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts at SEQUENTIAL and falls back to the playlist's mode, then the service's mode, only
     * when mode is null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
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
     * Play and pause are shown one at a time. Pause is visible only when the caller says playing
     * and the service holds this list, and play otherwise. The buttons are looked up on first use.
     */
    private void updatePlayButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying)
                    ? View.GONE
                    : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Private preferences that hold the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Track index from the launch extra "AutoPlayTrack", -1 for none. It is used by whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first; the view lookups below assume the layout is already set.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112111_activity_title);
        // Puts the radio controls into the stub. The inflated id -1 lets the inflated layout keep
        // its own id, and the bar is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and kept for later visibility changes.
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
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Find the recycler view for the list of tracks
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are fixed size, so content changes don't make the RecyclerView re-measure itself.
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        playlistLayout = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayout);

        if (defaultColor == -1) {
            defaultColor = StationNames.getAccentColor(this);
        }

        boolean trackInfoPending;
        // trackInfoPending becomes true when a track info dialog was showing or an info fetch was
        // still waiting, so the playlist load below must not discard that state.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the previous title text through setTrackTitle, which also records it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner state for the refresh action, restored so an expansion still running across
            // recreation keeps showing progress.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        // A missing launch intent leaves both values at their defaults.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Rotation and other recreations leave running playback alone; notification launches also
        // don't auto-play.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable list is loaded asynchronously from its saved
        // JSON; the max age is 0 while a track info dialog is shown or pending. A plain list is
        // built synchronously from the resource arrays and shown at once. When the manager is
        // busy, only the expandable flag is recomputed, on a first creation, and the spinner
        // starts if an expansion is running.
        if (!Radio112111_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio112111_track_types,
                    R.array.Radio112111_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxPlaylistAge = (!showingTrackInfo && !trackInfoPending)
                        ? 86400000L
                        : 0L;

                loadPlaylist(maxPlaylistAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio112111_track_files,
                        R.array.Radio112111_track_titles,
                        R.array.Radio112111_track_descriptions,
                        R.array.Radio112111_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112111_track_types,
                        R.array.Radio112111_track_files);
            }

            if (Radio112111_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Setup volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout; onDelayedAdLoad reloads it into the same
        // place.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current screen rotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                Dialog d = null;
                trackInfoView = LayoutInflater.from(Radio112111.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder db = new android.support.v7.app.AlertDialog.Builder(Radio112111.this);
                d = db.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
                            }})
                        .create();
                return d;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(Radio112111.this);
                Dialog d = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch with interrupt set and
                        // discards the dialog, so the next showDialog(3) builds it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return d;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Starts a full rebuild of the list by the playlist manager. An empty-state playlist carrying
     * this screen's path, modes and owner class is put in the manager's static holder, and the
     * intent carries the resource array ids, the JSON file name and a request to save afterwards.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112111.PlaylistManager.action.EXPAND",null, getApplicationContext(), Radio112111_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_STORAGE_KEY;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112111_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",R.array.Radio112111_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio112111_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio112111_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio112111_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME","Radio112111_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        startService(intent);
        startRefreshProgress();
    }

    private static final String PLAYLIST_STORE_NAME = "radio_playlist_484517_504518_112111";
    /**
     * Storage key used as the expander path in both onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Radio112111/" + PLAYLIST_STORE_NAME;

    /**
     * Creates the adapter on the first call and later only swaps in the current playlist, then
     * restores the saved scroll position. When a service is already held, a pending auto-play runs
     * here. For example, a launch with AutoPlayTrack 2 and a stopped service plays track 2 and
     * clears the index. With nothing pending it returns early and leaves autoPlayOnStart as it is.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_radio112111));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist = false;
            // The explicit track is cleared even when playback was left alone because the service
            // was busy with this same list.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing was stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (playlistLayout != null) {
                playlistLayout.scrollToPosition(listIndex);
            }
        }
    }

    private int lastRotation = -1;

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state.
     */
    private static boolean hasExternalStorage() {
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return storageAvailable;
    }
    private boolean isPhoneDevice() {
        TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone. Only a device reporting PHONE_TYPE_NONE,
        // such as a Wi-Fi-only tablet, returns false.
        boolean phoneDeviceAvailable = (t == null) || (t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return phoneDeviceAvailable;
    }

    /**
     * The scroll position is stored on every pause, so restoreListScroll finds it after any return
     * to the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. commit writes synchronously.
     */
    private void saveListState() {
        if (playlistLayout != null) {
            int itemPos = playlistLayout.findFirstCompletelyVisibleItemPosition();
            itemPos = (itemPos != RecyclerView.NO_POSITION) ? itemPos : 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPos);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept through a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. A manager status of EXPANDED triggers a
        // new expansion, while SAVED reloads the saved file if it is at most 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112111_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the system write-settings screen, the stored sound request is retried
        // when permission is now granted and both pending values are set; otherwise both are
        // cleared.
        if (requestCode == REQ_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    saveWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Permission denied
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode,resultCode,data);
    }
    /**
     * Binds AudioService with a START intent carrying player type 3, unless already bound or a
     * bind is pending. It then registers the service, set-ringtone and playlist manager receivers
     * on the local broadcast manager. Each receiver is registered only while its field is null,
     * matching the unregister-and-clear in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            i.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            i.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            i.addAction("com.galravik.usanycradio.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,i);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,i);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,i);
            }
        }

        // Refreshes the controls from whatever service reference is currently held.
        updatePlaybackUi();
    }

    /**
     * The playlist goes through the manager's static holder because the intent carries only the
     * file name. The PLAYLIST_SAVED reply needs no handling on this screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112111.PlaylistManager.action.SAVE",null, this, Radio112111_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME","Radio112111_playlist.json");
        Radio112111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, to avoid starting a second
        // write.
        if (playlistExpandable && !Radio112111_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the cache pass before the service connections it reads go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The bind flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // Removes the pending elapsed-time update posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Cached views are dropped and looked up again later. A null trackTitleView also makes the
        // next updatePlaybackUi take the title from the service.
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshProgress();

    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its result does not arrive after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Looks up the elapsed-time view on first use; does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Acts only when the service holds this list. The title is filled only while the title view
     * has not been looked up yet, and position -1 shows "0:00". While playing, one update is
     * scheduled 1000 ms ahead; the earlier post is removed first so two update chains never run
     * together.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the blink timer.
     */
    private void startBlinking() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if ((progressTicker != null) && (currentTimeView != null)) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar, if the layout has one, and the elapsed time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * Sets the mode on both this list and the service's list, which may be the same object after
     * onServiceConnected adopted it. It then stores the mode's name and shows the message if one
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = ((audioService != null) ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * The service gets the repeat mode through its setter and the local list through its field,
     * and the mode's name is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * One Toast instance is reused, so a new message replaces the text of the previous one.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * swatchColor -1 means the toolbar text color comes from the toolbar theme; without a theme
     * attribute the previous text color stays. The accent color is derived from the theme with the
     * text color as fallback. The play, pause and stop icons are tinted with the text color, and
     * the title and time take it as their text color.
     */
    private void applyThemeColors(int swatchColor) {

        if (swatchColor == -1) {

            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeAttr));
                toolbarTextColor = swatchColor;
            }
        }
        else {
            toolbarTextColor = swatchColor;
        }

        toolbarAccentColor = toolbarTextColor;

        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeAttr), toolbarTextColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }

        TextView trackTimeView = (TextView)findViewById(R.id.time_current);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(toolbarTextColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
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
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Needs the cache service to turn the stored file name into a path. A null or empty name
     * counts as absent.
     */
    private boolean isCachedFilePresent(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Write-settings permission is granted at run time only from API 23 (M); older versions always
     * return true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then explains why it is needed. OK opens the system screen for this
     * package with REQ_SETTINGS, and the answer comes back in onActivityResult. Cancel or back
     * clears the pending request.
     */
    private void requestWriteSettings(int requestNumber, int trackIndex) {
        pendingPermissionRequest = requestNumber;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, REQ_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }});
    }

    /**
     * Checks storage permission for the given sound request. Without it, the request code is the
     * mode (1 to 3), so onRequestPermissionsResult can map the code back to a sound type. The
     * rationale dialog is shown first when the platform asks for one. With permission, the mode is
     * mapped to a RingtoneManager type at once and the pending request is cleared.
     */
    private void saveWithPermission(final int mode, int itemIndex) {

        pendingPermissionRequest = mode;

        pendingTrackIndex = itemIndex;

        boolean hasStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!hasStorage) {

            final int requestNumber = mode;

            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow) {
                // Explain why permissions are needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending request at click time as the code,
                                        // which matches mode unless a new request replaced it.
                                        ActivityCompat.requestPermissions(Radio112111.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }});
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestNumber);
            }
        }
        else {
            switch(mode) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder cdb = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog d = cdb.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        d.show();
    }

    /**
     * Codes 1 to 3 set ringtone, notification or alarm sound for the pending track. An empty
     * results array, from an interrupted prompt, counts as denied. The pending request is cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String describeSoundType(int type) {
        String q = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                q = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                q = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                q = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

        }
        return q;
    }

    /**
     * Checks in order for external storage, a playlist, a valid index, a track that is not a live
     * stream and, for a ringtone, a phone device, with a toast for each failure. The work itself
     * goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {

        if (hasExternalStorage()) {
            AudioItem currentItem = null;

            if (playlist != null) {
                currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable lists and kept in
     * the saved state.
     */
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share stays in the toolbar as an action with its icon; otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // When the menu appears after an expansion has begun, startRefreshProgress could only set
        // startProgressWhenReady, so the spinner starts now that the refresh item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat choice is handled only when a playlist exists; otherwise the item goes
            // to the base class.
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
            // The share text comes from the service's now-playing text when it has a track and the
            // text is not the no-track placeholder, with the uri added for a remote item.
            // Otherwise it comes from buildNowPlayingText for the local current item. When both
            // give nothing it falls back to the station name.
            case R.id.share: {
                String textToSend = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        textToSend = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (textToSend.length() > 0) {
                            textToSend = textToSend + " ";
                        }
                        textToSend = textToSend + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    textToSend = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (textToSend.length() == 0) {
                    textToSend = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(share);
                handled = true;
                break;
            }
            // The shuffle choices are applied but reported as unhandled, so the base class still
            // sees them.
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
        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * startProgressWhenReady records a spinner request made before the refresh item existed.
     * refreshMenuItem is null until the menu is built, and stays null when refresh is removed.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view when it exists; otherwise it stores the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; the info dialog passes an
     * item's uri.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch(id) {
            // Fills the track info dialog from the stored fields. Each of the artist, album, year,
            // trackInfoShoutcast and description sections shows its heading, divider and text only
            // when its value is non-empty, and hides all three otherwise.
            case 2:
                if ((showingTrackInfo) && trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View hdr = trackInfoView.findViewById(R.id.artist_heading);
                    View l = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);

                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    l = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    l = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    l = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    l = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (l != null) {
                            l.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted, so it is applied after the view
                            // has been laid out with the new text.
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
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (l != null) {
                            l.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts fetching info for pendingItem while the progress dialog shows. A live stream
            // whose uri equals lastBadHtml shows empty info at once; otherwise a ShoutcastInfoTask
            // queries the stream. Bundled assets are read through an AssetInfoTask, and anything
            // else goes to a RemoteInfoTask. Each task reports to a listener built with this
            // activity and the item.
            case 3:
                final AudioItem itemToInfo = pendingItem;
                if (itemToInfo != null) {
                    if (itemToInfo.type.isLiveStream()) {
                        if (isNewHtml(itemToInfo.uri)) {
                            pendingItem = itemToInfo;
                            Radio112111Closure15 listener = new Radio112111Closure15(this, itemToInfo);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            pendingTask = task;
                            task.execute(itemToInfo.uri);
                        }
                        else {
                            showTrackInfo(itemToInfo, TrackInfo.empty());
                        }
                        break;
                    }
                    pendingItem = itemToInfo;
                    Radio112111Closure16 listener = new Radio112111Closure16(this, itemToInfo);
                    if (itemToInfo.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String url = itemToInfo.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path; for example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio112111Closure17(this, itemToInfo));
                            }
                        }
                        break;
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTask = task;
                    task.execute(itemToInfo.uri);
                } else if (handler != null) {
                    handler.post(new Radio112111Closure18(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * filled-in info dialog, starting at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }});
        }
    }

    /**
     * With real info, the song title goes two line separators below the item title, and
     * trackInfoShoutcast becomes five lines: status (online when status is non-zero), current and
     * unique listeners, peak, maximum and bitrate. Otherwise only the item title is used. Artist,
     * album and year are always cleared, so onPrepareDialog hides those sections, and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        if ((info != null) && (info != TrackInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position given when the menu was built, and -1 goes straight to
        // the base class. Every listed group returns true, even when a guard stops it from doing
        // anything.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound. Without write-settings permission the request
                // first goes through the system settings screen, and it is then retried from
                // onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares the long-pressed item's text built by buildNowPlayingText.
                case 4:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(position);
                            if (i != null) {
                                String textToSend = buildNowPlayingText(i);
                                if (textToSend.length() == 0) {
                                    textToSend = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, textToSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Shows the progress dialog; its onPrepareDialog starts the fetch for this item.
                case 6:
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(position);
                        if (a != null) {
                            // Show the track info dialog, which starts loading the info
                            pendingItem = a;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and then plays it. The PLAY intent, with index, player type,
                // playlist id, manager prefix, title and a PendingIntent that reloads this
                // playlist, is wrapped in a PendingIntent with a fresh request code.
                // PendingIntents differing only in extras would otherwise be treated as the same
                // one. A bound cache service queues the download directly; otherwise the cache
                // service is started with a DOWNLOAD intent carrying the same PendingIntent.
                case 11: {
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(position);
                        if ((a != null) && a.isDownloadable() && !a.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = a.title;
                            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112111_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio112111_PlaylistManager.createLoadIntent(this, "Radio112111_playlist.json");
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(a.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent i = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.galravik.usanycradio.extra.FROM_URI", a.uri);
                                    i.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    i.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(i);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing, directly or through a DOWNLOAD intent with AUTOPLAY
                // false.
                case 12: {
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(position);
                        if ((a != null) && a.isDownloadable() && !a.type.isLiveStream()) {
                            Intent i = null;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(a.uri);
                            }
                            else {
                                i = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.galravik.usanycradio.extra.FROM_URI", a.uri);
                                i.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                // Cancels a download only when the cache service is bound.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem a = playlist.getItem(position);
                        if (a != null) {
                            audioCacheService.cancelDownload(a.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop are sent only when the position is the current item of the list
                // the service holds.
                case 16:
                    if ((audioService != null)) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null)) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the service's current item, playback is reset and the item's stored number
                // set to 0; for other items only the number is reset. Both need the cache service
                // for the number, and the list is redrawn afterwards.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean listChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemNumber(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getUri(position), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, directly when bound or through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(position);
                        if (a != null) {
                            Intent i = null;
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(a.uri);
                            }
                            else {
                                i = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.galravik.usanycradio.extra.FROM_URI", a.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position every 1000 ms while it plays. It reschedules itself on the seek
     * bar when there is one, otherwise on the time view, and shows "0:00" for position -1. The
     * chain ends once the service stops playing or onStop removes the post.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);

                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    isTimeDisplayEnabled();
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        String time = TimeFormatter.format(seekPosition);

                        setCurrentTimeText(time);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Registered in onStart for the set-ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts playlists produced by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean playlistNeedsSync;

            if ("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service is updated only when it
                // has no list or holds the old copy of this one, so another screen's playback is
                // left alone.
                playlistNeedsSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist p = Radio112111_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The manager's playlist replaces the current one and takes the default repeat
                    // mode and the current shuffle order. It is then synced with the service,
                    // shown and saved again.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio112111.this, playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playlistNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    // A service paused on this list makes the time start blinking again.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but without saving, since the expand request
                // already asked the manager to save, and with the spinner stopped afterwards.
                playlistNeedsSync = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist p = Radio112111_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio112111.this, playlist);
                    refreshPlaylistView();
                    if (playlistNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshProgress();
            }
            else if ("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.galravik.usanycradio.Radio112111.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the service's position. The receivers set
     * activity.playlist to newPlaylist before calling, so the matches test compares the service's
     * list with the new one. A different list returns early without touching the service. For the
     * same list, the old index is kept if it still points at the playing item; otherwise the item
     * is found in the new list by identity, then by uri. For example, a playing item now at row 5
     * moves the new cursor to 5. The service state is copied onto the new list.
     */
    private static void syncPlaylist(Radio112111 activity, Playlist newPlaylist) {
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(activity.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if ((oldIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), activity.audioService.getCurrentItem())) {
                        // Locate the item being played in the new playlist
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them unless the service
     * holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The state extra is an AudioService.PlaybackState name. Preparing shows the new
                // title, shows pause and resets the time. Stopped resets progress and blanks a
                // real title. Playing refreshes the whole panel. Paused shows play and starts the
                // blink, and the list is redrawn after each state.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the extra, with 0 when it is missing.
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String trackTitle = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. When the service is stopped and
                // the title is not already the placeholder, the title is blanked instead.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
