/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Start commands (PLAY, PAUSE, STOP,
 * NEXT, PREVIOUS) and bound callers drive play, which prepares a track asynchronously. onPrepared,
 * onCompletion and onError then carry playback on to the next track or to a stop. A PLAY for a
 * playlist the service does not hold fires the request's load intent and waits until a playlist
 * manager calls onPlaylistLoaded through the static instance. Changes of state, track and
 * now-playing text, position updates and errors go out as local broadcasts. The service sits in
 * the foreground only while a track plays.
 */
package com.galravik.usanycradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

// Service that plays the tracks of a playlist with a MediaPlayer, in the foreground while it plays
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // Player state, broadcast by name in STATE_CHANGED
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.galravik.usanycradio.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String EXTRA_PREFIX = "com.galravik.usanycradio.extra.";
    private static final String BROADCAST_PREFIX = "com.galravik.usanycradio.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' static calls
    private static AudioService instance;

    // Kind of player driving the service (3 = a playlist player)
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Set by play before the player is prepared and cleared by resetPlayback; start compares it
     * with the requested track to choose between replaying and resuming.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoPlay;
    private String nowPlayingText = "";

    // A PLAY request that waits for its playlist from a playlist manager
    private String pendingPlaylistId;
    /**
     * The track index of the waiting request, where -1 means the current or the first track.
     */
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    // A playlist manager loaded a playlist: it plays when a PLAY request waits for it
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting runs the check on the main thread, where the service's own callbacks run,
        // whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with another id, or one that arrives when nothing waits, is ignored.
                if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingIndex;
                    // The pending state is cleared first, which also unregisters the failure
                    // receiver, before the playlist is adopted and the waiting index is played.
                    service.clearPending();
                    service.setPlaylist(loaded);
                    service.start(index);
                }
            }
        });
    }

    // A playlist manager replaced the source playlist by its expanded version: an idle service drops its copy
    static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service drops its copy; the next PLAY with this id then finds no
                // playlist and waits for the manager to load it again.
                if (service != null && service.playlist != null && service.isStopped()
                        && TextUtils.equals(service.playlist.id, source.id)) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that the static callbacks can reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26 on, and low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters any waiting receiver and frees the player before the static reference is
        // cleared.
        clearPending();
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A missing extra keeps the current playerType.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Example: with playlist A loaded, a PLAY for A starts at once. A PLAY for B, or for
            // any id when no playlist is held, waits for B to load. Without an id, the held
            // playlist is used.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                start(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                // false keeps the notification while paused, now without the foreground status.
                stopForeground(false);
                setState(PlaybackState.Paused);
                broadcastPosition();
            }
        } else if (ACTION_STOP.equals(action)) {
            // Releases the player and removes the notification before the service stops itself.
            resetPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // A result of -1 stops playback.
            playOrStop(playlist.stepIndex(1, repeatMode));
        } else if (ACTION_PREVIOUS.equals(action)) {
            int index = playlist.stepIndex(-1, repeatMode);
            // Unlike NEXT, having no previous track (-1) replays the current one, or the first
            // track when none is current.
            play(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
        }
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    // Asks the playlist manager (PLAYLIST_LOAD_INTENT) for the playlist; onPlaylistLoaded then plays the track
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // Any earlier wait is dropped first, so at most one receiver is registered at a time.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // The manager's prefix forms the failure actions: prefix p. gives
        // p.broadcast.PLAYLIST_NOT_LOADED and p.broadcast.ERROR. Success arrives through
        // onPlaylistLoaded instead.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Either failure ends the wait and reports that no playlist is available.
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearPending();
                broadcastError(getString(R.string.error_no_playlist));
            }
        };
        broadcastManager.registerReceiver(pendingReceiver, filter);
        // The receiver is registered before the load request is sent, so a failure that is
        // reported quickly is not missed.
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    // Plays track index (-1: the current track, or the first), resuming it when it is the paused one
    private void start(int index) {
        if (index == -1) {
            // Example: a current index of -1 becomes 0, the first track, while 4 stays 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // A stopped service, or a different track, restarts from the beginning, and the same
        // paused track resumes. The same track while preparing or playing is left alone.
        if (state == PlaybackState.Stopped || !AudioItem.areSame(playlist.getItem(index), currentItem)) {
            play(index);
        } else if (state == PlaybackState.Paused) {
            startPlayer();
        }
    }

    // Prepares track index from its start; onPrepared then plays it
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item (null) changes nothing.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are named relative to the playlist's folder in the assets.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously: onPrepared starts playback, and onError reports a
            // failure.
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open resets playback and broadcasts the message, and no TRACK_CHANGED is
            // sent.
            fail(e.getMessage());
            return;
        }
        broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        // An untitled track shows its URI.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        setState(PlaybackState.Preparing);
    }

    // Plays track index, or stops when there is none (-1)
    private void playOrStop(int index) {
        if (index == -1) {
            resetPlayback();
        } else {
            play(index);
        }
    }

    private void startPlayer() {
        player.start();
        // The service enters the foreground each time playback begins or resumes, with a
        // notification built from the current now-playing text.
        startForeground(NOTIFICATION_ID, buildNotification());
        setState(PlaybackState.Playing);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        resetPlayback();
        broadcastError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlayer();
        broadcastPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same index; other modes step forward, and -1 from stepIndex stops
        // playback.
        playOrStop(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? playlist.getCurrentIndex() : playlist.stepIndex(1, repeatMode));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + nowPlayingText + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Notification shown while playing; it reopens the playlist's station activity
    private Notification buildNotification() {
        // The playlist id is used as the class name of the activity to open, and fromNotification
        // is added as true.
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .build();
    }

    private Intent broadcastIntent(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist, so it travels with the playlist object.
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(broadcastIntent("STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition() {
        broadcastManager.sendBroadcast(broadcastIntent("POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition()));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcastIntent("ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    // Makes newPlaylist the service playlist; a track playing goes on
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Only a stopped service with auto-play on starts by itself, at the playlist's current or
        // first track.
        if (autoPlay && state == PlaybackState.Stopped && newPlaylist != null) {
            start(-1);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True when a track is loaded: preparing, playing or paused
    public boolean hasTrack() {
        return currentItem != null;
    }

    // True when the current track plays from its network address
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // Playback position in ms, or -1 when unknown
    public int getPosition() {
        // Only a playing or paused player is asked; preparing and stopped return -1.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    // Whether a playlist handed over while stopped starts playing by itself
    public void setAutoPlay(boolean enabled) {
        autoPlay = enabled;
    }

    // Stops the player and drops the current track, so that it plays again from its start
    public void resetPlayback() {
        releasePlayer();
        currentItem = null;
        // true removes the notification along with the foreground status.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
