/*
 * Runs one radio screen: it shows a station playlist, drives a bound AudioService through play,
 * pause, stop, previous and next intents, and mirrors the service's state in the player controls
 * and list rows. onCreate either builds the playlist straight from resource arrays or asks
 * Radio112088_PlaylistManager to load or expand a saved JSON copy. The PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast then installs the result and hands it to the service. onStart binds
 * the player service and registers three local receivers; onStop saves, unbinds and unregisters
 * them in turn. Context menu actions cover track info dialogs, cache downloads and setting a track
 * as ringtone, notification or alarm sound after the needed permissions.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the player buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so all three callbacks below share the fields
 * declared here.
 */
public class Radio112088 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Starts at -1; onCreate fills it from StationNames.getAccentColor when still -1, and the
     * share actions later pass it to StationNames.getStationName for the fallback text.
     */
    int appNameRes = -1;
    /**
     * Menu group of a ringtone, notification or alarm request (1, 2 or 3) that is waiting for a
     * permission answer, or -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; both are reset to -1 together whenever the
     * request is finished or dropped.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten on every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Root view of the inflated track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so it must be kept after onCreateDialog(2)
     * runs.
     */
    private View trackInfoView;
    private static boolean defaultEnabled = true;
    /**
     * Vertical scroll of the track info description, saved in the bundle and reapplied by a posted
     * scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the text shown by dialog 2. They are written by
     * showTrackInfo, saved and restored through the bundle, and an empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is kept even when no title view exists so that
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;
    /**
     * True when the playlist comes from Radio112088_PlaylistManager rather than being built in
     * place; it decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; the first path that sees a
     * ready playlist and service consumes it and clears it so autoplay happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in the options menu; null until the menu is built or when the refresh
     * action was removed, in which case spinner requests are stored in startProgressPending
     * instead.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before refreshItem existed;
     * onCreateOptionsMenu replays it, and it survives rotation through the bundle.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action; it is set only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it so
     * a restored activity does not reopen it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Service instance taken from the binder in playerConnection; it stays null until the first
     * connection and is cleared in onDestroy, so every use below null-checks it.
     */
    private AudioService audioService;
    /**
     * Cache service instance and its bound flag, set by cacheConnection; when it is null the cache
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheBinder;
    private boolean cacheBound;
    /**
     * Looked up lazily only by the Stopped branch of AudioServiceReceiver; while null, the
     * progress code updates just the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Single reused Toast so that a new showToast message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Both colours start at this fixed value and are overwritten by applyToolbarTheme, which runs
     * at the end of onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound tracks a live connection, while serviceBindRequested stops onStart from calling
     * bindService again while a bind is still in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These capability flags gate the ringtone, notification, alarm and share context menu entries
     * and the share options item; when false, the entry is left out or its action is skipped.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean canShowShareItem = true;
    /**
     * Toggled on each blinkTimer tick so that the elapsed time text flashes while playback is
     * paused.
     */
    private boolean textBlinkVisible = false;
    /**
     * Handler() with no arguments uses the looper of the thread that constructs the activity, so
     * runnables posted to it (dialog updates from info tasks) run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; once played it is set
     * back to -1 so a later reconnection does not restart it.
     */
    private int autoPlayTrack = -1;
    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with what the service is playing. It returns Boolean.TRUE when any record
     * changed, and onPostExecute then redraws the list. onStop cancels it, and the loops check
     * isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and
         * services through it without a null check.
         */
        Radio112088 owner;

        @Override
        final protected void onCancelled() {

        }

        @Override
        final protected Object doInBackground(Object[] unused) {
            // The snapshot only gates the work; the loops below read owner.playlist again on each
            // access.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // When this setting is false, every fileExists test below is false, so cached
                // items lose their flag and DOWNLOADED items are reset to NONE.
                boolean deleteUnused = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays some other list, currentItem becomes
                    // AudioItem.empty(), so no row is treated as the playing one.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The count is read once; the loop ends early as soon as the task is
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Only URIs the cache service knows are reconciled; unknown items are
                            // left alone apart from the playing-state step below.
                            if (owner.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                                // An item flagged as cached keeps its flag only while its cache
                                // file still exists; otherwise the flag is cleared and the pass
                                // reports a change.
                                if (cacheItem.cached) {
                                    boolean fileExists = (deleteUnused
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (deleteUnused
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (fileExists) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // When auto-download is on, QUEUED items are started here, but
                                // only those that are downloadable and not live streams.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // Any row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED, so that at most
                                    // one row shows as active.
                                    if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                            && !(samePlaylist && sameItem)) {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service. When the service is neither playing nor paused,
                            // continue leaves the row as it is.
                            if (samePlaylist && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the file checks run; no playing states
                    // are set.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (owner.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = (deleteUnused
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getCachePath(cacheItem.fileName))).exists()) ? true : false;
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                    } else {
                                        // A flagged item whose file exists needs no change, so the
                                        // loop skips the changed flag set below.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (deleteUnused
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getCachePath(cacheItem.fileName))).exists()) ? true : false;
                                    if (fileExists) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Items in any other state are not touched by this branch.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        final protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; the adapter is refreshed only if
            // something changed, the task was not cancelled and the list view still exists.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Item whose track info is being fetched or about to be fetched. It is saved under
     * "GettingTrackInfo", and onCreate uses it to know that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled by the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so that a write from another thread becomes visible here. A live stream whose URI
     * equals this value skips the Shoutcast fetch and shows empty info at once; the value is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Connection for AudioService. On connect it shares this activity's playlist with the service
     * or adopts the service's own copy, and it performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the value from get() is
            // null-checked below before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is handed over, so the controls show whatever the service
            // is already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                // A restored screen for a paused service starts the blinking time display, as the
                // Paused broadcast would.
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this list without autoplay; playerType 3 matches the
                // PLAYER_TYPE extra this activity sends with every start and play intent.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both lists are the same, the activity switches to the service's
                    // instance so that the current index and state are shared, and the adapter is
                    // pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins and is played unconditionally,
                // then both autoplay markers are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }
                    // A fresh launch starts track 0 only if the service is stopped, or paused on a
                    // different list, so playback already in progress keeps going.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }
    };
    /**
     * Connection for AudioCacheService; while it is connected, the cache actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache store is selected first, and then the entries kept in this screen's
            // own cache file are merged into it; the merge depends on the selection made on the
            // line before.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112088_cache.dat");
        }
    };

    /**
     * Static bridges that let the info-task callback classes reach this activity's private method
     * and fields; each clearing helper returns the value it just stored (0 or null).
     */
    static void showTrackInfo(Radio112088 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112088 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112088 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112088 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Plays a row. The local current index is set first, the item is taken from the adapter at the
     * same position, and nothing is sent unless both the item and the service exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // startService with the play action and TRACK_INDEX keeps the service running on its
            // own, apart from this activity's binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting trackTitleView to null makes refreshPlaybackUi look it up again and rewrite
            // the now-playing title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; when the binding completes,
                // onServiceConnected performs the UI refresh.
                bindService(intent, playerConnection, 1);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when the service is bound and is playing a list that isSameAs this screen's list;
     * broadcasts and controls for any other list are ignored.
     */
    private boolean isPlaybackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and this screen's list is the active one; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hide = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws title, time and buttons from the service, but only when the service is playing this
     * screen's list.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (!isPlaybackActive()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                // Assigned only when no title view is cached, so a title set by a broadcast is not
                // overwritten on every refresh.
                String temp = audioService.getNowPlayingText();
                setTrackTitle(temp);
            }
            int position = audioService.getPosition();
            // A position of -1, meaning none, is shown as "0:00"; any other value goes through
            // TimeFormatter.
            String positionString = position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTime(positionString);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // The old callback is removed before posting, so repeated refreshes keep a
                    // single once-per-second chain of progressUpdater.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, which an adapter may send for a missing position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The menu group selects the action (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share), and the item id carries the playlist index that onContextItemSelected
     * reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int menuItemIndex) {
        if (playlist == null || !playlist.isValidIndex(menuItemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(menuItemIndex);
        if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a telephony radio, as judged by hasPhoneService.
        if (canSetRingtone && hasPhoneService()) {
            menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Lazy view lookup; the text is stored in statusText even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time view on first use; later calls write to the cached view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Each tick shows or hides the time text depending on textBlinkVisible and then flips it, so
     * the text alternates between visible and hidden on successive ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Updates the position once a second while the service plays, rescheduling itself through
     * postDelayed on the seek bar or the time view; once the service is no longer playing it stops
     * posting itself.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            int position;
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    setCurrentTime(positionString);
                } else {
                    // Position -1 still reaches the seek bar here, and ProgressBar clamps it to
                    // its minimum of 0.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    String positionString = TimeFormatter.format(position);
                    setCurrentTime(positionString);
                } else {
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player and mode buttons by view id. Transport actions go to the service as
     * startService intents, and the service's later STATE_CHANGED broadcasts update the UI.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 when no playlist
                    // exists.
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this list is playing, previous and next are sent to the service; otherwise
                // only the local cursor moves and the list redraws. Without a playlist a toast is
                // shown.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
     * The item id holds the playlist index; -1 and unknown groups go to the superclass. Every
     * handled group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 6: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(index);
                    if (item == null) {
                        break;
                    }
                    // The item is stored before showDialog(3), because onPrepareDialog for the
                    // progress dialog reads pendingItem to start the fetch.
                    pendingItem = item;
                    showDialog(3);
                    break;
                }
                case 1:
                    if (canSetRingtone) {
                        // Setting a sound first needs WRITE_SETTINGS. Without it the system
                        // settings screen is opened, and onActivityResult resumes from
                        // pendingRequestCode and pendingItemIndex.
                        if (canWriteSettings()) {
                            requestAndSetSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String trackInfo = formatNowPlaying(item);
                                if (trackInfo.length() == 0) {
                                    String stationName = StationNames.getStationName(this, appNameRes);
                                    // Fallback share text, "listening to" the station name, used
                                    // when the formatted track text is empty.
                                    trackInfo = getString(R.string.listening_to, new Object[]{stationName});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackInfo);
                            } else {
                                int messageRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int messageRes = R.string.error_no_playlist;
                            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-then-play: a PendingIntent carrying a play command for this index is
                // handed to the cache, so that playback can be started once the file arrives.
                case 11: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (!item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        // Separate IdGenerator request codes keep the play PendingIntent and the
                        // nested load PendingIntent from matching each other or earlier ones,
                        // which would make the system reuse an old intent.
                        int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112088_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", itemTitle);
                        }
                        // The nested load intent lets the receiver reload this playlist's JSON
                        // before the play command uses PLAYLIST_ID.
                        Intent loadPlaylistIntent = Radio112088_PlaylistManager.createLoadIntent(this, "Radio112088_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent playCachedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playCachedIntent != null) {
                            // A bound cache takes the request directly; otherwise the same data
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set to
                            // true.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, playCachedIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playCachedIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            int messageRes = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Plain download with no autoplay, again only for downloadable, non-live items.
                case 12: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (!item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                }
                // Cancelling is done only through a bound cache service; with no binding the
                // selection is a no-op.
                case 13: {
                    if (playlist == null) {
                        break;
                    }
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache is not bound.
                case 19: {
                    if (playlist == null) {
                        break;
                    }
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) or stop (17) is sent only when the chosen row is the current track of
                // the list the service is playing; other rows do nothing.
                case 16:
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            if (menuItem.getGroupId() == 16) {
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // For the active track the service is reset and its cache number set to 0. For any
                // other row only the cache number is reset, and only when the cache is bound; the
                // list redraws when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        boolean isActive = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getUri(index), 0);
                                listChanged = true;
                            }
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores the saved UI state, then either builds the
     * playlist from resources or asks the manager service to load it. The playlist's arrival later
     * drives adapter setup and autoplay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112088_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own root id in place,
            // so lookups of R.id.music_controls then find the controls layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and this activity becomes their click listener.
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
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = StationNames.getAccentColor(this);
        }
        boolean mustGetTrackInfo = false;
        // Restores dialog and status fields saved by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was interrupted by recreation is recorded here; it also changes the
            // playlist age limit chosen below.
            if (pendingItem != null) {
                mustGetTrackInfo = true;
            }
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent createdIntent = getIntent();
        if (createdIntent != null) {
            autoPlayTrack = createdIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = createdIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a brand-new launch; recreation and launches from the
        // notification leave the current playback alone.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean readingStatus = Radio112088_PlaylistManager.isLoadingOrExpanding(this);
        if (!readingStatus) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112088_track_types, R.array.Radio112088_track_files);
            if (playlistExpandable) {
                long playListTime = 0;
                if (!showingTrackInfo && !mustGetTrackInfo) {
                    // A saved playlist may be up to 86400000 ms old, which is 24 hours (86400000 /
                    // 1000 / 3600). When a track info dialog is showing or being fetched, 0 is
                    // passed instead.
                    playListTime = 86400000L;
                }
                needRefreshAction = true;
                loadPlaylist(playListTime);
            } else {
                // A list that cannot be expanded is built in place from the files, titles,
                // descriptions and types arrays, and the adapter is attached at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112088/radio_playlist_484517_504518_112088";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio112088_track_files, R.array.Radio112088_track_titles, R.array.Radio112088_track_descriptions, R.array.Radio112088_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh create during a running load, the expandable flag is recomputed because
            // no bundle supplied it; the refresh action follows that flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112088_track_types, R.array.Radio112088_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112088_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        setVolumeControlStream(3);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
        // "window" is the WINDOW_SERVICE name; the current rotation is recorded in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Below Android M no runtime check exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(Radio112088.this);
        }
        return writeSettings;
    }

    /**
     * Tints the player controls. -1 means the colour is derived from the toolbar_theme attribute;
     * when that attribute resolves to 0, accentColor keeps its previous value.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr == 0) {
            } else {
                int styleId = ThemeUtils.getThemeStyle(this, themeAttr);
                themeColor = ThemeUtils.getTextColor(styleId);
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        // The text colour starts as the accent colour and is replaced by the theme's accent when a
        // toolbar theme exists.
        toolbarTextColor = accentColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr == 0) {
        } else {
            int styleId = ThemeUtils.getThemeStyle(this, themeAttr);
            toolbarTextColor = ThemeUtils.getAccentColor(styleId, accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ensures storage permission and then sets the sound. Menu types 1, 2 and 3 map to
     * RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm); for example, an alarm
     * request becomes setAsSound(index, 4).
     */
    private void requestAndSetSound(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is needed, the request waits for the confirm dialog; OK asks for
            // the permission with pendingRequestCode, while cancel or dismissal clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio112088.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The menu type becomes the request code, so onRequestPermissionsResult can map it
            // back; the pending pair stays set until that callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        // The sound was set at once, so the pending pair is cleared here.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the WRITE_SETTINGS need and, on OK, opens the system screen for this package with
     * request code 50, which onActivityResult watches for.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI makes the settings screen open on this app's entry
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        String permissionMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionMessage, clickListener, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and, for a ringtone, a phone radio present. Each failure shows its own toast and
     * returns before the SetRingtoneService intent is sent.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        boolean showToast = false;
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            showToast = true;
        } else if (!hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            showToast = true;
        }
        if (showToast) {
            return;
        }
        // The item, its playlist folder and the sound type go to SetRingtoneService; its result
        // actions are registered in onStart for SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the RingtoneManager values 1, 2 and 4 are valid; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int messageRes;
        switch (type) {
            case 1:
                messageRes = R.string.ringtone;
                break;
            case 2:
                messageRes = R.string.notification_sound;
                break;
            case 4:
                messageRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String typeString = getString(messageRes);
        return typeString;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having phone
        // service.
        boolean serviceAvailable = telephonyManager == null || telephonyManager.getPhoneType() != 0;
        return serviceAvailable;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED; read-only or removed storage yields false.
        boolean mounted = "mounted".equals(state);
        return mounted;
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate "getting track info" spinner;
     * any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        String message = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is stored so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds it again and runs onPrepareDialog anew.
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
     * For dialog 2, each optional section (artist, album, year, Shoutcast, description) is shown
     * with its heading and divider only when its text is non-empty. For dialog 3, the fetch for
     * pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int type, Dialog dialog) {
        super.onPrepareDialog(type, dialog);
        boolean canShow = true;
        AudioItem item = null;
        switch (type) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String info = trackInfoTitle;
                        // A missing or empty title falls back to the track_has_no_title string.
                        if (info == null || info.length() <= 0) {
                            info = getString(R.string.track_has_no_title);
                        }
                        textView.setText(info);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String info = trackInfoArtist;
                    canShow = info != null && info.length() > 0;
                    if (canShow) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(info);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    info = trackInfoAlbum;
                    canShow = info != null && info.length() > 0;
                    if (canShow) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(info);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    info = trackInfoYear;
                    canShow = info != null && info.length() > 0;
                    if (canShow) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(info);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    info = trackInfoShoutcast;
                    canShow = info != null && info.length() > 0;
                    if (canShow) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(info);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(R.id.description_text);
                    info = trackInfoDescription;
                    canShow = info != null && info.length() > 0;
                    if (canShow) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(info);
                            value.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling before layout would have no content height to move
                            // through.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                        return;
                    }
                }
                return;
            case 3:
                // The kind of fetch depends on the item: Shoutcast for live streams, asset
                // metadata for bundled files, and a remote task otherwise. Each callback object is
                // built with this activity and the item.
                item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml skips the network and goes
                        // straight to an empty TrackInfo.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            Radio112088Closure15 callback = new Radio112088Closure15(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            infoTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio112088Closure16 callback = new Radio112088Closure16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Assets stored under the playlist folder get that prefix; for
                                    // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(new AssetFileDescriptor[]{afd});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable runnable = new Radio112088Closure17(this, item);
                                    handler.post(runnable);
                                    return;
                                }
                                return;
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                            return;
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, such as a spinner restored without one, a callback is
                    // posted so the dialog can be dealt with after preparation returns.
                    Radio112088Closure18 runnable = new Radio112088Closure18(this);
                    handler.post(runnable);
                    return;
                } else {
                    return;
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (canShowShareItem) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar
                // instead of the overflow menu.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for expandable playlists; a spinner request made before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container used in onCreate.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled so its callback does not act on a destroyed activity; the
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
     * Handled items return true. The shuffle items leave changed false, so they also reach the
     * superclass after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeatMode;
        boolean changed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                changed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    // Menu-driven mode changes pass a null message, so setRepeatMode and
                    // setPlaylistMode show no toast.
                    setRepeatMode(newRepeatMode, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    changed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
                changed = false;
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
                changed = false;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                changed = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // With a track loaded, the service's now-playing text is used unless it is empty
                // or equals the no_track string; a remote item's URI is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String temp = audioService.getNowPlayingText();
                    if (temp != null
                            && temp.length() > 0
                            && !temp.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{temp});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is formatted instead;
                    // index -1 leaves the text empty.
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlaying = formatNowPlaying(currentItem);
                        }
                    }
                }
                // Empty text falls back to "listening to" the station name, so the share intent
                // always carries some text.
                if (nowPlaying.length() == 0) {
                    String stationName = StationNames.getStationName(this, appNameRes);
                    nowPlaying = getString(R.string.listening_to, new Object[]{stationName});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                changed = true;
                break;
            }
        }
        if (changed) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so the next adapter
        // refresh can restore the scroll.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the WRITE_SETTINGS screen. If the permission is now held, the pending
        // request restarts at the storage permission step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestAndSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 and act only on a first grant result. The
     * pending pair is cleared afterwards in every case, including denials and foreign codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean permissionGranted;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                if (permissionGranted) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                boolean permissionGranted;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                if (permissionGranted) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                boolean permissionGranted;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                if (permissionGranted) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean saveRequest = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            saveRequest = false;
        }
        startProgressPending = saveRequest;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list is refreshed: EXPANDED status triggers a new
        // expansion, and SAVED triggers a reload with the 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus plistStatus = Radio112088_PlaylistManager.getStatus(this);
            if (plistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present, so a null value never reaches onCreate's
        // mustGetTrackInfo check.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while dialog 2 is shown; otherwise the bundle gets
        // no scroll entry.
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
        // The spinner, refresh and expandable flags are saved so onCreate restores them without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start. The START action with player type 3 creates the service if
        // needed, and playerConnection finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        IntentFilter intentFilter;
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so start and stop stay paired without double registration.
        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs after the receivers are set up; it does nothing until the service is bound and
        // playing this list.
        refreshPlaybackUi();
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler: the spinner is
     * removed, the dialog fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String title = "";
                    String description = "";
                    // The comparison is by reference against the shared empty instance, which
                    // marks a failed or skipped lookup.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String serverName = info.getSongTitle();
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example "Jazz FM", a blank line, then "Song A".
                        title = serverName.length() > 0 ? item.title + newline + newline + serverName : item.title;
                        // Status 0 is shown as offline and any other value as online; listener
                        // counts and bitrate follow, one per line.
                        int statusRes = info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        String status = getString(statusRes);
                        String currentListeners = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        String bitrate = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        description = status
                                + newline + currentListeners
                                + newline + peakListeners
                                + newline + maxListeners
                                + newline + bitrate;
                    } else {
                        title = item.title;
                        description = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The artist, album and year sections are blanked here, so only title,
                    // Shoutcast stats and description can show for these items.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)"; a remote item adds " " and its URI; with no title just the URI is used. The
     * result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;
                nowPlaying = itemTitle;
                boolean hasMetadata = haveAlbum || haveArtist || haveYear;
                if (hasMetadata) {
                    nowPlaying += " (";
                    if (haveAlbum) {
                        nowPlaying += itemAlbum;
                        if (haveArtist) {
                            nowPlaying += ", " + itemArtist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + itemYear;
                        }
                    } else if (haveArtist) {
                        nowPlaying += itemArtist;
                        if (haveYear) {
                            nowPlaying += ", " + itemYear;
                        }
                    } else if (haveYear) {
                        nowPlaying += itemYear;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String itemLocation = item.uri;
                if (itemLocation != null && itemLocation.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, new Object[]{nowPlaying});
        return nowPlaying;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so the two writes do not overlap.
        if (playlistExpandable && !Radio112088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The progress chain is stopped and cached views are dropped, so the next start looks them
        // up again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means no swatch colour; the title colour still goes through applyToolbarTheme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "radio_event": "Radio" lowercased to "radio", then joined with "_" and "event".
     */
    private static String getEventName() {
        String installType = "Radio";
        String lowercase = installType.toLowerCase();
        String eventName = lowercase + "_" + "event";
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";
        return activityType;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String titleString = getString(R.string.Radio112088_activity_title);
        return titleString;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A fresh Playlist shell is handed to the manager through its static setCurrentPlaylist before
     * the EXPAND intent is sent, and the manager also gets the resource array ids, the JSON name
     * and save-after-expanding. Completion arrives as PLAYLIST_EXPANDED, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112088_PlaylistManager.class);
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Radio112088/radio_playlist_484517_504518_112088";
        expanderBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getPlaylistMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.ownerClassName = getClass().getName();
        Playlist plist = expanderBuilder.build();
        Radio112088_PlaylistManager.setCurrentPlaylist(plist);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112088_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112088_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112088_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112088_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112088_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON if it is younger than maxAge.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the list and
     * PLAYLIST_NOT_LOADED by expanding instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112088.PlaylistManager.action.LOAD", null, this, Radio112088_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112088_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.usanycradio.Radio112088.PlaylistManager.action.SAVE", null, this, Radio112088_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112088_playlist.json");
        // The manager reads the list from its static slot, so it must be set before startService.
        Radio112088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the scroll, and then performs any pending
     * autoplay. Unlike the connection path, even an explicit autoPlayTrack plays only when the
     * service is stopped, or paused on another list.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112088));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Reached only when a playlist and service exist, so autoplay is consumed at most
            // once.
            autoPlayPending = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the
     * current track position and playback state when it replaces the service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list differs from the activity's old one but is the same list
                // as the new one, the service's position is carried over: first its stored index,
                // and if that index no longer points at the playing item, the item is searched by
                // object and then by URI.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the rows of the new list show the right play or
                // pause marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, into this
            // activity's private preferences together with the playback state and current track.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by saveListState, or to 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Supplies the shuffle mode applied whenever a playlist is built, loaded or expanded here.
     */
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
     * Applies the mode to the activity's list and to the service's list, which may be different
     * objects, persists it as PLAYLIST_MODE, and toasts a non-empty message.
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
     * Pushes the repeat mode to the service and the local list and persists it as REPEAT_MODE in
     * the same preferences file as the shuffle mode.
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
     * Collapses the refresh action view and drops any pending request, so a menu built later does
     * not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    private boolean isDifferentFromLastBad(String itemSource) {
        // A null source counts as not different, so callers treat it like a known bad URI.
        boolean different = itemSource != null && !itemSource.equals(lastBadHtml);
        return different;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity getPreferences store used by
        // saveListState.
        SharedPreferences prefs = getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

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
     * Mirrors service broadcasts in the controls, but only while the service plays this screen's
     * list; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            } else if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets progress to zero.
                    case Preparing: {
                        String nowPlaying;
                        if (audioService != null) {
                            nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes everything from the service, which also restarts the
                    // one-second progress updates.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blinking time text.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the active row's marker follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String positionString = TimeFormatter.format(seekPosition);
                    setCurrentTime(positionString);
                } else {
                    seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    String positionString = TimeFormatter.format(seekPosition);
                    setCurrentTime(positionString);
                }
            } else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, new text
                // is blanked unless the title already reads no_track, so a stopped player shows no
                // stale title.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else {
                // TRACK_CHANGED is registered but needs no handling here.
                if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }

                if ("com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the track title.
                    String message = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * Receives the manager's results: it installs loaded or expanded playlists, falls back to
     * expansion when loading fails, and stops the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode newRepeatMode;
            Playlist.ShuffleMode newShuffleMode;
            Playlist loadedPlaylist;
            if ("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsService;
                // Computed before playlist is replaced, because the test compares the service with
                // the old list; a service with no list counts as the same.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsService = false;
                } else {
                    sameAsService = true;
                }
                newRepeatMode = Playlist.RepeatMode.OFF;
                newShuffleMode = getPlaylistMode();
                loadedPlaylist = Radio112088_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // syncServicePlaylist runs before refreshPlaylistAdapter, so any autoplay
                    // started by the adapter refresh works on the list the service already holds.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back through the manager.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    sameAsService = false;
                } else {
                    sameAsService = true;
                }
                newRepeatMode = Playlist.RepeatMode.OFF;
                newShuffleMode = getPlaylistMode();
                loadedPlaylist = Radio112088_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            } else if ("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.galravik.usanycradio.Radio112088.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The status string must name a PlaylistStatus constant; only
                        // ERROR_EXPANDING needs action, which is stopping the spinner.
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
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
