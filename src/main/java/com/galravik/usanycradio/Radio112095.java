/*
 * Runs one radio station's screen: it shows the station's playlist and drives a separate audio
 * service through intents and a bound connection. onStart binds the service and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them, so UI updates from the
 * service arrive only while the screen is visible. The playlist is either built at once from
 * resource arrays or loaded and expanded by a playlist manager service, which hands it back
 * through a static slot plus a broadcast. The activity's playlist, the bound service and the
 * pending auto-play request are shared by the connection callback, the receivers and
 * setupPlaylistView, and whichever runs last consumes the auto-play. Track-info dialogs are filled
 * by background tasks, and the context-menu sound actions pass through a settings and storage
 * permission flow whose state is kept in two pending fields.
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
 * Besides handling the transport buttons, the class is the adapter's track-click and context-menu
 * callback. PlaylistAdapter therefore sends row taps back into onTrackClick and row menus into
 * onCreateItemContextMenu, which lets the activity keep every playback decision in one place.
 */
public class Radio112095 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.ItemContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * One static helper shared by every instance. isParentReachable asks it, under the key
     * "material", whether up-navigation to a parent screen is possible.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means no colour has been chosen yet. onCreate fills it from StationNames.getAccentColor
     * only while it is still -1. The share paths pass it to StationNames.getStationName when they
     * build their fallback text.
     */
    int appColor = -1;
    private String statusText;
    private int toolbarColor;

    /**
     * These two fields carry one sound request across permission dialogs, the settings screen and
     * the permission callbacks. pendingRequestCode holds 1 (ringtone), 2 (notification) or 3
     * (alarm). pendingRequestMode holds the playlist position, not a mode. Both are set to -1 once
     * the request finishes or is abandoned, so a stale request is never replayed.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestMode = -1;

    /**
     * Each receiver is non-null only between onStart and onStop. onStart registers a receiver only
     * when the field is null, which prevents a second registration. onStop unregisters it and sets
     * the field back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    /** Toast used for quick notifications */
    private Toast toast = null;

    /**
     * Placeholder values. applyThemeColors overwrites both from the toolbar theme or from a given
     * colour before they are used to tint the controls.
     */
    private int iconColor = -536870913;
    private int highlightColor = -536870913;

    private LocalBroadcastManager broadcastManager;

    /**
     * The root view of the track-info dialog, inflated once in onCreateDialog(2). onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are written to the saved-state bundle and read back in onCreate,
     * so an open or loading info dialog can be rebuilt after a configuration change. pendingItem
     * is the item whose info is being fetched, and it is non-null only while a fetch runs.
     * lastFailedUrl is the URL that isNewFailure compares against, and volatile makes a write to
     * it visible to every thread that reads it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    volatile String lastFailedUrl;

    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     * serviceStarted is set as soon as bindService is called, so onStart does not issue a second
     * bind while the first connection callback is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = false;
    /**
     * playlistExpandable says whether the playlist comes from the playlist manager and not
     * straight from resources. autoPlay asks to start from the first track once both the playlist
     * and the service are ready. retaining is set while the instance is being kept across a
     * configuration change and cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean autoPlay;
    private boolean retaining;

    /**
     * progressWhenReady records a refresh animation that was asked for before the refresh menu
     * item existed, and onCreateOptionsMenu starts it later. refreshNeeded decides whether that
     * menu item is kept at all. blinkVisible is the next visibility the blink runnable applies.
     * autoPlayIndex is -1 when no specific track was asked for.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private boolean blinkVisible = false;
    private int autoPlayIndex = -1;
    private int lastRotation = -1;

    /**
     * Held only when the refresh item survives onCreateOptionsMenu, so startRefreshAnimation and
     * stopRefreshAnimation can expand or collapse its action view.
     */
    private MenuItem refreshItem;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It may be replaced by the service's own copy or by the
     * manager's result, so other code must read it from this field each time rather than keep an
     * old reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Runnables posted to it can therefore touch views and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The task is cancelled and the field set to null in onStop. cacheService is set only by
     * cacheConnection, and cacheBound mirrors whether that connection is live.
     */
    private Radio112095.CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * primaryColor -1 means no explicit colour was given, so the icon colour is read from the text
     * colour of the toolbar theme. If that theme is missing, the current iconColor stays.
     * highlightColor is then derived from the theme's accent relative to iconColor. Every control
     * is looked up by id and skipped when absent, so the method is harmless before the control
     * stub is inflated or in layouts without a given view.
     */
    private void applyThemeColors(int primaryColor)
    {
        // Extract the icon color from the toolbar's theme
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int theme = ThemeUtils.getThemeStyle(this, themeId);
                iconColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            iconColor = primaryColor;
        }

        // Get a version of iconColor that has contrast to the toolbar theme
        highlightColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int theme = ThemeUtils.getThemeStyle(this, themeId);
            highlightColor = ThemeUtils.getAccentColor(theme, iconColor);
        }

        // Set play button color
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set pause button color
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set track title text color
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }

        // Set current time text color
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }

        // Set stop button color
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Lower-cases the literal and adds the suffix, giving "radio_event".
     */
    private static String getEventPrefix()
    {
        String prefix = "Radio".toLowerCase();
        return prefix + "_event";
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps that name to. A null or empty name, or no bound service, gives false.
     * CacheSyncTask uses this to check its cache records against the disk.
     */
    private static boolean isInCacheFile(Radio112095 activity, String s)
    {
        return (activity.cacheService != null && s != null && s.length() > 0 &&
                (new File(activity.cacheService.getCachePath(s)).exists()));
    }

    /**
     * True when the URL is non-null and differs from lastFailedUrl. For example, with
     * lastFailedUrl null any real URL counts as new, while a null URL always gives false.
     * onPrepareDialog uses it to skip asking a stream server again for a URL already recorded as
     * failed.
     */
    private boolean isNewFailure(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer comes back asynchronously as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. PlaylistManagerReceiver handles it, and in the second case it
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxLoadAge)
    {
        Intent intent = new Intent(
                "com.galravik.usanycradio.Radio112095.PlaylistManager.action.LOAD", null,
                this, Radio112095_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112095_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    /**
     * Builds the text used for sharing. With title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)". A remote item also gets " " plus its URI. With no title
     * only the URI is used, and with a null item the inner text is empty. The result is always
     * wrapped in the listening_to format string, so the returned text is never empty.
     */
    private String buildListeningText(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                sb.append(title);

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }

                // The bracket lists, in order, whichever of artist, album and year are non-empty,
                // separated by ", ". With only an album and a year this gives "(Album, 1999)", and
                // with only a year it gives "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(trackArtist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(trackAlbum);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    } else if (hasAlbum) {
                        sb.append(trackAlbum);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(trackYear);
                        }
                    } else {
                        sb.append(trackYear);
                    }
                    sb.append(")");
                }

                // Remote items carry their URL so the shared text contains a link to the stream.
                if (item.isRemote()) {
                    sb.append(" ");
                    sb.append(item.uri);
                }
            } else {
                // Without a title, fall back to the track's URL
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        String itemText = sb.toString();
        String listeningText = getString(R.string.listening_to, itemText);
        return listeningText;
    }

    /**
     * Hands a newly loaded or expanded playlist p to the service while keeping the service's place
     * in it. When the service's playlist does not match the activity's old one but is the same
     * list as p, the current index carries over. The service's own index is used if it still
     * points at the service's current item. Otherwise the current item is searched for in p, first
     * as an item and then by URI. If the service's playlist is a different list altogether, the
     * method returns early and the service keeps that list.
     */
    private static void applyServicePlaylist(Radio112095 activity, Playlist p)
    {
        if (activity.audioService != null && p != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }

                    int listIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service's index is 4 but its current item is no longer entry 4.
                    // The current item is then looked for in p, say found at 6, and
                    // p.setCurrentIndex(6) runs only if 6 is a valid index of p.
                    if (listIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(listIndex),
                            activity.audioService.getCurrentItem())) {
                        // Get the service's current track. Find it in the new playlist
                        AudioItem serviceItem = activity.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            listIndex = p.indexOf(serviceItem);
                            if (listIndex == -1) {
                                listIndex = p.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }

                    if (p.isValidIndex(listIndex)) {
                        p.setCurrentIndex(listIndex);
                    }
                }
                // Copies the service's playback state into p whenever the service has a playlist,
                // matched or not, so rows can show playing or paused correctly.
                p.playbackState = activity.audioService.getState();
            }

            // Reached when the service has no playlist or shares this playlist. In both cases p
            // becomes the service's list and the player type is set to 3, the value used by every
            // player intent in this class.
            activity.audioService.setPlaylist(p);
            activity.audioService.playerType = 3;
        }
    }

    // Delivers loaded track info from the info task callbacks
    static void showTrackInfo(Radio112095 activity, AudioItem item, TrackInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    /**
     * Resets the stored scroll offset and returns 0 so a caller can use the call inside an
     * expression.
     */
    static int clearTrackInfoScrollY(Radio112095 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the item whose info is pending and returns null for use inside an expression.
     */
    static AudioItem clearPendingItem(Radio112095 activity)
    {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Drops the reference to the finished or abandoned info task and returns null for use inside
     * an expression.
     */
    static TrackInfoTask clearTrackInfoTask(Radio112095 activity)
    {
        activity.trackInfoTask = null;
        return null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio112095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent screens are listed in a string-array resource, not in code.
     */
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself goes through the
     * manager's static current-playlist slot. That slot must be set before startService, or the
     * service could save whatever the slot held before.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.galravik.usanycradio.Radio112095.PlaylistManager.action.SAVE",
                null,
                this, Radio112095_PlaylistManager.class);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112095_playlist.json");
        Radio112095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist by the manager service. A fresh playlist with the asset
     * path, automatic loading, the current shuffle mode and repeat off goes into the static slot.
     * The intent names the four resource arrays that hold file names, titles, descriptions and
     * track types, and asks the manager to save after expanding. Completion comes back as
     * PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.galravik.usanycradio.Radio112095.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio112095_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112095/radio_playlist_484517_504518_112095";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Playlist p = expander.build();
        Radio112095_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112095_track_files);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112095_track_titles);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112095_track_descriptions);
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112095_track_types);

        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.FILENAME",
                "Radio112095_playlist.json");
        intent.putExtra("com.galravik.usanycradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and only
     * swapping its playlist afterwards, then restores the saved scroll row. It then consumes any
     * auto-play request that arrived before both playlist and service were ready. Playback starts
     * only if the service is stopped, or paused on a different playlist, so a screen never
     * interrupts playback or resumes its own paused track by itself.
     */
    private void setupPlaylistView()
    {
        if (playlistView == null) {
            return;
        }

        // Set up the playlist display
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio112095));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Handle any auto-play requests that came in before the playlist was finished loading
        if (playlist != null && audioService != null) {
            // The flags are cleared even when nothing is played, so a request runs at most once.
            // For example, with autoPlayIndex 2 and the service paused on this same playlist,
            // nothing plays, and autoPlayIndex becomes -1 and autoPlay false.
            if (autoPlayIndex >= 0) {
                // Auto-play was requested for a specific index
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlay = false;
            } else if (autoPlay) {
                // Auto-play wasn't requested for a specific index; start from the first track
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, the activity's playlist and the audio preferences file,
     * where it is stored by enum name under REPEAT_MODE. commit writes synchronously, so the value
     * is on disk before the toast shows. A null or empty message shows no toast, and the menu
     * handlers use that.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object, then persists it under PLAYLIST_MODE by enum name. Like setRepeatMode, it
     * shows a toast only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is created lazily and reused, so a quick run of messages replaces the visible text
     * rather than queueing several toasts.
     */
    private void showToast(String message)
    {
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
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives. Dismissing with back or outside the dialog goes to the cancel listener, so callers
     * clear pending state in both places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A file shared by audio screens, holding REPEAT_MODE and PLAYLIST_MODE. This is separate from
     * getPreferences, which is private to this activity and holds the list position and the
     * playback snapshot.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.galravik.usanycradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts from SEQUENTIAL. The shuffle toggle, the playlist builders and the playlist receivers
     * all take their shuffle mode from the value returned here.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Use SEQUENTIAL as the last resort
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
     * Scrolls to the row stored under listIndex by savePlaylistState, or to row 0 when nothing was
     * stored. It does nothing before layoutManager exists.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, or the list is empty,
     * NO_POSITION is replaced by 0 so restoreScrollPosition gets a valid row. The playback state
     * name and current index are also written whenever a playlist exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVis == RecyclerView.NO_POSITION) {
                firstVis = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVis);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 apps need no runtime grant to change system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        // Writing settings needs explicit permission from Marshmallow on
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A phone type of NONE means the device has no telephony radio. The ringtone menu entry and
     * setAsSound use this so tablets cannot set a ringtone. If the telephony service cannot be
     * obtained, the device is treated as having a phone.
     */
    private boolean hasCellularPhone()
    {
        boolean hasCellular = false;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                hasCellular = true;
            }
        } else {
            // If the phone manager is unavailable, assume the device has one
            hasCellular = true;
        }

        return hasCellular;
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String formatTime(int ms)
    {
        return TimeFormatter.format(ms);
    }

    /**
     * Brings the title, time and buttons into line with the service, but only while the service
     * plays this screen's playlist. The title is pushed only when trackTitleView is null, a state
     * that playTrack and onStop set deliberately to force a refresh. A position of -1 shows as
     * "0:00".
     */
    private void syncWithService()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentTime = "0:00";

                if (currentPosition != -1) {
                    currentTime = formatTime(currentPosition);
                }

                setCurrentTime(currentTime);

                // Pending updater runs are removed before one is posted, so repeated syncs keep
                // one progress chain and do not stack several that tick at once.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Update the current time every second
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the options
     * menu exists the request is only remembered in progressWhenReady, and onCreateOptionsMenu
     * replays it.
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start the animation once the menu item exists
            pending = true;
        }

        progressWhenReady = pending;
    }

    /**
     * Also clears progressWhenReady, so an animation asked for before the menu existed is not
     * started later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * False whenever the service or the playlist is missing, so callers that see true can use
     * audioService without a further null check.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Forces the time label back to VISIBLE after stopping, because the timer might have stopped
     * with the label hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The seek bar is looked up lazily because onStop sets the field to null.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * This runnable runs every 1 second or so to update the current time TextView.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                /*
                 * If the position isn't -1, update the progress bar with the
                 * new position and current time
                 */
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = formatTime(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Come back in one second if playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        String time = formatTime(position);
                        setCurrentTime(time);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Come back in one second if playing
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time's visibility while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, the service instance is taken from the binder's reference, which may return
     * null, hence the null checks below. The UI is synced, and blinking starts if this playlist is
     * paused. If the service already holds this same playlist, the activity adopts the service's
     * copy so both act on one object. A service with no playlist is given the activity's. Pending
     * auto-play is then consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncWithService();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a different, non-empty playlist falls through both branches
                // and keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service doesn't have a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike setupPlaylistView, an explicit index here plays without checking the
                // service state, and the method returns so the plain autoPlay branch is skipped.
                if (autoPlayIndex >= 0) {
                    // Previously-requested auto-play for a specific index
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isServicePlaylist)) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the shared cache file is selected first, and then the per-screen cache file
     * is merged into it and deleted. cacheLoader is dropped on disconnect together with the bound
     * flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio112095_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The view is looked up lazily because onStop sets the cached reference to null.
     */
    private void setCurrentTime(String time)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState keeps the
     * latest title and onCreate can restore it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor to position, then checks through the adapter that a row exists
     * there. Only when both a row and the service exist does it hand the playlist to the service
     * and send a PLAY intent carrying TRACK_INDEX. trackTitleView is set to null so the next
     * syncWithService rewrites the title for the new track.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            AudioItem item = (AudioItem) adapter.getItem(position);
            currentItem = item;
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;

            // Without an active binding the service is bound here too, and the connection callback
            // then performs the sync. Otherwise the sync runs at once.
            if (!serviceBound) {
                // Bind to the audio service so it knows this activity exists
                serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    /**
     * Play gives the service this playlist and plays its current index, or 0 when there is no
     * playlist. Pause and stop send the service's own actions. Previous and next go to the service
     * only when it plays this playlist. Otherwise they move the activity's cursor and redraw the
     * rows without starting playback, and a toast is shown when no playlist exists.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist being true guarantees audioService is non-null here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and reports the new state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
        }
    }

    /**
     * The share item is forced into the toolbar with an icon, or removed when sharing is off. The
     * refresh item is kept only when refreshNeeded and is remembered in refreshItem for the
     * animation helpers. A refresh animation asked for before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. The shuffle items leave consumed false, so after
     * changing the mode they also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Saving first lets the list return to the same row once the expanded playlist
            // replaces the current one.
            case R.id.refresh:
                // Save the list position and playlist state
                savePlaylistState();

                // Expand the playlist
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // The three repeat items do nothing, and are passed to the superclass, when no
            // playlist exists yet.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                consumed = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // The share text is built from the first source that gives something. The service's
            // now-playing text is used unless it is empty or equals the no_track string, and for a
            // remote current item the URL is added. Otherwise the playlist's current item is used
            // through buildListeningText. Last comes the station name. For example, a remote
            // stream titled "Live" gives the listening_to text for "Live" followed by a space and
            // the stream URL.
            case R.id.share: {
                String itemText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0) {
                        if (!streamTitle.equals(getString(R.string.no_track))) {
                            itemText = getString(R.string.listening_to, streamTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemText = buildListeningText(playlist.getCurrentItem());
                }

                if (itemText.length() == 0) {
                    String defaultText = StationNames.getStationName(this, appColor);
                    itemText = getString(R.string.listening_to, defaultText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(shareIntent);

                consumed = true;
                break;
            }
        }

        if (consumed) {
            return consumed;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Everything written here is read back in onCreate under the same keys. The dialog's scroll
     * offset is taken from the live view only while the info dialog is showing. Otherwise the last
     * stored offset is what gets saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and the list, and restores
     * saved state. It then gets the playlist: loaded asynchronously when the manager can expand
     * it, or built from resources at once when it cannot. It finishes with volume routing, the
     * banner, the starting rotation and the theme colours. Auto-play is decided here but carried
     * out later, when both playlist and service are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112095_activity_title);

        // Fill in the music controls area with the radio controls
        ViewStub frame = (ViewStub) findViewById(R.id.music_controls);
        if (frame != null) {
            frame.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout, so the controls can
            // be found by their layout ids.
            frame.setInflatedId(ViewStub.NO_ID);
            View inflated = frame.inflate();
            if (inflated == null) {
                frame.setVisibility(View.GONE);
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

        // The layout is expected to provide the recycler. setHasFixedSize tells it that content
        // changes do not resize the list view itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = StationNames.getAccentColor(this);
        }

        // Get saved state
        boolean wasShowingTrackInfo = false;
        boolean wasWaitingOnTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasWaitingOnTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once so the controls show it before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;

        // Handle any intent that was used to start this activity
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack chooses a track index, -1 meaning none. An activity opened from the
            // playback notification does not auto-play, because playback is already under way.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch auto-plays. A recreation after rotation has saved state, so autoPlay
        // is false and playback is not restarted.
        autoPlay = (savedInstanceState == null && !launchedFromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved file, and the
        // reply comes later through PlaylistManagerReceiver. A fixed playlist is built from the
        // resource arrays and shown at once. A maximum age of 0 accepts a saved file of any age.
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits comfortably in an int before
        // the widening to long.
        if (!Radio112095_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112095_track_types, R.array.Radio112095_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long mustBeNewerThan;
                if (wasShowingTrackInfo || wasWaitingOnTrackInfo) {
                    // Track info is being shown or loaded; accept any saved playlist
                    mustBeNewerThan = 0L;
                } else {
                    // Otherwise only accept a saved playlist from the last 24 hours
                    mustBeNewerThan = (1000 * 60 * 60 * 24);
                }
                loadPlaylist(mustBeNewerThan);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112095/radio_playlist_484517_504518_112095";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio112095_track_files,
                        R.array.Radio112095_track_titles,
                        R.array.Radio112095_track_descriptions,
                        R.array.Radio112095_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112095_track_types, R.array.Radio112095_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio112095_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Make sure the correct ad view is inflated and possibly start loading an ad if needed
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Get initial rotation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set up theme colors
        int primaryColor = -1;
        applyThemeColors(primaryColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * A running info task is cancelled and forgotten, and the service reference dropped, so late
     * callbacks reaching this instance find nothing to act on.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Persists the list position and playback snapshot every time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current view position and playlist state
        savePlaylistState();
        retaining = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * When an expandable playlist comes back from the background, the manager's last status
     * decides the refresh. EXPANDED triggers a new expansion. SAVED reloads the saved file if it
     * is under one day old. Any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112095_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long mustBeNewerThan = (1000 * 60 * 60 * 24);
                loadPlaylist(mustBeNewerThan);
            }
        }
    }

    /**
     * Reads the player type, binds the service unless a binding exists or is in progress, and
     * registers the three receivers. LocalBroadcastManager delivers only broadcasts sent inside
     * this process. The final sync updates the controls right away when the service is still
     * bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it isn't already connected
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent serviceIntent = new Intent(
                        "com.galravik.usanycradio.audio.action.START", null,
                        this,
                        AudioService.class);
                // Player type 3 matches the value this activity writes into every other player
                // intent and into audioService.playerType.
                serviceIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usanycradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usanycradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Handle state-related changes such as pause, resume, and stop
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usanycradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncWithService();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, and unbinds, resetting both flags so the next onStart
     * binds again. It then unregisters the receivers and stops the progress chain. The cached
     * title and seek bar references are set to null so they are looked up again, and the refresh
     * animation is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio112095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestSettingsPermission. If
     * writing is now allowed, the stored sound request continues to the storage-permission step.
     * If not, the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Request the correct permission
                    if (pendingRequestCode != -1 && pendingRequestMode != -1) {
                        requestSoundPermission(pendingRequestCode, pendingRequestMode);
                    }
                } else {
                    // Permission was denied. Clear the state so we don't keep trying to ask
                    pendingRequestCode = -1;
                    pendingRequestMode = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 match the ringtone, notification and alarm requests made by
     * requestSoundPermission, and pendingRequestMode supplies the playlist position. The pending
     * fields are cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If we were able to obtain permission, perform the appropriate operation. Otherwise
        // clear the state so future operations don't get confused
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestMode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestMode = -1;
    }

    /**
     * Each check ends with its own toast when it fails: external storage mounted, a playlist
     * present, a valid position, and not a live stream. A ringtone also needs a telephony radio,
     * while notification and alarm sounds do not. On success SetRingtoneService gets the item, the
     * playlist's asset folder and the RingtoneManager type. Its outcome comes back as a
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int position, int type)
    {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(position)) {
                    currentItem = playlist.getItem(position);
                }

                if (currentItem != null) {
                    if (!currentItem.type.isLiveStream()) {
                        if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_ITEM",
                                    currentItem);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.galravik.usanycradio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeString = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type)
    {
        String typeString = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeString;
    }

    /**
     * Exactly one of the two buttons is visible at a time. For example, if the service is playing
     * another screen's playlist, isPlaying is true but showPause is false, so this screen shows
     * its play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button only while this activity's playlist is playing
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions, such as the list's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the row position.
     * onContextItemSelected reads both back. The track-info entry needs a real item, the ringtone
     * entry also needs a telephony radio, and the others follow their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes straight to the superclass. The group id picks
     * the action, and any group not handled here also goes to the superclass. Every handled group
     * returns true, even when its checks stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();

            switch (group) {
                // Storing the item before showDialog(3) matters: onPrepareDialog reads pendingItem
                // to start the info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // When system settings cannot be written yet, the request first goes through the
                // write-settings screen. onActivityResult then resumes it with the
                // storage-permission step.
                case 1:
                    // Set this track as the ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set this track as the notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set this track as the alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                // Shares the long-pressed row. Because buildListeningText wraps its text in the
                // listening_to string, the station-name fallback applies only if that format gives
                // an empty string.
                case 4: {
                    Intent intent = null;

                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String message = buildListeningText(trackItem);
                                if (message.length() == 0) {
                                    String defaultText = StationNames.getStationName(this, appColor);
                                    message = getString(R.string.listening_to, defaultText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                int errorResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Download-then-play for a downloadable, non-live track. A PendingIntent to PLAY
                // this position carries the player type, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the saved playlist. Each PendingIntent gets
                // its own IdGenerator request code, because PendingIntents that differ only in
                // extras would otherwise be treated as the same one.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();

                            Playlist activePlaylist = playlist;
                            String activeTitle = trackItem.title;

                            Intent playIntent = new Intent("com.galravik.usanycradio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.galravik.usanycradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 3);

                            if (activePlaylist != null) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_ID",
                                        activePlaylist.id);
                            }

                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio112095_PlaylistManager.getActionPrefix());

                            if (activeTitle != null && !activeTitle.isEmpty()) {
                                playIntent.putExtra("com.galravik.usanycradio.extra.TITLE", activeTitle);
                            }

                            Intent loadIntent = Radio112095_PlaylistManager.createLoadIntent(this,
                                    "Radio112095_playlist.json");
                            playIntent.putExtra("com.galravik.usanycradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent requestIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // A bound cache service takes the download straight away. Otherwise
                            // the cache service is started with a DOWNLOAD intent carrying the
                            // same PendingIntent to run once the file is ready.
                            if (requestIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(trackItem.uri, false, true, requestIntent);
                                } else {
                                    // Use the intent to start the cache service.
                                    Intent cacheIntent = new Intent(
                                            "com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                            trackItem.uri);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY_INTENT",
                                            requestIntent);
                                    startService(cacheIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads without auto-play, through the bound service when there is one and
                // otherwise by starting the cache service with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.galravik.usanycradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                        trackItem.uri);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu on another row cannot stop unrelated playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets a track's position. For the track now loaded in the service, playback is
                // reset and the cached position set to 0. For any other row only the cached
                // position is reset, which needs the cache service. The rows are redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isEligible = false;
                        boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getUri(position), 0);
                            }
                            isEligible = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getUri(position), 0);
                                isEligible = true;
                            }
                        }

                        if (isEligible) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, through the bound service or by starting the cache
                // service with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.galravik.usanycradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.usanycradio.extra.FROM_URI",
                                        trackItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteFile(trackItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request, then checks the storage write permission. If it is missing, the system
     * request is made either after an explanation dialog or directly, and the reply comes to
     * onRequestPermissionsResult under the same request code. If it is already granted, the sound
     * is set at once and the pending fields cleared.
     */
    private void requestSoundPermission(int requestCode, final int position)
    {
        // Request permission to write external storage
        this.pendingRequestCode = requestCode;
        this.pendingRequestMode = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Yes
                                ActivityCompat.requestPermissions(Radio112095.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // No
                                pendingRequestCode = -1;
                                pendingRequestMode = -1;
                                break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, callback,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Clear so future permission requests don't get confused
                                pendingRequestCode = -1;
                                pendingRequestMode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio112095.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int type;

            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(position, type);
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(position, type);
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(position, type);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestMode = -1;
        }
    }

    /**
     * Shows an explanation dialog whose positive button opens the system screen for letting this
     * package change system settings, using request code 50. onActivityResult continues from
     * there. Declining or dismissing clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, final int position)
    {
        // Request permission to change system settings to set the new sound
        this.pendingRequestCode = requestCode;
        this.pendingRequestMode = position;

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Yes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.usanycradio"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Clear so future permission requests don't get confused
                        pendingRequestCode = -1;
                        pendingRequestMode = -1;
                        break;
                }
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, callback,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear so future permission requests don't get confused
                        pendingRequestCode = -1;
                        pendingRequestMode = -1;
                    }
                });
    }

    /**
     * A primaryColor of -1 means no swatch colour, and the controls keep their background.
     * topColor goes to applyThemeColors, where -1 again means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int topColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(topColor);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info loads, and dialog 2
     * shows the result. Cancelling the progress dialog cancels the running task and removes the
     * dialog, so the next request builds it again. The info view is inflated once and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
            }
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Dialog 3 starts the fetch for pendingItem every time it is prepared. Dialog 2 copies the
     * stored track-info strings into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream the stream server is queried unless the URL matches
                    // lastFailedUrl. In that case empty info is shown at once without a network
                    // call.
                    if (item.type.isLiveStream()) {
                        if (isNewFailure(item.uri)) {
                            pendingItem = item;
                            Radio112095Closure15 shoutcastCallback = new Radio112095Closure15(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastCallback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio112095Closure16 infoCallback = new Radio112095Closure16(this, item);
                        // An asset path gets the playlist folder prefixed. For example, folder
                        // "music" and URI "a.mp3" open "music/a.mp3". If the asset cannot be
                        // opened, the pending state is cleared and a callback is posted to the
                        // handler.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String source = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    source = prefix + "/" + source;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(source);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio112095Closure17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore, a callback is posted
                    // instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Radio112095Closure18(this));
                    }
                }
            }
            break;

            case 2: {
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its string is non-empty, and hides all
                // three otherwise. An empty title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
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

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }

                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }

                        if (scText != null) {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }

                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }

                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // view knows its content height. trackInfoScrollY is then the
                                // offset restored from saved state, or 0 for new info.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }

                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * The task fields are cleared on the calling thread. The rest runs on the main thread through
     * the handler because it removes and shows dialogs. With real info, the title gets two line
     * separators and the song title appended. For example, "Station" plus "Tune" gives "Station",
     * a blank line, then "Tune". A multi-line status block lists online state, current and unique
     * listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcastInfo;
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcastInfo = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so the sections of an earlier track do
                    // not show. The description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * This broadcast receiver monitors broadcasts sent from the Audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // This activity's playlist isn't playing
                return;
            }

            // State-related changes
            if ("com.galravik.usanycradio.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play and pause buttons
                String stateName = intent.getStringExtra("com.galravik.usanycradio.extra.STATE");
                intent.getIntExtra("com.galravik.usanycradio.extra.PLAYER_TYPE", 0);
                // The state name must be an exact PlaybackState constant. valueOf throws for any
                // other name, and for a null extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is being prepared. The title shows the service's text, the pause
                    // button appears, blinking stops, and progress and time go back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the current time label
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped:
                        // Reset to 0 and update the play/pause buttons
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        /*
                         * If the current text is something other than "No track", reset the
                         * status text to an empty string.
                         */
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // syncWithService restarts the one-second updater, which stopped scheduling
                    // itself while playback was paused.
                    case Playing:
                        syncWithService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                    break;
                }

                // Every state change also redraws the rows so their playback indicators match.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position update
            if ("com.galravik.usanycradio.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    // Update the progress bar
                    seekBar.setProgress(seekPosition);
                    // Update the position TextView
                    String time = formatTime(seekPosition);
                    setCurrentTime(time);
                } else {
                    // Update the position TextView
                    seekPosition = intent.getIntExtra("com.galravik.usanycradio.extra.SEEK_POSITION", 0);
                    String time = formatTime(seekPosition);
                    setCurrentTime(time);
                }
                return;
            }

            // Status messages
            if ("com.galravik.usanycradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string, so the title is never null or blank.
                // When the service reports Stopped and the shown text is something other than
                // no_track, the title is cleared instead.
                String displayText = intent.getStringExtra("com.galravik.usanycradio.extra.NOW_PLAYING_TEXT");
                if (displayText == null || displayText.length() == 0) {
                    // Set the string here so the status text is never set to null or zero-length
                    displayText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        /*
                         * If playback has stopped, and the current text is something other
                         * than "No track", reset the status text to an empty string.
                         */
                        displayText = "";
                    }
                }
                setTrackTitle(displayText);
                return;
            }

            // The condition holds exactly when the action is ERROR. The error message then
            // replaces the title, and a null message leaves the title unchanged.
            if (!"com.galravik.usanycradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.usanycradio.broadcast.ERROR".equals(action)) {
                String displayText = intent.getStringExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE");
                if (displayText != null) {
                    setTrackTitle(displayText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.galravik.usanycradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usanycradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Whether the service was playing the old playlist, or has none, is worked out before
            // the field is replaced, because isSameAs compares against the old list. The manager's
            // playlist is then adopted with repeat off and the current shuffle mode, synced with
            // the service, shown, saved and, where needed, handed to the service again.
            if ("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isServicePlaylist = true;
                // A service with no playlist counts as playing this one, so the newly loaded list
                // is pushed to it.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isServicePlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist p = Radio112095_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    applyServicePlaylist(Radio112095.this, playlist);
                    setupPlaylistView();
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncWithService();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No usable saved playlist exists, for example because it is older than the maximum
            // age, so the playlist is rebuilt by expansion.
            if ("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED except that nothing is saved here, since the expand
            // request already asked the manager to save. The refresh animation is stopped whether
            // or not a playlist arrived.
            if ("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isServicePlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist p = Radio112095_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    applyServicePlaylist(Radio112095.this, playlist);
                    setupPlaylistView();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status extra must name a PlaylistStatus constant. Only a failed expansion needs
            // a reaction here, which is stopping the refresh animation.
            if ("com.galravik.usanycradio.Radio112095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galravik.usanycradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Checks the cache service's records for each playlist track against the files on disk and the
     * service's playback state, off the main thread. It returns true if any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled. Each loop checks
     * isCancelled, so the cancel in onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112095 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            // Nothing is checked until both the playlist and the cache service exist, and the
            // result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean preloadingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    boolean isServicePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (isServicePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // isCurrent is only used together with isServicePlaylist. For a playlist
                        // the service is not playing, this placeholder therefore never changes an
                        // outcome.
                        currentItem = AudioItem.empty();
                    }

                    // Loop through the playlist
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Make sure the cache flags match the cached files
                                if (cacheItem.cached) {
                                    boolean storageMounted = cachingEnabled && isInCacheFile(activity,
                                            cacheItem.fileName);

                                    if (!storageMounted) {
                                        activity.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean storageMounted = cachingEnabled && isInCacheFile(activity,
                                            cacheItem.fileName);

                                    if (storageMounted) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Initiate downloads and/or clear unused states
                                CacheItem.CacheState status = cacheItem.state;
                                // With preloading on, queued tracks that can be downloaded and are
                                // not live streams start downloading. A PLAYING or STREAMING mark
                                // on any track other than the service's current one becomes
                                // STOPPED.
                                if (preloadingEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // If the service is on the current track, ensure the
                            // cache reflects the current playback state
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Loop through the playlist, fixing cache flags only
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Make sure the cache flags match the cached files
                                if (cacheItem.cached) {
                                    boolean storageMounted = cachingEnabled && isInCacheFile(activity, cacheItem.fileName);
                                    if (!storageMounted) {
                                        activity.cacheService.setItemFlag(url, false);
                                        result = true;
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean storageMounted = cachingEnabled && isInCacheFile(activity, cacheItem.fileName);

                                    if (storageMounted) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }

            return Boolean.valueOf(result);
        }
    }
}
