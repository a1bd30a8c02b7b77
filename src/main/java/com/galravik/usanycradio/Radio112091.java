/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. The playlist is either built at once from resource
 * arrays or produced in the background by Radio112091_PlaylistManager. In the background case the
 * manager reports back by local broadcast, and PlaylistManagerReceiver takes the result, hands it
 * to the service and rebuilds the adapter. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the title, seek bar, time text and the blinking paused
 * indicator. The receivers are registered in onStart and unregistered in onStop, and the service
 * binding follows the same pair. Long-pressing a row opens a context menu for sharing, downloads,
 * track info dialogs and setting a track as a system sound, with the permission flow carried
 * across callbacks in pendingPermissionType and pendingPermissionItem.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the control buttons and for row clicks and row context
 * menus raised by PlaylistAdapter, so all user input lands in onClick, onTrackClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio112091 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // Constants
    private static final int CONTEXT_MENU_ID_RINGTONE = 1;
    /**
     * Context menu ids are used as menu group ids, while the menu item id carries the track index.
     * onContextItemSelected switches on the group and reads the track from the item id. The
     * ringtone, notification and alarm values are also the request codes for the storage
     * permission, and they come back in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ID_ALARM = 3;
    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_ADD_TO_CACHE = 11;
    private static final int CONTEXT_MENU_ID_ADD_TO_PLAY_QUEUE = 12;
    private static final int CONTEXT_MENU_ID_DELETE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_ID_PLAY_CACHED = 14;
    private static final int CONTEXT_MENU_ID_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_MARK_AS_PLAYED = 18;
    private static final int CONTEXT_MENU_ID_DELETE_FROM_CACHE2 = 19;
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
    /**
     * Dialog ids for the showDialog and onCreateDialog API. The value 3 shows an indeterminate
     * spinner while info is fetched, and 2 shows the finished info. They are a separate namespace
     * from the menu ids, so sharing the value 2 with the notification group is harmless.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_WAITING_TRACK_INFO_ID = 3;
    /**
     * Keys under which onSaveInstanceState stores the title text, the track info dialog contents
     * and the refresh-spinner flags, so that onCreate can restore them after a configuration
     * change.
     */
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra holding a track index to start playing as soon as both the service and the
     * playlist are available. When it is absent, onCreate stores -1, meaning no track was
     * requested.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Inner classes
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the results of the playlist manager's load and expand work and swaps the finished
     * playlist into the activity, the adapter and, where appropriate, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so the test compares the service
                // against the old playlist. The result is true when the service has no playlist or
                // is playing this activity's playlist; otherwise the service is left alone.
                boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The loaded playlist's stored modes are overridden: repeat is forced to OFF and
                // shuffle comes from getPlaylistMode, so the saved file cannot change these
                // settings.
                final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                // The manager leaves its result in a shared slot. A null there means there is
                // nothing to adopt, and the whole update is skipped.
                final Playlist temp = Radio112091_PlaylistManager.getCurrentPlaylist();

                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // The service hand-off runs before the adapter is rebuilt, so that
                    // updateServicePlaylist can carry the service's current track index into the
                    // new playlist first.
                    updateServicePlaylist(playlist);
                    setupAdapter();
                    // Writes the freshly loaded playlist back through the manager, so that a later
                    // launch can load it again within the maximum age.
                    savePlaylist();

                    // Repeats the hand-off only when the earlier test found the service idle or on
                    // this playlist. It also restores the player type that updateServicePlaylist
                    // would otherwise set only on its full path.
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the title, time and buttons from the service, because the swap may
                    // have changed which item counts as current.
                    updatePlayerUi();

                    // If paused, blink time display
                    if (audioService != null)
                    {
                        // A reload while paused would leave the time display steady, so blinking
                        // is restarted whenever the service reports Paused for this playlist.
                        if (isPlaybackActive())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist found, expand the playlist
                expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the loaded branch, except that no save is issued here, because
                // the expand request already asks the manager to save after expanding.
                boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                final Playlist temp = Radio112091_PlaylistManager.getCurrentPlaylist();

                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    updateServicePlaylist(playlist);
                    setupAdapter();

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is hidden even when no playlist came back, so it cannot keep
                // spinning after a finished expansion.
                hideRefreshAction();
            }
            else if ("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must hold the name of a PlaylistStatus constant, because
                // valueOf throws on an unknown name. Only ERROR_EXPANDING has an effect: it stops
                // the refresh spinner, since no PLAYLIST_EXPANDED broadcast will follow.
                String status = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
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
     * Turns the audio service's broadcasts into UI updates covering the title, seek bar, elapsed
     * time, play and pause buttons, and the row states.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays a different playlist or is not
            // bound, so playback started elsewhere never drives this screen.
            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and match a PlaybackState name; Enum.valueOf
                // throws on null or on an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // A new track is starting. The title is refreshed, the pause button is shown,
                    // the position is reset to 0 and 0:00, and blinking is stopped with the time
                    // forced visible, because a blink tick may have left it hidden.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // updatePlayerUi also restarts the once-per-second progress loop. Blinking is
                    // stopped here because resuming from Paused would otherwise keep toggling the
                    // time text.
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Only the buttons and the blink change on pause; the seek bar and the time
                    // keep their last values so that blinking shows where playback stopped.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    case Stopped:
                    {
                        // onStop clears progressBar, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null)
                        {
                            // A stop normally blanks the title. The "no track" text is kept when
                            // it is already showing, so the placeholder is not erased.
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every row is redrawn, so that per-row play state follows the service.
                // recyclerView is assigned in onCreate, before any receiver is registered in
                // onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the same position through TimeFormatter. The only
                // difference is whether a seek bar exists to move.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the "no track" string. A non-empty text
                // received while the service is stopped is blanked, unless "no track" is already
                // shown, so a stale title cannot reappear after a stop. For example, text "Song"
                // with state Stopped and status "" gives "".
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.galravik.usanycradio.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title line, and a null message leaves the current title in
                // place.
                String text = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the current playback state. It returns a Boolean that is true when
     * any record changed, and onPostExecute uses it to redraw the list. The activity field must be
     * set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio112091 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            // Without a playlist or a connected cache service nothing is checked, and the task
            // reports no change.
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, currentItem becomes
                    // AudioItem.empty(), so no row can match it and no row is marked as playing.
                    boolean playbackActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playbackActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();

                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; ((i < itemCount) && (!isCancelled())); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean currentItemMatches = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is gone. For example, flag true with
                                // cacheEnabled true but no file on disk gives setItemFlag(false)
                                // and updated becomes true.
                                if (cacheItem.cached)
                                {
                                    // Clear the flag when the cached file is gone
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Verify the file still exists
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, so the queue and stop checks below see the state as it
                                // was at the start of this item.
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;

                                // With auto-download on, queued items start downloading, but only
                                // when they are downloadable and not live streams, which cannot be
                                // saved as files.
                                if (queueEnabled && (cacheItemStatus == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((cacheItemStatus == CacheItem.CacheState.PLAYING) || (cacheItemStatus == CacheItem.CacheState.STREAMING)) && (!playbackActive || !currentItemMatches))
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If it is currently playing, update its status
                            if (playbackActive && currentItemMatches)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; ((i < itemCount) && (!isCancelled())); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast is exact. A cancelled task or a
            // missing list skips the redraw.
            boolean updated = (Boolean) result;

            if ((!isCancelled()) && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    // Member variables
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this activity. It is used only to decide
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 marks the accent colour as not yet loaded; onCreate fills it from StationNames once.
     */
    int accentColor = -1;

    /**
     * True when the playlist comes from the manager service, that is when the resource arrays
     * describe entries that need expanding, rather than being built directly. It decides whether
     * playlists are saved and reloaded at all.
     */
    private boolean playlistExpandable;
    /**
     * Set for a fresh launch that did not come from a notification. It is consumed by whichever of
     * setupAdapter or onServiceConnected first sees both the playlist and the service ready, and
     * starts track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The activity's own playlist. It may be replaced by the service's instance when both describe
     * the same list, so the two then share the current index and state.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private int textColor;
    private int textColorAlt;
    private AudioService audioService;
    private CacheSession cacheConnectionData;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set only once the connection is live. serviceBindRequested covers the gap
     * between bindService and onServiceConnected, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBindRequested;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays the request.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item, which is true only for playlists that the
     * manager expands.
     */
    private boolean needRefreshAction;
    /**
     * Gate which context menu entries are offered and accepted: system sounds are off and sharing
     * is on by default.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Dialog contents kept as fields so that onSaveInstanceState can store them and
     * onPrepareDialog can fill the view again after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the menu tap until showTrackInfo
     * or a cancel, and is saved across rotation so that the fetch can restart.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream for which info need not be fetched again; isNewHtml compares against
     * it. It is volatile because the info tasks may touch it off the main thread.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheTask;
    private int lastRotation;
    /**
     * Track index from the launch intent, -1 when none. It is reset to -1 once consumed, so the
     * autoplay happens only once.
     */
    private int autoPlayIndex;
    /**
     * The sound type and track awaiting a permission decision, both -1 when idle. They survive the
     * trip to the settings screen or the permission dialog and are cleared on every path that ends
     * the request.
     */
    private int pendingPermissionType;
    private int pendingPermissionItem;
    /**
     * A single Toast is created lazily and reused by showToast, so that a quick series of messages
     * replaces the text instead of queuing.
     */
    private Toast toast;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Phase of the paused blink: the next tick shows the time when true and hides it when false.
     */
    private boolean blinkOn;
    private BlinkTimer blinkTimer;
    /**
     * Cached views, looked up lazily. trackTitleView and progressBar are nulled in onStop and
     * looked up again on demand.
     */
    private View trackInfoView;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Runnable progressUpdater;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; the info
     * runnables use it.
     */
    private final Handler handler;
    private PlayerType playerType;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Last text shown in the title line, kept for saving state and for the "no track" checks.
     */
    private String statusText;

    // Constructors
    public Radio112091()
    {
        // Near-opaque white is used for the control tint until applyToolbarColors picks the
        // theme's colours.
        textColor = 0xDFFFFFFF;
        textColorAlt = 0xDFFFFFFF;
        serviceBound = false;
        cacheBound = false;
        serviceBindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        lastRotation = -1;
        toast = null;
        autoPlayIndex = -1;
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
        blinkOn = false;
        // Each tick first applies the current phase and then flips it. Because blinkOn starts
        // false, the first tick hides the time and the next shows it.
        blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                    blinkOn = !blinkOn;
                }
            }
        });
        handler = new Handler();
        // Refreshes the elapsed time from the service, then posts itself again 1000 ms later only
        // while the service is still playing, so the loop ends by itself on pause or stop. A
        // position of -1 shows 0:00.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (progressBar != null)
                    {
                        int msInt = audioService.getPosition();

                        if (msInt != -1)
                        {
                            progressBar.setProgress(msInt);
                            setCurrentTimeText(TimeFormatter.format(msInt));
                        }
                        else
                        {
                            progressBar.setProgress(msInt);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            // The repost goes to whichever view is present. onStop removes the
                            // callback only from timeCurrentView.
                            progressBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else
                    {
                        int msInt = audioService.getPosition();

                        if (msInt != -1)
                        {
                            setCurrentTimeText(TimeFormatter.format(msInt));
                        }
                        else
                        {
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
        playerType = PlayerType.STREAM;
        // Connection callbacks for the audio service. On connect, the activity and the service
        // settle on one shared playlist and any pending autoplay is started.
        playerConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder exposes the service through serviceRef. The UI is refreshed straight
                // away so that a track already playing shows its title and time.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updatePlayerUi();

                if (audioService != null)
                {
                    if (isPlaybackActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service receives this playlist with autoplay disabled. If it
                    // already holds an equivalent playlist, that instance is adopted, so that the
                    // service's current index and state show in the list.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit index from the launch intent wins over the generic pending
                    // autoplay, and both flags are cleared so that neither fires again from
                    // setupAdapter.
                    if (autoPlayIndex >= 0)
                    {
                        playTrackAt(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        // Track 0 starts only when the service is stopped, or paused on a
                        // different playlist. Returning to a paused session of this playlist
                        // therefore does not restart it.
                        if (audioService.isStopped() || (audioService.isPaused() && (!playlist.isSameAs(audioService.getPlaylist()))))
                        {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };
        // Once connected, the cache service selects the shared cache file and then receives the
        // activity-specific file name through mergeAndDelete.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio112091_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheConnectionData = null;
            }
        };
    }

    // Methods
    @Override
    protected void setContentView()
    {
        // The layout includes the ViewStub for the controls and the RecyclerView that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112091_activity_title);
        View childView;
        // The controls stub is inflated with the radio layout. Setting NO_ID lets the inflated
        // root keep its own id, which is how onToolbarSwatchReady later finds R.id.music_controls
        // as a LinearLayout.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            childView = musicControlsView.inflate();

            if (childView == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached; updatePlayPauseButtons reuses the same
        // fields.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when rows change, because row
        // changes do not resize the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = StationNames.getAccentColor(this);
        }

        boolean trackInfoRequested = false;

        if (savedInstanceState != null)
        {
            // A pending fetch saved across rotation counts as a request for track info, which
            // later shortens the playlist load age to 0.
            trackInfoRequested = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            if (pendingTrackItem != null)
            {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean handlingNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // The index defaults to -1 when the extra is absent. A launch from the notification
            // only returns to the screen and never autoplays.
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            handlingNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is pending only for a fresh launch, not after rotation and not from the
        // notification. For example, a first launch gives true, and a rotation gives false.
        autoPlayPending = (savedInstanceState == null) && !handlingNotification;

        // If the manager is already busy, a second load or expand is not started; its broadcast
        // will deliver the playlist.
        if (!Radio112091_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112091_track_types, R.array.Radio112091_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Asks for the saved playlist with a maximum age of 86,400,000 ms (one day), or 0
                // when track info is being restored. The result arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist((trackInfoRequested || showingTrackInfo ? 0 : 86400000));
            }
            else
            {
                // A non-expandable playlist is built straight from the resource arrays with the
                // same mode overrides the receiver applies, so the adapter can be set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112091/radio_playlist_484517_504518_112091";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio112091_track_files, R.array.Radio112091_track_titles, R.array.Radio112091_track_descriptions, R.array.Radio112091_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                setupAdapter();
            }
        }
        else
        {
            // With the manager busy, only a fresh launch recomputes expandability; a restored
            // instance keeps the value from the bundle. The spinner is shown only for an expansion
            // in progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112091_track_types, R.array.Radio112091_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio112091_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to use the toolbar theme's text colour until the real toolbar
        // swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        // The item is stored only while a fetch is in progress; onCreate treats its presence as a
        // request to show track info.
        if (pendingTrackItem != null)
        {
            out.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        out.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        out.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo)
        {
            // The scroll offset is read from the live dialog view, because the field is only
            // updated here and in showTrackInfo.
            if (trackInfoView != null)
            {
                View scrollViewTemp = trackInfoView.findViewById(R.id.scrollview);

                if (scrollViewTemp != null)
                {
                    trackInfoScrollY = scrollViewTemp.getScrollY();
                    out.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        out.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        out.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        out.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        out.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        out.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        out.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        out.putBoolean(BUNDLE_START_PROGRESS, startProgressPending);
        out.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        out.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        out.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read on every start, so changes made elsewhere apply on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start. onStop clears both flags after unbinding, so the next
        // onStart binds again.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The binding intent carries the START action and a player type extra.
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls it,
        // so start and stop stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter;

            // Filter the broadcasts
            intentFilter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter;

            // Filter the broadcasts
            intentFilter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;

            // Filter the broadcasts
            intentFilter = new IntentFilter("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usanycradio.Radio112091.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls now, in case the service was already connected from a previous
        // start.
        updatePlayerUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is saved on every pause, so that restoreScrollPosition can
        // return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on stop only when the manager is neither saving nor expanding, so
        // a save never overlaps the manager's own work.
        if (playlistExpandable && !Radio112091_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache pass is cancelled so that it stops touching the activity once it is no
        // longer visible.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding flags are cleared with the unbind so that onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress loop posted on the time view. It restarts from updatePlayerUi on the
        // next start.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping these cached views makes the next start look them up and refresh them,
        // including the title in updatePlayerUi.
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return, an expanded but unsaved playlist is expanded again, and a saved one is
        // reloaded if it is at most one day old.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio112091_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed from the menu
        // entirely when hidden.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-expanded playlists. A spinner request made
        // before the menu existed is replayed now that the item can be expanded.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean useDefault = false;
        int id = item.getItemId();

        switch (id)
        {
            // Saves the list position before rebuilding, so that the list returns to the same row
            // when the expanded playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                useDefault = true;
                break;
            }

            case R.id.stop:
            {
                // Stop goes through the service's own stop action intent instead of a direct call.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                useDefault = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat choices apply only when a playlist exists; otherwise the item falls
                // through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    useDefault = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    useDefault = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    useDefault = true;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                useDefault = true;
                break;
            }

            case R.id.share:
            {
                String nextText = "";

                // While the service has a track, the share text is "listening to" plus its title,
                // with the stream URI appended for remote items. For example, title "News" with
                // URI u gives the listening text followed by " u".
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    // Current track
                    String currentTitle = audioService.getNowPlayingText();

                    if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track))))
                    {
                        nextText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem nextTrack = audioService.getCurrentItem();

                    if (nextTrack != null)
                    {
                        if (nextTrack.isRemote())
                        {
                            if (nextText.length() > 0)
                            {
                                nextText = nextText + " ";
                            }

                            nextText = nextText + nextTrack.uri;
                        }
                    }
                }
                else
                {
                    // Currently selected track
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        nextText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                String textToPost = nextText;

                // An empty text falls back to the station name inside the same "listening to"
                // wording.
                if (textToPost.length() == 0)
                {
                    nextText = StationNames.getStationName(this, accentColor);
                    textToPost = getString(R.string.listening_to, nextText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToPost);
                startActivity(intent);
                useDefault = true;
                break;
            }

            default:
            {
                break;
            }
        }

        // Handled items report true; other items fall back to the superclass.
        return (useDefault || super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running would call back into a destroyed activity, so it is cancelled here
        // along with the pending item.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio112091_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor)
    {
        // -1 means the swatch has no background colour, so only the foreground is applied and the
        // controls keep their background.
        if (toolbarBackgroundColor != -1)
        {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarForegroundColor);
    }

    @Override
    public void onClick(View view)
    {
        // Null views are ignored; each branch below matches one control id.
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this playlist to the service and sends the play action with the
                // current index, or 0 when no playlist exists.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service while it plays this playlist. Otherwise they
            // only move the selection within the local playlist and redraw, without starting
            // playback.
            if (isPlaybackActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle and shows a toast naming the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;

            switch (nextMode)
            {
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemNumber)
    {
        // Each entry is added with its action as the group and the row index as the item id, which
        // is the encoding onContextItemSelected decodes.
        if (playlist == null)
        {
            return;
        }

        if (playlist.isValidIndex(itemNumber))
        {
            AudioItem item = playlist.getItem(itemNumber);

            if (item != null)
            {
                // Track info is offered only for a real item; a missing item still gets a generic
                // header.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_ID_TRACK_INFO, itemNumber, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on devices with a phone radio, matching the check
            // setAsSound repeats later.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_MENU_ID_RINGTONE, itemNumber, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(CONTEXT_MENU_ID_NOTIFICATION, itemNumber, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_ID_ALARM, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_ID_SHARE, itemNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no track index, so the item belongs to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        boolean useDefault = false;

        switch (groupId)
        {
            // For each sound type, write-settings access is needed before the storage permission
            // step in handlePermissionAndSet. Without it, the user is sent to the system screen
            // and the request resumes in onActivityResult.
            case CONTEXT_MENU_ID_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSet(CONTEXT_MENU_ID_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_RINGTONE, itemId);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ID_NOTIFICATION:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSet(CONTEXT_MENU_ID_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_NOTIFICATION, itemId);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ID_ALARM:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSet(CONTEXT_MENU_ID_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(CONTEXT_MENU_ID_ALARM, itemId);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ID_SHARE:
            {
                if (shareAllowed)
                {
                    // The share text describes the chosen row rather than whatever is playing.
                    if (playlist != null)
                    {
                        AudioItem selectTrack = playlist.getItem(itemId);

                        if (selectTrack != null)
                        {
                            String nextText = buildNowPlayingText(selectTrack);
                            String textToPost = nextText;

                            if (textToPost.length() == 0)
                            {
                                nextText = StationNames.getStationName(this, accentColor);
                                textToPost = getString(R.string.listening_to, nextText);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToPost);
                        }
                        else
                        {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ID_ADD_TO_CACHE:
            {
                // Download the track and start playing it once it is cached
                if (playlist != null)
                {
                    AudioItem selectTrack = playlist.getItem(itemId);

                    // Only downloadable, non-live items can be cached.
                    if ((selectTrack != null) && (selectTrack.isDownloadable()) && (!selectTrack.type.isLiveStream()))
                    {
                        // The play intent is wrapped in a PendingIntent with a fresh request code,
                        // because PendingIntents that differ only in extras would otherwise be
                        // treated as one and reuse old extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectTrack.title;
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX", Radio112091_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", title);
                        }

                        // A second PendingIntent lets the play request reload this playlist from
                        // its saved file if the manager is needed at play time.
                        Intent loadIntent = Radio112091_PlaylistManager.createLoadIntent(this, "Radio112091_playlist.json");
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent that starts the service, with AUTOPLAY set
                            // so playback begins once the file is cached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(selectTrack.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", selectTrack.uri);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_ID_ADD_TO_PLAY_QUEUE:
            {
                // Download the track without playing it
                if (playlist != null)
                {
                    AudioItem selectTrack = playlist.getItem(itemId);

                    // Downloads the file only; AUTOPLAY false means it is not played when
                    // finished.
                    if ((selectTrack != null) && (selectTrack.isDownloadable()) && (!selectTrack.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(selectTrack.uri);
                        }
                        else
                        {
                            intent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", selectTrack.uri);
                            intent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_ID_DELETE_FROM_CACHE:
            {
                // Cancel the download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selectTrack = playlist.getItem(itemId);

                    if (selectTrack != null)
                    {
                        audioCacheService.cancelDownload(selectTrack.uri);
                    }
                }

                break;
            }

            case CONTEXT_MENU_ID_MARK_AS_PLAYED:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    // When the row is the service's current track, playback is reset first, then
                    // its stored number is set to 0. Other rows only have the stored number reset,
                    // which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemNumber(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemNumber(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case CONTEXT_MENU_ID_DELETE_FROM_CACHE2:
            {
                if (playlist != null)
                {
                    AudioItem selectTrack = playlist.getItem(itemId);

                    if (selectTrack != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(selectTrack.uri);
                        }
                        else
                        {
                            intent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.usanycradio.extra.FROM_URI", selectTrack.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Both play entries start the row through playTrackAt; whether cached or streamed is
            // left to the service.
            case CONTEXT_MENU_ID_PLAY_CACHED:
            case CONTEXT_MENU_ID_PLAY_STREAM:
            {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_ID_PAUSE:
            {
                // Pause playback now
                if ((audioService != null) && (playlist != null))
                {
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist, so a menu on another row does not stop what is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }

            case CONTEXT_MENU_ID_STOP:
            {
                // Stop playback now
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            case CONTEXT_MENU_ID_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem selectTrack = playlist.getItem(itemId);

                    if (selectTrack != null)
                    {
                        // The item is parked before the spinner dialog opens, because
                        // onPrepareDialog reads it to choose which info task to start.
                        pendingTrackItem = selectTrack;
                        showDialog(DIALOG_WAITING_TRACK_INFO_ID);
                    }
                }

                break;
            }

            default:
            {
                useDefault = true;
            }
        }

        // Handled groups return true; unknown groups go to the superclass.
        return (useDefault ? super.onContextItemSelected(item) : true);
    }

    @Override
    public void onTrackClick(int itemNumber)
    {
        // Negative positions, such as a row that is gone, are ignored.
        if (itemNumber < 0)
        {
            return;
        }

        playTrackAt(itemNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                // The info view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Closing by OK or by cancel
                // clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_WAITING_TRACK_INFO_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so that the
                // next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the fields. Each section's heading, divider and text appear
        // only when its value is non-empty, and are hidden otherwise.
        if (id == DIALOG_TRACK_INFO_ID)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String nextText;

                    if (titleText != null)
                    {
                        // An empty or missing title shows the "no title" string instead of a blank
                        // line.
                        nextText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        titleText.setText(nextText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is restored in a posted runnable, because the
                                // ScrollView has no laid-out content to scroll until after this
                                // pass.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                            return;
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_WAITING_TRACK_INFO_ID)
        {
            // Preparing the spinner starts the matching info task for the parked item. Each task
            // reports to a closure that ends in showTrackInfo.
            if (pendingTrackItem != null)
            {
                final AudioItem item = pendingTrackItem;

                if (item.type.isLiveStream())
                {
                    // A live stream URL equal to lastBadHtml skips the network and shows the basic
                    // info at once with TrackInfo.empty().
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        Radio112091Closure15 listener = new Radio112091Closure15(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    Radio112091Closure16 listener = new Radio112091Closure16(this, item);

                    // Bundled assets are opened from the playlist's folder when one is set. For
                    // example, folder "radio" and uri "a.mp3" gives "radio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && (!"".equals(folder)))
                            {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor file = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{file});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio112091Closure17(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With nothing parked, for example after the process was restored without the
                // item, a closure is posted instead of starting a task.
                if (handler != null)
                {
                    handler.post(new Radio112091Closure18(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // On return from the settings screen, the parked request continues only if access was
            // granted and both parts are set; a refusal clears it.
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1))
                {
                    handlePermissionAndSet(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context menu id given in handlePermissionAndSet, mapped here to
        // sound types 1, 2 and 4. The parked request is cleared on every path.
        switch (requestCode)
        {
            case CONTEXT_MENU_ID_RINGTONE:
            {
                // Process the permissions request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, 1);
                }

                break;
            }

            case CONTEXT_MENU_ID_NOTIFICATION:
            {
                // Process the permissions request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, 2);
                }

                break;
            }

            case CONTEXT_MENU_ID_ALARM:
            {
                // Process the permissions request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, 4);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    // Custom Methods
    private boolean isNewHtml(String url)
    {
        // Returns false for null or for the URL last recorded in lastBadHtml, which lets
        // onPrepareDialog skip fetching again.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    private boolean cachedFileExists(String fileName)
    {
        // A file counts only when the cache service is bound and the name is non-empty, and the
        // path is resolved through the service.
        return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getCachePath(fileName)).exists()));
    }

    private void showToast(String message)
    {
        if (message != null)
        {
            if (message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The refresh item's action view serves as the spinner. Before the menu exists, the request is
     * only recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu, so a late menu creation does not show a
     * finished spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is written to both the activity's and the service's playlist objects, since
        // they may be different instances, and persisted under PLAYLIST_MODE. commit writes
        // synchronously.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The repeat mode is set through the service and the local playlist, and persisted under
        // REPEAT_MODE in the same preferences file as the shuffle mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void loadPlaylist(long desiredAge)
    {
        // desiredAge is the maximum age in milliseconds of a saved playlist that the manager will
        // accept. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112091.PlaylistManager.action.LOAD", null, this, Radio112091_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112091_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The manager receives a template playlist in its shared slot plus the four resource array
        // ids to expand. SAVE_AFTER_EXPANDING makes it write the file itself, and the spinner runs
        // until PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112091.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112091_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112091/radio_playlist_484517_504518_112091";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112091_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112091_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112091_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112091_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112091_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112091_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Steps when the service already has a playlist. If it matches neither the old nor the new
        // one, the service is left alone. Otherwise the new playlist gets the service's current
        // index and state, then it becomes the service's playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int current = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by URI. For example, an item that moved from index 3 to 5
                    // ends at 5.
                    if ((current == -1) || (!AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            current = newPlaylist.indexOf(currentTrack);

                            if (current == -1)
                            {
                                current = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            current = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(current))
                    {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // Copying the service state lets the list show the right play state right away.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once and reused afterwards with a new playlist, so the
            // RecyclerView keeps its scroll state and listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112091));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Same autoplay rules as onServiceConnected. autoPlayPending is cleared only when both the
        // playlist and the service exist, so the first of the two paths to find both ready
        // consumes it.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!playlistsAreSame)))
                {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!playlistsAreSame)))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        // The time view is looked up lazily because the controls come from an inflated stub.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String newTitle)
    {
        // statusText is updated even when no title view exists, so the saved state and the "no
        // track" checks stay correct.
        statusText = newTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    private void applyToolbarColors(int color)
    {
        // -1 selects the toolbar theme's text colour; any other value is used as given. The
        // alternate colour is the theme accent, falling back to the text colour.
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        textColorAlt = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A preferences file named independently of the activity, holding the playback modes,
        // whereas the list position uses the activity's private getPreferences file.
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // Defaults to the top row when no position was saved.
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and 0 is stored instead. The playback state and
            // the selected index are saved with it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The index is set before the adapter is read, so the row and the service agree on
            // which track is current.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectTrack = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if ((selectTrack != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerUi set the title from the service
            // again.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused to bind it, and the UI is
            // refreshed later in onServiceConnected.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    private void savePlaylist()
    {
        // The manager reads the playlist from its shared slot, so the slot is filled before the
        // SAVE request starts.
        Intent intent = new Intent("com.galravik.usanycradio.Radio112091.PlaylistManager.action.SAVE", null, this, Radio112091_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", "Radio112091_playlist.json");
        Radio112091_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setAsSound(int trackNumber, int soundType)
    {
        // Checks in order: external storage, a valid non-live item, and, for a ringtone (type 1),
        // a phone radio. Each failure shows a toast naming the sound type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem selectTrack = (playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null);

            if (selectTrack != null)
            {
                if (selectTrack.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (soundType == 1))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The sound type is 1 for ringtone, 2 for notification and 4 for alarm, as
                // getSoundTypeName maps them.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", selectTrack);
                intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int resourceId;

        // Accepts only the values 1, 2 and 4 and throws IllegalArgumentException for any other.
        switch (soundType)
        {
            case 2:
            {
                resourceId = R.string.notification_sound;
                break;
            }

            case 4:
            {
                resourceId = R.string.alarm_sound;
                break;
            }

            case 1:
            {
                resourceId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
            }
        }

        return getString(resourceId);
    }

    private void handlePermissionAndSet(int soundType, int trackNumber)
    {
        // The request is parked first because the permission answer arrives in a later callback.
        // The menu id doubles as the request code, so onRequestPermissionsResult can map it back.
        pendingPermissionType = soundType;
        pendingPermissionItem = trackNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a reason should be shown, the user first sees a dialog. A
            // positive answer requests the permission; the negative button or a cancel clears the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int dialogAction)
                    {
                        switch (dialogAction)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio112091.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // With the permission already granted, the menu id is mapped to the sound type and
            // applied at once, and the parked request is cleared.
            switch (soundType)
            {
                case CONTEXT_MENU_ID_ALARM:
                {
                    setAsSound(trackNumber, 4);
                    break;
                }

                case CONTEXT_MENU_ID_NOTIFICATION:
                {
                    setAsSound(trackNumber, 2);
                    break;
                }

                case CONTEXT_MENU_ID_RINGTONE:
                {
                    setAsSound(trackNumber, 1);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the button value passed to
        // onClick.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayerUi()
    {
        // Runs only while the service plays this playlist. The title is set only when the cached
        // title view was cleared, and the progress loop is removed before posting so that only one
        // loop runs.
        if (audioService != null)
        {
            if (isPlaybackActive())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int msInt = audioService.getPosition();

                    if (msInt != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(msInt));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The play state counts only for this playlist, so another screen's playback never shows
        // the pause button here.
        isPlaying = (isPlaying && isPlaybackActive());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        // The task and the parked item are cleared before posting, so that a cancel arriving in
        // between finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String nextText;

                    // The spinner is removed before the info dialog is shown, both on the posted
                    // runnable on the main thread.
                    removeDialog(DIALOG_WAITING_TRACK_INFO_ID);

                    // Real info appends the song title below the item title, separated by a blank
                    // line, and builds the status block from the listener counts and bitrate.
                    // Empty info keeps the item title and leaves the status empty.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
                    {
                        nextText = "";
                        String line1 = item.title;
                        String line2 = trackInfo.getSongTitle();
                        String lineDivider = System.getProperty("line.separator");

                        trackInfoTitle = (line2.length() > 0 ? line1 + lineDivider + lineDivider + line2 : line1);
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineDivider + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineDivider + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineDivider + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineDivider + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        nextText = "";
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections. The description comes from the playlist item.
                    trackInfoArtist = nextText;
                    trackInfoAlbum = nextText;
                    trackInfoYear = nextText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points used by the info callbacks to reach this instance's fields. The clear
     * methods return the value they store.
     */
    static void showTrackInfo(Radio112091 radio, AudioItem item, TrackInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    static int clearTrackInfoScrollY(Radio112091 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112091 radio)
    {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112091 radio)
    {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Describes an item as "listening to" text. The title is followed by the non-empty artist,
     * album and year in brackets, separated by commas, and the URI is appended for remote items.
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B"
     * alone gives "Song (B)". An empty title falls back to the URI.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = (item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title);
            }
            else
            {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private boolean isPlaybackActive()
    {
        // True only when both exist and the service holds an equivalent playlist; most UI updates
        // depend on this test.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private boolean canWriteSettings()
    {
        // Write-settings access needs a runtime grant only from Android 6.0 (API 23); earlier
        // versions always allow it.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as a phone, so only a reported PHONE_TYPE_NONE blocks
        // the ringtone option.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestWriteSettingsPermission(int soundType, int trackNumber)
    {
        // The request is parked before the user leaves for the system screen. A positive answer
        // opens that app's write-settings page, and onActivityResult resumes from there.
        pendingPermissionType = soundType;
        pendingPermissionItem = trackNumber;

        // Display dialog to request permission
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int dialogAction)
            {
                switch (dialogAction)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent toSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        toSettings.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(toSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private static String getEventName()
    {
        // Returns "radio_event", built from the activity type name.
        return "Radio".toLowerCase() + "_event";
    }

}
