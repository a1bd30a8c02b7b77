/*
 * Activity that lists a radio playlist in a RecyclerView, with play, pause and stop controls that
 * mirror the state of a bound AudioService. onStart binds the service and registers local
 * broadcast receivers for player, ringtone and playlist-manager events. onStop unbinds them,
 * unregisters the receivers and may hand the playlist to Radio112107_PlaylistManager for saving.
 * The playlist is either built straight from resource arrays or, when expandable, loaded and
 * expanded by the manager, whose broadcasts replace the playlist field and push it into the
 * service. Taps and context-menu choices become intents for AudioService, AudioCacheService or
 * SetRingtoneService, with settings and storage permission prompts before a ringtone is written.
 * Track details are fetched by background tasks and shown through managed dialog 3 (progress) and
 * dialog 2 (details), whose state survives recreation through the saved instance state.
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

public class Radio112107 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{

    /**
     * Playlist file name that the playlist manager reads and writes; it goes into save, load and
     * expand intents and into the reload intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio112107_playlist.json";
    /**
     * Name passed to mergeAndDelete once the cache service connects, after the shared
     * "audio_cache.dat" cache has been selected.
     */
    private static final String CACHE = "Radio112107_cache.dat";
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set in onCreate before any receiver is registered; all three receivers go through it, so
     * they only get broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * May stay null until it is built from resources or a manager broadcast arrives, so most users
     * check it first; it is replaced by the service's own copy when that copy is the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string before titles are blanked.
     */
    private String statusText;
    /**
     * Looked up lazily and set back to null in playTrack and onStop, which makes updatePlayerUi
     * fetch the now-playing text again on its next pass.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Stays null when the inflated controls have no seek bar; progress updates then change only
     * the time text.
     */
    private SeekBar seekBar;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; clicks, broadcasts and
     * lifecycle calls can arrive before binding, so each use checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set on connect; serviceBinding is set when a bind is requested; onStart
     * binds only when both are false, and onStop resets both after unbinding so the next start
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set only by cacheConnection; while it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    private boolean cacheServiceBound;


    // Player intent values.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stores the text before touching the view so it survives when the view is missing and can be
     * saved and restored later.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looks the view up lazily; a layout without time_current turns the call into a no-op.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Polls the service once a second while it plays and shows the position; it reschedules itself
     * only while isPlaying is true, so updatePlayerUi must post it again after playback resumes.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public final void run()
        {
            // The service can be unbound between scheduling and running; without it there is
            // nothing to poll, and the runner is not posted again.
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                // A position of -1 is shown as "0:00"; any other value is formatted by
                // TimeFormatter and also set on the seek bar.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);  // -1.
                    setCurrentTimeText("0:00");
                }
                // Reposting 1000 ms later keeps the loop running; when playback stops the chain
                // ends after this pass.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunner, 1000L);
            }
            else  // No seek bar, just update the time text.
            {
                isRadioPlayer();
                int pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTimeText(TimeFormatter.format(pos));
                else
                    setCurrentTimeText("0:00");
                // With no seek bar the next tick is posted on the time view, which is also the
                // view whose callbacks onStop and updatePlayerUi remove.
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunner, 1000L);
            }
        }
    };

    /**
     * Blinks the time label while playback is paused; startBlink and stopBlink drive the timer
     * from the broadcast, connection and playlist handlers.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Applies the current flag and then flips it, so each tick alternates the label
                // between visible and invisible.
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink tick after start hides the label.
     */
    private boolean timeLabelVisible = false;

    /**
     * True only when the service is known, this activity has a playlist and the service holds the
     * same playlist; the receiver and updatePlayerUi use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play and pause buttons are mutually exclusive; pause shows only when playing is true and the
     * service plays this playlist, so another playlist playing still leaves play visible here.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Created with the activity on the main thread; track-info callbacks post dialog changes
     * through it so they run on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    /**
     * autoPlayPending asks to start track 0 once playlist and service both exist, and
     * autoPlayTrack (-1 for none) asks for a given track; refreshList or onServiceConnected,
     * whichever sees both first, consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * When true the options menu keeps the refresh item; it is set for expandable playlists and
     * saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu honours it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * Text shown in the track info dialog (id 2); fillTrackInfo writes them, onPrepareDialog reads
     * them, and they round-trip through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while dialog 3 is in progress, and it is saved as
     * "GettingTrackInfo" so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingItem;
    // Must be volatile!
    volatile String lastBadHtml;
    /**
     * Background task feeding dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and cleared when results are shown.
     */
    TrackInfoTask currentTask;
    /**
     * Inflated once in onCreateDialog for id 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the details text, restored after layout in onPrepareDialog and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Background colour given to music_controls when the toolbar swatch arrives with an accent
     * colour.
     */
    private int toolbarColor;

    // Shows the time label again after blinking.
    private void stopBlink(Radio112107 activity)
    {
        if (activity.blinkRunner != null && activity.currentTimeView != null)
        {
            activity.blinkRunner.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only starts the timer; the label's visibility is then driven by blinkRunner's ticks.
     */
    private void startBlink(Radio112107 activity)
    {
        if (activity.blinkRunner != null)
        {
            activity.blinkRunner.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and resets the time text; used when playback
     * stops.
     */
    private void resetProgress(Radio112107 activity)
    {
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Makes a freshly loaded playlist agree with what the service plays, then installs it in the
     * service. If the service's playlist does not match this.playlist and is not the same as the
     * new one, it returns without installing; a matching playlist only gets the playback state
     * copied.
     */
    private void setPlaylistFromCache(Radio112107 activity, Playlist cachedPlaylist)
    {
        if (activity.audioService != null && cachedPlaylist != null)
        {
            Playlist current = activity.audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // From here the service's playlist differs from the activity's, so the current
                // track must be carried over from the service.
                if (!current.matches((Object)activity.playlist))
                {
                    if (!current.isSameAs(cachedPlaylist))
                        return;
                    // The service's own index is trusted only if it points at the item the service
                    // reports playing; otherwise the item is searched for in the new playlist.
                    int track = current.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(current.getItem(track), activity.audioService.getCurrentItem()))
                    {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Searches by item first and falls back to the uri, so a reloaded
                            // entry whose other fields changed is still found; with no current
                            // item the index becomes -1.
                            track = cachedPlaylist.indexOf(item);
                            if (track == -1)  // Did not match the item, try to match by its uri.
                                track = cachedPlaylist.indexOfUri(item.uri);
                        }
                        else
                            track = -1;
                    }
                    // isValidIndex rejects -1 from a failed lookup, leaving the new playlist's own
                    // index untouched.
                    if (cachedPlaylist.isValidIndex(track))
                        cachedPlaylist.setCurrentIndex(track);
                }
                // Copying the service's state lets list rows show the right playing or paused
                // indicator.
                cachedPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(cachedPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Fixed per-player switches: this player is a radio player, not a podcast player, shows
     * now-playing text and has the cache disabled.
     */
    private static boolean isPodcastPlayer()
    {
        return false;
    }

    private static boolean isRadioPlayer()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Static entry points that act on the given activity; the clear helpers set a field and return
     * the cleared value (0 or null).
     */
    static void showTrackInfo(Radio112107 activity, AudioItem item, TrackInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    static int clearTrackInfoScrollY(Radio112107 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio112107 activity)
    {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio112107 activity)
    {
        activity.currentTask = null;
        return null;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            isCacheEnabled();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, title, time label and list while the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();
            // Returning early keeps broadcasts about another playlist from changing this screen.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action))
            {
                String s = i.getStringExtra("com.galravik.usanycradio.extra.STATE");
                i.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name, so the sender must always include it.
                switch (AudioService.PlaybackState.valueOf(s))
                {
                    // Preparing shows the now-playing text, switches to the pause button, ends any
                    // blinking and zeroes the progress.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlink(Radio112107.this);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped zeroes progress and shows play; the title is blanked unless it
                    // already shows the no_track string.
                    case Stopped:
                        resetProgress(Radio112107.this);
                        updatePlayControls(false);
                        stopBlink(Radio112107.this);
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes the whole player UI, which also restarts the once-a-second
                    // progress polling.
                    case Playing:
                        isPodcastPlayer();
                        isRadioPlayer();
                        updatePlayerUi();
                        updatePlayControls(true);
                        stopBlink(Radio112107.this);
                        break;
                    // Paused shows play and blinks the time label until playback resumes or stops.
                    case Paused:
                        updatePlayControls(false);
                        startBlink(Radio112107.this);
                        break;
                    default:
                        break;
                }
                // Update list indicators on playing state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0 and is shown as "0:00".
                    int pos = i.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    isRadioPlayer();
                    int pos = i.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String text = i.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; a non-empty text while the service is
                // stopped becomes "" unless the title already shows no_track, so a stopped player
                // keeps a blank title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usanycradio.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is registered but brings no update here; only ERROR reaches this
                // branch, and a null message leaves the title as it is.
                String text = i.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();
            if ("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do.
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reacts to the playlist manager's results; LOADED and EXPANDED take the manager's current
     * playlist as the new playlist field.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();
            if ("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it asks whether the service had no
                // playlist or held the old version of this one; only then is the new playlist
                // pushed in below.
                boolean playerExists = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The loaded playlist always gets repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio112107_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the current track with the service before the list redraws, so the
                    // playing row is marked right away.
                    setPlaylistFromCache(Radio112107.this, playlist);
                    refreshList();
                    // Hands the loaded playlist straight back to the manager to be written to
                    // PLAYLIST_FILENAME.
                    savePlaylist();

                    if (playerExists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcastPlayer();
                    isRadioPlayer();
                    updatePlayerUi();
                    // A paused service playing this playlist gets the blinking label again, since
                    // the list and UI were just rebuilt.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink(Radio112107.this);
                    isCacheEnabled();
                }
            }
            else if ("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist was missing, create it again.
                expandPlaylist();
            }
            else if ("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playerExists = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio112107_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromCache(Radio112107.this, playlist);
                    refreshList();
                    if (playerExists)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Ends the refresh spinner started by expandPlaylist, even when the manager
                // returned no playlist.
                hideRefreshAction();
            }
            else if ("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignore.
            }
            else if ("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String sstatus = i.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (sstatus != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on,
                    // by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
                    switch (status)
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
     * One toast reused by showToast, so fast repeated messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;

    /**
     * On connect, reconciles the activity's playlist with the service's copy and then performs any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            Radio112107.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // The UI is refreshed and blinking restored before the playlist reconciliation below.
            serviceBound = true;
            isRadioPlayer();
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink(Radio112107.this);
            if (playlist != null && audioService != null)
            {
                Playlist cachedPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as ours replaces our instance, so
                // both share index and state, and the adapter switches to it; a different
                // non-empty playlist is left alone.
                if (cachedPlaylist != null && cachedPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(cachedPlaylist))
                    {
                        playlist = cachedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(cachedPlaylist);
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so it takes this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A track from the launching intent wins over plain auto-play; clearing both flags
                // stops refreshList from starting playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    // && binds tighter than ||: track 0 starts when the service is stopped, or
                    // when it is paused on another playlist. A service paused on this playlist is
                    // left paused.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here, so the next onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared "audio_cache.dat" cache and then merges this activity's CACHE
     * file into it; the merge relies on the selection made first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            Radio112107.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE);
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheSession = null;
            isCacheEnabled();
        }
    };

    /**
     * Checks in order: storage mounted, playlist present, item at position, not a live stream,
     * phone capability for the ringtone type; each failure shows its own toast, and success starts
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // Item, playlist folder and type go to the service; its result comes back
                        // as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * pendingPermissionRequest holds request code 1, 2 or 3 (ringtone, notification, alarm) and
     * pendingPermissionResult the list position; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Stores the request first because the permission and settings callbacks only get the request
     * code back; with permission already granted it sets the sound at once.
     */
    private void checkStoragePermissionThenSet(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio112107.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            // Nothing is set yet; onRequestPermissionsResult finishes the job with the stored
            // position.
            return;
        }
        // Permission has already been granted.
        switch (requestCode)
        {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Below API 23 writing system settings needs no runtime grant; from 23 it needs
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23)? Settings.System.canWrite(this) : true;
    }

    /**
     * Explains the need, then opens the write-settings screen for this package; the result returns
     * to onActivityResult with code 50, which carries on to the storage check.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, so callers switch on which to tell OK from
     * Cancel.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Continues the chain write settings, storage permission, set sound. For example, Ringtone
        // on row 4 without the grant: requestWriteSettingsThenSet(1, 4), then
        // onActivityResult(50), then checkStoragePermissionThenSet(1, 4), then
        // setRingtoneFromItem(4, TYPE_RINGTONE).
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1)
                    checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionResult);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        // Other request codes pass to the superclass, and so does code 50 after handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // The length check guards an empty result array; a denied or empty result just
                // clears the pending pair.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including codes handled by the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Feature switches read by the menus: both share entries are offered, while ringtone,
     * notification and alarm entries are not added with these values.
     */
    private boolean shareEnabled = true;

    private boolean contextShareEnabled = true;

    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    /**
     * Brings title, time text, progress polling and buttons in line with the service, but only
     * while the service plays this playlist.
     */
    private void updatePlayerUi()
    {
        if (audioService == null || !isPlayingThisPlaylist())
            return;
        if (audioService.hasTrack())
        {
            // The title is only refreshed when the view is not cached yet, which playTrack and
            // onStop force by setting it to null.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int trackPos = audioService.getPosition();
            setCurrentTimeText(trackPos != -1 ? TimeFormatter.format(trackPos) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Removing first keeps a second chain of progressRunner from starting, which would
                // update twice per second.
                currentTimeView.removeCallbacks(progressRunner);
                currentTimeView.postDelayed(progressRunner, 1000L);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayControls(audioService.isPlaying());
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which may be the same object,
     * then stores it as "PLAYLIST_MODE" and shows text if given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Applies the mode through the service and to our playlist, stores it as "REPEAT_MODE" in the
     * same preferences, then shows text if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the text colour from the toolbar theme; if that theme attribute is missing
     * (id 0), textColor keeps its current value. The colour then tints play, pause and stop and
     * colours the title and time text.
     */
    private void applyThemeColors(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)  // Derive the text color from the toolbar theme.
        {
            int baseColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (baseColorResId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, baseColorResId));
                textColor = toolbarTextColor;
            }
        }
        else
            textColor = toolbarTextColor;
        activeTextColor = textColor;
        // activeTextColor falls back to textColor and becomes the theme's accent when the toolbar
        // theme exists.
        int baseColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (baseColorResId != 0)
            activeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, baseColorResId), textColor);
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * -1 means not set yet; onCreate fills it from StationNames, and share texts use it to pick
     * the station name.
     */
    int accentColor = -1;
    private int textColor = -536870913;
    private int activeTextColor = -536870913;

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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * An accentColor of -1 means no colour, so only the text colours are applied; otherwise
     * music_controls gets it as background.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor)
    {
        if (accentColor != -1)
        {
            this.toolbarColor = accentColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Shared preferences file named for AudioActivity, where shuffle and repeat modes are kept;
     * list position uses the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets our current index, then asks the adapter for the item; nothing starts unless the item
     * and the service both exist. The play intent goes through startService so playback runs apart
     * from the binding.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
        if (item != null && audioService != null)
        {
            // The service gets our playlist and auto-play off before the play intent names the
            // track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", track);
            startService(playIntent);
            // Dropping the cached view makes the next updatePlayerUi reload the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // With no binding yet, binds through the same intent; onServiceConnected then
                // refreshes the UI.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio112107_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, reads launch extras, then gets the
     * playlist from resources or from the manager, and finally sets up volume, ads and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112107_activity_title);
        // The stub is replaced by radio_controls; NO_ID keeps the id of the inflated layout root
        // instead of the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain the recycler; refreshList and the receivers use it later without
        // their own lookup.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = StationNames.getAccentColor(this);
        boolean trackInfoPending;
        // trackInfoPending is true when the details dialog was up or a fetch was in flight; it
        // shortens the playlist load age below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, meaning no requested track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;
        // Auto-play only on a fresh launch that did not come from the notification, so rotation or
        // a notification tap never restarts playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Radio112107_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112107_track_types,
                    R.array.Radio112107_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is 86400000 ms, one day, in the usual case, and 0 when track info is
                // showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist is built at once from the resource arrays, with automatic
                // loading, repeat OFF and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio112107/radio_playlist_484517_504518_112107";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio112107_track_files,
                        R.array.Radio112107_track_titles,
                        R.array.Radio112107_track_descriptions,
                        R.array.Radio112107_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, works out expandability now; a recreated
            // activity keeps its restored flags.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio112107_track_types, R.array.Radio112107_track_files);
            if (Radio112107_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Play reinstalls our playlist and sends a play intent; pause and stop go to the service; prev
     * and next move the service when it plays this playlist, and otherwise only move the local
     * index and redraw, without playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    intent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                else if (playlist != null)
                {
                    RecyclerView.Adapter adapter;
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                else if (playlist != null)
                {
                    RecyclerView.Adapter adapter;
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            // Toggles between SEQUENTIAL and SHUFFLE using the mode getPlaylistMode reports, with
            // a toast naming the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. Track info (group 6) is added only when the row has an
     * item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6: track info.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 is not one of ours and goes to the superclass; otherwise the group id chooses the
     * action for the row in the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int type = item.getGroupId();
        switch (type)
        {
            // Each sound type needs its switch on; then either the storage check runs directly or
            // the write-settings prompt comes first.
            case 1:  // Ringtone.
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(1, index);
                    else
                        requestWriteSettingsThenSet(1, index);
                break;
            case 2:  // Notification sound.
                if (notificationSoundEnabled)
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(2, index);
                    else
                        requestWriteSettingsThenSet(2, index);
                break;
            case 3:  // Alarm sound.
                if (alarmSoundEnabled)
                    if (canWriteSettings())
                        checkStoragePermissionThenSet(3, index);
                    else
                        requestWriteSettingsThenSet(3, index);
                break;
            case 4:  // Share.
                if (contextShareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem i = playlist.getItem(index);
                        if (i != null)
                        {
                            // Builds the share text from the row's item, with the station name as
                            // fallback for an empty text.
                            String subject = getListeningText(i);
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:  // Track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;
            // Download then play: the cache service fires a PendingIntent to AudioService when the
            // download ends; a second PendingIntent lets the player reload the playlist file.
            case 11:  // Download and play.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate,
                        // since PendingIntents that differ only in extras would otherwise be
                        // treated as the same.
                        int autoplayCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio112107_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", trackTitle);
                        Intent loadIntent = Radio112107_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, autoplayCode, playIntent, 0);
                        if (pending != null)
                        {
                            // A bound cache service queues the download directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same uri and PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
                            else
                            {
                                // Download through the service until it is bound.
                                Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only, with AUTOPLAY false when the service is started by intent; live
            // streams and items that are not downloadable are skipped.
            case 12:  // Download.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            // Download through the service until it is bound.
                            Intent downloadIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the row is the current track of the playlist the service holds, so
            // pausing from another row has no effect.
            case 16:  // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:  // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // For the current track the service playback is reset as well; the item's cache number
            // is set to 0 when the cache service is bound, and the list redraws if anything
            // changed.
            case 18:  // Clear cache.
                if (audioService != null && playlist != null)
                {
                    boolean playlistChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemNumber(playlist.getUri(index), 0);
                        playlistChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemNumber(playlist.getUri(index), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the item's cached file, through the bound service or through a DELETE intent
            // when it is not bound.
            case 19:  // Delete the cached file.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.galravik.usanycradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group counts as consumed, even when its checks skipped the action.
        return true;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, appends the uri for remote
     * items, and wraps it in listening_to. Example: title "Song", album "A", artist "B", no year
     * gives "Song (A, B)"; no title gives the uri alone.
     */
    private String getListeningText(AudioItem i)
    {
        String s = "";
        if (i != null)
        {
            String t = i.title;
            if (t != null && t.length() > 0)
            {
                String album = i.album;
                String artist = i.artist;
                String year = i.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    t += " (";
                    if (hasAlbum)
                    {
                        t += album;
                        if (hasArtist)
                            t += ", " + artist;
                        if (hasYear)
                            t += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        t += artist;
                        if (hasYear)
                            t += ", " + year;
                    }
                    else if (hasYear)
                        t += year;
                    t += ")";
                }
                if (i.isRemote())   // Internet stream.
                {
                    if (t.length() > 0)
                        t += " ";
                    t += i.uri;
                }
                s = t;
            }
            else
            {
                String value = i.uri;
                if (value != null && value.length() > 0)
                    s = i.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Share is pinned as an action when enabled; refresh stays only when needRefreshAction is set,
     * and a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is remembered in startProgressWhenReady.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;  // Start when the menu item is ready.
    }

    /**
     * Collapses the spinner if the item exists and drops any pending request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Shuffle choices change the mode but leave consumed false, so the superclass also sees
        // them.
        boolean consumed = false;
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can scroll back
                // after the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // Prefers the service's now-playing text, skipping no_track, and adds the stream uri
            // for remote items; otherwise uses our current item, and the station name is the last
            // fallback.
            case R.id.share:
                {
                    String subject = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                            subject = getString(R.string.listening_to, trackTitle);
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null && playingItem.isRemote())
                        {
                            if (subject.length() > 0)
                                subject += " ";
                            subject += playingItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                        subject = getListeningText(playlist.getCurrentItem());
                    if (subject.length() == 0)
                        subject = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, subject);
                    startActivity(intent);
                    consumed = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is read live from the details dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch; dialog 2 shows
     * the details view, which is inflated here once.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:  // Getting track info.
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling does nothing if no task is running; otherwise the task is
                            // cancelled, pending state cleared and the dialog removed.
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            case 2:  // Track info.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 fills each section and hides the heading, line and text of empty ones; for
     * dialog 3 starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null)
        {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Posting waits until the new text is laid out, so the saved offset can be
                    // reached instead of being clamped.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are queried only when their uri differs from lastBadHtml; otherwise
                // empty info is shown at once.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Radio112107Closure15 streamCallback = new Radio112107Closure15(this, item);
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
                        currentTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                Radio112107Closure16 callback = new Radio112107Closure16(this, item);
                // Assets are opened under the playlist folder when one is set: folder "music" and
                // uri "a.mp3" give "music/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    currentTask = assetTask;
                    try
                    {
                        String s = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + s : s;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Radio112107Closure17(this, item));
                    }
                    return;
                }
                // Other items are fetched by uri with RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                currentTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // No pending item, for example after a cancel, so only a follow-up is posted.
            if (handler != null)
                handler.post(new Radio112107Closure18(this));
        }
    }

    /**
     * True when the value is non-null and differs from lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears task state at once, then on the UI thread swaps the progress dialog for the details
     * dialog; the fields are filled before showDialog(2) because onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(Radio112107.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Turns item and info into the dialog fields. Info is compared by reference with
     * TrackInfo.empty(); for any other info the title gains the song title, as "Station" with "X"
     * giving Station, blank line, X.
     */
    private static void fillTrackInfo(Radio112107 activity, AudioItem item, TrackInfo info)
    {
        String serverInfo;
        if (info != null && info != TrackInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            else
                activity.trackInfoTitle = item.title;
            // Server lines: online if status is non-zero, else offline, then current and unique
            // listeners, peak, max and bitrate, one per line.
            serverInfo = new StringBuilder()
                    .append(activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newLine)
                    .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            activity.trackInfoTitle = item.title;
            serverInfo = "";
        }
        activity.trackInfoShoutcast = serverInfo;
        // Artist, album and year are set empty, so their sections are hidden in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For an expandable playlist, follows the manager's status on return: EXPANDED expands again,
     * SAVED loads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio112107_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Binds the service with a START action if not bound or binding, registers each receiver once
     * (the null checks stop double registration), then refreshes the player UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.galravik.usanycradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, stops progress polling, drops cached views
     * and collapses the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio112107_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunner);
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the adapter the first time and swaps the playlist afterwards, restores the scroll
     * position, then runs any pending auto-play once the service exists, with the same rules as
     * onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112107));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistExists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistExists)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing pending it returns early; otherwise the flag is cleared below
                // whether or not playback started.
                if (!autoPlayPending)
                    return;
                boolean playlistExists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistExists)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Cancels any running track-info task so its result does not reach a destroyed activity, then
     * drops the item and the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playlist's playback
     * state and current index in the per-activity preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)  // View not in list.
                index = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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

    /**
     * Scrolls to the saved row; 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int savedIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * The intent carries only the file name, so the playlist must be handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.galravik.usanycradio.Radio112107.PlaylistManager.action.SAVE", null,
                this, Radio112107_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio112107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with the path and modes, passes it to the manager with the resource array
     * ids, and asks it to save after expanding; PLAYLIST_EXPANDED or ERROR comes back to the
     * receiver, and the spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.galravik.usanycradio.Radio112107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112107_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio112107/radio_playlist_484517_504518_112107";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio112107_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112107_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112107_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112107_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112107_track_types);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME no older than maxAge ms; PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED comes back, and NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(
                "com.galravik.usanycradio.Radio112107.PlaylistManager.action.LOAD", null,
                this, Radio112107_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the task reads the activity's playlist and services from its
         * background thread.
         */
        Radio112107 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item so no row matches it.
                    AudioItem playingItem = isPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // An item flagged as cached whose file is gone, or with caching
                                // disabled, loses the flag.
                                if (cacheItem.cached)   // Fully downloaded item.
                                {
                                    boolean hasLocalFile = cacheEnabled && hasLocalFile(activity, cacheItem.fileName);
                                    if (!hasLocalFile)
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasLocalFile = cacheEnabled && hasLocalFile(activity, cacheItem.fileName);
                                    if (hasLocalFile)
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, skipping
                                // live streams and items that are not downloadable.
                                if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !playing))
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row takes STREAMING, PLAYING or PAUSED from the
                            // service's state.
                            if (isPlaylist && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // audioService is null.
                {
                    // Without a service only the file checks run; player states are not changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isCached(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached)   // Fully downloaded item.
                                {
                                    boolean hasLocalFile = cacheEnabled && hasLocalFile(activity, cacheItem.fileName);
                                    if (!hasLocalFile)
                                    {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasLocalFile = cacheEnabled && hasLocalFile(activity, cacheItem.fileName);
                                    if (hasLocalFile)
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only when the sync changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs the bound cache service and a non-empty name; the file is looked up under the path
     * getCachePath returns.
     */
    private static boolean hasLocalFile(Radio112107 activity, String filename)
    {
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && new File(activity.audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
